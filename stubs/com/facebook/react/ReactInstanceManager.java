// Stand-in for React Native's ReactInstanceManager: keeps the packages and builds their native modules; runs no JS.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final List<ReactPackage> mPackages;
    /** Null until a root view has started an application on this manager. */
    ReactContext mCurrentReactContext;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonHandler;

    ReactInstanceManager(List<ReactPackage> packages) {
        mPackages = new ArrayList<>(packages);
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Called by ReactRootView.startReactApplication: builds the native modules once, over the view's context. */
    void attachRootView(ReactRootView rootView) {
        if (mCurrentReactContext != null) {
            return;
        }
        Context context = rootView.getContext();
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (modules.put(module.getName(), module) != null) {
                    throw new IllegalStateException("Native module " + module.getName() + " is registered twice");
                }
            }
        }
        reactContext.initializeWithModules(modules);
        mCurrentReactContext = reactContext;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonHandler = defaultBackButtonImpl;
    }

    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        mDefaultBackButtonHandler = null;
    }

    /** No JS takes the hardware back press here, so it goes straight to the host's default handling. */
    public void onBackPressed() {
        if (mDefaultBackButtonHandler != null) {
            mDefaultBackButtonHandler.invokeDefaultOnBackPressed();
        }
    }

    /** No stand-in module listens for activity results, so there is no one to hand them to. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
