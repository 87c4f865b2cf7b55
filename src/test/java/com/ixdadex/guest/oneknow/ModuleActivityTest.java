/*
 * Checks the 1Know module opened from the services tab. Its RNOneKnow bridge lists the signed-in
 * student's single school and hands over a token of that student, and close then finishes the
 * activity.
 */
package com.ixdadex.guest.oneknow;

import com.facebook.react.bridge.WritableArray;
import com.ixdadex.guest.GuestModuleTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.STUDENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.loadUsers;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.signIn;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest extends GuestModuleTestBase {

    /** 1Know opens from the services tab; its bridge lists the student's schools and hands JS the student's token. */
    @Test
    public void opensFromTheServicesTabAndListsTheStudentsSchools() throws Exception {
        signIn(app, STUDENT);
        // The users are loaded before the module opens, so they are in place when getOrgs is
        // called.
        loadUsers(app);
        ModuleActivity module = fromServicesTab("1know.net", ModuleActivity.class);

        // Index 1 is the value handed to the callback; index 0 holds its error.
        WritableArray orgs = (WritableArray) call(module, "RNOneKnow", "getOrgs")[1];
        assertEquals(1, orgs.size());
        assertEquals("臺北市立明德高級中學", orgs.getMap(0).getString("name"));
        assertEquals("sh-mingde.example", orgs.getMap(0).getString("dsns"));
        assertEquals(STUDENT, accountOf(call(module, "RNOneKnow", "getAccessToken")[1]));

        call(module, "RNOneKnow", "close");
        assertTrue(module.isFinishing());
    }
}
