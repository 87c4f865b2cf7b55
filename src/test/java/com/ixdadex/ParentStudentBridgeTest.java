package com.ixdadex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.off;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.PARENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.STUDENT;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import standin.StandIn;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.AppInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;
import tw.com.caldara.onecampusmobile.Task.GetMySchoolsTask;
import tw.com.caldara.onecampusmobile.Task.LoadMyInfoTask;
import tw.com.caldara.onecampusmobile.ServicesTabSupport;

/**
 * Opens a parent or student module as the module grid does (signed in, the school's users loaded
 * by the app's own tasks, the chosen one made current) and calls its bridge as its JS screen does,
 * on a thread of its own as React Native's native-modules thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ParentStudentBridgeTest {
    protected static final String JH = "jh-qingshan.example", SH = "sh-mingde.example";

    private final Class<? extends Activity> activityClass;
    protected Context context;
    protected Activity activity;
    private ReactRootView root;
    private String module, signedIn;

    protected ParentStudentBridgeTest(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    @Before
    public void startSchools() {
        StandIn.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** As the seeded parent, with the child childId of school dsns chosen. */
    protected void openAsChild(String dsns, String childId) throws Exception {
        open(PARENT, dsns, childId);
    }

    /** As the seeded student (42001 of SH). */
    protected void openAsStudent() throws Exception {
        open(STUDENT, SH, "42001");
    }

    private void open(String uuid, String dsns, String id) throws Exception {
        if (!uuid.equals(signedIn)) {
            ServicesTabSupport.signInCloud(context, uuid);
            signedIn = uuid;
        }
        JSONObject me = new JSONObject().put("application", new JSONArray().put(new JSONObject().put("ap_name", dsns)));
        List<AppInfo> schools = await(l -> new GetMySchoolsTask(context, l).execute(me));
        List<UserInfo> users = await(l -> new LoadMyInfoTask(schools.get(0), context, l).execute());
        RoleManager roles = RoleManager.getsInstance(context);
        roles.setUsers(users);
        roles.setCurrentUser(users.stream().filter(u -> u.getId().equals(id)).findFirst().get());
        activity = Robolectric.buildActivity(activityClass).setup().get();
        root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        module = ((TextView) root.getChildAt(0)).getText().toString(); // the JS app's component, named as its bridge
    }

    /** Calls the bridge method; the callback's second argument (its first must be null), or null when not called. */
    protected String call(String method, Object... args) throws Exception {
        Object[] got = new Object[1];
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = (Callback) a -> {
            assertNull(a[0]);
            got[0] = a[1];
        };
        off(() -> {
            root.callNativeMethod(module, method, all);
            return null;
        });
        return (String) got[0];
    }

    /** The JS close button: the activity finishes and the callback is not called. */
    protected void closes() throws Exception {
        assertNull(call("close"));
        assertTrue(activity.isFinishing());
    }

    /** Asserts the XML holds every piece and returns it. */
    protected static String has(String xml, String... pieces) {
        for (String p : pieces) assertTrue(p + " not in " + xml, xml.contains(p));
        return xml;
    }

    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<OnReceiveListener<T>> start) throws Exception {
        Object[] box = new Object[1];
        start.accept(new OnReceiveListener<T>() {
            public void onReceive(T data) {
                box[0] = data;
            }

            public void onError(Exception ex) {
                box[0] = ex;
            }
        });
        if (ServicesTabSupport.await(() -> box[0]) instanceof Exception) throw (Exception) box[0];
        return (T) box[0];
    }
}
