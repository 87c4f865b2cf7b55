package com.ixdadex.guest.classroom;

import com.ixdadex.guest.GuestModuleTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.TEACHER;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.signIn;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest extends GuestModuleTestBase {

    /** Classroom opens from the services tab; its bridge hands JS a token of the signed-in teacher and closes it. */
    @Test
    public void opensFromTheServicesTabAndAnswersItsBridge() throws Exception {
        signIn(app, TEACHER);
        ModuleActivity module = fromServicesTab("classroom.1campus.net", ModuleActivity.class);
        assertEquals("RNClassroom", component(module));
        assertHandsTokenOfAndCloses(module, "RNClassroom", TEACHER);
    }
}
