/*
 * A React Native host activity that runs only the inherited creation logic.
 */
package com.ixdadex.parent.parentreadproverbs;

import android.os.Bundle;

import tw.com.caldara.grasshopper.ReactNativeActivity;

public class ModuleActivity extends ReactNativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
