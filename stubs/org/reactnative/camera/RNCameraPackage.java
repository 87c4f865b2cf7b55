// Stand-in for react-native-camera's package: only constructed; it adds no native modules or views.
package org.reactnative.camera;

import com.facebook.react.ReactPackage;

public class RNCameraPackage implements ReactPackage {
}
