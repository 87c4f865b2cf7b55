// Stand-in for React Native's ViewManager: a native view type JS can place; none is made by the stand-in.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
