/*
 * Runs the Junyi React Native bundle as the full content of an Android activity. It adds a web
 * view package and a local bridge package whose single module lets the script fetch a token and
 * close the screen. The inner module uses mActivity, which onCreate sets first, both to request
 * the token and to finish the activity.
 */
package com.ixdadex.guest.junyi;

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
import com.reactnativecommunity.webview.RNCWebViewPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.ReactNativeActivity;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Assigned in onCreate. The bridge module's methods use it as the activity to get a token for
     * and to finish.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);

        // The bundle is read from the app's assets by this name. There is no camera package here,
        // unlike some sibling screens, so the script can use only the modules added below.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("Junyi.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new RNCWebViewPackage())
                .addPackage(new RNBridgePackage())
                .build();

        // Starts the component "RNJunyi" with null initial props. It must run after the manager is
        // built and before the root view becomes the content view.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNJunyi", null);

        setContentView(mReactRootView);
    }

    class RNBridgeModule extends ReactContextBaseJavaModule {

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            // Script code reaches the token and close methods under this module name.
            return "RNJunyi";
        }

        @ReactMethod
        public void getAccessToken(Callback callback) {
            // Only two scopes are requested, giving the string "User.Mail,User.BasicInfo".
            String scopes = "User.Mail," +
                    "User.BasicInfo";
            try {
                String token = AuthorizeManager.getAccessToken(mActivity, scopes);

                JSONObject accessToken = new JSONObject();
                accessToken.put("accessToken",token);

                // The error argument comes first: null with a JSON string like
                // {"accessToken":"abc"} on success. On any exception the only argument is the
                // exception's text.
                callback.invoke(null, accessToken.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        @ReactMethod
        public void close(Callback callBack) {
            // Ends the activity and the React screen it hosts. The passed callback is left
            // uncalled.
            mActivity.finish();
        }
    }

    /**
     * Gives the React instance one native module and no view managers.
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
