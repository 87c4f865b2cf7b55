/*
 * Asks a school to remove the signed-in student from it by calling RemoveSchool on the student
 * contract at the student's app DSNS with an empty Request. The Cancelable is wired to
 * AsyncTask.cancel in the constructor. A failure is kept in _exception, and onPostExecute then
 * calls the listener's onError, or otherwise calls onReceive with null.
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
import tw.com.caldara.grasshopper.modoles.StudentInfo;

public class RoleRemoveStudentTask extends AsyncTask<Void, Void, Void> {
    private Context _context;
    private StudentInfo _student;
    private Cancelable _cancelable;
    private OnReceiveListener<Void> _listener;
    private Exception _exception;
    private AccountToken _accountToken;

    public RoleRemoveStudentTask(Context c, StudentInfo student,
                                 Cancelable cancelable,
                                 OnReceiveListener<Void> l) {
        _context = c;
        _student = student;

        _cancelable = cancelable;

        // cancelable must not be null; each change of its flag is passed to AsyncTask.cancel for
        // this task.
        _cancelable.setCancelableListener(new Cancelable.CancelableListener() {
            @Override
            public void onCancelChanged(boolean canceled) {
                RoleRemoveStudentTask.this.cancel(canceled);
            }
        });

        _listener = l;
    }


    public static final String CONTRACT_Student = "1campus.mobile.v2.student";
    /**
     * The service doInBackground calls on CONTRACT_Student.
     */
    public static final String SERVICE_REMOVE_CHILD = "RemoveSchool";

    @Override
    protected Void doInBackground(Void... params) {
        // Checked only once, before the request is built.
        if (isCancelled()) return null;

        Element req = XmlUtil.createElement("Request");

        try {
            // The reply text is discarded; only an exception signals failure.
            DSAUtil.callService(_context, _student.getApp().getDsns(), CONTRACT_Student, SERVICE_REMOVE_CHILD, req).getTextContent();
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

        // After a cancel Android skips this method and calls onCancelled, so the listener hears
        // nothing.
        if (_listener != null) {
            if (_exception != null) _listener.onError(_exception);
            else _listener.onReceive(result);
        }
    }

}
