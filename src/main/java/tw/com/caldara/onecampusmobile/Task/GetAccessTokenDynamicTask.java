/*
 * Fetches an access token for caller-chosen scopes off the main thread and hands it to a listener.
 * doInBackground stores any exception from AuthorizeManager in a field instead of throwing it.
 * onPostExecute runs afterwards and reads that field to choose between onError and onReceive.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.AuthorizeManager;

public class GetAccessTokenDynamicTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private String scopes;
    private OnReceiveListener<String> listener;
    /**
     * Set only when the token lookup throws, so a stored exception, not a null token, is what
     * marks failure.
     */
    private Exception exception;

    public GetAccessTokenDynamicTask(Context c, String s, OnReceiveListener<String> l) {
        context = c;
        scopes = s;
        listener = l;
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = null;
        try {
            token = AuthorizeManager.getAccessToken(context, scopes);
        } catch (Exception ex) {
            exception = ex;
        }
        return token;
    }

    @Override
    protected void onPostExecute(String accessToken) {
        // The listener is used without a null check here, so callers must pass one.
        if( exception != null) listener.onError(exception);
        else listener.onReceive(accessToken);
    }
}
