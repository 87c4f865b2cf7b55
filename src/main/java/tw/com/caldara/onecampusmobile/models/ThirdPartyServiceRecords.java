/*
 * Keeps the process-wide list of services and launches native ones. loadFromServer fetches a JSON
 * array through ThirdPartyServicesTasks, and parseData replaces the list and id map with the
 * server records followed by built-in native entries. Separately, a map from service key to
 * Activity class is filled once, when getInstance first creates the instance. openService looks up
 * a key in that map, fetches an access token in the background, and starts the Activity with the
 * token as an Intent extra. A key is only launchable when its map entry and its record's
 * serviceKey match.
 */
package tw.com.caldara.onecampusmobile.models;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.ixdadex.guest.classroom.ModuleActivity;
import com.ixdadex.guest.ucampus.UCampusActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.onecampusmobile.Task.GetAccessTokenTask;
import tw.com.caldara.onecampusmobile.Task.ThirdPartyServicesTasks;

public class ThirdPartyServiceRecords {

    public static final String TAG = "ThirdPartyServiceRec...";

    private Context mContext;

    private List<ThirdPartyServiceRecord> mRecords;
    private HashMap<String, ThirdPartyServiceRecord> htRecords;
    /**
     * Maps a service key to the Activity class that openService starts for it.
     */
    private HashMap<String, Class> htNativeModules;


    private static ThirdPartyServiceRecords sSingleton = null;

    private ThirdPartyServiceRecords(Context context){

        mContext = context;
        mRecords = new ArrayList<>();
        htRecords = new HashMap<>();

    }

    /**
     * The native module map is built only when the instance is first created. Later calls return
     * the same instance and keep the first Context.
     */
    public static ThirdPartyServiceRecords getInstance(Context context){
        if(sSingleton == null){
            sSingleton = new ThirdPartyServiceRecords(context);
            sSingleton.registerNativeModule();
        }
        return sSingleton;
    }

    /**
     * As in the message cache, duplicate ids all go into the list while the map keeps the first
     * record for each id.
     */
    public void add(ThirdPartyServiceRecord record){
        mRecords.add(record);

        if(!htRecords.containsKey(record.id))
            htRecords.put(record.id, record);
    }

    public void add(int pos, ThirdPartyServiceRecord record){
        mRecords.add(pos, record);

        if(!htRecords.containsKey(record.id))
            htRecords.put(record.id, record);
    }

    public void remove(ThirdPartyServiceRecord record){
        mRecords.remove(record);
    }

    public ThirdPartyServiceRecord get(int position){
        return (position < mRecords.size() && position > -1) ? mRecords.get(position) : null;
    }

    public ThirdPartyServiceRecord getById(String Id){
        return (StringUtil.isNullOrWhitespace(Id) || !htRecords.containsKey(Id)) ? null : htRecords.get(Id);
    }

    public List<ThirdPartyServiceRecord> getAll(){
        return mRecords;
    }

    /**
     * Both the list and the id map are emptied here, which parseData relies on to replace the
     * previous load.
     */
    public void ClearAll(){
        mRecords.clear();
        htRecords.clear();
    }

    /**
     * The callback may be null. A parse failure is reported through OnError like a request
     * failure. OnDataLoaded runs inside the same try, so an exception it throws also reaches
     * OnError.
     */
    public void loadFromServer(final ThirdPartyServiceRecordsCallback callback){
        ThirdPartyServicesTasks.getThirdPartyServices(mContext, new ThirdPartyServicesTasks.StringRequestCallback() {
            @Override
            public void OnSuccess(String result) {
                Log.d(TAG, result);
                try{
                    parseData(result);

                    if(callback != null)
                        callback.OnDataLoaded();
                }
                catch (Exception ex){
                    if(callback != null)
                        callback.OnError(ex);
                }
            }

            @Override
            public void OnError(Exception ex) {
                Log.d(TAG, String.valueOf(ex.getLocalizedMessage()));
                if(callback != null)
                    callback.OnError(ex);
            }
        });
    }

