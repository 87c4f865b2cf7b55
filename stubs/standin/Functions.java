// Stand-in for the account functions of the sign-in service (https://auth-functions.example): get_auth_token and authenticate.
package standin;

import org.w3c.dom.Element;

import java.io.IOException;

/**
 * GET /account/get_auth_token/{firebaseIdToken} -> {"token": one-time token for token.php's
 * firebase_id_token grant}; the Firebase stand-in's ID tokens are "idtoken:" + uid, the account
 * UUID (custom-token users) or the account's Phone (phone users).
 * GET /account/authenticate?access_token={OAuth access token or sign-in QR code} ->
 * {"idToken": "custom:" + account UUID} (a custom token for signInWithCustomToken).
 * Refusals answer HTTP 200 with {"code", "message"} (the app shows the message).
 */
final class Functions implements StandIn.Site {
    static final String HOST = "auth-functions.example";
    private static final String GET_AUTH_TOKEN = "/account/get_auth_token/";
    private final StandIn server;

    Functions(StandIn server) {
        this.server = server;
    }

    @Override
    public void handle(Http h) throws IOException {
        if (h.path.startsWith(GET_AUTH_TOKEN)) {
            String idToken = h.path.substring(GET_AUTH_TOKEN.length());
            String uid = idToken.startsWith("idtoken:") ? idToken.substring(8) : null;
            // Links first (Linking.java): a linked user stands for the account it was linked to.
            Element account = uid == null ? null : Linking.accountOf(server.data(), uid);
            if (account == null) {
                h.json(200, Http.map("code", "401", "message", "Invalid ID token"));
                return;
            }
            h.json(200, Http.map("token", server.auth.firebaseToken(Data.a(account, "UUID"))));
        } else if (h.path.equals("/account/authenticate")) {
            String t = h.params().getOrDefault("access_token", "").trim();
            Element account = server.auth.account(t);
            if (account == null && !t.isEmpty()) account = Linking.signInByQRCode(server.data(), t);
            if (account == null) {
                h.json(200, Http.map("code", "401", "message", "登入代碼無效"));
                return;
            }
            h.json(200, Http.map("idToken", "custom:" + Data.a(account, "UUID")));
        } else if (Linking.serve(server, h)) {
            // link, unlink, link_info, list_by: answered by Linking
        } else {
            h.send(404, "text/plain", "not found: " + h.path);
        }
    }
}
