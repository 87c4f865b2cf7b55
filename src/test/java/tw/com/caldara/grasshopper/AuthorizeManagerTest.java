/*
 * Exercises AuthorizeManager and DSAUtil under Robolectric after signing in a known uuid through
 * ServicesTabSupport.signInCloud, with StandIn reset before each test. Network work is passed
 * through ServicesTabSupport.off, while some calls run directly on the test thread; the expiry
 * test shows that only the call through off renews a token. Tests cover reaching a school service,
 * how the requested scope changes the token and what a school accepts, renewal of an expired
 * token, clearing all state after a failed sign-in, and the empty element DSAServiceAsyncTask
 * hands over when its call fails.
 */
package tw.com.caldara.grasshopper;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import standin.StandIn;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.onecampusmobile.ServicesTabSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.await;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.off;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.PARENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.STUDENT;

/**
 * AuthorizeManager and DSAUtil against the sign-in and school stand-ins, signed in the way
 * ChooseSigninActivity does (Firebase ID token -> get_auth_token -> signIn).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeManagerTest {
    /**
     * Two school DSNS names; the signed-in student has a reference only to SH, as the scope test
     * below relies on.
     */
    private static final String JH = "jh-qingshan.example";
    private static final String SH = "sh-mingde.example";

    private Context context;

    @Before
    public void setUp() {
        StandIn.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signedInParentReachesTheSchool() throws Exception {
        signIn(PARENT);
        // The root user recorded is the uuid that was signed in.
        assertEquals(PARENT, AuthorizeManager.getRootUserUUID(context));

        // A null request (XmlHelper.parseXml("")) still makes the call, with an empty Body.
        Element body = off(() -> DSAUtil.callService(context, JH, "1campus.mobile.v2.parent", "_.GetChildParents", null));
        // The reply element holds a Response wrapping the StudentParent record.
        Element parent = XmlUtil.selectElement(body, "Response/StudentParent");
        assertEquals("parent@mail.example", XmlUtil.getElementText(parent, "Account"));
    }

    @Test
    public void tokenScopeFollowsTheRequest() throws Exception {
        signIn(STUDENT);
        // Four requests: a plain scope, the contract for any school, the contract for the
        // student's own school, and the contract for a school the student is not linked to.
        String mailOnly = off(() -> AuthorizeManager.getAccessToken(context, "User.Mail"));
        String contract = off(() -> AuthorizeManager.getAccessToken(context, "*:1campus.mobile.v2.student"));
        String own = off(() -> AuthorizeManager.getAccessToken(context, SH + ":1campus.mobile.v2.student"));
        String lacking = off(() -> AuthorizeManager.getAccessToken(context, JH + ":1campus.mobile.v2.student"));

        assertNotEquals(mailOnly, contract);
        // statusCode returns the Header/Status/Code text: "0" when the school accepts the token,
        // "401" when it refuses.
        assertEquals("401", statusCode(SH, "1campus.mobile.v2.student", mailOnly));
        assertEquals("0", statusCode(SH, "1campus.mobile.v2.student", contract));
        assertEquals("0", statusCode(SH, "1campus.mobile.v2.student", own));
        // The student has no reference to JH: that scope is not granted (and so covers no school).
        assertEquals("401", statusCode(SH, "1campus.mobile.v2.student", lacking));
        // Asked again, the kept token is answered.
        assertEquals(contract, off(() -> AuthorizeManager.getAccessToken(context, "*:1campus.mobile.v2.student")));
    }

    @Test
    public void expiredTokenIsRenewedOffTheMainThreadOnly() throws Exception {
        signIn(PARENT);
        // Called directly on the test thread with an empty scope, this returns the root token kept
        // from sign-in.
        String root = AuthorizeManager.getAccessToken(context, "");
        assertNotNull(root);
        // Its lifetime has run out (as kept on the device).
        context.getSharedPreferences("grasshopper.authorize", Context.MODE_PRIVATE).edit().putLong("expires:", 0).commit();

        // Called directly, the expired token is returned unchanged; no renewal happens.
        assertEquals(root, AuthorizeManager.getAccessToken(context, ""));
        String renewed = off(() -> AuthorizeManager.getAccessToken(context, ""));
        assertNotEquals(root, renewed);
        // The renewed token still belongs to the same uuid.
        assertEquals(PARENT, ServicesTabSupport.uuidOf(renewed));
    }

    @Test
    public void failedSignInLeavesNobodySignedIn() throws Exception {
        signIn(PARENT);
        off(() -> {
            // A sign-in with an unknown token fails; the lambda returns null only because off
            // needs a value.
            AuthorizeManager.signIn(context, "firebase_id_token", "used-or-unknown");
            return null;
        });
        // The failure also removed the earlier sign-in: neither the root uuid nor a token, direct
        // or through off, is left.
        assertNull(AuthorizeManager.getRootUserUUID(context));
        assertNull(AuthorizeManager.getAccessToken(context, ""));
        assertNull(off(() -> AuthorizeManager.getAccessToken(context, "User.Mail")));
    }

    @Test
    public void serviceTaskHandsAnEmptyBodyOnFailure() throws Exception {
        signIn(PARENT);
        final Element[] result = new Element[1];
        // An unknown school makes the service call fail, so onResult receives the failure result.
        new DSAServiceAsyncTask(context, "unknown-school.example", "1campus.mobile.v2.guest", "JoinWithParentCode", null) {
            @Override
            public void onResult(Element response) {
                result[0] = response;
            }
        }.execute();
        // await polls until onResult has filled result[0]; the test then expects selectElements to
        // find nothing in that element.
        assertEquals(0, XmlUtil.selectElements(await(() -> result[0])).size());
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** As ChooseSigninActivity.signInAuthWithFirebaseToken does, off the main thread. */
    private void signIn(String uuid) throws Exception {
        ServicesTabSupport.signInCloud(context, uuid);
    }

    /** Status code of a call with the bare token to the school's contract (GetIdentityCode). */
    private String statusCode(String dsns, String contract, String token) throws Exception {
        // resolvDSNS turns the school name into its service address, and the contract name is
        // appended to form the URL posted to.
        String doorway = off(() -> DSAUtil.resolvDSNS(context, dsns));
        // The bare token goes in a PassportAccessToken SecurityToken with an empty Request, so
        // only the token decides the status.
        String envelope = "<Envelope><Header><TargetService>GetIdentityCode</TargetService>"
                + "<SecurityToken Type=\"PassportAccessToken\"><AccessToken>" + token + "</AccessToken></SecurityToken>"
                + "</Header><Body><Request/></Body></Envelope>";
        Element reply = XmlHelper.parseXml(HttpUtil.postDataForString(doorway + "/" + contract, envelope, 30000, new Cancelable()));
        // Reads the Code text under Header/Status of the school's reply.
        return XmlUtil.getElementText(XmlUtil.selectElement(reply, "Header/Status"), "Code");
    }
}
