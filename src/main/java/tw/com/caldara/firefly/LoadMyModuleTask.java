/*
 * Background task that asks each given school's service for its mobile modules under the guest
 * contract and collects the module keys those modules use. Each reply holds Definition elements
 * whose text is itself XML, and the function attribute of every Use element is a key. The result
 * maps each DSNS to its list of keys, in first-seen order with no duplicates. The map has the same
 * type that Pupa.setSchoolModules takes, and it is handed to the listener on the UI thread.
 */
package tw.com.caldara.firefly;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.util.XmlHelper;

public class LoadMyModuleTask extends AsyncTask<Void, Void, HashMap<String,List<String>>> {

    private Context mContext;
    private AfterLoadedListener mListener;
    List<AppInfo> _apps;
    /**
     * Holds only the last exception raised in the loop. A school that failed has no entry in the
     * map.
     */
    public Exception _ex;
    HashMap<String,List<String>> hsModule;
    private String contractName = "";

    public interface AfterLoadedListener {
        void loaded(HashMap<String,List<String>> result);
    }

    public LoadMyModuleTask(Context context, List<AppInfo> apps, AfterLoadedListener listener) {
        mContext = context;
        mListener = listener;
        this._apps = apps;
        hsModule = new HashMap<>();
    }

    @Override
    protected HashMap<String,List<String>> doInBackground(Void... params) {

        // 1. 組出查詢行動版模組的 Request。

        String body = "<Request>" +
                "<Condition>" +
                "<Targettype>Mobile</Targettype>" +
                "</Condition>" +
                "</Request>";
        // Parsed once and reused as the request for every school.
        Element request = XmlHelper.parseXml(body);

        //2. 透過Service 取得模組
        for (AppInfo app : _apps) {

            List<String> listModule = new ArrayList<>();

            try {
                DSACaller caller = CallerPref.newDSACaller(mContext, app.getDsns(), "1campus.mobile.guest");

                NodeList Defs = caller.call("GetAppModules",request).getBody().getElementsByTagName("Definition");
                for (int j = 0; j < Defs.getLength(); j++) {
                    Element definition = (Element) Defs.item(j);
                    // The text content of the Definition is parsed as a separate XML document.
                    Element doc = XmlHelper.parseXml(definition.getTextContent());
                    NodeList Uses = doc.getElementsByTagName("Use");
                    for (int k = 0; k < Uses.getLength(); k++) {
                        Element use = (Element) Uses.item(k);
                        String mokey = use.getAttribute("function");
                        // Keeps first-seen order and drops duplicates: Uses with functions a, b in
                        // one Definition and b, c in the next give [a, b, c].
                        if (!listModule.contains(mokey)) {
                            listModule.add(mokey);
                        }
                    }
                }

                //3, 將所有模組放在map 中
                if (!hsModule.containsKey(app.getDsns())) {
                    // If the same DSNS appears twice in the app list, the first school's list is
                    // kept and later ones are discarded.
                    hsModule.put(app.getDsns(), listModule);
                }
            } catch (Exception ex) {
                _ex = ex;
            }
        }

        return hsModule;
    }

    @Override
    protected void onPostExecute(HashMap<String,List<String>> result) {
        if (mListener != null)
            mListener.loaded(result);
    }
}
