/*
 * Hosts a React Native screen that runs the RNWebModule component from web_module.android.bundle,
 * with the WebView package registered. onCreate copies the wm_open_url and wm_title intent extras
 * into the root component's initial props under the same keys, then shows the root view. A bridge
 * module, also named RNWebModule, lets the script close the activity.
 */
package com.ixdadex.guest.webmodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.caldara.grasshopper.ReactNativeActivity;

public class ModuleActivity extends ReactNativeActivity {
    private Activity mActivity;
    /**
     * Used both as the intent extra key that callers set and as the prop key the script reads, so
     * changing it affects both sides.
     */
    public  static   String OPEN_URL = "wm_open_url";
    public  static   String TITLE = "wm_title";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        Intent intent = getIntent();
        String wm_open_url = intent.getStringExtra(OPEN_URL);
        String wm_title = intent.getStringExtra(TITLE);

        // String.valueOf logs the text null when the extra is missing.
        Log.d("1Campus", String.valueOf(wm_open_url));

        mReactRootView = new ReactRootView(this);

        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("web_module.android.bundle")
                .setJSMainModulePath("guest_modules/web_module/index")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNCWebViewPackage())
                .build();

        // Either value is null if the caller left out the matching extra.
        Bundle bundle = new Bundle();
        bundle.putString(OPEN_URL, wm_open_url);
        bundle.putString(TITLE, wm_title);

        mReactRootView.startReactApplication(mReactInstanceManager, "RNWebModule", bundle);
        setContentView(mReactRootView);
    }
    class RNBridgeModule extends ReactContextBaseJavaModule {
        public RNBridgeModule(ReactApplicationContext context) {
            super(context);
        }

        @Override
        public String getName() {
            return "RNWebModule";
        }

        /**
         * Ends the activity without invoking handler.
         */
        @ReactMethod
        public void close(
                com.facebook.react.bridge.Callback handler) {
            mActivity.finish();
        }
    }

    /**
     * Registers the single bridge module and no view managers.
     */
    class RNBridgePackage implements ReactPackage {
        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(
                ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();

            modules.add(new RNBridgeModule(reactContext));

            return modules;
        }
    }
}
