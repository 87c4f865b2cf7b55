/*
 * Describes one app module: its role, key, type, name, scope and resource IDs, plus web settings
 * for web modules. One constructor builds a web module from a ModuleInfoWeb and takes the role
 * from its getRoleString. Another constructor rebuilds an instance from a JSON string through
 * Gson.
 */
package tw.com.caldara.grasshopper.modoles;

import com.google.gson.Gson;

public class ModuleInfo {
    protected String role;

    protected String moduleKey;
    protected String moduleType;

    protected String moduleName;
    protected String scope;
    protected int nameResourceID;
    protected int iconResourceID;

    protected ModuleInfoWeb webInfo;


    public ModuleInfo(){
    }

    /**
     * Type is fixed to ModuleType.WEB and name to "WebView". Scope and both resource IDs keep
     * their defaults of null and 0.
     */
    public ModuleInfo(String moduleKey, ModuleInfoWeb webInfo){
        this.webInfo = webInfo;
        this.role = webInfo.getRoleString();

        this.moduleKey = moduleKey;
        this.moduleType = ModuleType.WEB;
        this.moduleName = "WebView";
    }

    /**
     * Gson fills a temporary instance, and its fields are copied one by one. webInfo is not among
     * them, so getWebInfo returns null for instances built this way.
     */
    public ModuleInfo(String oldModuleString){
        ModuleInfo oldInfo = new Gson().fromJson(oldModuleString, ModuleInfo.class);
        this.role = oldInfo.role;
        this.moduleKey = oldInfo.moduleKey;
        this.moduleType = oldInfo.moduleType;
        this.moduleName = oldInfo.moduleName;
        this.scope = oldInfo.scope;
        this.nameResourceID = oldInfo.nameResourceID;
        this.iconResourceID = oldInfo.iconResourceID;
    }

    public String getRole() {
        return role;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getModuleType() {
        return moduleType;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getScope() {
        return scope;
    }

    public int getNameResourceID() {
        return nameResourceID;
    }

    public int getIconResourceID() {
        return iconResourceID;
    }

    public ModuleInfoWeb getWebInfo() {
        return webInfo;
    }
}
