/*
 * Loads user info for a list of apps in two stages, reporting progress to one listener. load first
 * runs LoadDevModuleTask; its result, or an empty list on error, goes to checkAccount.
 * checkAccount then starts one LoadMyInfoTask per app in parallel, each given that list. Each task
 * that finishes adds its users to a shared list and marks its app's dsns as done, then calls
 * checkResult, which reports progress or, once every app is marked, hands over the full list. Each
 * load call replaces the apps and the listener, and checkAccount resets the map and list.
 */
package tw.com.caldara.onecampusmobile.loadinfo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.modoles.AppInfo;
import tw.com.caldara.grasshopper.modoles.ModuleInfoWebDev;
import tw.com.caldara.grasshopper.modoles.UserInfo;
import tw.com.caldara.onecampusmobile.Task.LoadDevModuleTask;
import tw.com.caldara.onecampusmobile.Task.LoadMyInfoTask;

public class MyInfoLoader {
    public static final String TAG = "MyInfoLoader ...";
    private static MyInfoLoader sLoader = null;
    private Context mContext;
    private LoadMyInfoListener mListener;

    private HashMap<String, Boolean> hmLoadStatus;
    private List<AppInfo> mApps;
    private List<UserInfo> mUserInfoList;

    private MyInfoLoader(Context context) {
        mContext = context;
    }

    /**
     * Only the context passed on the first call is kept; later calls return the same instance with
     * that context.
     */
    public static MyInfoLoader getInstance(Context context) {
        if (sLoader == null) {
            sLoader = new MyInfoLoader(context);
        }

        return sLoader;
    }

    public void load(JSONObject account, List<AppInfo> apps, LoadMyInfoListener listener) {
        mApps = apps;
        mListener = listener;

        LoadDevModuleTask task = new LoadDevModuleTask(mContext, new OnReceiveListener<List<ModuleInfoWebDev>>() {
            @Override
            public void onReceive(List<ModuleInfoWebDev> devModules) {
                checkAccount(devModules);
            }

            @Override
            public void onError(Exception e) {
                checkAccount(new ArrayList<ModuleInfoWebDev>());
            }
        });

        // The account, when given, becomes the task's parameter; otherwise the task runs with
        // none.
        if (account != null) {
            task.execute(account);
        } else {
            task.execute();
        }
    }

    /**
     * A fresh map and list per run stop earlier loads' results from being counted again.
     */
    private void checkAccount(final List<ModuleInfoWebDev> devList) {
        hmLoadStatus = new HashMap<String, Boolean>();
        mUserInfoList = new ArrayList<UserInfo>();

        // With an empty app list no task starts, so the listener is never called.
        for(final AppInfo targetApp : mApps) {
            Log.d("MainActivity", String.format("begin to get myinfo of app: %s", targetApp.getDsns()));
            LoadMyInfoTask task = new LoadMyInfoTask(
                    targetApp,
                    mContext,
                    new OnReceiveListener<List<UserInfo>>() {

                        @Override
                        public void onReceive(List<UserInfo> data) {
                            // A null list neither marks this app nor calls checkResult.
                            if (data != null) {
                                for (UserInfo userInfo: data) {
                                    mUserInfoList.add(userInfo);
                                }

                                hmLoadStatus.put(targetApp.getDsns(), true);
                                Log.d("MainActivity", String.format("MyInfo of [ %s ] has been loaded successfully!", targetApp.getDsns()));

                                checkResult();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // An error also marks the app as done, so one failing app still lets
                            // the load complete, just without that app's users.
                            hmLoadStatus.put(targetApp.getDsns(), true);
                            Log.d("MainActivity", String.format("MyInfo of [ %s ] has error : %s !", targetApp.getDsns(), e.getLocalizedMessage()));
                            checkResult();
                        }
                    }
            );

            // The thread pool executor runs the per-app tasks at the same time rather than one
            // after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, devList);
        }
    }

    /**
     * Counts the apps marked done, keyed by dsns. With three apps and two done it calls
     * onProgress(2, 3); when the third is marked it calls onDataLoaded with every gathered user.
     * Apps sharing a dsns are counted together.
     */
    private void checkResult() {
        boolean isCompleted = true;
        int count = 0;

        for(AppInfo appInfo : mApps) {
            boolean status = hmLoadStatus.containsKey(appInfo.getDsns()) && hmLoadStatus.get(appInfo.getDsns());
            if (status) {
                count++;
            }
            // The non-short-circuit & keeps the loop counting every app even after one is found
            // unfinished.
            isCompleted = isCompleted & status;
        }

        // Without a listener the results are gathered but never delivered.
        if (mListener != null) {
            if (isCompleted) {
                mListener.onDataLoaded(mUserInfoList);
                Log.d("MainActivity", "MyInfo has been loaded completely");
            } else {
                mListener.onProgress(count, mApps.size());
            }
        }
    }

    /**
     * onProgress gives the number of apps done out of the total; onDataLoaded comes once every app
     * is marked.
     */
    public interface LoadMyInfoListener {
        public void onDataLoaded(List<UserInfo> data);
        public void onProgress(int loadedDSNSCount, int total);
    }
}
