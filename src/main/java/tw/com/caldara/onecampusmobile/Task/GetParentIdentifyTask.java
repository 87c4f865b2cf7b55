/*
 * Asks a school's parent contract for an identity code tied to one student. doInBackground builds
 * a RefStudentId element, calls GetIdentityCode through DSAUtil at the school's DSNS and returns
 * the IdentityCode text. onPostExecute then passes either that code or the caught exception to the
 * callback.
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

public class GetParentIdentifyTask extends AsyncTask<Void, Void, String> {

    final AppInfo targetApp;
    final String studentId;
    final Context mContext;
    final OnReceiveListener<String> mCallback;
    /**
     * Together with serviceName this selects the remote operation; the student and teacher tasks
     * call the same service under their own contracts.
     */
    final String contractName = "1campus.mobile.v2.parent";
    final String serviceName = "GetIdentityCode";
    private Exception mEx;

    public GetParentIdentifyTask(AppInfo info, String studentId, Context c, OnReceiveListener<String> cb) {

        this.targetApp = info;
        this.studentId = studentId;
        this.mContext = c;
        this.mCallback = cb;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            Element child = XmlUtil.createElement("RefStudentId");
            // The student id becomes the element text, and this single RefStudentId element is the
            // whole request, with no Request wrapper.
            child.setTextContent(studentId);

            Element response = DSAUtil.callService(mContext, targetApp.getDsns(), contractName, serviceName, child);

            Element identify = XmlHelper.selectElement(response, "IdentityCode");
            String identifyCode = identify.getTextContent();
            return identifyCode;
        } catch (Exception e) {
            mEx = e;
        }
        // Null is returned only when a step above threw, and in that case onError is called
        // instead of onReceive.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The callback is optional; without one the result is discarded.
        if (mCallback != null) {
            if (mEx != null) {
                mCallback.onError(mEx);
            } else {
                mCallback.onReceive(s);
            }
        }
    }
}
