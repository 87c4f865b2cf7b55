/*
 * Runs the app's entry screen. When online, onCreate starts the login screen for a result, and the
 * outcome switches the activity between a welcome layout and a navigation drawer. After sign-in it
 * reads app infos from the Pupa cache, or loads them from the server with LoadMyAppsTask followed
 * by LoadMyModuleTask, then picks the current app, student and module. Parents see children and
 * teachers see schools; showChild, showSchool, showFunctionFragment and executeFunction rebuild
 * the header, drawer list and content fragment. Shared state lives in the Pupa singleton and
 * mCurrentModule, and subclasses must override the three hooks at the end, whose base versions
 * throw.
 */
package tw.com.caldara.firefly;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import tw.com.caldara.firefly.child.AddChildActivity;
import tw.com.caldara.firefly.credential.AccountInfo;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.IdentityEnum;
import tw.com.caldara.firefly.login.LoginActivity;
import tw.com.caldara.firefly.login.ReAuthActivity;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.school.AddSchoolActivity;
import tw.com.caldara.firefly.ui.HomeModuleMeta;
import tw.com.caldara.firefly.ui.RoundedImageView;
import tw.com.caldara.firefly.ui.SelectChildFragment;
import tw.com.caldara.firefly.ui.SelectFunctionFragment;
import tw.com.caldara.firefly.util.NetworkUtil;
import tw.com.caldara.firefly.util.StringUtil;

/**
 * Listens to both drawer fragments, so a selection, add, reload or logout made there comes back
 * into the handlers near the end of the class.
 */
