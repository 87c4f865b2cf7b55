/*
 * Teacher user record: UserInfo reads the base fields, the role is set to RoleItem.TEACHER's text,
 * and isDominator is read from IsDominator.
 */
package tw.com.caldara.grasshopper.modoles;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;

public class TeacherInfo extends UserInfo {
    private boolean isDominator = false;

    public TeacherInfo() {}

    public TeacherInfo(AppInfo app, Element ele) {
        super(app, ele);
        role = "老師";
        String dominator = XmlUtil.getElementText(ele, "IsDominator");
        // Case-sensitive exact match: only "true" sets the flag, while "True" or an empty value
        // leaves it false.
        isDominator = (dominator.equals("true"));
    }

    public boolean getDominator() {
        return isDominator;
    }
}
