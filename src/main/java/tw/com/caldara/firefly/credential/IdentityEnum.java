package tw.com.caldara.firefly.credential;

/**
 * The role the app is used in; it picks the school contract and the drawer content.
 */
public enum IdentityEnum {
    PARENT,
    TEACHER,
    STUDENT,
    PRINCIPAL
}
