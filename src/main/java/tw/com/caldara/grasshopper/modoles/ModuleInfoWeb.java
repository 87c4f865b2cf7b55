/*
 * Settings for a module shown as a web page: title, open and icon URLs, role and three Boolean
 * display flags, all read through getters.
 */
package tw.com.caldara.grasshopper.modoles;

public class ModuleInfoWeb {
    protected String title;
    protected String open_url;
    protected String icon_url;
    protected String role;
    protected Boolean open_external;
    protected Boolean top_bar;
    protected Boolean browser_bar;

    /**
     * The constructor is package-private, so code outside this package cannot create one directly.
     * ModuleInfoWebDev.createModuleInfoWeb fills the fields from within the package.
     */
    ModuleInfoWeb(){}

    public String getTitle() {
        return title;
    }

    public String getOpenUrl() {
        return open_url;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public String getRole() {
        return role;
    }

    /**
     * Maps teacher, student or parent, in any letter case, to the same text as RoleItem.TEACHER,
     * STUDENT or PARENT. Any other role yields an empty string; for example, "Admin" gives "".
     */
    public String getRoleString(){
        if(getRole().equalsIgnoreCase("teacher")){
            return "老師";
        }

        if(getRole().equalsIgnoreCase("student")){
            return "學生";
        }

        if(getRole().equalsIgnoreCase("parent")){
            return "家長";
        }

        return "";
    }

    public Boolean getOpenExternal() {
        return open_external;
    }

    public Boolean getTopBar() {
        return top_bar;
    }

    public Boolean getBrowserBar() {
        return browser_bar;
    }
}
