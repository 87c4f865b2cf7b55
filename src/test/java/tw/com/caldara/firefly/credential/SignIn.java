/*
 * Signs a seeded account in over plain HttpURLConnection. It posts the credentials to
 * authorize.php with redirects off, takes the code from the Location header, exchanges that code
 * at token.php, then reads me.php with the access token. The token JSON and the me.php reply are
 * stored together as one AccountToken. freshPupa sets the same client id and secret that as sends
 * in its form.
 */
package tw.com.caldara.firefly.credential;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.util.JSONUtil;

/**
 * Test support: signs a seeded account in at the sign-in stand-in the way the login screen does
 * (login form -> authorization code -> token endpoint, then me.php) and stores the token with
 * CallerPref.save, so that CallerPref / DSACaller work as after a real login.
 */
public final class SignIn {
    public static final String AUTH = "https://auth.edu-portal.example";
    public static final String REDIRECT = "http://_blank";

    private SignIn() {
    }

    /** Drops the Pupa of an earlier test (it keeps the first Context it was given). */
    public static Pupa freshPupa(Context context) throws ReflectiveOperationException {
        // Reaches Pupa's private static instance field by reflection; if that field is renamed,
        // this throws NoSuchFieldException.
        Field f = Pupa.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Pupa pupa = Pupa.getInstance(context);
        pupa.setClientID("firefly-test");
        pupa.setClientSecret("firefly-secret");
        return pupa;
    }

    /** Signs mail/password in with the scope and makes it the stored account. */
    public static AccountToken as(Context context, String mail, String password, String scope) throws IOException {
        // Each value is URL-encoded; client_id is a literal that needs no encoding.
        String form = "client_id=firefly-test&response_type=code&redirect_uri=" + enc(REDIRECT)
                + "&scope=" + enc(scope) + "&username=" + enc(mail) + "&password=" + enc(password);
        // post turns off redirects, so the reply's Location header, which carries the code, can be
        // read here.
        HttpURLConnection login = post(AUTH + "/oauth/authorize.php", form);
        String location = login.getHeaderField("Location");
        // With no Location, or one without a code, the sign-in was refused; the message includes
        // the HTTP status.
        if (location == null || !location.contains("code="))
            throw new IOException("Sign-in refused for " + mail + ": HTTP " + login.getResponseCode());
        String code = location.substring(location.indexOf("code=") + 5).split("&")[0];

        // read fails with an IOException on any status other than 200.
        String tokenJson = read(post(AUTH + "/oauth/token.php", "grant_type=authorization_code&code=" + code
                + "&redirect_uri=" + enc(REDIRECT) + "&client_id=firefly-test&client_secret=firefly-secret"));
        String accessToken = JSONUtil.getString(JSONUtil.parseToJSONObject(tokenJson), "access_token");
        // The me.php reply is stored next to the token JSON in the AccountToken.
        String me = read(open(AUTH + "/services/me.php?access_token=" + enc(accessToken)));

        AccountToken token = new AccountToken(tokenJson, me);
        CallerPref.save(context, token);
        return token;
    }

    private static HttpURLConnection post(String url, String form) throws IOException {
        HttpURLConnection c = open(url);
        // Turned off so that a redirect reply is returned as it is, instead of being followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and the stream closed; the request completes when the response is
        // read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(30000);
        c.setReadTimeout(30000);
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        // Asking for the response code sends the request and waits for the reply.
        if (c.getResponseCode() != 200)
            throw new IOException("HTTP " + c.getResponseCode() + " from " + c.getURL());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    private static String enc(String s) {
        // URLEncoder uses form encoding: for example, "User.Mail,User.BasicInfo" becomes
        // "User.Mail%2CUser.BasicInfo", and a space becomes '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
