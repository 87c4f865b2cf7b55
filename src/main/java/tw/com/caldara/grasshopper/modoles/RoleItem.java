/*
 * Role text constants. The role strings set by the UserInfo subclasses and by getRoleString are
 * these same literals.
 */
package tw.com.caldara.grasshopper.modoles;

public class RoleItem {
    public static final String STUDENT = "學生";
    public static final String GUEST = "訪客";
    public static final String PARENT = "家長";
    public static final String TEACHER = "老師";
    public static final String DOMINATOR = "決策人員";
}
