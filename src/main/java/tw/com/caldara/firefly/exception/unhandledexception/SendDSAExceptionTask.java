/*
 * Builds an exception report and posts it to _.LogException of the guest contract, using a
 * DSACaller made from the stored token. As a task, send runs in doInBackground and the optional
 * handler runs afterwards in onPostExecute. UnHandledExceptionHandler calls send directly on its
 * own thread, so onPostExecute does not run in that case. The exception is always logged locally
 * before anything is sent.
 */
package tw.com.caldara.firefly.exception.unhandledexception;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.w3c.dom.Element;

import java.io.PrintWriter;
import java.io.StringWriter;

import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlUtil;

/**
 * 將錯誤例外（誰、在哪裡、哪個 App、相關資料與呼叫堆疊）回報到學校的 DSA，送完後呼叫 AfterSend。
 */
public class SendDSAExceptionTask extends AsyncTask<Void, Void, Void> {

    public static final String CONTRACT = "1campus.mobile.guest";
    public static final String SERVICE_LOG_EXCEPTION = "_.LogException";

    public interface AfterSendHandler {
        void AfterSend();
    }

    private final String loginName, title, packageName, info1, info2, dsns;
    private final Context context;
    private final Throwable ex;
    private final AfterSendHandler handler;

    public SendDSAExceptionTask(String loginName, String title, String packageName, String info1, String info2,
                                String dsns, Context context, Throwable ex, AfterSendHandler handler) {
        this.loginName = loginName;
        this.title = title;
        this.packageName = packageName;
        this.info1 = info1;
        this.info2 = info2;
        this.dsns = dsns;
        // The application context keeps the task from holding the Activity, which may be gone
        // before the report is sent.
        this.context = context.getApplicationContext();
        this.ex = ex;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        send();
        return null;
    }

    /** 送出回報；沒有學校（DSNS）時只寫入 Log。 */
    void send() {
        StringWriter stack = new StringWriter();
        // The full stack trace is printed into a string for the StackTrace element.
        ex.printStackTrace(new PrintWriter(stack));
        Log.e("SendDSAException", title + " (" + dsns + ")", ex);
        if (StringUtil.isNullOrWhitespace(dsns))
            return;
        Element req = XmlUtil.createElement("Request");
        Element e = XmlUtil.addElement(req, "Exception");
        // A null account or info field is sent as an empty element.
        XmlUtil.addElement(e, "Account", loginName == null ? "" : loginName);
        XmlUtil.addElement(e, "Title", title);
        XmlUtil.addElement(e, "Package", packageName);
        XmlUtil.addElement(e, "Info1", info1 == null ? "" : info1);
        XmlUtil.addElement(e, "Info2", info2 == null ? "" : info2);
        // String.valueOf turns a null message into the text "null".
        XmlUtil.addElement(e, "Message", String.valueOf(ex.getMessage()));
        XmlUtil.addElement(e, "StackTrace", stack.toString());
        try {
            // A new caller is made for each report, so it uses whatever token CallerPref holds at
            // that moment. A failed call is only logged.
            CallerPref.newDSACaller(context, dsns, CONTRACT).call(SERVICE_LOG_EXCEPTION, req);
        } catch (Exception sendError) {
            Log.e("SendDSAException", "report not sent", sendError);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // The handler is optional; CollectException and UnHandledExceptionHandler pass null.
        if (handler != null)
            handler.AfterSend();
    }
}
