package tw.com.caldara.firefly.credential;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * The signed-in account's credential: the token endpoint's JSON (access_token, refresh_token,
 * scope, ...) and the account's profile JSON from me.php, whose mail is the login name and uuid the
 * user UUID. Serializable so that it can travel in a Bundle.
 */
public class AccountToken implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Time zone of the token timestamps. */
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();

    private final String tokenString;
    private final String myInfoString;
    private final String loginName;
    private final String userUUID;

    public AccountToken(String tokenJson, String myInfoJson) {
        tokenString = tokenJson;
        myInfoString = myInfoJson;
        AccountInfo info = new AccountInfo(myInfoJson);
        loginName = info.getLoginName();
        userUUID = info.getUserUUID();
    }

    public String getTokenString() {
        return tokenString;
    }

    public String getMyInfoString() {
        return myInfoString;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getUserUUID() {
        return userUUID;
    }
}
