// Stand-in for react-native-document-picker's package: only constructed; it adds no native modules or views.
package com.reactnativedocumentpicker;

import com.facebook.react.ReactPackage;

public class ReactNativeDocumentPicker implements ReactPackage {
}
