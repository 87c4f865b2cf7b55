// Stand-in for react-native-fbsdk's package: only constructed; it adds no native modules or views.
package com.facebook.reactnative.androidsdk;

import com.facebook.CallbackManager;
import com.facebook.react.ReactPackage;

public class FBSDKPackage implements ReactPackage {
    public FBSDKPackage(CallbackManager callbackManager) {
    }
}
