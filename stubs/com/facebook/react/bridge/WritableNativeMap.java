// Stand-in for React Native's WritableNativeMap: a WritableMap kept in a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, String> mValues = new HashMap<>();

    public WritableNativeMap() {
    }

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public String getString(String name) {
        return mValues.get(name);
    }
}
