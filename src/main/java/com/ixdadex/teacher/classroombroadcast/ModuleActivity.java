/*
 * Runs the classroom broadcast React Native app inside an Android activity and exposes a native
 * module to its JavaScript. onCreate assembles a ReactInstanceManager from an asset bundle plus
 * camera, analytics and bridge packages, then starts the component in a ReactRootView. The bridge
 * package builds RNBridgeModule, which reads the current user through RoleManager. It relies on
 * mActivity, set at the start of onCreate, to request tokens and to finish the activity.
 */
package com.ixdadex.teacher.classroombroadcast;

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
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;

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
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // This view and the instance manager are fields inherited from ReactNativeActivity.
        mReactRootView = new ReactRootView(this);

        // With developer support off, the script comes from the named asset. The main module path
        // is only the entry a development server would use.
        mReactInstanceManager =
            ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherClassroomBroadcast.jsbundle")
                .setJSMainModulePath("modules/classroom-broadcast/index")
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new RNCameraPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();

        // This name must match the component name the bundle registers, and no initial props are
        // passed.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherClassroomBroadcast", null);

        setContentView(mReactRootView);
    }

    class RNBridgeModule extends ReactContextBaseJavaModule {
        /**
         * Field initializers follow the superclass constructor, so getReactApplicationContext
         * already has a context here. dsns reads userInfo, so their order matters, and a null user
         * makes construction fail with NullPointerException.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String contract = "1campus.mobile.v2.teacher";
        private ForwardingCookieHandler cookieHandler;

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);

            cookieHandler = new ForwardingCookieHandler(reactContext);
        }

        @ReactMethod
        public void getAccessToken(Callback callback) {
            try {
                String scope = "User.Mail,User.BasicInfo,*:1campus.mobile.v2.teacher,*:1campus.mobile.v2.dominator,http://1know.net/personal";

                String accessToken = AuthorizeManager.getAccessToken(mActivity, scope);

                JSONObject jObj = new JSONObject();
                jObj.put("accessToken", accessToken);
                jObj.put("dsns", dsns);
                jObj.put("name", userInfo.getName());
                callback.invoke(null, jObj.toString());
            } catch (Exception ee) {
                callback.invoke(ee.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Closes the screen; the callback passed in is not called.
            mActivity.finish();
        }

        @Override
        public String getName() {
            // JavaScript looks this module up under this name, which is also the component name
            // started in onCreate.
            return "RNTeacherClassroomBroadcast";
        }

    }

    class RNBridgePackage implements ReactPackage {
        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
            return Collections.emptyList();
        }
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
            List<NativeModule> modules = new ArrayList<>();

            modules.add(new RNBridgeModule(reactApplicationContext));

            return modules;
        }
    }
}
