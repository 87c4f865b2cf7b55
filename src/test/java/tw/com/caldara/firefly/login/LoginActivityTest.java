/*
 * Drives LoginActivity and ReAuthActivity under Robolectric against a live HTTP sign-in service.
 * startLogin builds the activity from extras, loadedUrl reads the sign-in page its WebView was
 * told to load, submit posts that page's form over HTTP and returns the redirect Location, and
 * redirect passes that URL to the activity's WebViewClient and waits if the activity finishes.
 * Each test resets StandIn state first. It then checks the activity's result code, the token
 * CallerPref keeps, and whether a school call made with that token succeeds.
 */
package tw.com.caldara.firefly.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIn;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSResponse;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.onecampusmobile.ServicesTabSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in page in LoginActivity / ReAuthActivity against the sign-in stand-in: the test does
 * what the page's form does (POST by HTTP) and hands the redirect to the activity's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The redirect address both activities get in their extras.
     */
    private static final String REDIRECT = "http://_blank";
    private static final String SCHOOL = "jh-qingshan.example";
    /**
     * Comma-separated scopes; the last one is the school contract the reAuth test shows
     * GetMyChildren needs.
     */
    private static final String PARENT_SCOPE = "User.Mail,User.BasicInfo,*:1campus.mobile.parent";

    private Context context;

    @Before
    public void setUp() {
        // Runs before each test, so accounts and tokens from an earlier test are not seen here.
        StandIn.reset();
        context = org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void passwordLoginReturnsTokenTheSchoolAccepts() throws Exception {
        LoginActivity activity = startLogin(50002, PARENT_SCOPE);
        String page = loadedUrl(activity);
        assertTrue(page, page.startsWith("https://auth.edu-portal.example/oauth/authorize.php?"));
        assertTrue(page, page.contains("provider=password"));

        // submit gives null unless the server answered with a 3xx status, so a non-null value
        // means the password was accepted.
        String location = submit(page, "parent@mail.example", "parent123");
        assertNotNull("the right password redirects", location);
        redirect(activity, location);

        // The token comes back as an AccountToken under the "tokenstring" extra with result code
        // 31215.
        assertEquals(31215, shadowOf(activity).getResultCode());
        AccountToken token = (AccountToken) shadowOf(activity).getResultIntent().getExtras().get("tokenstring");
        assertEquals("parent@mail.example", token.getLoginName());
        // Besides returning the token, the activity has stored the same token string through
        // CallerPref.
        assertEquals(token.getTokenString(), CallerPref.get(context).getTokenString());

        // The stored token reaches the school as LoadMyAppsTask does.
        DSResponse rsp = CallerPref.newDSACaller(context, SCHOOL, "1campus.mobile.parent").call("main.GetMyChildren");
        // The school answers with the first Child's StudentId, showing the stored token carries
        // the scope it needs.
        assertEquals("31001", XmlUtil.getElementText(XmlUtil.selectElement(rsp.getContent(), "Child"), "StudentId"));
    }

    @Test
    public void wrongPasswordGetsNoCode() throws Exception {
        LoginActivity activity = startLogin(50002, PARENT_SCOPE);
        String page = loadedUrl(activity);

        // A wrong password gets a non-3xx answer, so submit returns null.
        assertNull(submit(page, "parent@mail.example", "wrong"));
        // The page shown again is no redirect: the activity stays.
        redirect(activity, page);
        assertFalse(activity.isFinishing());
        // A failed attempt leaves no token in CallerPref.
        assertNull(CallerPref.get(context));
    }

    @Test
    public void startupWithoutAccountReturnsNoLogin() throws Exception {
        // With targetAction 50001 and no stored account, the activity finishes by itself without
        // the form being used; the test waits for that and expects result code 12345.
        LoginActivity activity = startLogin(50001, PARENT_SCOPE);
        ServicesTabSupport.await(activity::isFinishing);
        assertEquals(12345, shadowOf(activity).getResultCode());
    }

    @Test
    public void startupRenewsStoredAccount() throws Exception {
        LoginActivity first = startLogin(50002, PARENT_SCOPE);
        // The first sign-in stores a token; its access_token is kept to compare after renewal.
        redirect(first, submit(loadedUrl(first), "parent@mail.example", "parent123"));
        String oldAccess = accessToken(CallerPref.get(context));
        // expireTokens runs before the second start so that the stored token has to be renewed;
        // assertNotEquals below checks that it was.
        StandIn.expireTokens();

        // The same targetAction as the no-account test, but with an account stored it ends with
        // the success code 31215.
        LoginActivity startup = startLogin(50001, PARENT_SCOPE);
        ServicesTabSupport.await(startup::isFinishing);

        assertEquals(31215, shadowOf(startup).getResultCode());
        String newAccess = accessToken(CallerPref.get(context));
        assertNotEquals(oldAccess, newAccess);
        DSResponse rsp = CallerPref.newDSACaller(context, SCHOOL, "1campus.mobile.parent").call("main.GetMyChildren");
        assertNotNull(XmlUtil.selectElement(rsp.getContent(), "Child"));
    }

    @Test
    public void reAuthReturnsTokenForTheNewScope() throws Exception {
        // Signed in without the school contract: the school refuses the stored token.
        LoginActivity login = startLogin(50002, "User.Mail,User.BasicInfo");
        // This sign-in asks only for the mail and basic-info scopes, without the school contract.
        redirect(login, submit(loadedUrl(login), "parent@mail.example", "parent123"));
        try {
            // Any exception counts as the refusal; reaching fail() means the call went through.
            CallerPref.newDSACaller(context, SCHOOL, "1campus.mobile.parent").call("main.GetMyChildren");
            fail("the school accepted a token without its scope");
        } catch (Exception expected) {
            // scope not granted
        }

        // As AddSchoolActivity.openOAuthActivity starts it, then stores the token as its onActivityResult does.
        Intent intent = new Intent(context, ReAuthActivity.class);
        intent.putExtra("clientId", "1campus-mobile");
        intent.putExtra("scope", PARENT_SCOPE);
        intent.putExtra("rediret_url", REDIRECT);
        ReAuthActivity reAuth = Robolectric.buildActivity(ReAuthActivity.class, intent).setup().get();
        String page = loadedUrl(reAuth);
        // URLEncoder turns each comma into %2C and each colon into %3A, so the scope appears in
        // the page URL as, for example, User.Mail%2CUser.BasicInfo%2C...
        assertTrue(page, page.contains("scope=" + URLEncoder.encode(PARENT_SCOPE, "UTF-8")));
        redirect(reAuth, submit(page, "parent@mail.example", "parent123"));

        // ReAuthActivity reports RESULT_OK and hands back a bare access_token string extra rather
        // than an AccountToken.
        assertEquals(Activity.RESULT_OK, shadowOf(reAuth).getResultCode());
        // The new access token replaces the stored one before the school call is repeated.
        CallerPref.resetToken(context, shadowOf(reAuth).getResultIntent().getStringExtra("access_token"));
        DSResponse rsp = CallerPref.newDSACaller(context, SCHOOL, "1campus.mobile.parent").call("main.GetMyChildren");
        assertNotNull(XmlUtil.selectElement(rsp.getContent(), "Child"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private LoginActivity startLogin(int targetAction, String scope) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("clientId", "1campus-mobile");
        intent.putExtra("clientSec", "standin-secret");
        intent.putExtra("scope", scope);
        intent.putExtra("redirect", REDIRECT);
        intent.putExtra("targetAction", targetAction);
        // setup() carries the activity through create, start and resume, so its WebView has
        // already been told to load the sign-in page.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        // Relies on the WebView being the first child of the content view; a layout that wraps it
        // would make this cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static String loadedUrl(Activity activity) {
        // Robolectric only records the URL passed to loadUrl; no page is fetched through the
        // WebView.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The WebView goes to url: the activity's WebViewClient sees it; waits for a result if it finishes. */
    public static void redirect(Activity activity, String url) throws InterruptedException {
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // false means the WebView would simply load the URL, so nothing finishes and there is
        // nothing to wait for.
        if (!shadow.getWebViewClient().shouldOverrideUrlLoading(web, url))
            return;
        // When the client takes the URL, the activity is expected to finish, possibly after
        // background work; await blocks until isFinishing turns true.
        ServicesTabSupport.await(activity::isFinishing);
    }

    private static String accessToken(AccountToken token) {
        // The token string is JSON; only its access_token field is read.
        return JSONUtil.getString(JSONUtil.parseToJSONObject(token.getTokenString()), "access_token");
    }

    /**
     * Does what the login page's form does: POSTs its fields with the account and password. The
     * Location of the redirect, or null when the page answers again.
     */
    public static String submit(String pageUrl, String user, String password) throws Exception {
        String html = HttpUtil.getString(pageUrl, null);
        // Only the first form tag and a double-quoted action attribute are recognised.
        Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(html);
        assertTrue("no form on " + pageUrl, form.find());
        Map<String, String> fields = new LinkedHashMap<>();
        // Collects every named input, hidden ones included; an input without a value maps to null,
        // and a repeated name keeps the last value.
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(html);
        while (input.find()) {
            String name = attribute(input.group(1), "name");
            if (name != null)
                fields.put(name, attribute(input.group(1), "value"));
        }
        // These override the page's own username and password fields, or are appended if the page
        // had none.
        fields.put("username", user);
        fields.put("password", password);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            // A null value is sent as empty; URLEncoder encodes a space as "+", so "a b" goes out
            // as "a+b".
            body.append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(f.getValue() == null ? "" : f.getValue(), "UTF-8"));
        }

        // The action is unescaped before being resolved against the page URL, so
        // "login.php?x=1&amp;y=2" becomes "login.php?x=1&y=2" relative to the page.
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(pageUrl), unescape(form.group(1))).openConnection();
        // Redirects are not followed, so the Location header of the 302 can be read instead of the
        // page it points to.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        String location = c.getHeaderField("Location");
        c.disconnect();
        // Integer division keeps only the status class: 302 / 100 is 3 and gives the Location,
        // while 200 / 100 is 2 and gives null.
        return status / 100 == 3 ? location : null;
    }

    private static String attribute(String attributes, String name) {
        // The \b keeps "name" from matching inside "username", where a letter comes just before
        // it.
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
