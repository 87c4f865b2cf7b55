// Stand-in for react-native-gesture-handler's package: only constructed; it adds no native modules or views.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
