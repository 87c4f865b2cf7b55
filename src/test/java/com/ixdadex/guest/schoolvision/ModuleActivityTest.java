/*
 * Checks the school vision guest module, reached by a tap on its title in the module grid: it gets
 * its school's configuration through RNGuestSchoolVision and closes.
 */
package com.ixdadex.guest.schoolvision;

import com.ixdadex.guest.GuestModuleTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.STUDENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.signIn;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest extends GuestModuleTestBase {

    /** School vision opens from the module grid and gets its school's configuration of the module. */
    @Test
    public void opensFromTheGridAndGetsItsSchoolsConfiguration() throws Exception {
        signIn(app, STUDENT);
        ModuleActivity module = fromModuleGrid("學校願景", ModuleActivity.class);

        Object[] config = call(module, "RNGuestSchoolVision", "getModuleConfig");
        assertNull(config[0]);
        // The configuration is XML text, and the module's key and its Vision element must appear
        // as one adjacent run; the whole string is the failure message.
        assertTrue((String) config[1], ((String) config[1]).contains("<Key>com.ixdadex.guest.schoolvision</Key><Config><Vision>誠正勤樸、追求卓越、關懷社會</Vision>"));

        call(module, "RNGuestSchoolVision", "close");
        assertTrue(module.isFinishing());
    }
}
