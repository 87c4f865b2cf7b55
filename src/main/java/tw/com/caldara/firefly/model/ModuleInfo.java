/*
 * Implements ModuleMeta by storing the five constructor arguments and returning each one unchanged
 * from the matching getter. There are no setters, so the values stay fixed for the object's
 * lifetime.
 */
package tw.com.caldara.firefly.model;

import tw.com.caldara.firefly.ModuleMeta;

public class ModuleInfo implements ModuleMeta {
    /**
     * The resource IDs are plain ints, and nothing here checks that they refer to existing
     * resources.
     */
    private int nameResourceID;
    private int iconResourceID;
    private String fragmentName;
    private String moduleKey;
    private String scope;

    /**
     * nameResourceID is the string resource of the module's name and fragmentName the entry
     * fragment's class name.
     */
    public ModuleInfo(String moduleKey, int nameResourceID, int iconResourceID, String fragmentName, String scope) {
        this.moduleKey = moduleKey;
        this.nameResourceID = nameResourceID;
        this.iconResourceID = iconResourceID;
        this.fragmentName = fragmentName;
        this.scope = scope;
    }

    @Override
    public int getModuleNameResourceID() {
        return nameResourceID;
    }

    @Override
    public String getModuleKey() {
        return moduleKey;
    }

    @Override
    public int getIconResourceID() {
        return iconResourceID;
    }

    @Override
    public String getEntryFragmentName() {
        return fragmentName;
    }

    @Override
    public String getScope() {
        return scope;
    }
}
