/*
 * Hosts a React Native screen inside an Android activity. onCreate builds a React instance that
 * loads the bundled Classroom script with the web view, camera and local bridge packages, then
 * mounts it as the activity's whole content. The bridge package gives the script one native
 * module, which it uses to ask for an access token and to close the screen. That module reaches
 * the hosting activity through mActivity, so onCreate must set the field before the script calls
 * either method.
 */
package com.ixdadex.guest.classroom;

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
import org.reactnative.camera.RNCameraPackage;

import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.ReactNativeActivity;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Set in onCreate. The bridge module's methods read it to get a token for this activity and to
     * finish it.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);

        // All packages must be added before build() and before startReactApplication below. A
        // module from a package left out here cannot be reached by the script.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("Classroom.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new RNCWebViewPackage())
                .addPackage(new RNCameraPackage())
                .addPackage(new RNBridgePackage())
                .build();

        // Starts the component registered as "RNClassroom" in the bundle, with no initial props.
        // The root view is shown only after the next line sets it as the content view.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNClassroom", null);

        setContentView(mReactRootView);
    }

    class RNBridgeModule extends ReactContextBaseJavaModule {

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            // Script code looks up this module by the name returned here.
            return "RNClassroom";
        }

        @ReactMethod
        public void getAccessToken(Callback callback) {
            // The concatenation gives one comma-separated scope string with no spaces, starting
            // "User.Mail,User.BasicInfo,User.Application,". It is passed to the token request as a
            // single argument.
            String scopes = "User.Mail," +
                    "User.BasicInfo," +
                    "User.Application," +
                    "*:1campus.mobile.v2.teacher," +
                    "*:1campus.mobile.v2.dominator," +
                    "http://1know.net/personal";
            try {
                String token = AuthorizeManager.getAccessToken(mActivity, scopes);

                JSONObject accessToken = new JSONObject();
                accessToken.put("accessToken",token);

                // On success the callback gets a null error first and a JSON string such as
                // {"accessToken":"abc"} second. The catch branch passes only the exception text,
                // as the first argument.
                callback.invoke(null, accessToken.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        @ReactMethod
        public void close(Callback callBack) {
            // The callback is never invoked here; finishing the activity ends the screen.
            mActivity.finish();
        }
    }

    /**
     * Exposes no view managers and exactly one native module, built anew for each React context.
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
