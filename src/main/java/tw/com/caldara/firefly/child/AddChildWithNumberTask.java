/*
 * Confirms, in the background, that a student belongs to the signed-in parent. It first fetches a
 * passport through the greening caller, then opens a contract connection to the school's DSNS with
 * that passport. Over that connection it sends the student number and ID number to the
 * confirm-child service. A cancellation check comes before each network step, so a cancelled task
 * stops before its next call. The listener gets the reply bundled with the caller, connection,
 * passport and DSNS, or the caught exception.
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
import tw.com.caldara.firefly.util.dsutil.ContractConnection;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.dsutil.DSResponse;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

public class AddChildWithNumberTask extends AsyncTask<Void, Void, AddChildWithNumberTask.ResponseResult> {
    private String _dsns;
    private String _studentNumber;
    private String _idNumber;
    private String _relationship;
    private Context _context;
    private OnReceiveListener<ResponseResult> _listener;
    /**
     * Set only when doInBackground catches an exception. onPostExecute checks it before the
     * result, so a failure is reported even though the returned value is null.
     */
    private Exception _exception;
    private Cancelable _cancelable;

    /**
     * 以學生學號與身分證號確認學生與家長的關聯。
     *
     * @param cancelable 取消 callback，
     * @param listener    取得執行結果後，要執行的 callback。
     */
    public AddChildWithNumberTask(Context context,String dsns, String studentNumber, String idNumber, String relationship, Cancelable cancelable, OnReceiveListener<ResponseResult> listener) {
        _dsns = dsns;
        _studentNumber = studentNumber;
        _idNumber = idNumber;
        _relationship = relationship;
        _context = context;
        _listener = listener;
        _cancelable = cancelable;

        if (cancelable != null) {
            cancelable.setCancelableListener(new Cancelable.CancelableListener() {
                @Override
                public void onCancelChanged(boolean enable) {
                    // AsyncTask.cancel takes mayInterruptIfRunning, so any change notification
                    // cancels the task; enable only decides whether the worker thread is
                    // interrupted, e.g. onCancelChanged(false) still cancels without interrupting.
                    AddChildWithNumberTask.this.cancel(enable);
                }
            });
        }
    }

    @Override
    protected ResponseResult doInBackground(Void... voids) {
        // A null or blank relationship is replaced by the localized default before any network
        // work starts.
        if (StringUtil.isNullOrWhitespace(_relationship))
            _relationship = _context.getString(R.string.add_child_default_relation);

        OauthTokenHandler tokenHandler = CallerPref.newTokenHandler(_context);
        DSACaller greening = new DSACaller(
                tokenHandler, Pupa.getInstance(_context).getGreeningUrl(), ParentConst.GREENING_CONTRACT);
        try {
            // A cancelled task returns null here; AsyncTask then calls onCancelled instead of
            // onPostExecute, so the listener is not called at all.
            if (isCancelled())
                return null;

            /**
             * 這裡是以 greening 取 passport
             */
            DSResponse rsp = greening.call(ParentConst.SERVICE_GET_PASSPORT, new DSRequest(), _cancelable);
            Element passport = rsp.getContent();

            if (isCancelled())
                return null;

            /**
             * 這裡是使用 passport 去連線到 _dsns
             */
            ContractConnection conn = new ContractConnection(_dsns, ParentConst.CONTRACT_PARENT_JOIN);
            // The passport returned by the previous call is handed to this connection, so the
            // passport call must come first.
            conn.connect(passport, false);

            if (isCancelled())
                return null;

            DSRequest req = new DSRequest();
            Element content = XmlUtil.createElement("Request");
            XmlUtil.addElement(content, "StudentNumber", _studentNumber);
            XmlUtil.addElement(content, "StudentIdNumber", _idNumber);
            req.setContent(content);
            // The request body is a Request element holding StudentNumber and StudentIdNumber,
            // sent over the connection opened above with _cancelable passed along.
            DSResponse rsp2 = conn.sendRequest(ParentConst.SERVICE_CONFIRM_MY_CHILD, req, _cancelable);
            ResponseResult responseResult = new ResponseResult();
            responseResult.response = rsp2;
            responseResult.connection = conn;
            responseResult.greening = greening;
            responseResult.dsns = _dsns;
            responseResult.passport = passport;

            return responseResult;
        } catch (Exception e) {
            // A failure in any step lands here; the method then returns null and onPostExecute
            // routes _exception to onError.
            _exception = e;
        }

        return null;
    }

    /**
     * An inner, non-static class, so each instance holds a reference to the task that created it.
     * It keeps the greening caller, the open connection and the passport, so a later step can
     * reuse them without repeating the passport and connect calls.
     */
    public class ResponseResult {
        public DSACaller greening;
        public DSResponse response;
        public Element passport;
        public ContractConnection connection;
        public String dsns;
    }

    @Override
    protected void onPostExecute(ResponseResult rsp) {
        // Without a listener the outcome is dropped, including any stored exception.
        if (_listener == null)
            return;

        if (_exception != null) {
            _listener.onError(_exception);
        } else {
            _listener.onReceive(rsp);
        }
    }
}
