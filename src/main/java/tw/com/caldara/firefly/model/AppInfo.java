/*
 * Holds one school's details keyed by its DSNS. The constructor sets the DSNS, and parseData fills
 * the full name, core system and title from an XML response by finding the School entry with that
 * DSNS. Callers set the id, the current flag and the list of StudentInfo children through setters.
 */
package tw.com.caldara.firefly.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;

public class AppInfo {
    private long id;
    private boolean isCurrent;
    private String dsns;
    private String fullName;
    private String coreSystem;
    private String title;
    /**
     * Starts as an empty list, so getChildren can be iterated before any setChildren call.
     * setChildren may still replace it with any list, including null.
     */
    private List<StudentInfo> children = new ArrayList<>();

    public AppInfo(String dsns) {
        this.dsns = dsns;
    }

    /**
     * 解析學校的基本資訊
     */
    public void parseData(String response) {
        Element doc = XmlHelper.parseXml(response);
        for (Element e : XmlHelper.selectElements(doc, "Response/School")) {
            // Both sides are upper-cased, so a response DSNS of "abc" matches a dsns of "ABC", and
            // this.dsns must not be null. If several School entries match, the last one's values
            // remain; if none match, the fields keep their earlier values.
            if (this.dsns.toUpperCase().equals(XmlUtil.getElementText(e, "DSNS").toUpperCase())) {
                this.fullName = XmlUtil.getElementText(e, "SchoolName");
                this.coreSystem = XmlUtil.getElementText(e, "CoreSystem");
                this.title = XmlUtil.getElementText(e, "Title");
            }
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public String getDsns() {
        return dsns;
    }

    public void setDsns(String dsns) {
        this.dsns = dsns;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCoreSystem() {
        return coreSystem;
    }

    public void setCoreSystem(String coreSystem) {
        this.coreSystem = coreSystem;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<StudentInfo> getChildren() {
        return children;
    }

    public void setChildren(List<StudentInfo> children) {
        this.children = children;
    }
}
