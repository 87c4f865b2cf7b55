/*
 * Hosts a React Native screen loaded from a bundled asset and registers one bridge module that the
 * script reaches by name. onCreate builds the React instance with the core, analytics and local
 * packages, then starts the root component and shows it. The module keeps the current user and
 * offers a close method that finishes this activity through the saved reference.
 */
package com.ixdadex.teacher.teacherliveabc;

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
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Assigned in onCreate so the inner module can finish this activity.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mReactRootView = new ReactRootView(this);
        // The asset here and the component name in the next call must match the script bundle.
        // RNBridgePackage has to be added for the module to be reachable from the script.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherLiveABC.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherLiveABC", null);
        setContentView(mReactRootView);
    }

    /**
     * Adds no view managers, only one RNBridgeModule.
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

    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * Runs after super(reactContext), so the context lookup works; the user is read once per
         * module instance.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNTeacherLiveABC";
        }

        @ReactMethod
        public void sendRequest(final Callback callback) {

        }

        /**
         * Ends the screen without invoking the callback.
         */
        @ReactMethod
        public void close(final Callback callback) {
            mActivity.finish();
        }
    }
}
