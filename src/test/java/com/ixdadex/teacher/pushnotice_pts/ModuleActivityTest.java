package com.ixdadex.teacher.pushnotice_pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest {

    /** The PTS screen has no bridge of its own: its JS closes the module through RNDSAPackage's RNDSA. */
    @Test
    public void jsClosesTheModuleThroughRNDSA() {
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("RNTeacherPushNoticePTS", root.getJSModuleName());
        ReactContext reactContext = root.getReactInstanceManager().getCurrentReactContext();
        assertNotNull(reactContext.getNativeModule("RNDSA"));

        reactContext.callNativeMethod("RNDSA", "close", (Callback) args -> { });

        assertTrue(activity.isFinishing());
    }
}
