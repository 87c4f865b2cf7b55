/*
 * Fills in the settings a launch screen built on StartupActivity needs: a parent-identity client
 * with auth and DSNS endpoints, plus two parent modules. It keeps push topics in step with the
 * user's schools by subscribing to, or unsubscribing from, one messaging topic per app, named by
 * that app's DSNS.
 */
package tw.com.caldara.firefly;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import tw.com.caldara.firefly.credential.IdentityEnum;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.ModuleInfo;
import tw.com.caldara.firefly.ui.HomeFragment;

/** The README's example: an app's launch screen built on the library (the caller's part of StartupActivity). */
public class ExampleStartupActivity extends StartupActivity {

    @Override
    protected void prepareSettings(Pupa pupa) {
        pupa.setClientID("firefly-test");
        pupa.setClientSecret("firefly-secret");
        pupa.setRedirectUri("http://_blank");
        pupa.setAuthHostUrl("https://auth.edu-portal.example");
        pupa.setDSNSUrl("https://dsns.edu-portal.example/dsns/dsns");
        pupa.setIdentityType(IdentityEnum.PARENT);
        // Modules are added only to an empty list, so running prepareSettings again on the same
        // Pupa does not add them twice; both modules open HomeFragment.
        if (pupa.getModules().isEmpty()) {
            pupa.addModule(new ModuleInfo("com.ixdadex.parent.attendance", R.string.parent_attendance_module_name,
                    R.drawable.ic_apps_black_24dp, HomeFragment.class.getName(), "*:1campus.mobile.parent"));
            pupa.addModule(new ModuleInfo("com.ixdadex.parent.score", R.string.parent_exam_score_module_name,
                    R.drawable.ic_apps_black_24dp, HomeFragment.class.getName(), "*:1campus.mobile.parent"));
        }
    }

    @Override
    protected void subscribeTopics(List<AppInfo> apps) {
        // Each app's DSNS is the topic name, so unSubscribeTopics, given the same list, removes
        // exactly these subscriptions.
        for (AppInfo app : apps)
            FirebaseMessaging.getInstance().subscribeToTopic(app.getDsns());
    }

    @Override
    protected void unSubscribeTopics(List<AppInfo> apps) {
        for (AppInfo app : apps)
            FirebaseMessaging.getInstance().unsubscribeFromTopic(app.getDsns());
    }
}
