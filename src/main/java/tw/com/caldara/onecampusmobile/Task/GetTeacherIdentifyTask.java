/*
 * Retrieves the signed-in teacher's identity code from a school. It sends an empty Request element
 * to GetIdentityCode on the teacher contract at the app's DSNS and returns the text of the
 * IdentityCode element. Any exception is stored in mEx; onPostExecute then delivers it through
 * onError, or otherwise delivers the code through onReceive.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.modoles.AppInfo;

public class GetTeacherIdentifyTask extends AsyncTask<Void, Void, String> {

    final AppInfo targetApp;
    final Context mContext;
    final OnReceiveListener<String> mCallback;
    final String contractName = "1campus.mobile.v2.teacher";
    final String serviceName = "GetIdentityCode";
    private Exception mEx;

    public GetTeacherIdentifyTask(AppInfo info, Context c, OnReceiveListener<String> cb) {
        this.targetApp = info;
        this.mContext = c;
        this.mCallback = cb;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // The request has no fields; only the contract name separates this call from the
            // student one.
            Element req = XmlUtil.createElement("Request");

            Element response = DSAUtil.callService(mContext, targetApp.getDsns(), contractName, serviceName, req);

            Element identify = XmlHelper.selectElement(response, "IdentityCode");
            String identifyCode = identify.getTextContent();
            return identifyCode;
        } catch (Exception e) {
            mEx = e;
        }
        // Reached only after a caught exception, so the callback sees onError rather than this
        // null.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Without a callback the result is dropped.
        if (mCallback != null) {
            if (mEx != null) {
                mCallback.onError(mEx);
            } else {
                mCallback.onReceive(s);
            }
        }
    }
}
