// Stand-in for React Native's MainReactPackage (the core modules and views); the stand-in engine needs none.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
