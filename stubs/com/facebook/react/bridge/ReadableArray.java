// Stand-in for React Native's ReadableArray: an array handed between JS and Java (size and getMap: how JS reads a bridge's answer).
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);
}
