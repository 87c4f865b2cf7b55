/*
 * User record whose role is set to the same text as RoleItem.DOMINATOR after the base UserInfo
 * fields are read.
 */
package tw.com.caldara.grasshopper.modoles;

import org.w3c.dom.Element;

public class DominatorInfo extends UserInfo {

    public DominatorInfo() {}

    public DominatorInfo(AppInfo app, Element ele) {

        super(app, ele);
        role = "決策人員";
    }
}
