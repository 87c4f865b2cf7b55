/*
 * Finishes a student-number add on a background thread. It sends _.JoinAsParent with the student
 * Id and relationship over the connection kept in the lookup result from AddChildWithNumberTask.
 * The listener gets true when the request returns without throwing. A duplicate-key error yields
 * false with no error, while any other exception is replaced by a generic error string and
 * delivered through onError. A linked Cancelable cancels the task, and a cancelled task skips
 * onPostExecute, so the listener is not called.
 */
package tw.com.caldara.firefly.child;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

public class AddChildWithNumber2Task extends AsyncTask<Void, Void, Boolean> {
    private OnReceiveListener<Boolean> _listener;
    private Exception _exception;
    private String _id;
    private String _relationship;
    private AddChildWithNumberTask.ResponseResult _result;
    private Context _context;
    private Cancelable _cancelable;
    private Pupa mPupa ;

    public AddChildWithNumber2Task(Context context,
                                   AddChildWithNumberTask.ResponseResult result,
                                    String studentId,
                                   String relationship,
                                   Cancelable cb,
                                   OnReceiveListener<Boolean> listener){
        // studentId is the student Id read from the lookup response.
        _id = studentId;
        _result = result;
        _relationship = relationship;
        _context = context;
        _listener = listener;
        _cancelable = cb;
        mPupa = Pupa.getInstance(_context);
        if (_cancelable != null) {
            _cancelable.setCancelableListener(new Cancelable.CancelableListener() {
                @Override
                public void onCancelChanged(boolean isCancelled) {
                    AddChildWithNumber2Task.this.cancel(isCancelled);
                }
            });
        }
    }

    protected Boolean doInBackground(Void... v) {
        // A blank relationship falls back to the default relation string, as in AddChildTask.
        if (StringUtil.isNullOrWhitespace(_relationship)) {
            _relationship = _context.getString(R.string.add_child_default_relation);
        }

        CallerPref.newTokenHandler(_context);
        DSACaller greeningCaller = _result.greening;
        try {
            //------------------------------------------------------------------
            // 加入小孩
            //------------------------------------------------------------------
            if (this.isCancelled())
                return false;

            //以學生編號加入為家長
            DSRequest dsRequestParentRef = new DSRequest();

            Element content = XmlUtil.createElement("Request");

            XmlUtil.addElement(content, "StudentId", _id);
            XmlUtil.addElement(content, "Relationship", _relationship);

            dsRequestParentRef.setContent(content);

            // Success is judged only by this call not throwing; the response itself is not read.
            _result.connection.sendRequest("_.JoinAsParent",
                    dsRequestParentRef,
                    _cancelable
            );



        } catch (Exception e) {
            // String.valueOf guards against a null message. A duplicate-key message leaves
            // _exception null, so the listener gets onReceive(false) rather than onError.
            if(String.valueOf(e.getMessage()).contains("duplicate key value violates unique constraint")==true)
            {
                return false;
            }else{
                // Other failures lose their original message; the listener sees only the generic
                // string resource.
                _exception = new Exception(_context.getString(R.string.add_child_add_parent_error));
                return false;
            }

        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (_listener == null)
            return;

        if(_exception!=null)
        {
            _listener.onError(_exception);
        }else{
            _listener.onReceive(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }


}
