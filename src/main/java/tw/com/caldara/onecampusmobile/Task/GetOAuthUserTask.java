/*
 * Reads the signed-in user's profile. It gets an access token for the "User.Mail,User.Application"
 * scopes, calls me.php on the configured auth host with that token in the query string, and parses
 * the reply as JSON. Failures from the token, HTTP or parsing steps are kept in mEx and reported
 * by onPostExecute instead of the object.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.R;

/**
 * 從OAuth取得 User obj
 */
public class GetOAuthUserTask extends AsyncTask<Void, Void, JSONObject> {

    final Context mContext;
    final OnReceiveListener<JSONObject> mCallback;
    private Exception mEx = null;

    public GetOAuthUserTask(Context context, OnReceiveListener<JSONObject> cb) {
        mContext = context;
        mCallback = cb;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            // The token lookup sits inside the try, so a token failure reaches onError the same
            // way a network failure does.
            String response = HttpUtil.getString(
                    String.format("%s/services/me.php?access_token=%s",
                            mContext.getString(R.string.config_auth_host_url),
                            AuthorizeManager.getAccessToken(mContext, "User.Mail,User.Application")), new Cancelable());

            JSONObject result = new JSONObject(response);
            return result;

        } catch (Exception e) {
            mEx = e;
        }
        // Reached only after an exception, so onReceive is never called with this null.
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (mCallback != null) {
            if (mEx != null) {
                mCallback.onError(mEx);
            } else {
                mCallback.onReceive(jsonObject);
            }
        }
    }
}
