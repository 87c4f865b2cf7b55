/*
 * Registers this device's push token with the message server on a background thread, sending it
 * together with the signed-in user's access token. It returns early without a request if either
 * token is blank, and it only logs the server reply or the error, so the caller gets no result.
 */
package tw.com.caldara.onecampusmobile.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.R;

public class RegisterDeviceTokenTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "RegisterDeviceTokenTask";

    private String device_token;
    private Context mContext;

    public RegisterDeviceTokenTask(Context context, String device_token) {
        this.mContext = context;
        this.device_token = device_token;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A blank token means there is nothing to register, so no request is made.
        if (StringUtil.isNullOrWhitespace(device_token)) {
            return null;
        }

        String accessToken = AuthorizeManager.getAccessToken(mContext, "");

        if (StringUtil.isNullOrWhitespace(accessToken)) {
            //尚未登入
            return null;
        }

        // With base URL X, the endpoint is "X/services/personal/deviceTokens".
        String url = String.format("%s/%s",
                        mContext.getResources().getString(R.string.config_msg_server_url),
                        "services/personal/deviceTokens");

        // Both tokens are placed straight into the JSON text by string formatting.
        String content = String.format("{ \"device_token\": \"%s\", \"access_token\":\"%s\", \"platform\":\"android\" }",
                device_token, accessToken);

        try {
            // Waits up to 30000 ms; the reply is only logged.
            String jsonResult = HttpUtil.postJSONForString(url, content, 30000, null);
            Log.d(TAG, jsonResult);
        }
        catch(Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
