// Stand-in for React Native's DefaultHardwareBackBtnHandler: the host's own back handling, run when JS leaves the back press.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
