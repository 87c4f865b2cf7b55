/*
 * Checks a student's web module opened from the grid. Its intent carries the tile's title and a
 * URL: the portfolio address plus dsns, code and access_token parameters. Its RNWebModule bridge
 * then closes it.
 */
package com.ixdadex.guest.webmodule;

import android.net.Uri;

import com.ixdadex.guest.GuestModuleTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.caldara.onecampusmobile.ServicesTabSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.STUDENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.signIn;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest extends GuestModuleTestBase {

    /** A student's web module opens from the grid with its URL (school, token, identity code) and title. */
    @Test
    public void opensFromTheGridWithItsUrlAndTitle() throws Exception {
        signIn(app, STUDENT);
        ModuleActivity module = fromModuleGrid("學習歷程", ModuleActivity.class);
        assertEquals("RNWebModule", component(module));

        assertEquals("學習歷程", module.getIntent().getStringExtra(ModuleActivity.TITLE));
        Uri url = Uri.parse(module.getIntent().getStringExtra(ModuleActivity.OPEN_URL));
        // clearQuery drops the parameters, so the base address is compared on its own.
        assertEquals("https://apps.campusapp.example/portfolio", url.buildUpon().clearQuery().build().toString());
        assertEquals("sh-mingde.example", url.getQueryParameter("dsns"));
        // Only that code is non-empty is checked, since its value is not fixed here.
        assertFalse(url.getQueryParameter("code").isEmpty());
        // The token is mapped back to its account, which shows it was issued for the signed-in
        // student.
        assertEquals(STUDENT, ServicesTabSupport.uuidOf(url.getQueryParameter("access_token")));

        call(module, "RNWebModule", "close");
        assertTrue(module.isFinishing());
    }
}
