/*
 * Hosts the OneKnow React Native bundle in an Android activity, with web view, camera and local
 * bridge packages. The bridge module returns an access token and a list of organizations built
 * from the user list held by RoleManager, and it can close the screen. The user list is read once,
 * when the module object is created, so getOrgs reports the users known at that moment. Both token
 * and close calls depend on mActivity, which onCreate sets before the React app starts.
 */
package com.ixdadex.guest.oneknow;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.reactnative.camera.RNCameraPackage;

import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Set first in onCreate. The bridge module uses it for the token request and for finish().
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);

        // Packages must be listed before build(). The bridge package below is what makes the
        // "RNOneKnow" native module visible to the script.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("OneKnow.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new RNCWebViewPackage())
                .addPackage(new RNCameraPackage())
                .addPackage(new RNBridgePackage())
                .build();

        mReactRootView.startReactApplication(mReactInstanceManager, "RNOneKnow", null);

        setContentView(mReactRootView);
    }

    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * The field initializer runs after the superclass constructor, so the React context is
         * already available here. The list is fetched once per module instance and is not
         * refreshed on later getOrgs calls.
         */
        List<UserInfo> users = RoleManager.getsInstance(getReactApplicationContext()).getUsers();

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNOneKnow";
        }

        @ReactMethod
        public void getAccessToken(Callback callback) {
            // Yields "User.Mail,User.BasicInfo," followed by the personal-resource scope, as one
            // comma-joined string.
            String scopes = "User.Mail," +
                            "User.BasicInfo," +
                            "http://1know.net/personal";
            try {
                String token = AuthorizeManager.getAccessToken(mActivity, scopes);

                JSONObject accessToken = new JSONObject();
                accessToken.put("accessToken",token);

                // The callback receives (null, JSON string) on success, for example
                // {"accessToken":"abc"}. On failure it receives only the exception text.
                callback.invoke(null, accessToken.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        @ReactMethod
        public void getOrgs(Callback callback) {
            try {

                WritableArray orgs = new WritableNativeArray();

                // Keeps only users whose role string equals "學生". For example, three users of whom
                // two match produce an array of two maps, each holding the school name and dsns.
                for (UserInfo user : users) {
                    // A null role makes equals throw. The catch below then reports that exception
                    // text instead of any partial array.
                    String role = user.getRole();
                    if(role.equals("學生")) {
                        WritableMap org = new WritableNativeMap();
                        org.putString("name", user.getApp().getSchoolName());
                        org.putString("dsns", user.getApp().getDsns());
                        orgs.pushMap(org);
                    }
                }

                // The array arrives in the script as a list of objects with "name" and "dsns"
                // keys. It is empty when no user matches.
                callback.invoke(null, orgs);

            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        @ReactMethod
        public void close(Callback callBack) {
            // Closes the hosting activity without calling the callback.
            mActivity.finish();
        }
    }

    /**
     * Supplies the single bridge module and no view managers.
     */
    class RNBridgePackage implements ReactPackage {

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();

            modules.add(new RNBridgeModule(reactContext));

            return modules;
        }
    }
}
