package tw.com.caldara.firefly.model;

import tw.com.caldara.firefly.ModuleMeta;

/**
 * Fixed module description; name and icon are Android resource IDs, not text or images.
 */
public class ModuleInfo implements ModuleMeta {
    private int nameResourceID;
    private int iconResourceID;
    private String fragmentName;
    private String moduleKey;
    private String scope;

    /**
     * moduleName is the name resource ID and fragName the entry fragment name.
     */
    public ModuleInfo(String moduleKey, int moduleName, int iconResourceID, String fragName, String scope) {
        this.moduleKey = moduleKey;
        this.nameResourceID = moduleName;
        this.iconResourceID = iconResourceID;
        this.fragmentName = fragName;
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
