/*
 * Hosts a React Native screen that runs ucampus.jsbundle under the component name aiwriting and
 * passes it the access_token intent extra as an initial prop. onCreate first asks for storage
 * write permission if it is missing. It then builds the React instance with gesture, file system,
 * camera roll and Facebook SDK packages plus a local bridge package. The Facebook package and
 * onActivityResult share one static CallbackManager, and the bridge lets the script close the
 * activity.
 */
package com.ixdadex.guest.ucampus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.reactnativecommunity.cameraroll.CameraRollPackage;
import com.rnfs.RNFSPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.caldara.grasshopper.ReactNativeActivity;

public class UCampusActivity extends ReactNativeActivity {

    /**
     * Set in onCreate and read by the bridge module's close, so it is null until onCreate has run.
     */
    private Activity mActivity;

    /**
     * Created once when the class loads and shared by every instance of this activity, so the
     * package built in onCreate and onActivityResult always use the same manager.
     */
    private static CallbackManager mCallbackManager = CallbackManager.Factory.create();;
    protected static CallbackManager getCallbackManager() {

        return mCallbackManager;
    }


    /**
     * 權限管理
     */
    private static final int REQUEST_CODE_PERMISSION = 2;
    private static final String TAG = "UCampusActivity";
    private static final String ACCESSTOKEN_PARAM = "access_token";

    /**
     * 檢查權限清單
     */
    List<String> mPermission = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        /**
         * 檢查權限
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            mPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The permission request is asynchronous: onCreate does not wait for the answer and builds
        // the React view whether or not storage access is granted.
        try{
            if (mPermission.size() > 0) {


                String[] permissions = mPermission.toArray(new String[mPermission.size()]);

                ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE_PERMISSION);


            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        Intent intent = getIntent();

        // Null when the launching intent has no access_token extra, and that null is put into the
        // props unchanged.
        String access_token = intent.getStringExtra(ACCESSTOKEN_PARAM);
        Log.d(TAG, String.format(ACCESSTOKEN_PARAM + "=", access_token) );

        // RNGestureHandlerPackage, added below, needs this root view wrapping the app for its
        // gestures to be delivered.
        mReactRootView = new RNGestureHandlerEnabledRootView(this);

        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("ucampus.jsbundle")
                .setJSMainModulePath("index")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new RNGestureHandlerPackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNFSPackage())
                .addPackage(new CameraRollPackage())
                .addPackage(new FBSDKPackage(mCallbackManager))
                .build();

        // The token becomes an initial prop of the root component, which the script reads under
        // the same access_token key.
        Bundle bundle = new Bundle();
        bundle.putString(ACCESSTOKEN_PARAM, access_token);

        // aiwriting must match the name the bundle registers its root component under, or the
        // screen cannot start.
        mReactRootView.startReactApplication(mReactInstanceManager, "aiwriting", bundle);
        setContentView(mReactRootView);
    }

    /**
     * FBSDKPackage's Facebook login reports back through the CallbackManager it was given, so the
     * activity results go to it too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is an inner class so that close can reach the enclosing activity. The script sees it
     * under the name that getName returns.
     */
    class RNBridgeModule extends ReactContextBaseJavaModule {
        public RNBridgeModule(ReactApplicationContext context) {
            super(context);
        }

        @Override
        public String getName() {
            return "AppContextReactNative";
        }

        /**
         * Finishes the activity without invoking handler, so a callback passed from the script is
         * never called.
         */
        @ReactMethod
        public void close(
                com.facebook.react.bridge.Callback handler) {
            mActivity.finish();
        }
    }

    /**
     * Supplies the single bridge module above and no view managers, and is handed to the builder
     * in onCreate.
     */
    class RNBridgePackage implements ReactPackage {

        public RNBridgePackage() {
        }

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