    /**
     * The list and the id map are cleared first so that repeated loads don't stack entries, and
     * getById returns the records of this load.
     */
    private void parseData(String result) throws Exception{
        ClearAll();

        // Every element must have all of the keys read below, or getString throws. If the third
        // element lacks "party_website", the first two records stay in the list, the built-in
        // entries are not appended, and the caller gets OnError.
        JSONArray array = new JSONArray(result);
        for (int i = 0;i < array.length(); i++){
            JSONObject jsonObject = array.getJSONObject(i);
            ThirdPartyServiceRecord record = new ThirdPartyServiceRecord(
                    jsonObject.getString("id"),
                    jsonObject.getString("name"),
                    jsonObject.getString("description"),
                    jsonObject.getString("photo_url"),
                    getServiceType(jsonObject.getString("service_type")));
            record.serviceKey = jsonObject.getString("service_key");
            record.partyID = jsonObject.getString("ref_party_id");
            record.partyName = jsonObject.getString("party_name");
            record.partyWebsite = jsonObject.getString("party_website");

            add(record);
        }

        // Built-in native services appended after the server list
        ThirdPartyServiceRecord serviceRecord4 = new ThirdPartyServiceRecord(
                "4"
                ,"Classroom"
                ,"Classroom"
                ,"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/classroom.png?alt=media"
                ,ThirdPartyServiceRecord.ServiceType.NATIVE);
        // This key matches an entry in registerNativeModule, which is what lets openService launch
        // this record.
        serviceRecord4.serviceKey = "classroom.1campus.net";
        serviceRecord4.partyID = "4";
        serviceRecord4.partyName = "範例科技";
        serviceRecord4.partyWebsite = "https://www.vendor.example";
        add(serviceRecord4);

        ThirdPartyServiceRecord serviceRecord2 = new ThirdPartyServiceRecord(
                "2"
                ,"1Know"
                ,"1Know 翻轉您的學習"
                ,"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/1know.png?alt=media"
                ,ThirdPartyServiceRecord.ServiceType.NATIVE);
        serviceRecord2.serviceKey = "1know.net";
        serviceRecord2.partyID = "2";
        serviceRecord2.partyName = "範例科技";
        serviceRecord2.partyWebsite = "https://www.vendor.example";
        add(serviceRecord2);

        ThirdPartyServiceRecord serviceRecord3 = new ThirdPartyServiceRecord(
                "3"
                ,"均一教育平台"
                ,"均一教育平台"
                ,"https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/junyi.png?alt=media"
                ,ThirdPartyServiceRecord.ServiceType.NATIVE);
        serviceRecord3.serviceKey = "www.junyiacademy.org";
        serviceRecord3.partyID = "2";
        serviceRecord3.partyName = "範例科技";
        serviceRecord3.partyWebsite = "https://www.vendor.example";
        add(serviceRecord3);
    }

    /**
     * Matching ignores case: "Web" gives WEB, "NATIVE" gives NATIVE, and any other text such as
     * "app" gives UNKNOW.
     */
    private ThirdPartyServiceRecord.ServiceType getServiceType(String type){
        ThirdPartyServiceRecord.ServiceType result = ThirdPartyServiceRecord.ServiceType.UNKNOW;
        switch (type.toLowerCase()){
            case "web":
                result = ThirdPartyServiceRecord.ServiceType.WEB;
                break;
            case "native":
                result = ThirdPartyServiceRecord.ServiceType.NATIVE;
                break;
        }
        return result;
    }

    /**
     * Reusing an existing map clears it first, so calling this again rebuilds the same four
     * entries without leftovers.
     */
    public void registerNativeModule(){
        if(htNativeModules == null)
            htNativeModules = new HashMap<>();
        else
            htNativeModules.clear();

        htNativeModules.put("test.ucampus.com", UCampusActivity.class);
        htNativeModules.put("classroom.1campus.net", ModuleActivity.class);
        htNativeModules.put("1know.net", com.ixdadex.guest.oneknow.ModuleActivity.class);
        htNativeModules.put("www.junyiacademy.org", com.ixdadex.guest.junyi.ModuleActivity.class);
    }

    /**
     * Without a view, a failed token fetch shows nothing to the user.
     */
    public void openService(String serviceKey){
        openService(serviceKey, null);
    }

    /**
     * A key with no entry in the native module map does nothing. For a known key, the token is
     * fetched on the thread pool executor, and the Activity is started only once a token arrives.
     */
    public void openService(String serviceKey, final View rootView){
        Class target = htNativeModules.containsKey(serviceKey) ? htNativeModules.get(serviceKey) : null;
        if (target != null) {
            new GetAccessTokenTask(mContext, new OnReceiveListener<String>() {
                @Override
                public void onReceive(String token) {
                    Intent intent = new Intent(mContext, target);
                    // The token travels under ACCESSTOKEN_PARAM, so a started module reads it by
                    // that extra name.
                    intent.putExtra(ACCESSTOKEN_PARAM, token);
                    mContext.startActivity(intent);
                }

                @Override
                public void onError(Exception ex) {
                    // Errors are shown as a long Snackbar only when a root view was passed in.
                    if (rootView != null)
                        Snackbar.make(rootView, ex.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            })
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static final String ACCESSTOKEN_PARAM = "access_token";
    /**
     * Callers of loadFromServer get the outcome through these methods, since loading happens
     * asynchronously.
     */
    public interface ThirdPartyServiceRecordsCallback{
        void OnDataLoaded();
        void OnError(Exception ex);
    }
}
