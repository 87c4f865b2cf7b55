/*
 * Asks a school's parent contract to remove one child from the signed-in parent. The constructor
 * hooks the given Cancelable so that a cancel request cancels this AsyncTask. doInBackground
 * builds a Request/StudentParent/StudentID element from the child's id and calls RemoveChild at
 * the child's school DSNS. Any failure is kept in _exception for onPostExecute to report.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.modoles.ChildInfo;

public class RoleRemoveChildTask extends AsyncTask<Void, Void, Void> {
    private Context _context;
    private ChildInfo _ChildInfo;
    private Cancelable _cancelable;
    private OnReceiveListener<Void> _listener;
    private Exception _exception;
    private AccountToken _accountToken;

    public RoleRemoveChildTask(Context c, ChildInfo childInfo,
                               Cancelable cancelable,
                               OnReceiveListener<Void> l) {
        _context = c;
        _ChildInfo = childInfo;
        _cancelable = cancelable;

        // cancelable must not be null, since its listener is registered here; each change forwards
        // the flag to AsyncTask.cancel, where true also interrupts a running background thread.
        _cancelable.setCancelableListener(new Cancelable.CancelableListener() {
            @Override
            public void onCancelChanged(boolean canceled) {
                RoleRemoveChildTask.this.cancel(canceled);
            }
        });

        _listener = l;
    }

    public static final String CONTRACT_PARENT = "1campus.mobile.v2.parent";
    public static final String SERVICE_REMOVE_CHILD = "RemoveChild";

    @Override
    protected Void doInBackground(Void... params) {
        // Cancellation is checked only once, before work starts; a service call already under way
        // is not stopped by this check.
        if (isCancelled()) return null;

        Element req = XmlUtil.createElement("Request");
        Element sp = XmlUtil.addElement(req, "StudentParent");
        XmlUtil.addElement(sp, "StudentID", _ChildInfo.getId());

        DSRequest dsreq = new DSRequest();

        dsreq.setContent(req);
        try {
            // The response text is read and discarded; success shows only as the absence of an
            // exception.
            DSAUtil.callService(_context, _ChildInfo.getApp().getDsns(), CONTRACT_PARENT, SERVICE_REMOVE_CHILD, req).getTextContent();

        } catch (Exception e) {
            _exception = e;
        }

        return null;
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
    protected void onPostExecute(Void result) {

        // onReceive is given null because the result type is Void. After a cancel, Android calls
        // onCancelled instead of this method, so neither listener method runs.
        if(_listener != null) {
            if( _exception != null) _listener.onError(_exception);
            else _listener.onReceive(result);
        }
    }


}
