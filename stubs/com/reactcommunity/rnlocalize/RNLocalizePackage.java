// Stand-in for react-native-localize's package: only constructed; it adds no native modules or views.
package com.reactcommunity.rnlocalize;

import com.facebook.react.ReactPackage;

public class RNLocalizePackage implements ReactPackage {
}
