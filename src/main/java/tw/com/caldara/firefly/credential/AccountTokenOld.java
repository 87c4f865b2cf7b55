package tw.com.caldara.firefly.credential;

import android.database.Cursor;

/**
 * One account row of the legacy token store (TokenDataSource, table teacher_account).
 */
public class AccountTokenOld {
    private final String loginName;

    public AccountTokenOld(Cursor cursor) {
        loginName = cursor.getString(cursor.getColumnIndexOrThrow(TokenHelper.COL_LOGIN_NAME));
    }

    public String getLoginName() {
        return loginName;
    }
}
