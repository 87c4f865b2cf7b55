/*
 * String names for module kinds. ModuleInfo stores one of them in moduleType and uses WEB for
 * modules built from web settings.
 */
package tw.com.caldara.grasshopper.modoles;

public class ModuleType {
    public static final String JAVA_NATIVE = "JAVA_NATIVE";
    public static final String REACT_NATIVE = "REACT_NATIVE";
    public static final String WEB = "WEB";
    public static final String URL = "URL";
}
