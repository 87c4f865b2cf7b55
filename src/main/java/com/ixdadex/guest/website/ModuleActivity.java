/*
 * Adds nothing to the base React Native activity: onCreate only calls through to it, so no bundle
 * or root view is set up here.
 */
package com.ixdadex.guest.website;

import android.os.Bundle;

import tw.com.caldara.grasshopper.ReactNativeActivity;

public class ModuleActivity extends ReactNativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
