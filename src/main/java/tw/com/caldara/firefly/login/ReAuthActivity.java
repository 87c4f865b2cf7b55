package tw.com.caldara.firefly.login;

import android.content.Intent;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.util.JSONUtil;

/**
 * Authorises the signed-in user again for the scope given (after an application reference was
 * added, the new application comes under the grant): the same sign-in page as LoginActivity,
 * returning RESULT_OK with the new "access_token"; the caller stores it (CallerPref.resetToken).
 * Callers send no client secret: it is Pupa's, whose client id they send.
 */
public class ReAuthActivity extends LoginActivity {

    @Override
    protected void readExtras(Intent intent) {
        mClientId = intent.getStringExtra("clientId");
        mRedirect = intent.getStringExtra("rediret_url");
        mScope = intent.getStringExtra("scope");
        mClientSecret = Pupa.getInstance(getApplicationContext()).getClientSecret();
        // No way in is chosen: the page offers its default one.
        mTargetAction = 0;
    }

    @Override
    protected Intent makeResult(String tokenJson) {
        Intent data = new Intent();
        data.putExtra("access_token", JSONUtil.getString(JSONUtil.parseToJSONObject(tokenJson), "access_token"));
        return data;
    }

    @Override
    protected int getResultCode() {
        return RESULT_OK;
    }
}
