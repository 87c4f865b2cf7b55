/*
 * Reads web module settings from a JSON object through JSONUtil, and createModuleInfoWeb copies
 * them into a new ModuleInfoWeb. Its fields and getRoleString mirror ModuleInfoWeb, so both
 * classes give the same role text for the same role value.
 */
package tw.com.caldara.grasshopper.modoles;

import org.json.JSONObject;

import tw.com.caldara.firefly.util.JSONUtil;

public class ModuleInfoWebDev {
    protected String title;
    protected String open_url;
    protected String icon_url;
    protected String role;
    protected Boolean open_external;
    protected Boolean top_bar;
    protected Boolean browser_bar;

    /**
     * Each field is read by the key matching its name; for example, the "open_url" key fills
     * open_url. The three display flags come from JSONUtil.getBoolean.
     */
    public ModuleInfoWebDev(JSONObject jsonObject){
        this.title = JSONUtil.getString(jsonObject, "title");
        this.open_url = JSONUtil.getString(jsonObject, "open_url");
        this.icon_url = JSONUtil.getString(jsonObject, "icon_url");
        this.role = JSONUtil.getString(jsonObject, "role");
        this.open_external = JSONUtil.getBoolean(jsonObject, "open_external");
        this.top_bar = JSONUtil.getBoolean(jsonObject, "top_bar");
        this.browser_bar = JSONUtil.getBoolean(jsonObject, "browser_bar");
    }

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
     * Same mapping as ModuleInfoWeb.getRoleString: a role of "TEACHER" matches case-insensitively
     * and gives RoleItem.TEACHER's text, while unmatched roles give "".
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

    /**
     * The direct field writes compile because both classes share this package and ModuleInfoWeb's
     * constructor and fields are not private. The Boolean references are assigned as they are.
     */
    public ModuleInfoWeb createModuleInfoWeb() {
        ModuleInfoWeb webInfo = new ModuleInfoWeb();
        webInfo.title = this.title;
        webInfo.open_url = this.open_url;
        webInfo.icon_url = this.icon_url;
        webInfo.role = this.role;
        webInfo.open_external = this.open_external;
        webInfo.top_bar = this.top_bar;
        webInfo.browser_bar = this.browser_bar;

        return webInfo;
    }
}
