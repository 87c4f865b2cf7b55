/*
 * Unlinks a child from the parent in the background by calling the remove-child service on the
 * student's DSNS. When the server reports removed rows, it also deletes the student from local
 * storage. A ConnectException that does not mention an unknown user leads to one token renewal and
 * one retry with a fresh caller. An unknown user becomes a localized error instead. The listener
 * then gets onError with the stored exception, or onReceive otherwise.
 */
package tw.com.caldara.firefly.child;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.ConnectException;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.credential.OauthTokenHandler;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.sqlite.StudentDataSource;
import tw.com.caldara.firefly.util.Converter;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.dsutil.DSResponse;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

/**
 * 解除與子女的關聯。
 */
public class RemoveChildTask extends AsyncTask<Void, Void, Void> {
    private StudentInfo _student;
    private Context _context;
    private Exception _exception;
    private AccountToken _accountToken;
    private OnReceiveListener<Void> _listener;
    private Cancelable _cancelable;

    /**
     * 解除學生與家長關聯伫列。
     *
     * @param listener 取得執行結果後，要執行的 callback。
     */
    public RemoveChildTask(Context context, StudentInfo student, Cancelable cancelable, OnReceiveListener<Void> listener) {
        _context = context;
        _student = student;

        _cancelable = cancelable;
        // cancelable must not be null, because its listener is set without a check. Any change
        // notification cancels the task, and the flag only decides whether the thread is
        // interrupted.
        _cancelable.setCancelableListener(new Cancelable.CancelableListener() {
            @Override
            public void onCancelChanged(boolean enable) {
                RemoveChildTask.this.cancel(enable);
            }
        });

        _listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // This is the only cancellation check. Once past it, the call and any retry run to the
        // end, although a cancelled task still skips onPostExecute.
        if (isCancelled())
            return null;

        DSACaller con = CallerPref.newDSACaller(_context, _student.getDSNS(), ParentConst.CONTRACT_PARENT);
        Element content = XmlUtil.createElement("Request");
        // The Request element holds StudentParent with StudentID inside. The same element is sent
        // again unchanged on the retry.
        XmlUtil.addElement(XmlUtil.addElement(content, "StudentParent"), "StudentID", _student.getStudentId());

        DSRequest req = new DSRequest();
        req.setContent(content);

        DSResponse respond = null;
        try {
            respond = con.call(ParentConst.SERVICE_REMOVE_CHILD, content);
            Element response = respond.getContent();
            // A missing or non-numeric EffectRows counts as 0. In that case the stored children
            // list is left as it is.
            int effectRows = Converter.toInteger(response.getAttribute("EffectRows"), 0);

            // The stored children are only touched when the server reports removed rows, so
            // local state follows the server result.
            if(effectRows > 0){
                Pupa pupa = Pupa.getInstance(_context);
                AppInfo appInfo = pupa.getAppInfoByDSNS(_student.getDSNS());

                // The local row is deleted only when the app still knows this DSNS. If
                // getAppInfoByDSNS returns null, nothing is deleted locally and no error is
                // reported.
                if(appInfo != null){
                    new StudentDataSource(_context).delete(_student);
                }
            }
        } catch (ConnectException e) {
            // String.valueOf turns a null message into the text null, so contains cannot throw. A
            // message containing User doesn't exist becomes the localized delete-failed error with
            // no retry.
            if(String.valueOf(e.getMessage()).contains("User doesn't exist"))
                _exception = new Exception(_context.getString(R.string.baby_delete_fail_user_unknow));
            else {
                try {
                    //如果發生 exception , 有可能是因為 token 需要更新, 所以必須呼叫 renewAccessToken
                    OauthTokenHandler tokenHandler = CallerPref.newTokenHandler(_context);
                    // The token is renewed first, and the caller is then recreated, so the retry
                    // goes through a caller built after the renewal.
                    tokenHandler.renewAccessToken();

                    con = CallerPref.newDSACaller(_context, _student.getDSNS(), ParentConst.CONTRACT_PARENT);

                    // There is only one retry, and its EffectRows is handled the same way as the
                    // first call's, deleting locally only when it is above 0.
                    Element retry = con.call(ParentConst.SERVICE_REMOVE_CHILD, content).getContent();
                    int rows = Converter.toInteger(retry.getAttribute("EffectRows"), 0);

                    if(rows > 0){
                        Pupa pupa = Pupa.getInstance(_context);
                        AppInfo appInfo = pupa.getAppInfoByDSNS(_student.getDSNS());

                        if(appInfo != null){
                            new StudentDataSource(_context).delete(_student);
                        }
                    }
                } catch (ConnectException ex) {
                    // The first ConnectException is discarded, so the listener sees only the
                    // retry's failure.
                    _exception = ex;
                }
            }

        }
        // The result is always null, so success or failure is carried only by _exception.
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
    protected void onPostExecute(Void aVoid) {
        // On success the listener receives null because the task has no result value. A cancelled
        // task skips this method entirely.
        if (_listener != null)
            if (_exception != null) {
                _listener.onError(_exception);
            } else {
                _listener.onReceive(aVoid);
            }
    }
}
