// Stand-in for react-native-google-analytics-bridge's package: only constructed; it adds no native modules or views.
package com.idehub.GoogleAnalyticsBridge;

import com.facebook.react.ReactPackage;

public class GoogleAnalyticsBridgePackage implements ReactPackage {
}
