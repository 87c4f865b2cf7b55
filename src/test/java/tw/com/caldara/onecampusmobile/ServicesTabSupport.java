package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import standin.StandIn;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.AppInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;
import tw.com.caldara.onecampusmobile.loadinfo.MyInfoLoader;
import tw.com.caldara.onecampusmobile.Task.GetMySchoolsTask;
import tw.com.caldara.onecampusmobile.Task.GetOAuthUserTask;
import tw.com.caldara.onecampusmobile.Task.LoadMyInfoTask;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecord;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecords;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support shared by the tests: signing a seeded account in, work off the main thread, waiting
 * on the main looper, a fresh MyInfoLoader, a host for the services tab.
 */
public final class ServicesTabSupport {
    public static final String PARENT = "0b7f3c1e-2a4d-4c6b-8e9f-1a2b3c4d5e01";
    public static final String TEACHER = "0b7f3c1e-2a4d-4c6b-8e9f-1a2b3c4d5e02";
    public static final String STUDENT = "0b7f3c1e-2a4d-4c6b-8e9f-1a2b3c4d5e03";
    public static final String NEWCOMER = "0b7f3c1e-2a4d-4c6b-8e9f-1a2b3c4d5e04";

    private ServicesTabSupport() {
    }

    /**
     * A fresh stand-in and the account signed in as ChooseSigninActivity does (get_auth_token,
     * AuthorizeManager.signIn). The service list keeps the first Context it is given, so the one
     * of an earlier test is dropped.
     */
    public static void signIn(Context context, String uuid) throws Exception {
        StandIn.reset();
        Field f = ThirdPartyServiceRecords.class.getDeclaredField("sSingleton");
        f.setAccessible(true);
        f.set(null, null);
        signInCloud(context, uuid);
    }

    /** The cloud part of the sign-in (get_auth_token, AuthorizeManager.signIn) for the Firebase user uid. */
    public static void signInCloud(Context context, String uid) throws Exception {
        off(() -> {
            String rsp = HttpUtil.getString("https://auth-functions.example/account/get_auth_token/idtoken:" + uid, new Cancelable());
            AuthorizeManager.signIn(context, "firebase_id_token", JSONUtil.getString(JSONUtil.parseToJSONObject(rsp), "token"));
            return null;
        });
    }

    /** The account's users, loaded as the main screen loads them (me.php, its schools, each school's app config). */
    @SuppressWarnings("unchecked")
    public static List<UserInfo> loadUsers(Context context) throws Exception {
        List<UserInfo> users = new ArrayList<>();
        for (AppInfo app : new GetMySchoolsTask(context, null).execute(new GetOAuthUserTask(context, null).execute().get()).get())
            users.addAll(new LoadMyInfoTask(app, context, null).execute().get());
        RoleManager.getsInstance(context).setUsers(users);
        return users;
    }

    /** The account (UUID) the sign-in service answers for an access token (me.php). */
    public static String uuidOf(String accessToken) throws Exception {
        String me = off(() -> HttpUtil.getString("https://auth.edu-portal.example/services/me.php?access_token=" + accessToken, new Cancelable()));
        return JSONUtil.getString(JSONUtil.parseToJSONObject(me), "uuid");
    }

    public static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** Runs the main looper until no AsyncTask is running and nothing is due (bounded). */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper (and its frames) until value gives something other than null or false
     * (20 s at most), and returns it; fails when it never does.
     */
    public static <T> T await(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
        return null;
    }

    /** MyInfoLoader keeps the first context it is given for the process: here an earlier test's, which is dropped. */
    public static void resetMyInfoLoader() throws Exception {
        Field loader = MyInfoLoader.class.getDeclaredField("sLoader");
        loader.setAccessible(true);
        loader.set(null, null);
    }

    /** Brings the service at this position into view and taps its picture, as a user does. */
    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        ((ThirdPartyServiceAdapter.MyViewHolder) list.findViewHolderForAdapterPosition(position)).imgView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hosts the services tab as MainActivity does; the services the tab hands back are kept in selected. */
    public static class Host extends AppCompatActivity implements PageThirdPartyServiceFragment.OnServiceInteractionListener {
        public final List<ThirdPartyServiceRecord> selected = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(android.view.View.generateViewId());
            setContentView(content);
            getSupportFragmentManager().beginTransaction().add(content.getId(), new PageThirdPartyServiceFragment()).commitNow();
        }

        @Override
        public void onServiceSelected(int position, ThirdPartyServiceRecord record) {
            selected.add(record);
        }
    }
}
