/*
 * Holds application details read by setElement from an XML element: the DSNS value, school name,
 * title and core system. The getters only work after setElement has run.
 */
package tw.com.caldara.grasshopper.modoles;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;

public class AppInfo {
    private String dsns;
    private String schoolName;
    private String title;
    private String coreSystem;

    public void setElement(Element ele) {
        dsns = XmlUtil.getElementText(ele, "DSNS");
        schoolName = XmlUtil.getElementText(ele, "SchoolName");
        title = XmlUtil.getElementText(ele, "Title");
        coreSystem = XmlUtil.getElementText(ele, "CoreSystem");
    }

    public String getDsns() {
        return dsns;
    }

    /**
     * Falls back to the DSNS value when the school name is empty; for example, SchoolName "" and
     * DSNS "abc" return "abc". getTitle below uses the same rule.
     */
    public String getSchoolName() {
        if (!schoolName.equals(""))
            return schoolName;
        else
            return dsns;
    }

    public String getTitle() {
        if (!title.equals(""))
            return title;
        else
            return dsns;
    }

    public String getCoreSystem() {
        return coreSystem;
    }
}
