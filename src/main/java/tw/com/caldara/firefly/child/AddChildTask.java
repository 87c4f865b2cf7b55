/*
 * Adds a child to a school's user service by parent code on a background thread and hands a status
 * string to a listener on the main thread. It first calls the greening service for a passport
 * token, then builds a caller for the given DSNS and sends JoinWithParentCode with the code and
 * relationship. An empty result means the server answered success, while any exception is stored
 * and delivered through onError instead. A linked Cancelable cancels the task, and the task checks
 * for cancellation between steps.
 */
package tw.com.caldara.firefly.child;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.credential.OauthTokenHandler;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

public class AddChildTask extends AsyncTask<Void, Void, String> {
    private OnReceiveListener<String> _listener;
    public Exception _exception;
    private String _dsns;
    private String _code;
    private String _relationship;
    private Context _context;
    private Cancelable _cancelable;
    private Pupa mPupa = null;

    public AddChildTask(Context context, String dsns, String code, String relationship, Cancelable cb, OnReceiveListener<String> listener){
        _dsns = dsns;
        _code = code;
        _relationship = relationship;
        _context = context;
        _listener = listener;
        _cancelable = cb;

        // The Cancelable is linked so that cancelling it cancels this task, with its flag passed
        // on as the interrupt choice of AsyncTask.cancel.
        if (cb != null) {
            cb.setCancelableListener(new Cancelable.CancelableListener() {
                @Override
                public void onCancelChanged(boolean isCancelled) {
                    AddChildTask.this.cancel(isCancelled);
                }
            });
        }

        mPupa = Pupa.getInstance(context);
    }

    protected String doInBackground(Void... v) {


        // A null or blank relationship, such as the empty one sent by a direct QR add, is replaced
        // with the default relation string.
        if(StringUtil.isNullOrWhitespace(_relationship)){
            _relationship = _context.getString(R.string.add_child_default_relation);
        }

        String ret = "";

        //------------------------------------------------------------------
        // 取得Greening Token、並取得Passport Token
        //------------------------------------------------------------------
        OauthTokenHandler tokenHandler = CallerPref.newTokenHandler(_context);
        DSACaller greeningCaller = new DSACaller(tokenHandler,
                                                   Pupa.getInstance(_context).getGreeningUrl(),
                                                   "user");

        // Each cancellation check returns a cancel text. A cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so that text never reaches the listener.
        try {

            // 1.取得Greening Token。
            if (this.isCancelled())
                return "已取消!!";

            // The passport-token content is read but not kept; if this call fails, it throws and
            // the join is skipped.
            greeningCaller.call(
                    "DS.Base.GetPassportToken",
                    new DSRequest(),
                    _cancelable).getContent();

            // 2. 取得 User Service 的 DSACaller。
            if (this.isCancelled())
                return "已取消!!";

            // Caller bound to the child's DSNS under the 1campus.mobile.guest contract, built from
            // the stored credentials.
            DSACaller userCaller = CallerPref.newDSACaller(_context, _dsns, "1campus.mobile.guest");

            //------------------------------------------------------------------
            // 加入小孩
            //------------------------------------------------------------------
            if (this.isCancelled())
                return "已取消!!";

            //以家長代碼加入
            DSRequest dsRequestParentRef = new DSRequest();

            Element content = XmlUtil.createElement("Request");

            XmlUtil.addElement(content, "Code", _code);
            XmlUtil.addElement(content, "Relationship", _relationship);

            dsRequestParentRef.setContent(content);

            String rsp = userCaller.call("JoinWithParentCode",
                    dsRequestParentRef,
                    _cancelable
            ).getBody().getTextContent();

            // Only the exact body text success counts. For example, a body of failed gives the
            // failure prefix followed by failed.
            if (rsp.equals("success"))
                ret = "";
            else
                ret = "加入小孩失敗:" + rsp;

        } catch (Exception e) {
            _exception = e;
            // String.valueOf turns a null message into the text null, so contains cannot throw.
            // Because _exception is set here, onPostExecute calls onError and this text is never
            // delivered.
            if (String.valueOf(e.getMessage()).contains("response code: 401"))
                ret = "憑證無效 (response code:401)";
            else
                ret = "加入小孩失敗:" + _exception.getMessage();
        }

        return ret;
    }

    @Override
    protected void onPostExecute(String result) {
        if (_listener == null)
            return;

        // A stored exception takes priority over the returned string.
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
