/*
 * Calls the teacher contract's "RemoveSchool" service on the DSNS of the given teacher's app from
 * a background thread and reports the outcome to a listener on the UI thread. The constructor
 * wires the supplied Cancelable so that a change in its cancel state cancels this task, and
 * doInBackground skips the call if the task is already cancelled. Any exception from the call is
 * kept in a field and read in onPostExecute, which then calls either onError or onReceive.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;

public class RoleRemoveTeacherTask extends AsyncTask<Void, Void, Void>
{

    public static final String SERVICE_REMOVE_SCHOOL = "RemoveSchool";
    public static final String CONTRACT_Teacher = "1campus.mobile.v2.teacher";

    private AccountToken _accountToken;
    private OnReceiveListener<Void> _listener;
    private Context _context;
    private Cancelable _cancelable;
    private Exception _exception;
    private TeacherInfo _teacher;

    public RoleRemoveTeacherTask(Context context, TeacherInfo info, Cancelable cancelable, OnReceiveListener<Void> listener) {
        _context = context;
        _teacher = info;
        _cancelable = cancelable;
        // The flag from onCancelChanged is passed on as AsyncTask.cancel's mayInterruptIfRunning
        // argument, so the caller decides whether a running call may be interrupted.
        _cancelable.setCancelableListener(new Cancelable.CancelableListener() {
            @Override
            public void onCancelChanged(boolean cancelable) {
                cancel(cancelable);
            }
        });
        _listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isCancelled())
            return null;

        // 產生新的要求 and send.
        Element request = XmlUtil.createElement("Request");
        try {
            Element rsp = DSAUtil.callService(_context, _teacher.getApp().getDsns(), CONTRACT_Teacher, SERVICE_REMOVE_SCHOOL, request);
            String rspJson = rsp.getTextContent();

        } catch (Exception ex) {
            // Kept rather than rethrown so that onPostExecute, which runs on the UI thread, can
            // hand it to the listener.
            _exception = ex;
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // AsyncTask runs this only when the task was not cancelled; otherwise onCancelled runs
        // instead and the listener is not called.
        if (_listener != null) {
            if (_exception != null)
                _listener.onError(_exception);
            else
                _listener.onReceive(aVoid);
        }
    }
}
