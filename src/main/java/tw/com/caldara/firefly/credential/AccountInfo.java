package tw.com.caldara.firefly.credential;

import org.json.JSONObject;

import tw.com.caldara.firefly.util.JSONUtil;

/**
 * The account profile kept with the token (the me.php JSON: uuid, mail, firstName, lastName).
 */
public class AccountInfo {
    private final String uuid;
    private final String mail;
    private final String firstName;
    private final String lastName;

    public AccountInfo(String myInfoString) {
        JSONObject info = JSONUtil.parseToJSONObject(myInfoString);
        uuid = JSONUtil.getString(info, "uuid");
        mail = JSONUtil.getString(info, "mail");
        firstName = JSONUtil.getString(info, "firstName");
        lastName = JSONUtil.getString(info, "lastName");
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The mail address the account signs in with. */
    public String getLoginName() {
        return mail;
    }

    public String getUserUUID() {
        return uuid;
    }

    /**
     * Display name: family name first and no space for Chinese names (王小明), "First Last"
     * otherwise.
     */
    public String getUserName() {
        if ((lastName + firstName).matches("\\p{ASCII}*"))
            return (firstName + " " + lastName).trim();
        return lastName + firstName;
    }
}
