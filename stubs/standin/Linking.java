// Stand-in for the account functions that link a Firebase user to a school account (https://auth-functions.example): link, unlink, link_info, list_by.
package standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Firebase user (uid) stands for the account holding a <Link Uid Type/> for it, else the account whose Phone is the
 * uid (seeded phone numbers, linked before), else the account whose UUID is the uid (custom-token users).
 * GET /account/link?access_token=&id_token=&type= links the ID token's user to the account of the access token (or
 * sign-in QR code); /account/unlink?id_token= drops that link; both answer {"code":"0"} or a refusal {"code","message"}.
 * GET /account/link_info?uid= -> {"linked", "refs": {"type", "uuid"}}; GET /account/list_by?uuid= -> the account's
 * Firebase users [{"uid", "providerId"}], the phone user first.
 */
final class Linking {
    /** Link type of a seeded phone number (linked by signing in with the account's mail and password). */
    static final String SEED_TYPE = "email";

    private Linking() {
    }

    /** Answers the four paths; false for any other path. */
    static boolean serve(StandIn server, Http h) throws IOException {
        Data d = server.data();
        Map<String, String> p = h.params();
        switch (h.path) {
            case "/account/link": {
                String uid = uidOf(p.get("id_token"));
                String t = p.getOrDefault("access_token", "").trim();
                Element target = server.auth.account(t);
                if (target == null && !t.isEmpty()) target = d.accountByQRCode(t);
                if (uid == null) refuse(h, "401", "Invalid ID token");
                else if (target == null) refuse(h, "401", "帳號驗證失敗，請重新登入");
                else if (d.account(uid) != null) refuse(h, "403", "學校帳號登入無法再連結其他帳號");
                else if (accountOf(d, uid) == target) refuse(h, "409", "已連結這個帳號");
                else {
                    drop(d, uid);
                    String type = p.getOrDefault("type", "").trim();
                    d.add(target, "Link", "Uid", uid, "Type", type.isEmpty() ? SEED_TYPE : type);
                    h.json(200, Http.map("code", "0", "message", "success"));
                }
                return true;
            }
            case "/account/unlink": {
                String uid = uidOf(p.get("id_token"));
                if (uid == null) refuse(h, "401", "Invalid ID token");
                else if (!drop(d, uid)) refuse(h, "404", "沒有連結的帳號");
                else h.json(200, Http.map("code", "0", "message", "success"));
                return true;
            }
            case "/account/link_info": {
                String uid = p.getOrDefault("uid", "").replace(' ', '+'); // unencoded, see uidOf
                Element link = link(d, uid);
                Element account = link != null ? (Element) link.getParentNode() : Data.find(d.root(), "Accounts/Account", "Phone", uid);
                if (account == null) {
                    h.json(200, Http.map("linked", false, "refs", Http.map()));
                } else {
                    String type = link != null ? Data.a(link, "Type") : SEED_TYPE;
                    h.json(200, Http.map("linked", true, "refs", Http.map("type", type, "uuid", Data.a(account, "UUID"))));
                }
                return true;
            }
            case "/account/list_by": {
                Element account = d.account(p.getOrDefault("uuid", ""));
                List<Object> users = new ArrayList<>();
                if (!Data.a(account, "Phone").isEmpty())
                    users.add(Http.map("uid", Data.a(account, "Phone"), "providerId", "phone"));
                for (Element l : Data.children(account, "Link")) {
                    String uid = Data.a(l, "Uid");
                    users.add(Http.map("uid", uid, "providerId", uid.startsWith("+") ? "phone" : "custom"));
                }
                h.json(200, users);
                return true;
            }
            default:
                return false;
        }
    }

    /** The account a Firebase user stands for, or null. */
    static Element accountOf(Data d, String uid) {
        if (uid == null || uid.isEmpty()) return null;
        Element link = link(d, uid);
        if (link != null) return (Element) link.getParentNode();
        Element byPhone = Data.find(d.root(), "Accounts/Account", "Phone", uid);
        return byPhone != null ? byPhone : d.account(uid);
    }

    /** The account of a sign-in QR code; the sign-in is kept as that user's link of type qrcode_signin. */
    static Element signInByQRCode(Data d, String code) {
        Element account = d.accountByQRCode(code);
        String uid = Data.a(account, "UUID");
        if (account != null && link(d, uid) == null) d.add(account, "Link", "Uid", uid, "Type", "qrcode_signin");
        return account;
    }

    private static Element link(Data d, String uid) {
        for (Element account : Data.children(d.root(), "Accounts/Account")) {
            Element l = Data.find(account, "Link", "Uid", uid);
            if (l != null) return l;
        }
        return null;
    }

    /** Removes every link of the user (seeded phone numbers too); false when there was none. */
    private static boolean drop(Data d, String uid) {
        boolean any = false;
        for (Element l; (l = link(d, uid)) != null; any = true) l.getParentNode().removeChild(l);
        for (Element a : Data.where(d.root(), "Accounts/Account", "Phone", uid)) {
            a.setAttribute("Phone", "");
            any = true;
        }
        return any;
    }

    /**
     * The uid of a Firebase stand-in ID token ("idtoken:" + uid), or null. The app puts it in the query unencoded, so
     * the '+' of a phone user's uid arrives as a space.
     */
    private static String uidOf(String idToken) {
        return idToken != null && idToken.startsWith("idtoken:") && idToken.length() > 8 ? idToken.substring(8).replace(' ', '+') : null;
    }

    private static void refuse(Http h, String code, String message) throws IOException {
        h.json(200, Http.map("code", code, "message", message));
    }
}
