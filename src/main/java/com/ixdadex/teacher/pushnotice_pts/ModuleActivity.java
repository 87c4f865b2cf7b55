/*
 * Hosts a second push-notice React Native screen that defines no bridge of its own. It relies on
 * the shared RNDSAPackage, built with this activity, for its native calls.
 */
package com.ixdadex.teacher.pushnotice_pts;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;

import tw.com.caldara.grasshopper.RNDSAPackage;
import tw.com.caldara.grasshopper.ReactNativeActivity;

public class ModuleActivity extends ReactNativeActivity {

    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);
        // Developer support is off, so the instance runs the TeacherPushNoticePTS.jsbundle asset.
        // The JS main module path only matters when loading from a development server.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherPushNoticePTS.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .setJSMainModulePath("teacher_modules/push-notice-pts/index")
                .setUseDeveloperSupport(false)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNDSAPackage(this))
                .build();
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherPushNoticePTS", null);
        setContentView(mReactRootView);

    }

}
