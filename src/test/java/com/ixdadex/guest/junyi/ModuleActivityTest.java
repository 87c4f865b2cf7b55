package com.ixdadex.guest.junyi;

import com.ixdadex.guest.GuestModuleTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.STUDENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.signIn;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest extends GuestModuleTestBase {

    /** Junyi opens from the services tab; its bridge hands JS a token of the signed-in student and closes it. */
    @Test
    public void opensFromTheServicesTabAndAnswersItsBridge() throws Exception {
        signIn(app, STUDENT);
        ModuleActivity module = fromServicesTab("www.junyiacademy.org", ModuleActivity.class);
        assertEquals("RNJunyi", component(module));
        assertHandsTokenOfAndCloses(module, "RNJunyi", STUDENT);
    }
}
