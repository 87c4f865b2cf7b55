package com.ixdadex.teacher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.off;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.ModuleManager;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.AppInfo;
import tw.com.caldara.grasshopper.modoles.ModuleInfo;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;
import tw.com.caldara.onecampusmobile.Task.LoadMyInfoTask;
import tw.com.caldara.onecampusmobile.ServicesTabSupport;

/**
 * The seeded teacher (teacher@mail.example) signed in, its TeacherInfo at a school made as the
 * shell's LoadMyInfoTask makes it, a module opened as the grid opens it, and bridge methods
 * called as JS calls them (on a thread of their own, as React Native's module thread).
 */
public abstract class TeacherModuleTestBase {
    protected static final String JH = "jh-qingshan.example", SH = "sh-mingde.example";
    protected Context context;
    protected ReactRootView root;

    @Before
    public void signInTeacher() throws Exception {
        StandIn.reset();
        context = RuntimeEnvironment.getApplication();
        ServicesTabSupport.signInCloud(context, ServicesTabSupport.TEACHER);
    }

    /** The teacher's user at the school (from _.GetAppConfig), chosen as the current user. */
    protected TeacherInfo teacherAt(String dsns, String coreSystem) throws Exception {
        AppInfo app = new AppInfo();
        app.setElement(XmlHelper.parseXml("<School><DSNS>" + dsns + "</DSNS><CoreSystem>" + coreSystem + "</CoreSystem></School>"));
        for (UserInfo u : new LoadMyInfoTask(app, context, null).execute().get()) {
            if (u instanceof TeacherInfo) {
                RoleManager.getsInstance(context).setCurrentUser(u);
                return (TeacherInfo) u;
            }
        }
        throw new AssertionError("no teacher at " + dsns);
    }

    /** Opens the module of that key for the JH teacher (a decision maker) as the grid does; root = its React root view. */
    protected Activity open(String key) throws Exception {
        TeacherInfo teacher = teacherAt(JH, "國中新竹");
        ModuleInfo module = ModuleManager.getModuleByKey(context, key);
        assertTrue(key + " in the teacher's grid", teacher.getModules().contains(key)
                && (ModuleManager.getModuleKeysByRole(context, teacher.getRole()).contains(key)
                || teacher.getDominator() && ModuleManager.getModuleKeysByRole(context, "決策人員").contains(key)));
        Activity activity = Robolectric.buildActivity(Class.forName(module.getModuleName()).asSubclass(Activity.class)).setup().get();
        root = root(activity);
        return activity;
    }

    protected static ReactRootView root(Activity reactNativeActivity) {
        return (ReactRootView) ((ViewGroup) reactNativeActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls module.method(args..., callback) as JS does; the callback's second argument (its first must be null). */
    protected String call(String module, String method, Object... args) throws Exception {
        Object[][] got = new Object[1][];
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = (Callback) a -> got[0] = a;
        off(() -> {
            root.callNativeMethod(module, method, all);
            return null;
        });
        assertNotNull(method + " answered", got[0]);
        assertNull(method + " error", got[0][0]);
        return (String) got[0][1];
    }

    /** A DSA call through the bridge: the reply's Body, which must hold no Fault. */
    protected Element body(String module, String method, Object... args) throws Exception {
        Element body = XmlHelper.parseXml(call(module, method, args));
        assertNull(method + ": " + XmlHelper.convertToString(body), XmlUtil.selectElement(body, "Fault"));
        return body;
    }

    /** The texts of the reply's elements along the path (e.g. "Response/Student/ID"). */
    protected static String texts(Element body, String path) {
        List<String> out = new ArrayList<>();
        for (Element e : XmlUtil.selectElements(body, path)) out.add(e.getTextContent());
        return String.join(",", out);
    }
}
