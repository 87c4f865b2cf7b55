// Stand-in for React Native's ReadableMap: a map handed between JS and Java.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);
}
