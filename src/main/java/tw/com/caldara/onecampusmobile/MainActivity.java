/*
 * Startup and navigation for the app's main screen. onCreate shows a progress overlay and checks
 * the installed version against a Firebase Remote Config value. If the check passes or the fetch
 * fails, initProcess builds the four-tab bottom bar and starts two independent loads: the user's
 * third-party subscriptions and the per-school role data. Each load sets an isXxxLoaded flag and
 * calls checkNext, so the decision about which tab or chooser screen to show waits for both.
 * Module, message and service selections arrive through the fragment listener interfaces and end
 * in an activity launch, usually after an async task returns an access token or identify code.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ixdadex.guest.webmodule.ModuleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.AppInfo;
import tw.com.caldara.grasshopper.modoles.ModuleInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;
import tw.com.caldara.onecampusmobile.Task.GetAccessTokenDynamicTask;
import tw.com.caldara.onecampusmobile.Task.GetAccessTokenTask;
import tw.com.caldara.onecampusmobile.Task.GetMySchoolsTask;
import tw.com.caldara.onecampusmobile.Task.GetOAuthUserTask;
import tw.com.caldara.onecampusmobile.Task.GetParentIdentifyTask;
import tw.com.caldara.onecampusmobile.Task.GetStudentIdentifyTask;
import tw.com.caldara.onecampusmobile.Task.GetTeacherIdentifyTask;
import tw.com.caldara.onecampusmobile.Task.ThirdPartyServicesTasks;
import tw.com.caldara.onecampusmobile.loadinfo.MyInfoLoader;
import tw.com.caldara.onecampusmobile.models.SMSRecord;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecord;
import tw.com.caldara.onecampusmobile.smsdetail.SMSDetailActivity;
import tw.com.caldara.onecampusmobile.smsdetail.SMSReadUpdater;

/**
 * Implements the listener interfaces of the messages, third-party service and module fragments, so
 * those fragments report selections back to this activity instead of starting screens themselves.
 */
public class MainActivity extends AppCompatActivity implements PageSMSFragment.OnSMSInteractionListener, PageThirdPartyServiceFragment.OnServiceInteractionListener, PageModuleFragment.OnModuleInteractionListener {

    public static final String TAG = "MainActivity";
    /**
     * Points at the most recently constructed instance. It is set in the constructor, so it can
     * refer to an activity whose onCreate has not yet run, and it is replaced whenever a new
     * MainActivity is created.
     */
    private static MainActivity mainActivity;

    //啟動模式，模式OPEN_MODE_DEFAULT 為正常開啟
    private static final String MODE_KEY = "MODE_KEY";
    /**
     * Default mode puts no MODE_KEY extra on the intent (see open), so checkOpenMode returns early
     * for it.
     */
    public static final String OPEN_MODE_DEFAULT = "OPEN_MODE_DEFAULT";
    public static final String OPEN_MODE_ADD_CHILD= "OPEN_MODE_ADD_CHILD";
    public static final String OPEN_MODE_LINK_ACCOUNT = "OPEN_MODE_LINK_ACCOUNT";
    //當收到通知後，將會透過這個程序開啟系統，along with 一個簡訊或通知的內容
    public static final String OPEN_MODE_SHOW_PREVIEW = "OPEN_MODE__SHOW_PREVIEW";
    /**
     * Intent extra key under which open stores the notification Bundle that checkOpenMode later
     * reads back for the preview mode.
     */
    private static final String MSGDATA = "message_bundle_data";

    /**
     * Tab pages in bottom-bar order: index 0 messages, 1 modules, 2 third-party services, 3
     * settings. onTabSelected indexes this list by tab position, so the order must match the items
     * added in initBottomNavigation.
     */
    private List<Fragment> mFragmentList;
    /**
     * Fragment currently shown; null until the first tab selection. onActivityResult forwards
     * preview results to it.
     */
    private Fragment mCurrentFragment;
    private FrameLayout progressFrame, fragmentContainer;
    private TextView txtProgress;
    private View mRootView;
    /**
     * Request codes only need to differ from each other; onActivityResult uses them to tell a
     * returning message detail screen from the chooser screen.
     */
    private final int REQUEST_CODE_PREVIEW = 23215;
    private final int REQUEST_CODE_CHOOSESERVICE_OR_ADDROLE = 24531;
    private AHBottomNavigation bottomNavigation;
    /**
     * Shared state between the two loads started in initProcess. Each callback sets its loaded
     * flag and its has-flag before calling checkNext, which acts only once both loaded flags are
     * true.
     */
    private boolean isMyInfoLoaded =false, isMySubscriptionLoaded = false, hasSchools = false, hasSubscription = false;


    /**
     * Starts the main screen in default mode; same as open(context, OPEN_MODE_DEFAULT, null).
     */
    public static void open(Context context) {
        open(context, OPEN_MODE_DEFAULT);
    }

