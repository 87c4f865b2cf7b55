/*
 * Loads the web modules a developer account has registered. It takes the mail field of the first
 * JSON argument, requests that account's module list from the developer API host, and builds a
 * ModuleInfoWebDev from each entry of the returned JSON array. Errors are captured in mEx and
 * reported through onError in onPostExecute; otherwise the list goes to onReceive.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.modoles.ModuleInfoWebDev;

public class LoadDevModuleTask extends AsyncTask<JSONObject, Void, List<ModuleInfoWebDev>> {

    /**
     * Base address of the developer API; doInBackground appends the account path to it.
     */
    final String DeveloperAPiHost = "https://developer.campusapp.example";
    final Context mContext;
    final OnReceiveListener<List<ModuleInfoWebDev>> mCallback;
    private Exception mEx = null;

    public LoadDevModuleTask(Context context, OnReceiveListener<List<ModuleInfoWebDev>> cb) {
        mContext = context;
        mCallback = cb;
    }

    @Override
    protected List<ModuleInfoWebDev> doInBackground(JSONObject... jsonObjects) {

        // With no argument the task returns an empty list and records no error, so the callback
        // receives an empty list through onReceive.
        if (jsonObjects.length <= 0)
            return new ArrayList<>();

        try {
            // The mail value goes straight into the URL path after "account/".
            String response = HttpUtil.getString(
                    String.format("%s/service/module/getModules/account/%s", DeveloperAPiHost, JSONUtil.getString(jsonObjects[0], "mail")),
                    new Cancelable());
            JSONArray responseArray = JSONUtil.parseToJSONArray(response);
            List<ModuleInfoWebDev> moduleInfoList = new ArrayList<>();

            // Entries keep the order of the response array.
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject m = responseArray.getJSONObject(i);
                ModuleInfoWebDev moduleInfo = new ModuleInfoWebDev(m);
                moduleInfoList.add(moduleInfo);
            }
            return moduleInfoList;
        } catch (Exception e) {
            mEx = e;
        }
        // On failure an empty list is returned, but onPostExecute checks mEx first, so the
        // callback gets onError rather than this list.
        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(List<ModuleInfoWebDev> moduleInfos) {
        super.onPostExecute(moduleInfos);
        if (mCallback != null) {
            if (mEx != null) {
                mCallback.onError(mEx);
            } else {
                mCallback.onReceive(moduleInfos);
            }
        }
    }
}