public class StartupActivity extends BaseActivity
        implements SelectChildFragment.SelectChildFragmentListener,
        SelectFunctionFragment.SelectFunctionFragmentListener {

    public static final String REDIRECT_URI = "http://_blank";

    /**
     * Request codes only tell results apart in onActivityResult; each must stay distinct from the
     * others.
     */
    private static final int REQUEST_CODE = 51234;
    private static final int RQ_RE_AUTH = 2134;
    private static final int RQ_ADD_CHILD = 54643;
    private static final int RQ_ADD_SCHOOL = 54321;

    private Toolbar toolbar;

    private DrawerLayout drawer;

    private View welcome;

    //loading my app view
    private View mViewLoading;
    /**
     * Holds the module fragment. loadAppsFromServer hides it while loading and executeFunction
     * shows it again before replacing its content.
     */
    private View mContainer;
    /**
     * Last fragment made by showChildrenFragment. It stays null until the children list is first
     * shown, which is why the refresh-effect calls check it.
     */
    private SelectChildFragment fragSelectChild;
    private boolean mReAuth = false;
    /**
     * Records which drawer list is showing, so the header toggle knows which one to switch to.
     */
    private boolean isShowChildren = false;
    private boolean isReloadData = false;
    /**
     * DSNS of the school a child was just added to. It is set from the add-child result, and
     * findNewAddedChild reads it and then empties it.
     */
    String childDSNS;
    List<AppInfo> _apps;
    /**
     * Student ids already cached for that school before the reload, keyed by id, so
     * findNewAddedChild can tell which child is new.
     */
    private HashMap<String, StudentInfo> oldChildren = new HashMap<>();
    private CoordinatorLayout coordinatorLayout;
    private JSONArray mAllFunctions;
    /**
     * Module shown in the content area. onNewIntent may set it so that showChild or showSchool
     * reopen it, and executeFunction overwrites it with the module it actually opened.
     */
    private ModuleMeta mCurrentModule;

    /**
     * The two mode strings setDisplayMode compares against; any other string changes neither view.
     */
    protected String _displayModeWelcome = "welcome";
    protected String _displayModeDrawer = "drawer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any Pupa client value is read for the login intent. The base version throws,
        // so a subclass must override it.
        prepareSettings(Pupa.getInstance(this));

        // Only an online start launches the login screen; an offline start shows cached apps
        // through loadMyApps further down.
        if (NetworkUtil.isConnected(this)) {
            Pupa pupa = Pupa.getInstance(this);

            String scope = makeScope();
            pupa.setScope(scope);

            Intent loginActivity = new Intent(this, LoginActivity.class);
            loginActivity.putExtra("clientId", pupa.getClientID());
            loginActivity.putExtra("clientSec", pupa.getClientSecret());
            loginActivity.putExtra("scope", scope);
            loginActivity.putExtra("redirect", pupa.getRedirectUri());
            // Each entry point passes its own targetAction value: ACTION_STARTUP here on startup,
            // and ACTION_PASSWORD, ACTION_FACEBOOK and ACTION_GOOGLE from the three buttons.
            loginActivity.putExtra("targetAction", LoginActivity.ACTION_STARTUP);
            // The result comes to onActivityResult only after onCreate has finished, so the views
            // looked up below exist by then.
            this.startActivityForResult(loginActivity, REQUEST_CODE);
        } else {
            Toast.makeText(this, "No Network Avalable!", Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.activity_startup);

        LinearLayout sideNavBar = (LinearLayout) findViewById(R.id.include_side_nav_bar);
        // Any identity other than TEACHER gets the student side bar.
        if (Pupa.getInstance(this).getIdentityType() == IdentityEnum.TEACHER) {
            sideNavBar.setBackgroundResource(R.drawable.side_nav_teacher_bar);
        } else {
            sideNavBar.setBackgroundResource(R.drawable.side_nav_student_bar);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar icon to the drawer, and syncState makes the icon match
        // whether the drawer is open right now.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        welcome = findViewById(R.id.welcome_layout);

        // Lets the anonymous listeners below build Intents; it refers to the same object as
        // StartupActivity.this.
        final StartupActivity currentActivity = this;

        findViewById(R.id.login_by_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pupa pupa = Pupa.getInstance(StartupActivity.this);

                String scope = makeScope();
                pupa.setScope(scope);

                Intent loginActivity = new Intent(currentActivity, LoginActivity.class);
                loginActivity.putExtra("clientId", pupa.getClientID());
                loginActivity.putExtra("clientSec", pupa.getClientSecret());
                loginActivity.putExtra("scope", scope);
                loginActivity.putExtra("redirect", pupa.getRedirectUri());
                loginActivity.putExtra("targetAction", LoginActivity.ACTION_PASSWORD);
                StartupActivity.this.startActivityForResult(loginActivity, REQUEST_CODE);
            }
        });

        findViewById(R.id.login_by_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pupa pupa = Pupa.getInstance(StartupActivity.this);

                String scope = makeScope();
                pupa.setScope(scope);

                Intent loginActivity = new Intent(currentActivity, LoginActivity.class);
                loginActivity.putExtra("clientId", pupa.getClientID());
                loginActivity.putExtra("clientSec", pupa.getClientSecret());
                loginActivity.putExtra("scope", scope);
                loginActivity.putExtra("redirect", pupa.getRedirectUri());
                loginActivity.putExtra("targetAction", LoginActivity.ACTION_FACEBOOK);
                StartupActivity.this.startActivityForResult(loginActivity, REQUEST_CODE);
            }
        });

        findViewById(R.id.login_by_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pupa pupa = Pupa.getInstance(StartupActivity.this);

                String scope = makeScope();
                pupa.setScope(scope);

                Intent loginActivity = new Intent(currentActivity, LoginActivity.class);
                loginActivity.putExtra("clientId", pupa.getClientID());
                loginActivity.putExtra("clientSec", pupa.getClientSecret());
                loginActivity.putExtra("scope", scope);
                loginActivity.putExtra("redirect", pupa.getRedirectUri());
                loginActivity.putExtra("targetAction", LoginActivity.ACTION_GOOGLE);
                // Only the Google path also passes the default web client id.
                loginActivity.putExtra("default_web_client_id", pupa.getDefaultWebClientId());
                StartupActivity.this.startActivityForResult(loginActivity, REQUEST_CODE);
            }
        });

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // The header toggle switches the drawer between the children list and the function list,
        // based on isShowChildren.
        findViewById(R.id.more_change_student).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowChildren) {
                    showFunctionFragment();
                } else {
                    showChildrenFragment();
                }
            }
        });

        findViewById(R.id.empte_null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //攔截點擊,不做任何事
            }
        });

        //loading my app view
        mViewLoading = findViewById(R.id.layout_loading);
        mViewLoading.setVisibility(View.GONE);
        mContainer = findViewById(R.id.container);

        // When offline, cached apps are shown if there are any; otherwise loadMyApps shows a
        // toast.
        if (!NetworkUtil.isConnected(this)) {
            loadMyApps();
        }
        // Passes the launch intent through onNewIntent, so a launch with DSNS, TARGETID and
        // MODULEKEY extras opens that student and module. With no DSNS that matches an app,
        // nothing happens.
        onNewIntent(this.getIntent());
    }

    /**
     * Returns one of two fixed comma-separated scope lists: PARENT gets the parent list and every
     * other identity gets the teacher list. The two lists differ only in the role suffix of
     * several entries.
     */
    private String makeScope() {

        String scope = "";

        Pupa pupa = Pupa.getInstance(this);

        for (ModuleMeta meta : pupa.getModules()) {

        }
        if (pupa.getIdentityType() == IdentityEnum.PARENT) {
            scope = "*:epf.basic,*:sakura,User.Mail,User.BasicInfo,*:1campus.mobile.parent,*:1Campus.Notification.Read,*:1Campus.Notification.Send,*:auth.guest,*:1campus.notice.parent,*:1campus.photo.parent,*:1campus.health.parent,*:epf.vendor.art_work.parent";
        } else
            scope = "*:epf.basic,*:sakura,User.Mail,User.BasicInfo,*:1campus.mobile.teacher,*:1Campus.Notification.Read,*:1Campus.Notification.Send,*:auth.guest,*:1campus.notice.teacher,*:1campus.photo.teacher,*:1campus.health.teacher,*:epf.vendor.art_work.teacher";
        return scope;
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity only while the drawer is open; when it is closed, back opens
        // it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            finish();
        } else {
            drawer.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Pupa pupa = Pupa.getInstance(this);

        final String dsns = intent.getStringExtra("DSNS");
        final String targetId = intent.getStringExtra("TARGETID");
        final String moduleKey = intent.getStringExtra("MODULEKEY");

        AppInfo appinfo = pupa.getAppInfoByDSNS(dsns);
        if (appinfo == null)
            return;

        // For parents, the matching student becomes current and mCurrentModule becomes the module
        // whose key matches MODULEKEY, ignoring case. If no student matches, neither is changed,
        // but afterLoadApps still redraws from the cached apps.
        if (pupa.getIdentityType() == IdentityEnum.PARENT) {
            List<StudentInfo> children = appinfo.getChildren();
            StudentInfo si = null;

            for (StudentInfo child : children) {
                // Exact id match; a null TARGETID matches no child, because equals(null) is false.
                if (child.getStudentId().equals(targetId)) {
                    si = child;
                    break;
                }
            }

            if (si != null) {
                pupa.setCurrentApp(appinfo);
                pupa.setCurrentStudent(si);

                for (ModuleMeta meta : pupa.getModules()) {
                    if (meta.getModuleKey().equalsIgnoreCase(moduleKey)) {
                        mCurrentModule = meta;
                        break;
                    }
                }
            }
            // Redraws from the cache; the chosen module takes effect when showChild calls
            // executeFunction with mCurrentModule.
            afterLoadApps(pupa.getMyAppInfos());
        } else if (pupa.getIdentityType() == IdentityEnum.TEACHER) {
            //老師身份不做處理
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pupa pupa = Pupa.getInstance(this);
        // Results from the login screen: RESULT_NO_LOGIN and RESULT_CANCELED show the welcome
        // layout, and RESULT_TOKEN shows the drawer and loads the apps.
        if (REQUEST_CODE == requestCode && resultCode == LoginActivity.RESULT_NO_LOGIN) {
            setDisplayMode(_displayModeWelcome);
        } else if (REQUEST_CODE == requestCode && resultCode == LoginActivity.RESULT_TOKEN) {
            setDisplayMode(_displayModeDrawer);
            AccountInfo accInfo = pupa.getCurrentUser(this);
            Log.d("DEBUG",accInfo.getFirstName());
            Log.d("DEBUG",accInfo.getLoginName());
            Log.d("DEBUG",accInfo.getUserName());
            loadMyApps();
        } else if (REQUEST_CODE == requestCode && resultCode == Activity.RESULT_CANCELED) {
            setDisplayMode(_displayModeWelcome);
        } else if (requestCode == RQ_RE_AUTH && resultCode == Activity.RESULT_OK) {
            // A successful re-auth stores the returned access_token through CallerPref before the
            // apps are reloaded. Cancelling re-auth closes this activity.
            mReAuth = true;
            CallerPref.resetToken(this, data.getStringExtra("access_token"));
            loadMyApps();
        } else if (requestCode == RQ_RE_AUTH && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } //若是加入孩子之後
        else if (requestCode == RQ_ADD_CHILD && resultCode == AddChildActivity.RESULT_CHILD_ADDED) {
            // Saves the ids of the children already cached for that school before the reload. If
            // the school was not cached, oldChildren stays empty and every child of that school
            // later counts as new.
            childDSNS = data.getStringExtra("DSNS");
            AppInfo app = pupa.getAppInfoByDSNS(childDSNS);
            if (app != null) {
                for (StudentInfo s : app.getChildren()) {
                    if (!oldChildren.containsKey(s.getStudentId())) {
                        oldChildren.put(s.getStudentId(), s);
                    }
                }
            }
            afterItemAdded();
        } //若是加入學校之後
        else if (requestCode == RQ_ADD_SCHOOL && resultCode == AddSchoolActivity.RESULT_SCHOOL_ADDED) {
            // After a school is added, only a server reload follows; there is no selection
            // tracking as there is for children.
            afterItemAdded();
        }
    }

    protected void setDisplayMode(String mode) {

        // Two separate checks: a string that matches neither mode leaves both views unchanged.
        if (mode.equals(_displayModeWelcome)) {
            welcome.setVisibility(View.VISIBLE);
            drawer.setVisibility(View.GONE);
        }
        if (mode.equals(_displayModeDrawer)) {
            welcome.setVisibility(View.GONE);
            drawer.setVisibility(View.VISIBLE);
        }
    }

    private void afterItemAdded() {
        // Both add flows end in a server reload, so the new item shows up in the drawer.
        isReloadData = true;
        loadAppsFromServer();
    }

    /**
     * Clears the header name only when there is no current user; otherwise the text stays as it
     * is.
     */
    private void setUserName() {
        Pupa pupa = Pupa.getInstance(StartupActivity.this);
        TextView txtMainUIUserName = (TextView) findViewById(R.id.txtMainUIUserName);
        if (pupa.getCurrentUser(this) == null)
            txtMainUIUserName.setText("");
    }

    /**
     * A non-empty cache is drawn at once with no network use. An empty cache triggers a server
     * load when online, or a toast when offline.
     */
    private void loadMyApps() {
        Pupa pupa = Pupa.getInstance(this);

        List<AppInfo> apps = pupa.getMyAppInfos();

        if (apps.size() > 0) {
            afterLoadApps(apps);
        } else {
            if (NetworkUtil.isConnected(this)) {
                loadAppsFromServer();
            } else {
                Toast.makeText(this, "No network avalable", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Chains two async stages. The app-list callback stores the apps, hides the loading view,
     * subscribes topics, resolves any new child and starts the module load. Only the module
     * callback stores school modules and calls afterLoadApps, so executeFunction checks against
     * fresh module sets. The refresh effect stops when the app list arrives, not when the modules
     * finish.
     */
    private void loadAppsFromServer() {
        final Pupa pupa = getConfiguration();

        if (fragSelectChild != null) {
            fragSelectChild.startRefreshEffect();
        }
        // The loading view replaces the content until the app list returns.
        mViewLoading.setVisibility(View.VISIBLE);
        mContainer.setVisibility(View.GONE);

        //開始載入我的app清單
        new LoadMyAppsTask(this, new LoadMyAppsTask.AfterLoadedListener() {
            @Override
            public void loaded(List<AppInfo> apps) {

                pupa.setMyAppInfos(apps);

                _apps = apps;

                //關閉loading-view
                mViewLoading.setVisibility(View.GONE);
                mContainer.setVisibility(View.VISIBLE);

                // Subclass hook called on every successful load; the base version throws.
                subscribeTopics(apps);

                //找出新加入的小孩
                if (!StringUtil.isNullOrWhitespace(childDSNS)) {
                    // Runs before the module load, so the new child is already current when
                    // afterLoadApps picks the current student.
                    findNewAddedChild();
                }

                //開始載入Module
                LoadMyModuleTask loadMyModuleTask = new LoadMyModuleTask(StartupActivity.this, _apps, new LoadMyModuleTask.AfterLoadedListener() {
                    @Override
                    public void loaded(HashMap<String, List<String>> data) {

                        //最後在這邊才更新資料
                        pupa.setSchoolModules(data);

                        //顯示ＭＡＩＮＵＩ
                        afterLoadApps(_apps);
                    }
                });
                // The refresh effect stops right after the module task starts, before that task
                // has finished.
                loadMyModuleTask.execute();
                if (fragSelectChild != null) {
                    fragSelectChild.stopRefreshEffect();
                }
            }
        }).execute();
    }

    /**
     * The loop does not break, so if several children are new, the last one in list order becomes
     * current. Example: cached ids {A, B} and a reloaded list A, B, C make C current along with
     * its school. Clearing childDSNS and oldChildren afterwards stops the next reload from doing
     * this again.
     */
    private void findNewAddedChild() {
        Pupa pupa = Pupa.getInstance(StartupActivity.this);
        AppInfo addAI = pupa.getAppInfoByDSNS(childDSNS);
        if (addAI != null) {
            List<StudentInfo> childs = addAI.getChildren();
            for (StudentInfo s : childs) {
                if (!oldChildren.containsKey(s.getStudentId())) {
                    pupa.setCurrentApp(addAI);
                    pupa.setCurrentStudent(s);
                }
            }
        }
        childDSNS = "";
        oldChildren.clear();
    }

    /**
     * With an empty list, a parent gets a placeholder header, the children list, the home module
     * and the add-child screen, and a teacher gets a placeholder school, the function list and the
     * add-school screen. With a non-empty list it keeps the current app or falls back to the first
     * one. Example: apps [X, Y] with nothing current makes X current, and for a parent also X's
     * first child.
     */
    private void afterLoadApps(List<AppInfo> apps) {
        Pupa pupa = Pupa.getInstance(this);
        TextView userName = (TextView) findViewById(R.id.txtMainUIUserName);
        userName.setText("");
        if (apps.size() == 0) {   //當沒有可用的學生時,顯示可以新增學生
            if (pupa.getIdentityType() == IdentityEnum.PARENT) {
                // showChild(null) opens no module, so the home module is opened explicitly next.
                showChild(null);
                showChildrenFragment();
                executeFunction(HomeModuleMeta.getInstance());
                showAddChild();
            } else if (pupa.getIdentityType() == IdentityEnum.TEACHER) {
                showSchool(null);
                showFunctionFragment();
                showAddSchool();
            }
        } else {

            AppInfo currentApp = null;
            if (pupa.getCurrentApp() != null) {
                currentApp = pupa.getCurrentApp();
            } else {
                currentApp = apps.get(0);
            }
            pupa.setCurrentApp(currentApp);

            if (pupa.getIdentityType() == IdentityEnum.PARENT) {
                StudentInfo studentInfo = null;
                if (pupa.getCurrentStudent() != null) {
                    studentInfo = pupa.getCurrentStudent();
                } else {
                    // Needs the chosen app to have at least one child, because get(0) throws on an
                    // empty list.
                    studentInfo = currentApp.getChildren().get(0);
                }
                pupa.setCurrentStudent(studentInfo);

                showChild(studentInfo);
            } else if (pupa.getIdentityType() == IdentityEnum.TEACHER) {
                showSchool(currentApp);
            }
            // showChild and showSchool already build the function list, so after this the drawer
            // always ends on that list.
            showFunctionFragment();
        }
    }

    /**
     * Slides in the add-child screen; its result comes back through the RQ_ADD_CHILD branch.
     */
    private void showAddChild() {
        Intent intent = new Intent(this, AddChildActivity.class);
        startActivityForResult(intent, RQ_ADD_CHILD);
        overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
    }

    /**
     * Slides in the add-school screen; its result comes back through the RQ_ADD_SCHOOL branch.
     */
    private void showAddSchool() {
        Intent intent = new Intent(this, AddSchoolActivity.class);
        startActivityForResult(intent, RQ_ADD_SCHOOL);
        overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
    }

    /**
     * A null student shows placeholder text and a default avatar, leaves the current app and
     * student unchanged, and opens no module. Otherwise it looks up the student's school, makes
     * both current, fills the header, and reopens mCurrentModule, which executeFunction checks
     * against that school's modules.
     */
    private void showChild(StudentInfo si) {
        Pupa pupa = Pupa.getInstance(this);

        TextView txtMainUIUserName = (TextView) findViewById(R.id.txtMainUIUserName);
        RoundedImageView avatar = (RoundedImageView) findViewById(R.id.imgPhoto);
        TextView txtSubName = (TextView) findViewById(R.id.txtSubName);
        TextView txtSub2Name = (TextView) findViewById(R.id.txtSub2Name);

        if (si == null) {
            txtMainUIUserName.setText("^_^");
            avatar.setImageResource(R.drawable.boy);
            txtSubName.setText("請點選下方功能來加入小孩 ～");
        } else {
            // The header uses this app's title, so the student's DSNS must match a cached app.
            AppInfo appInfo = pupa.getAppInfoByDSNS(si.getDSNS());

            pupa.setCurrentApp(appInfo);
            pupa.setCurrentStudent(si);

            txtMainUIUserName.setText(si.getName());
            Bitmap bitmap = si.getPhotoBitmap();
            if (bitmap != null) {
                avatar.setImageBitmap(bitmap);
            } else {
                avatar.setImageResource(R.drawable.boy);
            }
            txtSubName.setText(appInfo.getTitle()); //文字為學校名稱
            // Example: class name "3A" and seat number "7" give "3A ( 7 )".
            txtSub2Name.setText(String.format("%s ( %s )", si.getClassName(), si.getSeatNo()));  //文字為班級座號,eg.八乙01號

            //修改功能清單內容
            showFunctionFragment();
            executeFunction(mCurrentModule);
        }
    }

    /**
     * The teacher version of showChild. It enlarges the school title, shows the user name when
     * there is one, and hides the second subtitle, which only the non-null branch does.
     */
    private void showSchool(AppInfo app) {
        Pupa pupa = Pupa.getInstance(this);

        TextView txtMainUIUserName = (TextView) findViewById(R.id.txtMainUIUserName);
        RoundedImageView avatar = (RoundedImageView) findViewById(R.id.imgPhoto);
        TextView txtSubName = (TextView) findViewById(R.id.txtSubName);

        if (app == null) {
            txtMainUIUserName.setText("^_^");
            avatar.setImageResource(R.drawable.school);
            txtSubName.setText("請點選下方功能來加入學校 ～");
        } else {
            pupa.setCurrentApp(app);

            txtMainUIUserName.setText(app.getTitle());
            txtMainUIUserName.setTextSize(20);
            avatar.setImageResource(R.drawable.school);

            AccountInfo rec = pupa.getCurrentUser(this);

            if (rec != null) {
                txtSubName.setText(rec.getUserName()); //文字為使用者名稱
            }
            TextView txtSub2Name = (TextView) findViewById(R.id.txtSub2Name);
            txtSub2Name.setVisibility(View.GONE);

            //修改功能清單內容
            showFunctionFragment();
            executeFunction(mCurrentModule);
        }
    }

    private void showFunctionFragment() {
        isShowChildren = false;
        ImageView img = (ImageView) findViewById(R.id.moreStudent);
        img.setImageResource(R.drawable.menu_down);

        // Each call makes a new fragment and replaces whatever is in the drawer container. Because
        // commitAllowingStateLoss is used, the change also runs from async callbacks after state
        // is saved, and it can be lost if the activity is recreated.
        SelectFunctionFragment fragSelectFun = SelectFunctionFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down);

        fragmentTransaction.replace(R.id.drawer_container, fragSelectFun).commitAllowingStateLoss();
    }

    private void showChildrenFragment() {
        isShowChildren = true;
        ImageView img = (ImageView) findViewById(R.id.moreStudent);
        img.setImageResource(R.drawable.menu_up);

        // Kept in fragSelectChild so that server loads can start and stop its refresh effect.
        fragSelectChild = SelectChildFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        fragmentTransaction.replace(R.id.drawer_container, fragSelectChild).commitAllowingStateLoss();
    }

    /**
     * Falls back to the home module when no school is selected or the school has no modules. A
     * null module becomes the school's first module, or home if there is none. A module the school
     * lacks becomes the school's first module, or home if there is none. Membership is checked
     * with the exact key, unlike the case-insensitive match in onNewIntent.
     */
    private void executeFunction(ModuleMeta meta) {
        Pupa pupa = getConfiguration();
        String dsns = "";

        // Parents take the DSNS from the current student and everyone else from the current app.
        // It stays empty when nothing is selected.
        if (pupa.getIdentityType() == IdentityEnum.PARENT) {
            StudentInfo stuInfo = pupa.getCurrentStudent();
            if (stuInfo != null) {
                dsns = stuInfo.getDSNS();
            }
        } else {
            AppInfo appInfo = pupa.getCurrentApp();
            if (appInfo != null) {
                dsns = appInfo.getDsns();
            }
        }

        if (StringUtil.isNullOrWhitespace(dsns)) {
            //沒有選擇
            meta = HomeModuleMeta.getInstance();
        } else {
            //取出目前的dsns開了那些
            Set<String> modules = pupa.getSchoolModulesByDSNS(dsns);
            if (modules.size() == 0) {
                //無任何開啟
                meta = HomeModuleMeta.getInstance();
            } else {
                if (meta == null) {
                    meta = pupa.getFirstModuleInDSNS(dsns);
                    if (meta == null)
                        meta = HomeModuleMeta.getInstance();
                } else {
                    // Example: with modules {A, B} open and a requested key C, the school's first
                    // module is opened instead.
                    if (!modules.contains(meta.getModuleKey())) {
                        meta = pupa.getFirstModuleInDSNS(dsns);
                        if (meta == null)
                            meta = HomeModuleMeta.getInstance();
                    }
                }
            }
        }

        // Stores the resolved module, which can differ from the one requested.
        mCurrentModule = meta;

        if (mContainer.getVisibility() != View.VISIBLE) {
            mContainer.setVisibility(View.VISIBLE);
        }

        // The content fragment is built from the class name the module gives, and the toolbar
        // title is then set from that module.
        Fragment fragment = Fragment.instantiate(this, meta.getEntryFragmentName());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_left);
        fragmentTransaction.replace(R.id.container, fragment).commitAllowingStateLoss();
        updateToolbarText(meta.getModuleNameResourceID());
    }

    private void updateToolbarText(int resId) {
        //set Toolbar Title
        String studentName = "";

        Pupa config = Pupa.getInstance(this);
        StudentInfo stuInfo = config.getCurrentStudent();
        if (stuInfo == null) {
            studentName = "";
        } else {
            studentName = "(" + stuInfo.getName() + ")";
        }

        // Example: a module named "Grades" with current student "Amy" gives "Grades  (Amy)". With
        // no student, the title is the name followed by two spaces.
        String actBarTitle = String.format("%s  %s", getResources().getString(resId), studentName);
        toolbar.setTitle(actBarTitle);
    }

    public Pupa getConfiguration() {
        return Pupa.getInstance(this);
    }

    /**
     * Passes the client id, redirect URI (under the key rediret_url) and the current scope. The
     * result comes back through the RQ_RE_AUTH branches.
     */
    private void startReAuth() {
        Pupa pupa = getConfiguration();

        Intent intent = new Intent(this, ReAuthActivity.class);
        intent.putExtra("clientId", pupa.getClientID());
        intent.putExtra("rediret_url", pupa.getRedirectUri());
        intent.putExtra("scope", pupa.getScope());

        startActivityForResult(intent, RQ_RE_AUTH);
    }

    @Override
    public void onChildSelected(StudentInfo studentInfo) {
        // showChild makes the student and school current and reopens the current module for them.
        showChild(studentInfo);
        drawer.closeDrawers();
    }

    @Override
    public void onAppSelected(AppInfo appInfo) {
        showSchool(appInfo);
        drawer.closeDrawers();
    }

    @Override
    public void onAddItem() {
        Pupa pupa = Pupa.getInstance(this);
        if (pupa.getIdentityType() == IdentityEnum.PARENT) {
            showAddChild();
        } else if (pupa.getIdentityType() == IdentityEnum.TEACHER) {
            showAddSchool();
        } else {
            showAddSchool();
        }
    }

    @Override
    public void onReloadItems() {
        // Always goes to the server and skips the cache check in loadMyApps.
        loadAppsFromServer();
    }

    @Override
    public void onFunctionSelected(ModuleMeta moduleMeta) {
        // executeFunction may replace this with another module if the current school lacks it.
        mCurrentModule = moduleMeta;
        executeFunction(moduleMeta);
        drawer.closeDrawers();
    }

    @Override
    public void onLogout() {
        final Pupa pupa = getConfiguration();

        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.logout_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Topics are unsubscribed before the stores are cleared, while the cached
                        // app list still exists. Pressing no only closes the dialog.
                        unSubscribeTopics(pupa.getMyAppInfos());

                        CallerPref.clear(StartupActivity.this);
                        pupa.clearAll();
                        drawer.closeDrawers();
                        setDisplayMode(_displayModeWelcome);
                    }
                })
                .setNegativeButton(R.string.logout_no, null)
                .show();
    }

    /**
     * Subclass hook for the loaded apps; the base version throws, so every server load needs an
     * override.
     */
    protected void subscribeTopics(List<AppInfo> apps) {
        throw new RuntimeException("子類別必須複寫此方法");
    }

    /**
     * Subclass hook run at logout with the cached apps; the base version throws.
     */
    protected void unSubscribeTopics(List<AppInfo> apps) {
        throw new RuntimeException("子類別必須複寫此方法");
    }

    /**
     * Subclass hook that onCreate calls first to fill Pupa; the base version throws.
     */
    protected void prepareSettings(Pupa pupa) {
        throw new RuntimeException("子類別必須複寫此方法");
    }
}
