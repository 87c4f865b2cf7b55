// Stand-in for React Native's WritableArray: an array Java fills for JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(WritableMap map);
}