    public static void open(Context context, String openMode) {
        open(context, openMode, null);
    }

    /**
     * data is only stored for OPEN_MODE_SHOW_PREVIEW; for the other modes it is ignored.
     */
    public static void open(Context context, String openMode, Bundle data) {
        Intent intent = new Intent(context, MainActivity.class);

        // OPEN_MODE_DEFAULT and any unknown string match no case and add no extras, which
        // checkOpenMode treats as a normal start.
        switch (openMode) {
            case OPEN_MODE_ADD_CHILD:
            case OPEN_MODE_LINK_ACCOUNT:
                intent.putExtra(MODE_KEY, openMode);
                break;
            case OPEN_MODE_SHOW_PREVIEW:
                intent.putExtra(MODE_KEY, openMode);
                intent.putExtra(MSGDATA, data);
                break;
        }

        // NEW_TASK lets this be called from a non-Activity context, and CLEAR_TASK removes every
        // activity already in the task, so the new MainActivity becomes its only screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds the tab fragments before onCreate so that they exist when the bottom bar is set up.
     * pageModuleFragment is kept in its own field because the load callbacks call refreshContent
     * on it directly.
     */
    public MainActivity() {
        mainActivity = this;
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new PageSMSFragment());
        pageModuleFragment = new PageModuleFragment();
        mFragmentList.add(pageModuleFragment);
        mFragmentList.add(new PageThirdPartyServiceFragment());
        mFragmentList.add(new PageSettingFragment());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Colors the status bar dark; onTabSelected later switches it to transparent for the
        // module tab and back to this color for the others.
        getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));
        // Lets content draw behind the status bar while keeping the layout stable when the system
        // bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        fragmentContainer = findViewById(R.id.main_fragment_container);
        progressFrame = findViewById(R.id.progressFrame);
        txtProgress = findViewById(R.id.txtProgress);
        mRootView = findViewById(android.R.id.content);



        // Keeps the progress overlay up and the tabs hidden until one of the load callbacks calls
        // showLoadingData(false).
        showLoadingData(true);
        // Everything else, including the bottom bar and the data loads, is started from the
        // version check's callback through initProcess.
        checkAppVersion();

    }

    /**
     * Switches between the progress overlay and the main content: when show is true the overlay is
     * visible and both the fragment container and bottom bar are invisible, and the reverse when
     * false.
     */
    private void showLoadingData(boolean show) {
        progressFrame.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        fragmentContainer.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
        bottomNavigation.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Compares the installed versionCode with the remote app_version value. Equal or newer, or a
     * failed fetch, continues into initProcess; an older install gets a blocking dialog whose two
     * buttons both finish the activity. Any exception thrown while setting up the fetch is logged
     * and shown in a Snackbar, and initProcess is not called in that case.
     */
    private void checkAppVersion() {
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

            //set default value
            config.setDefaults(new HashMap<String, Object>() {{
                // The default equals the installed versionCode, so when the fetched config has no
                // app_version, getLong returns that same number and the check in onComplete
                // passes.
                put("app_version", info.versionCode);
            }});

            // Developer mode off means the fetch uses the cache expiry below instead of forcing a
            // network round trip.
            FirebaseRemoteConfigSettings setting = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
            config.setConfigSettings(setting);

            // With developer mode disabled just above, this evaluates to 3600, so a fetched config
            // younger than one hour is reused.
            long cacheExpiration = config.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;

            config.fetch(cacheExpiration)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Fetched values only become visible to getLong after
                                // activateFetched.
                                config.activateFetched();

                                Long version = config.getLong("app_version");
                                // For example installed 40 and remote 40 continues; installed 40
                                // and remote 41 shows the update dialog.
                                if (info.versionCode >= version) {
                                    initProcess();
                                } else {
                                    //user has an old version
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(R.string.check_app_version_title);
                                    builder.setMessage(R.string.check_app_version_message);
                                    builder.setNegativeButton(R.string.check_app_version_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            MainActivity.this.finish();

                                        }
                                    });
                                    builder.setPositiveButton(R.string.check_app_version_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.caldara.onecampusmobile"));
                                            startActivity(updateIntent);
                                            MainActivity.this.finish();

                                        }
                                    });
                                    // Not cancelable, so the user must pick one of the two
                                    // buttons; both finish the activity.
                                    builder.setCancelable(false);
                                    builder.create().show();
                                }
                            } else {
                                // A failed fetch does not block the user: startup continues as if
                                // the version were current.
                                initProcess();
                            }
                        }
                    });
        } catch (Exception ex) {
            // Reached only for exceptions thrown while setting up the fetch, such as
            // getPackageInfo failing; the completion callback runs later and is not covered by
            // this catch.
            Log.e(TAG, ex.getLocalizedMessage());
            Snackbar.make(mRootView, ex.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The bottom bar is built first because the load and open-mode paths below call
     * bottomNavigation.setCurrentItem and rely on its items and listener being in place. The two
     * loads run concurrently and meet in checkNext.
     */
    private void initProcess() {
        initBottomNavigation();

        loadMySubscription();
        loadMyInfo();

        subscribeFCMTopics();
        checkOpenMode();
        refreshBadgeNumber();
    }

    /**
     * Asks the server for the unread message count and shows it on the messages tab. Parse
     * failures and network errors are only printed; the badge then keeps its previous value.
     */
    void refreshBadgeNumber() {
        //重新取得未讀訊息數量
        SMSReadUpdater.getUnreadCount(this, new SMSReadUpdater.StringRequestCallback() {
            @Override
            public void OnSuccess(String response) {
                try {
                    JSONObject obj = JSONUtil.parseToJSONObject(response);
                    // unread_count is read as a long and narrowed to int before being passed to
                    // setNotificationBadge.
                    int nCount = Long.valueOf(obj.getLong("unread_count")).intValue();

                    MainActivity.this.setNotificationBadge(nCount);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void OnError(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Adds the four tabs, styles them and installs the tab listener, then picks the first tab from
     * the users already stored in RoleManager.
     */
    private void initBottomNavigation() {
        // This local refers to the same view as the bottomNavigation field set in onCreate, since
        // both come from R.id.bottom_navigation.
        AHBottomNavigation bottomNavigation = findViewById(R.id.bottom_navigation);

// Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.main_tab_msg, R.drawable.ic_email_black_24dp, R.color.light100);
        // Items are added in the same order as mFragmentList, so tab position maps directly to a
        // list index.
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.main_tab_menu, R.drawable.ic_apps_black_24dp, R.color.light100);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.main_tab_service, R.drawable.ic_pages_black_24dp, R.color.light100);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.main_tab_setting, R.drawable.ic_settings_black_24dp, R.color.light100);

// Add items
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);

// Set colors
        bottomNavigation.setColoredModeColors(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.dark38));
        bottomNavigation.setAccentColor(getResources().getColor(R.color.colorAccent));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.dark38));

// Display color under navigation bar (API 21+)
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setTranslucentNavigationEnabled(true);
        bottomNavigation.setForceTint(true);
        bottomNavigation.setColored(true);

// Set listeners
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Selecting a tab picks the fragment at that index, for example position 2 shows
                // the third-party service page.
                mCurrentFragment = mFragmentList.get(position);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // Fragments are added to the container lazily, only the first time their tab is
                // selected; all added ones are hidden and the chosen one is shown afterwards, so
                // existing fragment instances and their state are kept across tab switches.
                for (Fragment f : mFragmentList) {
                    if (!f.isAdded() && mCurrentFragment.equals(f)) {
                        ft.add(R.id.main_fragment_container, f);
                    }

                    ft.hide(f);
                }

                // Shown after the loop, which hid every fragment including this one, so exactly
                // the selected fragment ends up visible.
                ft.show(mCurrentFragment);

                // Allowing state loss lets the switch commit even when it is triggered after the
                // activity state has been saved, for example from an async load callback.
                ft.commitAllowingStateLoss();
                // Position 1 is the module tab, which gets a transparent status bar; every other
                // tab restores the dark color set in onCreate.
                if (position == 1)
                {
                    getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
                }
                else
                {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));
                }

                // Returning true tells the bottom bar to accept the selection.
                return true;
            }
        });


        //users without any account start on the third-party tab,
        //users with at least one account start on the module tab
        List<UserInfo> users = RoleManager.getsInstance(this).getUsers();
        // Uses the role data saved from an earlier run; loadMyInfo clears and replaces it once the
        // fresh data arrives.
        if (users.size() > 0) {
            bottomNavigation.setCurrentItem(1);
        } else  {
            bottomNavigation.setCurrentItem(2);
        }
        // Refreshes the module page after the first tab is chosen so it reflects whatever users
        // RoleManager currently holds.
        pageModuleFragment.refreshContent();

    }

    /**
     * Sets the badge on tab 0, the messages tab. Counts above 9 are capped in the text, for
     * example 12 shows "9+", 7 shows "7" and 0 shows "0".
     */
    public void setNotificationBadge(Integer value) {
        if (value > 9) {
            bottomNavigation.setNotification("9+", 0);
        } else {
            bottomNavigation.setNotification(value.toString(), 0);
        }
    }

    /**
     * Subscribes to a messaging topic named after the root user's UUID so pushes addressed to that
     * topic reach this device; skipped when no UUID is stored.
     */
    private void subscribeFCMTopics() {
        String userUUID = AuthorizeManager.getRootUserUUID(this);
        if (!StringUtil.isNullOrWhitespace(userUUID)) {
            FirebaseMessaging.getInstance().subscribeToTopic(userUUID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to the application-wide callback manager first, whatever its
        // request code.
        MainApplication.getCallbackManager().onActivityResult(
                requestCode, resultCode, data);

        // A returning message detail screen is forwarded to the current fragment, and the unread
        // count is re-fetched since viewing a message can change it.
        if (requestCode == REQUEST_CODE_PREVIEW) {
            if (mCurrentFragment != null) {
                mCurrentFragment.onActivityResult(requestCode, resultCode, data);
                refreshBadgeNumber();
            }
        }

        // When the chooser screen returns RESULT_OK the third-party service tab (index 2) is
        // selected.
        if (requestCode == REQUEST_CODE_CHOOSESERVICE_OR_ADDROLE) {
            if (resultCode == Activity.RESULT_OK) {
                bottomNavigation.setCurrentItem(2);
            }
        }
    }

    /**
     * Handles the mode the activity was started with. Only the preview mode does anything here: it
     * opens the message detail screen for the message named in the notification Bundle.
     */
    private void checkOpenMode() {

        String openMode = getIntent().getStringExtra(MODE_KEY);

        // A default start has no MODE_KEY extra, so it returns here.
        if (StringUtil.isNullOrWhitespace(openMode)) {
            return;
        }

        // Add-child and link-account modes are recognised but need no action at this point.
        switch (openMode) {
            case OPEN_MODE_ADD_CHILD:
            case OPEN_MODE_LINK_ACCOUNT:
                break;
            case OPEN_MODE_SHOW_PREVIEW:
                Bundle data = getIntent().getBundleExtra(MSGDATA);
                String messageId = data.getString("message_id");
                String msgType = data.getString("msg_type");

                // Position -1 is passed because the message was not picked from a list row; the
                // result returns through REQUEST_CODE_PREVIEW like a normal selection.
                Intent intent = SMSDetailActivity.createIntent(this, messageId, msgType, -1);
                startActivityForResult(intent, REQUEST_CODE_PREVIEW);
                break;
        }
    }


    /**
     * Loads the user's third-party subscriptions. Both success and error mark the load finished
     * and call checkNext, so the decision there is never left waiting on this request.
     */
    private void loadMySubscription() {
        ThirdPartyServicesTasks.getMySubscription(this, new ThirdPartyServicesTasks.StringRequestCallback() {
            @Override
            public void OnSuccess(String response) {
                // Set before parsing so that even a parse failure counts as finished; the finally
                // block then still calls checkNext.
                isMySubscriptionLoaded = true;
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // Any non-empty array counts as having a subscription; an empty array such as
                    // [] leaves hasSubscription false.
                    hasSubscription = jsonArray.length() <= 0 ? false : true;
                }catch (Exception ex)
                {
                    Snackbar.make(mRootView,"解析個人訂閱紀錄時發生錯誤",Snackbar.LENGTH_SHORT).show();
                }
                finally {
                    // In finally so checkNext runs whether parsing succeeded or threw.
                    checkNext();
                }

            }

            @Override
            public void OnError(Exception error) {
                // A failed request is treated like having no subscriptions.
                isMySubscriptionLoaded = true;
                hasSubscription = false;
                Snackbar.make(mRootView,
                        "解析個人訂閱紀錄時發生錯誤",
                        Snackbar.LENGTH_SHORT
                ).show();
                checkNext();
            }
        });
    }

    /**
     * Gives other classes access to the last constructed instance without needing a context
     * reference.
     */
    public static MainActivity getMainActivity(){
        return  mainActivity;
    }

    /**
     * Clears all cached role and user data held by RoleManager.
     */
    public void clearSharedPrefCache() {
        RoleManager.getsInstance(this).clearAll();
    }

    /**
     * Same instance as mFragmentList index 1; kept separately so load callbacks can call
     * refreshContent without a cast.
     */
    private PageModuleFragment pageModuleFragment;

    /**
     * Three chained async steps: fetch the OAuth user, then use that JSON to fetch the schools,
     * then load role data for each school through MyInfoLoader. The steps run in order because
     * each callback starts the next one.
     */
    private void loadMyInfo() {
        // A one-element array lets the anonymous callbacks share the user JSON, since captured
        // locals must be effectively final; it is filled in the OAuth callback before the schools
        // task starts.
        final JSONObject[] userMe = {null};
                final Context mContext = this;

        // 2nd:取的包含的系統
        final GetMySchoolsTask task = new GetMySchoolsTask(this, new OnReceiveListener<List<AppInfo>>() {
            @Override
            public void onReceive(List<AppInfo> appInfoList) {

                isMyInfoLoaded = true;

                // Stored roles are cleared before reloading, so a user with no schools ends with
                // an empty RoleManager rather than stale roles.
                RoleManager.getsInstance(mContext).clearAll();

                // No schools means there is nothing more to load: the content is shown, the module
                // page refreshed, and checkNext decides what to show next.
                if (appInfoList.size() < 1) {
                    hasSchools = false;
                    showLoadingData(false);
                    pageModuleFragment.refreshContent();

                    checkNext();
                    return;
                }

                //3rd:取的各應用系統的角色資訊
                JSONObject userme = userMe.length > 0 ? userMe[0] : null;

                // userme was set by the OAuth step before this task was started, so it holds the
                // OAuth response here.
                Log.d(TAG,"start load myInfo ......");

                // MyInfoLoader reports progress through onProgress and delivers the collected
                // users through onDataLoaded.
                MyInfoLoader.getInstance(MainActivity.this).load(userme, appInfoList, new MyInfoLoader.LoadMyInfoListener() {
                    @Override
                    public void onDataLoaded(List<UserInfo> users) {

                        // The overlay is hidden before deciding anything so the content becomes
                        // visible in both the empty and non-empty case.
                        showLoadingData(false);
                        // Users are stored before refreshContent so the module page reads the new
                        // list.
                        RoleManager.getsInstance(mContext).setUsers(users);
                        pageModuleFragment.refreshContent();
                        // When schools exist but yield no users it is handled like having no
                        // schools, and checkNext decides the next screen.
                        if (users.size() == 0) {
                            hasSchools = false;
                            checkNext();
                        } else {
                            hasSchools = true;

                            // The module tab is only selected when the root view is still
                            // attached, so a callback arriving after the window is gone does not
                            // change tabs.
                            if (mRootView != null && mRootView.isAttachedToWindow()) {
                                bottomNavigation.setCurrentItem(1);
                                pageModuleFragment.refreshContent();
                            }
                        }
                    }

                    @Override
                    public void onProgress(int step, int max) {
                        // Shows progress text to the user, for example step 3 of 5 gives "資料讀取中： 3
                        // / 5 ....".
                        txtProgress.setText(String.format("資料讀取中： %d / %d ....", step, max));
                        Log.d(TAG,String.format("%d / %d", step, max));
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                // A failed school request still marks the info load finished, so checkNext is not
                // left waiting on it.
                isMyInfoLoaded = true;
                hasSchools = false;
                showLoadingData(false);

                checkNext();

                Snackbar.make(mRootView, error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });

        //1st:取的使用者個人資訊
        GetOAuthUserTask oauthUserTask = new GetOAuthUserTask(this, new OnReceiveListener<JSONObject>() {
            @Override
            public void onReceive(JSONObject jsonObject) {

                // Saved into the shared array for the schools callback, then passed as the task's
                // own argument.
                userMe[0] = jsonObject;

                // Runs on the thread pool executor rather than the default serial one, so it does
                // not wait behind other AsyncTasks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject);

            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                // If the OAuth user cannot be loaded, the schools step never starts; the info load
                // is marked finished here with hasSchools left at its current value.
                isMyInfoLoaded = true;
                showLoadingData(false);
                checkNext();
                Snackbar.make(mRootView, error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });

        // Starts the chain; the schools task only runs from this task's success callback.
        oauthUserTask.execute();
    }

    /**
     * Marks the record as read locally by setting a non-empty read_time, then opens the detail
     * screen with the list position so the fragment can match the result in onActivityResult.
     */
    @Override
    public void onSMSSelected(int position, final SMSRecord detail) {
        detail.read_time = "1234"; //因為這樣就會顯示為已讀訊息
        Intent intent = SMSDetailActivity.createIntent(this, detail.id, detail.msg_type, position);
        startActivityForResult(intent, REQUEST_CODE_PREVIEW);
    }

    @Override
    public void onServiceSelected(int position, ThirdPartyServiceRecord service) {
        // Only shows the service's text in a Snackbar and logs it; no screen is opened for a
        // selected service.
        Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                service.toString(),
                Snackbar.LENGTH_SHORT).show();
        Log.d("onServiceSelected", service.toString());
    }

    /**
     * Dispatches on the module type: REACT_NATIVE starts an activity whose class name is the
     * module name, URL matches the module key against a fixed set of launchers, WEB goes through
     * goWebModule, and any other type opens ShowModuleFragmentActivity with the module's fragment
     * name, title and the passed userName.
     */
    @Override
    public void onModuleSelected(ModuleInfo module, String userName) {
        Log.d("moduleselect", module.getModuleKey());
        if (module.getModuleType().equals("REACT_NATIVE")) {
            try {
                // The class is looked up by name at runtime; a missing class throws and is only
                // logged in the catch below.
                Intent intent = new Intent(this, Class.forName(module.getModuleName()));
                startActivity(intent);
            } catch (Exception ex) {
                Log.d("CreateReactNativeModule", ex.toString());
            }
        } else if (module.getModuleType().equals("URL")) {
            try {
                // Keys are compared case-insensitively; a URL module whose key matches none of
                // these does nothing.
                if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.guest.website")) {
                    goHLCModule();
                } else if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.student.liveabc"))
                { goLiveABCModuleStudent(); }
                else if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.teacher.liveabc"))
                { goLiveABCModuleTeacher(); }
                else if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.student.readproverbs"))
                { goReadProverbsStudent(); }
                else if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.teacher.readproverbs"))
                { goReadProverbsTeacher(); }
                else if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.teacher.readproverbs_review"))
                { goReadProverbsTeacherReview(); }
                else if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.parent.readproverbs"))
                { goReadProverbsParent(); }
                else if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.teacher.travel_learn_english")) { goTravelLearnEnglishTeacher(); }
                else if (module.getModuleKey().equalsIgnoreCase("com.ixdadex.student.travel_learn_english")) { goTravelLearnEnglishStudent(); }

            } catch (Exception ex) {
                Log.d("1campus", ex.toString());
            }
        } else if (module.getModuleType().equals("WEB")) {
            goWebModule(module);
        } else {
            // getNameResourceID is resolved to a string here, so it must be a valid string
            // resource id.
            Intent intent = new Intent(this, ShowModuleFragmentActivity.class);
            intent.putExtra("ShowModuleFragmentActivity.fragment_name", module.getModuleName());
            intent.putExtra("ShowModuleFragmentActivity.fragment_title", this.getString(module.getNameResourceID()));
            intent.putExtra("ShowModuleFragmentActivity.fragment_childname", userName);
            startActivity(intent);
        }
    }


    /**
     * Each goXxx launcher below follows the same pattern: take the current user's AppInfo, fetch
     * an identify code with the task matching the role, then open a fixed URL with the code and
     * the app's dsns as query parameters in whatever app handles ACTION_VIEW.
     */
    private void goReadProverbsStudent() {
        AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();
        GetStudentIdentifyTask taskReadProverbs = new GetStudentIdentifyTask(appobj,this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String code) {
                try {

                    // code and dsns are inserted with String.format and are not URL-encoded.
                    String weburl =  String.format("https://rps.school.example/readproverbs-app?code=%s&dsns=%s", code, appobj.getDsns());
                    Intent intentReadProverbs = new Intent();
                    intentReadProverbs.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentReadProverbs.setData(content_url);
                    startActivity(intentReadProverbs);
                    // clearQuery drops the query, so the log shows only scheme, host and path
                    // without the code or dsns.
                    Log.d("weburl", content_url.buildUpon().clearQuery().build().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                // Errors from the identify task are shown to the user; no URL is opened.
                Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor.
        taskReadProverbs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same target URL as the student variant, but the code comes from the teacher identify task.
     */
    private void goReadProverbsTeacher() {
        AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();
        GetTeacherIdentifyTask taskReadProverbs = new GetTeacherIdentifyTask(appobj,this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String code) {
                try {

                    String weburl =  String.format("https://rps.school.example/readproverbs-app?code=%s&dsns=%s", code, appobj.getDsns());
                    Intent intentReadProverbs = new Intent();
                    intentReadProverbs.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentReadProverbs.setData(content_url);
                    startActivity(intentReadProverbs);
                    Log.d("weburl", content_url.buildUpon().clearQuery().build().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        taskReadProverbs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Teacher identify code with a different path than goReadProverbsTeacher.
     */
    private void goReadProverbsTeacherReview() {
        AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();
        GetTeacherIdentifyTask taskReadProverbs = new GetTeacherIdentifyTask(appobj,this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String code) {
                try {

                    String weburl =  String.format("https://rps.school.example/readproverbs-app-teacher?code=%s&dsns=%s", code, appobj.getDsns());
                    Intent intentReadProverbs = new Intent();
                    intentReadProverbs.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentReadProverbs.setData(content_url);
                    startActivity(intentReadProverbs);
                    Log.d("weburl", content_url.buildUpon().clearQuery().build().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        taskReadProverbs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the current user's id to the parent identify task, which takes it as the studentId
     * argument.
     */
    private void goReadProverbsParent() {
        AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();
        String studentId = RoleManager.getsInstance(this).getCurrentUser().getId();
        GetParentIdentifyTask taskReadProverbs = new GetParentIdentifyTask(appobj,studentId,this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String code) {
                try {

                    String weburl =  String.format("https://rps.school.example/readproverbs-app?code=%s&dsns=%s", code, appobj.getDsns());
                    Intent intentReadProverbs = new Intent();
                    intentReadProverbs.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentReadProverbs.setData(content_url);
                    startActivity(intentReadProverbs);
                    Log.d("weburl", content_url.buildUpon().clearQuery().build().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        taskReadProverbs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Student identify code sent to the lesson portal URL.
     */
    private void goLiveABCModuleStudent() {
        AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();
        GetStudentIdentifyTask taskLiveABC = new GetStudentIdentifyTask(appobj,this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String code) {
                try {

                    String weburl =  String.format("https://lessons.vendor.example/portal?code=%s&dsns=%s", code, appobj.getDsns());
                    Intent intentLiveABC = new Intent();
                    intentLiveABC.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentLiveABC.setData(content_url);
                    startActivity(intentLiveABC);
                    Log.d("weburl", content_url.buildUpon().clearQuery().build().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        taskLiveABC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Teacher identify code sent to the same lesson portal URL as the student variant.
     */
    private void goLiveABCModuleTeacher() {
        AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();
        GetTeacherIdentifyTask taskLiveABC = new GetTeacherIdentifyTask(appobj,this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String code) {
                try {


                    String weburl =  String.format("https://lessons.vendor.example/portal?code=%s&dsns=%s", code, appobj.getDsns());
                    Intent intentLiveABC = new Intent();
                    intentLiveABC.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentLiveABC.setData(content_url);
                    startActivity(intentLiveABC);
                    Log.d("weburl", content_url.buildUpon().clearQuery().build().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        taskLiveABC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Teacher identify code sent to the travel English URL.
     */
    private void goTravelLearnEnglishTeacher() {
        AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();
        GetTeacherIdentifyTask taskTravel = new GetTeacherIdentifyTask(appobj,this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String code) {
                try {

                    String weburl =  String.format("https://travel-english.vendor.example?code=%s&dsns=%s", code, appobj.getDsns());
                    Intent intentRequest = new Intent();
                    intentRequest.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentRequest.setData(content_url);
                    startActivity(intentRequest);
                    Log.d("weburl", content_url.buildUpon().clearQuery().build().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        taskTravel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Student identify code sent to the same travel English URL as the teacher variant.
     */
    private void goTravelLearnEnglishStudent() {
        AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();
        GetStudentIdentifyTask taskTravel = new GetStudentIdentifyTask(appobj,this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String code) {
                try {

                    String weburl =  String.format("https://travel-english.vendor.example?code=%s&dsns=%s", code, appobj.getDsns());
                    Intent intentRequest = new Intent();
                    intentRequest.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentRequest.setData(content_url);
                    startActivity(intentRequest);
                    Log.d("weburl", content_url.buildUpon().clearQuery().build().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        taskTravel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Fetches an access token and opens a sign-in link through an app chooser. The token is placed
     * twice: once as the outer access_token parameter and once appended to the end of the already
     * percent-encoded redirect_url value, so it becomes part of that nested URL.
     */
    private void goHLCModule() {
        GetAccessTokenTask task = new GetAccessTokenTask(this, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String accessToken) {
                try {
                    //透過選擇器開啟瀏覽器

                    String weburl =  "https://auth.campus.example/auth/applinkout?access_token=" + accessToken + "&redirect_url=https%3A%2F%2Fpts.school.example%2Fapi%2Fauth%2Fredirect_oauth%3Frestore_url%3D%2Fmain%26access_token%3D" + accessToken;
                    // Only the data URI and ACTION_VIEW are set, so any app that can view this
                    // link can receive it.
                    Intent intentFireFox = new Intent();
                    intentFireFox.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(weburl);
                    intentFireFox.setData(content_url);

                    // createChooser makes the system show a picker every time instead of reusing a
                    // default browser.
                    Intent chooserIntent = Intent.createChooser(intentFireFox, "請選擇");
                    startActivity(chooserIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception error) {
                Snackbar.make(mRootView, "取得憑證時發生錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });

        // The chooser is only shown after the token arrives in onReceive.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens a WEB module in two async steps: first an access token for the scopes listed below,
     * then an identify code chosen by the module's role string. The URL builder is shared by both
     * callbacks, collecting dsns and access_token first and code last.
     */
    private void goWebModule(final ModuleInfo meta) {
        final AppInfo appobj = RoleManager.getsInstance(this).getCurrentUser().getApp();

        // The token request lists these scopes in one comma-separated string; the token returned
        // is appended to the module URL as access_token.
        GetAccessTokenDynamicTask atask = new GetAccessTokenDynamicTask(this,
                "User.BasicInfo,1Campus.Notification.Send,1Campus.Notification.Read,User.Mail,*:sakura,*:1campus.mobile.v2.Student,*:1campus.mobile.v2.teacher,*:1campus.mobile.v2.dominator,*:1campus.mobile.v2.parent," + "*:mobile.v2.student,*:auth.guest",
                new OnReceiveListener<String>() {
            @Override
            public void onReceive(final String accessToken) {
               // Starts from the module's configured open URL; appendQueryParameter encodes each
               // value and adds it to any query the URL already has.
               final Uri.Builder urlbuilder = Uri.parse(meta.getWebInfo().getOpenUrl()).buildUpon();
                urlbuilder.appendQueryParameter("dsns", appobj.getDsns());
                urlbuilder.appendQueryParameter("access_token", accessToken);
                // The first branch uses GetTeacherIdentifyTask and is the only one that can open
                // the URL outside the app; a role string matching none of the three branches
                // fetches no code and opens nothing.
                if (meta.getWebInfo().getRoleString().equalsIgnoreCase("老師")) {
                    GetTeacherIdentifyTask taskGetISIN = new GetTeacherIdentifyTask(appobj, MainActivity.this, new OnReceiveListener<String>() {
                        @Override
                        public void onReceive(String code) {

                            try {
                                urlbuilder.appendQueryParameter("code", code);
                                String weburl = urlbuilder.toString();
                                // getOpenExternal chooses between handing the URL to any
                                // ACTION_VIEW handler and showing it inside ModuleActivity.
                                if(meta.getWebInfo().getOpenExternal()){
                                    Intent liveABCIntent = new Intent();
                                    liveABCIntent.setAction(Intent.ACTION_VIEW);

                                    Uri content_url = Uri.parse(weburl);
                                    liveABCIntent.setData(content_url);
                                    startActivity(liveABCIntent);}
                                else{
                                    Intent intent = new Intent(MainActivity.this, ModuleActivity.class);
                                    intent.putExtra(ModuleActivity.OPEN_URL, weburl);
                                    intent.putExtra(ModuleActivity.TITLE, meta.getWebInfo().getTitle());
                                    // The in-app case goes through a PendingIntent that is sent
                                    // right away. FLAG_IMMUTABLE is only added on API 23 and
                                    // above, which is the level where that flag exists.
                                    PendingIntent pi = PendingIntent.getActivity(MainActivity.this, 0, intent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                                    // Perform the operation associated with our pendingIntent
                                    pi.send();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    });
                    taskGetISIN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (meta.getWebInfo().getRoleString().equalsIgnoreCase("學生")) {
                    GetStudentIdentifyTask taskGetISIN = new GetStudentIdentifyTask(appobj, MainActivity.this, new OnReceiveListener<String>() {
                        @Override
                        public void onReceive(String code) {

                            try {
                                urlbuilder.appendQueryParameter("code", code);
                                String weburl = urlbuilder.toString();
                                Intent intent = new Intent(MainActivity.this, ModuleActivity.class);
                                intent.putExtra(ModuleActivity.OPEN_URL, weburl);
                                intent.putExtra(ModuleActivity.TITLE, meta.getWebInfo().getTitle());
                                MainActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    });
                    taskGetISIN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (meta.getWebInfo().getRoleString().equalsIgnoreCase("家長")) {
                    String studentId = RoleManager.getsInstance(MainActivity.this).getCurrentUser().getId();
                    GetParentIdentifyTask taskGetISIN = new GetParentIdentifyTask(appobj, studentId, MainActivity.this, new OnReceiveListener<String>() {
                        @Override
                        public void onReceive(String code) {
                            try {
                                urlbuilder.appendQueryParameter("code", code);
                                String weburl = urlbuilder.toString();
                                Intent intent = new Intent(MainActivity.this, ModuleActivity.class);
                                intent.putExtra(ModuleActivity.OPEN_URL, weburl);
                                intent.putExtra(ModuleActivity.TITLE, meta.getWebInfo().getTitle());
                                MainActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Snackbar.make(mRootView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            Snackbar.make(mRootView, "取得安全代碼錯誤:" + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    });
                    taskGetISIN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // A failed token request is only printed; the user sees no message and nothing opens.
            @Override
            public void onError(Exception error) {
                error.printStackTrace();
            }
        });
        // Starts the chain; the identify tasks only run from this task's success callback.
        atask.execute();
    }
    /**
     * Runs after each of the two loads finishes and acts only when both have. With schools it does
     * nothing further, since the module tab is handled by loadMyInfo. With no schools but a
     * subscription it selects the service tab. With neither it opens the chooser screen, whose OK
     * result is handled in onActivityResult.
     */
    private void checkNext() {
        if (isMyInfoLoaded && isMySubscriptionLoaded) {
            // hasSchools true means onDataLoaded already handled the tab choice.
            if (hasSchools)
                return;

            // Reaching here means hasSchools is false, so a subscription alone selects tab 2.
            if (hasSubscription)
                bottomNavigation.setCurrentItem(2);

            // Neither schools nor subscriptions, for example an empty school list together with an
            // empty subscription array, sends the user to the chooser screen.
            if(!hasSchools && !hasSubscription)
            {
                ChooseServiceOrAddRoleActivity.openForResult(this, REQUEST_CODE_CHOOSESERVICE_OR_ADDROLE);
            }
        }
    }
}
