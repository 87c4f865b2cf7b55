// Stand-in for React Native's ReactContext: holds the native modules of an instance.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collections;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private Map<String, NativeModule> mNativeModules = Collections.emptyMap();

    public ReactContext(Context base) {
        super(base);
    }

    /** Called by the ReactInstanceManager once the packages have built their modules. */
    public void initializeWithModules(Map<String, NativeModule> nativeModules) {
        mNativeModules = nativeModules;
    }

    /** The module whose getName() is moduleName, or null (as JS's NativeModules[moduleName]). */
    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }
}
