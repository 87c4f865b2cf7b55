// Stand-in for React Native's ReactRootView: starts an application on a manager and shows the component's name.
// Its input is callNativeMethod: a call that the application's JS makes into a native module.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        mReactInstanceManager = reactInstanceManager;
        reactInstanceManager.attachRootView(this);
        TextView component = new TextView(getContext());
        component.setText(moduleName);
        addView(component);
    }

    public void unmountReactApplication() {
        removeAllViews();
        mReactInstanceManager = null;
    }

    /**
     * Calls a @ReactMethod of a module as the application's JS does (NativeModules.X.method(args...)),
     * on the caller's thread. What the method throws is thrown here.
     */
    public void callNativeMethod(String moduleName, String methodName, Object... args) {
        NativeModule module = mReactInstanceManager.mCurrentReactContext.getNativeModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName + " taking " + args.length + " arguments");
    }
}
