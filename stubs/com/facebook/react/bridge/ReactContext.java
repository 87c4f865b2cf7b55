// Stand-in for React Native's ReactContext: holds the native modules of an instance and lets a caller use them as JS does.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

    /**
     * Calls a @ReactMethod of a module as a JS screen does (NativeModules.X.method(args...)), on the
     * caller's thread. What the method throws is thrown here.
     */
    public void callNativeMethod(String moduleName, String methodName, Object... args) {
        NativeModule module = getNativeModule(moduleName);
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
