/*
 * Pairs a school's DSNS with a module key in a mutable holder. equals and hashCode are not
 * overridden, so two instances with the same values are still distinct.
 */
package tw.com.caldara.firefly.model;

public class SchoolModuleInfo {
    private String dsns;
    private String moduleKey;

    public SchoolModuleInfo(String dsns, String moduleKey) {
        this.dsns = dsns;
        this.moduleKey = moduleKey;
    }

    public String getDsns() {
        return dsns;
    }

    public void setDsns(String dsns) {
        this.dsns = dsns;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public void setModuleKey(String moduleKey) {
        this.moduleKey = moduleKey;
    }
}
