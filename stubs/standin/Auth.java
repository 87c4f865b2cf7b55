// Stand-in for the sign-in (OAuth) service: login page, token endpoint, me.php, uuidLookup.php, and the tokens it issues.
package standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Served on every host in HOSTS (me.php on all four, the rest too). Tokens outlive reset(). */
final class Auth implements StandIn.Site {
    static final String[] HOSTS = {"auth.edu-portal.example", "auth.login-service.example",
            "auth.account-service.example", "auth.campusportal.example"};
    static final long LIFETIME_MS = 3600_000L;
    /** Scope items always granted (besides URL-looking items and "*:contract"). */
    static final List<String> ALWAYS = Arrays.asList("User.Mail", "User.BasicInfo", "User.Application",
            "1Campus.Notification.Send", "1Campus.Notification.Read");
    /** Scope of a login that names none. */
    static final String BASIC = "User.Mail,User.BasicInfo,User.Application";

    /** What a token, code or passport stands for. */
    static final class Grant {
        final String uuid;
        final List<String> scope;
        final String redirect;
        volatile long expires;

        Grant(String uuid, List<String> scope, long lifetimeMs, String redirect) {
            this.uuid = uuid;
            this.scope = scope;
            this.redirect = redirect;
            this.expires = lifetimeMs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + lifetimeMs;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expires;
        }

        String scopeString() {
            return String.join(",", scope);
        }
    }

    private final StandIn server;
    final Map<String, Grant> access = new ConcurrentHashMap<>();
    private final Map<String, Grant> refresh = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> firebase = new ConcurrentHashMap<>();
    final Map<String, Grant> passports = new ConcurrentHashMap<>();

    Auth(StandIn server) {
        this.server = server;
    }

    // ---- token store (also used by the DSA and account-function stand-ins) ------------------

    static String newToken(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    /** The grant of an access token, or null when the token was never issued. */
    Grant accessGrant(String token) {
        return token == null ? null : access.get(token.trim());
    }

    /** The account of a known, unexpired access token, or null. */
    Element account(String token) {
        Grant g = accessGrant(token);
        return g == null || g.expired() ? null : server.data().account(g.uuid);
    }

    /** The token of the request's "Authorization: Bearer" header, or null. */
    static String bearer(Http h) {
        String auth = h.header("Authorization");
        return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7) : null;
    }

    /** A one-time token for the firebase_id_token grant (what get_auth_token hands out). */
    String firebaseToken(String uuid) {
        String t = newToken("fb-");
        firebase.put(t, new Grant(uuid, new ArrayList<>(), 600_000L, null));
        return t;
    }

    /** A greening passport for the account; its text is what the Passport's Token element holds. */
    String passport(String uuid) {
        String t = newToken("pp-");
        passports.put(t, new Grant(uuid, new ArrayList<>(), LIFETIME_MS, null));
        return t;
    }

    /** Ends every access token and passport now (refresh tokens stay valid). */
    void expireAll() {
        long past = System.currentTimeMillis() - 1;
        for (Grant g : access.values()) g.expires = past;
        for (Grant g : passports.values()) g.expires = past;
    }

    /** The asked comma-separated scope items this account may be granted, in order, once each. */
    static List<String> grantable(Element account, String asked) {
        List<String> out = new ArrayList<>();
        for (String raw : (asked == null ? "" : asked).split(",")) {
            String item = raw.trim();
            if (item.isEmpty() || out.contains(item)) continue;
            int colon = item.indexOf(':');
            boolean ok = ALWAYS.stream().anyMatch(item::equalsIgnoreCase)
                    || item.contains("://")
                    || item.startsWith("*:")
                    || (colon > 0 && Data.hasRef(account, item.substring(0, colon)));
            if (ok) out.add(item);
        }
        return out;
    }

    private Map<String, Object> issue(Grant from, List<String> scope, String refreshToken) {
        String at = newToken("at-");
        access.put(at, new Grant(from.uuid, scope, LIFETIME_MS, null));
        if (refreshToken == null) {
            refreshToken = newToken("rt-");
            refresh.put(refreshToken, new Grant(from.uuid, scope, -1, null));
        }
        return Http.map("access_token", at, "refresh_token", refreshToken, "expires_in", LIFETIME_MS / 1000,
                "token_type", "bearer", "scope", String.join(",", scope));
    }

    // ---- HTTP -----------------------------------------------------------------------------

    @Override
    public void handle(Http h) throws IOException {
        switch (h.path) {
            case "/oauth/authorize.php": authorize(h); break;
            case "/oauth/token.php": token(h); break;
            case "/services/me.php": me(h); break;
            case "/services/uuidLookup.php": uuidLookup(h); break;
            default: h.send(404, "text/plain", "not found: " + h.path);
        }
    }

