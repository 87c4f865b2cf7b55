/*
 * Exercises the DSA client through the firefly tasks and Pupa lookups, after SignIn.as has stored
 * a token for a seeded account. setUp resets StandIn and builds a fresh Pupa, so each test starts
 * from the seeded data. run blocks on an AsyncTask's result and then drains the main looper, so
 * the listener's callbacks have fired before any assertion. Outcome records what a task delivered.
 * The tests cover scope filtering of the DSNS lists, how a server fault nests inside
 * DSAServiceException, renewal of an expired token, and the failure for an unknown DSNS name.
 */
package tw.com.caldara.firefly.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.StandIn;
import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.child.AddChildTask;
import tw.com.caldara.firefly.child.RemoveChildTask;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.dsutil.DSAServiceException;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

/**
 * The DSA client against the stand-in school, through the firefly tasks that use it. Conscrypt is
 * off: with it installed the JDK's TLS server of the stand-in cannot start in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DSACallerTest {
    /**
     * The '*' prefix opens each contract at every school, unlike the single-school scope used in
     * appRefsAreOnlyThoseTheScopeOpensForTheContract.
     */
    private static final String PARENT_SCOPE =
            "User.Mail,User.BasicInfo,*:1campus.mobile.parent,*:1campus.mobile.guest,*:auth.guest";
    private static final String JH = "jh-qingshan.example";

    private Context ctx;
    private Pupa pupa;

    /** What a task handed its listener. */
    private static class Outcome<T> implements OnReceiveListener<T> {
        /**
         * Stays null for Void tasks even on success, so received tells success apart from nothing
         * at all.
         */
        T data;
        Exception error;
        boolean received;

        @Override
        public void onReceive(T data) {
            this.data = data;
            received = true;
        }

        @Override
        public void onError(Exception ex) {
            // An error leaves received false, so a test can tell the two outcomes apart.
            error = ex;
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        ctx = RuntimeEnvironment.getApplication();
        pupa = SignIn.freshPupa(ctx);
    }

    private static <T> T run(AsyncTask<Void, Void, T> task) throws Exception {
        task.execute();
        // Waits up to 60 seconds for doInBackground; a timeout throws and fails the test.
        T result = task.get(60, TimeUnit.SECONDS);
        // onPostExecute, which calls the listener, runs on the main looper, so it has to be
        // drained after get.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private String accessToken() {
        // Reads the access token now stored in CallerPref, so tests can tell whether a call
        // renewed it.
        return JSONUtil.getString(JSONUtil.parseToJSONObject(CallerPref.get(ctx).getTokenString()), "access_token");
    }

    @Test
    public void signedInParentReadsOwnNameAndSchools() throws Exception {
        SignIn.as(ctx, "parent@mail.example", "parent123", PARENT_SCOPE);

        assertEquals("林志明", pupa.getCurrentUser(ctx).getUserName());
        // Both seeded schools, in this order, for the parent contract.
        assertEquals(Arrays.asList(JH, "sh-mingde.example"), pupa.getPossibleDSNS(ctx, "1campus.mobile.parent"));
    }

    @Test
    public void appRefsAreOnlyThoseTheScopeOpensForTheContract() throws Exception {
        // This scope opens only the parent contract at JH, so only JH is listed and the teacher
        // contract yields nothing.
        SignIn.as(ctx, "parent@mail.example", "parent123", JH + ":1campus.mobile.parent,User.Mail,User.BasicInfo");

        assertEquals(Collections.singletonList(JH), pupa.getPossibleDSNS(ctx, "1campus.mobile.parent"));
        assertTrue(pupa.getPossibleDSNS(ctx, "1campus.mobile.teacher").isEmpty());
    }

    @Test
    public void duplicateJoinFailsWithServiceExceptionAndInnerFault() throws Exception {
        SignIn.as(ctx, "parent@mail.example", "parent123", PARENT_SCOPE);
        Outcome<String> out = new Outcome<>();

        // P-JH-1001 is the parent code of the child this parent already has
        run(new AddChildTask(ctx, JH, "P-JH-1001", "父親", new Cancelable(), out));

        assertTrue(out.error instanceof DSAServiceException);
        DSAServiceException ex = (DSAServiceException) out.error;
        // The outer fault has code 500; the database error is its cause, with code 23505 from
        // PostgreSQL, and nothing nested below that.
        assertEquals("500", ex.getCode());
        assertTrue(ex.getMessage().contains("duplicate key value violates unique constraint"));
        DSAServiceException inner = (DSAServiceException) ex.getCause();
        assertEquals("23505", inner.getCode());
        assertEquals("PostgreSQL", inner.getSource());
        assertNull(inner.getCause());
    }

    @Test
    public void expiredTokenIsRenewedOnceAndRemoveChildSucceeds() throws Exception {
        SignIn.as(ctx, "parent@mail.example", "parent123", PARENT_SCOPE);
        String before = accessToken();
        StandIn.expireTokens();
        Outcome<Void> out = new Outcome<>();

        // The call meets the expired token, renews it once and succeeds; the token that changed
        // shows the renewal.
        run(new RemoveChildTask(ctx, new StudentInfo(JH, "31001", "林佳穎"), new Cancelable(), out));

        assertNull(out.error);
        assertTrue(out.received);
        assertNotEquals(before, accessToken());
        // that was the parent's only link there
        assertFalse(StandIn.section(JH, "Parents").contains("StudentID=\"31001\""));
    }

    @Test
    public void removeChildByNonParentReportsUnknownUserWithoutRenewal() throws Exception {
        // A teacher account with the parent scope is not a parent of this child.
        SignIn.as(ctx, "teacher@mail.example", "teacher123", PARENT_SCOPE);
        String before = accessToken();
        Outcome<Void> out = new Outcome<>();

        run(new RemoveChildTask(ctx, new StudentInfo(JH, "31001", "林佳穎"), new Cancelable(), out));

        // The failure is reported with the app's own message, and the unchanged token shows that
        // no renewal was tried.
        assertEquals(ctx.getString(R.string.baby_delete_fail_user_unknow), out.error.getMessage());
        assertEquals(before, accessToken());
    }

    @Test
    public void unknownDsnsNameIsAServiceFault() throws Exception {
        SignIn.as(ctx, "parent@mail.example", "parent123", PARENT_SCOPE);
        try {
            // Resolving a name the directory does not know throws DSAServiceException, and the
            // message names that DSNS.
            CallerPref.newDSACaller(ctx, "nowhere.example", "1campus.mobile.parent");
            fail("resolved an unknown name");
        } catch (DSAServiceException ex) {
            assertTrue(ex.getMessage().contains("nowhere.example"));
        }
    }
}
