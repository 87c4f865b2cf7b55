/*
 * Describes one app module; Pupa stores these and matches getModuleKey against each school's
 * module keys.
 */
package tw.com.caldara.firefly;

public interface ModuleMeta {

    /**
     * 模組的圖示資源 ID。
     */
    public int getIconResourceID();

    /**
     * 模組名稱的字串資源 ID。
     */
    public int getModuleNameResourceID();

    public String getScope();

    public String getModuleKey();

    public String getEntryFragmentName();

}