    private void authorize(Http h) throws IOException {
        Map<String, String> p = h.params();
        String redirect = p.getOrDefault("redirect_uri", "");
        if (redirect.isEmpty()) {
            h.send(400, "text/html", "<html><body><p>redirect_uri is missing</p></body></html>");
            return;
        }
        if (!"POST".equals(h.method())) {
            h.send(200, "text/html", page(p, null));
            return;
        }
        Element account = server.data().accountByMail(p.get("username"));
        if (account == null || !Data.a(account, "Password").equals(p.getOrDefault("password", ""))) {
            h.send(200, "text/html", page(p, "帳號或密碼錯誤 (wrong account or password)"));
            return;
        }
        String scope = p.getOrDefault("scope", "");
        List<String> granted = grantable(account, scope.trim().isEmpty() ? BASIC : scope);
        String code = newToken("code-");
        codes.put(code, new Grant(Data.a(account, "UUID"), granted, 600_000L, redirect));
        String loc = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code);
        if (p.containsKey("state")) loc += "&state=" + enc(p.get("state"));
        h.redirect(loc);
    }

    private static String page(Map<String, String> p, String error) {
        String provider = p.getOrDefault("provider", "password");
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>");
        sb.append("<h1>Sign in</h1><p id=\"provider\">").append(Http.html(provider)).append("</p>");
        if (error != null) sb.append("<p id=\"error\" class=\"error\">").append(Http.html(error)).append("</p>");
        sb.append("<form id=\"login\" method=\"post\" action=\"/oauth/authorize.php\">");
        for (String k : new String[]{"client_id", "response_type", "redirect_uri", "scope", "state", "provider"})
            if (p.containsKey(k))
                sb.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Http.html(p.get(k))).append("\">");
        sb.append("<label>Account <input type=\"text\" name=\"username\" value=\"")
                .append(Http.html(p.getOrDefault("username", ""))).append("\"></label>")
                .append("<label>Password <input type=\"password\" name=\"password\"></label>")
                .append("<button type=\"submit\">Sign in</button></form></body></html>");
        return sb.toString();
    }

    private void token(Http h) throws IOException {
        Map<String, String> p = h.params();
        String type = p.getOrDefault("grant_type", "");
        Grant g;
        switch (type) {
            case "authorization_code": {
                g = codes.remove(p.getOrDefault("code", ""));
                if (g == null || g.expired()) { fail(h, "invalid_grant", "unknown or used authorization code"); return; }
                String r = p.get("redirect_uri");
                // A request with no redirect_uri passes here. OAuth 2.0 requires that parameter at
                // the token endpoint whenever the authorization request sent one, and authorize()
                // above always requires one.
                if (r != null && g.redirect != null && !r.equals(g.redirect)) { fail(h, "invalid_grant", "redirect_uri does not match"); return; }
                h.json(200, issue(g, g.scope, null));
                return;
            }
            case "refresh_token": {
                String rt = p.getOrDefault("refresh_token", "");
                g = refresh.get(rt);
                Element account = g == null ? null : server.data().account(g.uuid);
                if (account == null) { fail(h, "invalid_grant", "unknown refresh token"); return; }
                String asked = p.get("scope");
                // A scope asked on refresh is checked only against what the account may hold, so
                // it can name items the original grant lacked. OAuth 2.0 refuses a refresh scope
                // wider than the one first granted.
                List<String> scope = asked == null || asked.trim().isEmpty() ? grantable(account, g.scopeString()) : grantable(account, asked);
                h.json(200, issue(g, scope, rt));
                return;
            }
            case "firebase_id_token": {
                g = firebase.remove(p.getOrDefault("token", ""));
                Element account = g == null || g.expired() ? null : server.data().account(g.uuid);
                if (account == null) { fail(h, "invalid_grant", "unknown or used token"); return; }
                String asked = p.get("scope");
                h.json(200, issue(g, grantable(account, asked == null || asked.trim().isEmpty() ? String.join(",", ALWAYS) : asked), null));
                return;
            }
            default:
                h.json(400, Http.map("error", "unsupported_grant_type", "error_description", "grant_type " + type + " is not supported"));
        }
    }

    private static void fail(Http h, String error, String description) throws IOException {
        h.json(400, Http.map("error", error, "error_description", description));
    }

    private void me(Http h) throws IOException {
        Grant g = accessGrant(h.params().get("access_token"));
        Element account = g == null ? null : server.data().account(g.uuid);
        if (account == null || g.expired()) {
            h.json(401, Http.map("error", "invalid_token", "error_description", g == null ? "Invalid token" : "Token expired"));
            return;
        }
        List<Object> apps = new ArrayList<>();
        for (String ref : Data.refs(account)) apps.add(Http.map("ap_name", ref));
        h.json(200, Http.map("uuid", Data.a(account, "UUID"), "mail", Data.a(account, "Mail"),
                "firstName", Data.a(account, "FirstName"), "lastName", Data.a(account, "LastName"), "application", apps));
    }

    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private void uuidLookup(Http h) throws IOException {
        String accounts = h.params().getOrDefault("accounts", "");
        Map<String, Object> out = new LinkedHashMap<>();
        Matcher m = STRING.matcher(accounts);
        while (m.find()) {
            String mail = m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
            Element account = server.data().accountByMail(mail);
            if (account != null) out.put(mail, Data.a(account, "UUID"));
        }
        h.json(200, out);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
