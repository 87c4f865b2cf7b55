// Stand-in for @react-native-community/cameraroll's package: only constructed; it adds no native modules or views.
package com.reactnativecommunity.cameraroll;

import com.facebook.react.ReactPackage;

public class CameraRollPackage implements ReactPackage {
}
