/*
 * Fetches an access token for the fixed "User.Mail" scope in the background and delivers it to an
 * optional listener when done, calling onError when the exception field is set and onReceive
 * otherwise.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.AuthorizeManager;

public class GetAccessTokenTask extends AsyncTask<Void, Void, String> {
    private Context _context;
    private OnReceiveListener<String> _listener;
    private Exception _exception;

    public GetAccessTokenTask(Context c, OnReceiveListener<String> l) {
        _context = c;
        _listener = l;
    }

    @Override
    protected String doInBackground(Void... params) {
        // The scope is fixed here; GetAccessTokenDynamicTask takes the scope string from its
        // caller instead.
        return AuthorizeManager.getAccessToken(_context, "User.Mail");
    }

    @Override
    protected void onPostExecute(String accessToken) {
        // With a null listener the token is dropped without notice.
        if(_listener != null) {
            if( _exception != null) _listener.onError(_exception);
            else _listener.onReceive(accessToken);
        }
    }

}
