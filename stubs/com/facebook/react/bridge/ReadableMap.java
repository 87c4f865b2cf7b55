// Stand-in for React Native's ReadableMap: a map handed between JS and Java (getString: how JS reads a bridge's answer).
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);
}
