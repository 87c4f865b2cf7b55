/*
 * Adds an application reference for the given DSNS through the greening caller in the background,
 * then reports to a listener on the UI thread. A server error whose message contains duplicate key
 * value counts as success, so a DSNS that is already referenced still ends in onReceive(true).
 * Other failures are logged, stored and passed to onError.
 */
package tw.com.caldara.firefly.child;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.credential.OauthTokenHandler;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

public class AddSchoolRefTask extends AsyncTask<Void, Void, Boolean> {
    private String _dsns;
    private Context _context;
    private OnReceiveListener<Boolean> _listener;
    private Exception _exception;
    private Cancelable _cancelable;
    private Pupa mPupa;

    public AddSchoolRefTask(Context context,String dsns, Cancelable cancelable, OnReceiveListener<Boolean> listener) {
        _dsns = dsns;
        _context = context;
        _listener = listener;
        _cancelable = cancelable;

        mPupa = Pupa.getInstance(context);

        if (_cancelable != null) {
            _cancelable.setCancelableListener(new Cancelable.CancelableListener() {
                @Override
                public void onCancelChanged(boolean enable) {
                    // Any change notification cancels the task; the flag only chooses whether the
                    // running thread is interrupted.
                    AddSchoolRefTask.this.cancel(enable);
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        //使用 greening 來新增 ref
        OauthTokenHandler tokenHandler = CallerPref.newTokenHandler(_context);
        DSACaller greening = new DSACaller(
                tokenHandler, Pupa.getInstance(_context).getGreeningUrl(), ParentConst.GREENING_CONTRACT);
        try {
            DSRequest req = new DSRequest();
            Element content = XmlUtil.createElement("Request");
            // The body nests Applications inside Request and one Application inside that, with
            // AccessPoint set to the DSNS and Type set to dynpkg.
            Element applications = XmlUtil.addElement(content, "Applications");
            Element application = XmlUtil.addElement(applications, "Application");
            XmlUtil.addElement(application, "AccessPoint", _dsns);
            XmlUtil.addElement(application, "Type", "dynpkg");
            req.setContent(content);

            // Checked after the request is built and before the only network call. A cancelled
            // task never reaches onPostExecute, so this false is not reported.
            if(isCancelled()) return false;

            greening.call(ParentConst.SERVICE_ADD_APPLICATION_REF, req, _cancelable);
            return true;
        } catch(Exception e){
            String message = e.getLocalizedMessage();
            // An error message containing duplicate key value means the reference already exists.
            // The catch then falls through to return true and leaves _exception null.
            if(message != null && message.indexOf("duplicate key value") >= 0){
                //屬於重複新增，不處理
            }else{
                _exception = e;
                Log.e("AddApplication", String.valueOf(message));
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean rspContent) {
        if (_listener == null)
            return;

        // Once the task runs to completion, false only comes from the catch after _exception is
        // set, so onError gets the real cause.
        if (!rspContent) {
            _listener.onError(_exception);
        } else {
            _listener.onReceive(true);
        }
    }
}
