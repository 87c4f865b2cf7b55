// Stand-in for react-native-fs's package: only constructed; it adds no native modules or views.
package com.rnfs;

import com.facebook.react.ReactPackage;

public class RNFSPackage implements ReactPackage {
}
