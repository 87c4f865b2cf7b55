// Stand-in for React Native's ReadableArray: an array handed between JS and Java.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);
}
