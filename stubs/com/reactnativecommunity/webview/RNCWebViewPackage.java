// Stand-in for react-native-webview's package: only constructed; it adds no native modules or views.
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {
}
