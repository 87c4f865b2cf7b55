/*
 * Checks the uCampus module opened from the services tab for the newcomer account. It shows the
 * aiwriting component and receives that account's token in its intent. An activity result for the
 * Facebook request code reaches the shared CallbackManager, and AppContextReactNative closes the
 * module.
 */
package com.ixdadex.guest.ucampus;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.ixdadex.guest.GuestModuleTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.caldara.onecampusmobile.ServicesTabSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.NEWCOMER;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.signIn;

@RunWith(RobolectricTestRunner.class)
public class UCampusActivityTest extends GuestModuleTestBase {

    /** uCampus opens from the services tab with the account's token; a Facebook login result reaches FBSDKPackage's CallbackManager. */
    @Test
    public void opensWithTheTokenAndHandsFacebookResultsOn() throws Exception {
        signIn(app, NEWCOMER);
        UCampusActivity module = fromServicesTab("test.ucampus.com", UCampusActivity.class);
        assertEquals("aiwriting", component(module));
        assertEquals(NEWCOMER, ServicesTabSupport.uuidOf(module.getIntent().getStringExtra("access_token")));

        Intent[] loginResult = new Intent[1];
        ((CallbackManagerImpl) UCampusActivity.getCallbackManager()).registerCallback(64206, (resultCode, data) -> (loginResult[0] = data) != null);
        Intent facebookLogin = new Intent("com.facebook.FacebookActivity");
        module.startActivityForResult(facebookLogin, 64206);
        Intent answer = new Intent().putExtra("token", "fb-token");
        // Robolectric delivers this as the result of the started activity, so it passes through
        // the module's onActivityResult to the manager.
        shadowOf(module).receiveResult(facebookLogin, Activity.RESULT_OK, answer);
        assertEquals("fb-token", loginResult[0].getStringExtra("token"));

        call(module, "AppContextReactNative", "close");
        assertTrue(module.isFinishing());
    }
}
