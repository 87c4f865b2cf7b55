/*
 * Resolves the schools behind a user's applications. It reads application names from a JSON
 * object, wraps each as a Dsns element in an XML request, and sends that request URL-encoded to
 * the app-info endpoint configured in resources. Each Response/School element of the reply becomes
 * an AppInfo. Errors are caught into mEx in doInBackground, and onPostExecute gives the callback
 * either that error or the list.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.modoles.AppInfo;
import tw.com.caldara.onecampusmobile.R;

public class GetMySchoolsTask extends AsyncTask<JSONObject, Void, List<AppInfo>> {

    final Context mContext;
    final OnReceiveListener<List<AppInfo>> mCallback;
    private Exception mEx;

    public GetMySchoolsTask(Context context, OnReceiveListener<List<AppInfo>> cb) {
        mContext = context;
        mCallback = cb;
    }

    @Override
    protected List<AppInfo> doInBackground(JSONObject... jsonObjects) {
        // Created before the try, so a list, empty or partly filled, is still returned when a
        // later step throws.
        List<AppInfo> resultAppInfos = new ArrayList<AppInfo>();
        try {
            // Only the first argument is read; executing with none throws an index exception,
            // which ends up in mEx.
            JSONObject js = jsonObjects[0];
            JSONArray applications = js.getJSONArray("application");

            //遠端1campus的AppInfo設定
            StringBuilder dsnsElements = new StringBuilder();
            // The request always starts with one empty Dsns element, so with no named applications
            // the content is "<Request><Dsns></Dsns></Request>".
            dsnsElements.append("<Dsns></Dsns>");

            for (int i = 0; i < applications.length(); i++) {
                // Entries with an empty ap_name are skipped; names "a", "", "b" yield Dsns
                // elements for a and b only.
                if (!applications.getJSONObject(i).getString("ap_name").equals(""))
                    dsnsElements.append(String.format("<Dsns>%s</Dsns>", applications.getJSONObject(i).getString("ap_name")));
            }

            String dsnsXmlContent = String.format("<Request>%s</Request>", dsnsElements.toString());

            // The whole request XML is URL-encoded as UTF-8 and passed as the content query
            // parameter.
            String resultXmlString = HttpUtil.getString(String.format("%s?content=%s", mContext.getString(R.string.config_find_appInfo), URLEncoder.encode(dsnsXmlContent, "UTF-8")), new Cancelable());
            Element resultDoc = XmlHelper.parseXml(resultXmlString);
            List<Element> appInfoList = XmlHelper.selectElements(resultDoc, "Response/School");

            // Each School element becomes one AppInfo, kept in response order.
            for (Element appInfo : appInfoList) {
                AppInfo info = new AppInfo();
                info.setElement(appInfo);
                resultAppInfos.add(info);
            }
        } catch (Exception e) {
            mEx = e;
        }
        return resultAppInfos;
    }

    @Override
    protected void onPostExecute(List<AppInfo> appInfos) {
        super.onPostExecute(appInfos);

        if (mCallback != null) {
            // mEx takes priority, so the callback gets onError even though a list, possibly
            // partial, was also returned.
            if (mEx != null) {
                mCallback.onError(mEx);
            } else {
                mCallback.onReceive(appInfos);
            }
        }
    }
}
