// Stand-in for the services tab's subscription API (https://api.campusapp.example) and the service pictures it and Firebase Storage serve.
package standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Services and subscriptions are seed.xml's ThirdParty section. Every /subscription call needs
 * "Authorization: Bearer {access token of the sign-in stand-in}" (else 401):
 * GET /subscription/services (listed services), GET /subscription (the caller's subscriptions),
 * POST /subscription {"serviceID"} (subscribes; again: the existing one), PATCH /subscription
 * {"serviceID","canPush"}, DELETE /subscription/{serviceID}. Any GET of a *.png path (of either
 * host) answers a picture.
 */
final class Subscriptions implements StandIn.Site {
    static final String HOST = "api.campusapp.example";
    /** The services the app adds itself (ThirdPartyServiceRecords) show Firebase Storage pictures. */
    static final String STORAGE_HOST = "firebasestorage.googleapis.com";
    private static final String PATH = "/subscription";
    private static final Pattern SERVICE_ID = Pattern.compile("\"serviceID\"\\s*:\\s*\"?([^\",}\\s]+)");
    private static final Pattern CAN_PUSH = Pattern.compile("\"canPush\"\\s*:\\s*\"?(true|false)");
    private final StandIn server;

    Subscriptions(StandIn server) {
        this.server = server;
    }

    @Override
    public void handle(Http h) throws IOException {
        if ("GET".equals(h.method()) && h.path.endsWith(".png")) {
            // Any GET of a path ending in .png, on either host, gets a plain picture whose colour
            // comes from the path's hash, and no stored object is looked up in this stub, unlike
            // Firebase Storage, which serves the stored file and answers 404 for an object that
            // does not exist.
            h.sendBytes(200, "image/png", picture(h.path));
            return;
        }
        if (!h.host.equals(HOST) || !(h.path.equals(PATH) || h.path.startsWith(PATH + "/"))) {
            h.send(404, "text/plain", "not found: " + h.path);
            return;
        }
        Auth.Grant g = server.auth.accessGrant(Auth.bearer(h));
        Data data = server.data();
        Element account = g == null || g.expired() ? null : data.account(g.uuid);
        if (account == null) {
            h.json(401, Http.map("error", "invalid_token", "error_description", g == null ? "Invalid token" : "Token expired"));
            return;
        }
        String uuid = Data.a(account, "UUID");
        Element mine = data.section(data.section(data.root(), "ThirdParty"), "Subscriptions");
        String rest = h.path.substring(PATH.length());
        switch (h.method() + (rest.isEmpty() ? "" : rest.equals("/services") ? " services" : " one")) {
            case "GET services": {
                List<Object> out = new ArrayList<>();
                for (Element s : Data.children(data.root(), "ThirdParty/Services/Service"))
                    if (!"false".equals(Data.a(s, "Listed")))
                        out.add(Http.map("id", num(s, "ID"), "name", Data.a(s, "Name"), "description", Data.a(s, "Description"),
                                "photo_url", Data.a(s, "Photo"), "service_type", Data.a(s, "Type"), "service_key", Data.a(s, "Key"),
                                "ref_party_id", num(s, "PartyID"), "party_name", Data.a(s, "PartyName"), "party_website", Data.a(s, "PartyWebsite")));
                h.json(200, out);
                return;
            }
            case "GET": {
                List<Object> out = new ArrayList<>();
                for (Element s : Data.where(mine, "Subscription", "Account", uuid)) out.add(json(s));
                h.json(200, out);
                return;
            }
            case "POST": {
                String id = bodyValue(h, SERVICE_ID);
                if (Data.find(data.root(), "ThirdParty/Services/Service", "ID", id) == null) {
                    h.json(404, Http.map("error", "no_service", "error_description", "No service " + id));
                    return;
                }
                Element s = subscription(mine, uuid, id);
                boolean created = s == null;
                if (created) {
                    int next = 1;
                    for (Element e : Data.children(mine, "Subscription")) next = Math.max(next, num(e, "ID") + 1);
                    s = data.add(mine, "Subscription", "ID", String.valueOf(next), "Account", uuid, "ServiceID", id, "CanPush", "true");
                }
                h.json(created ? 201 : 200, json(s));
                return;
            }
            case "PATCH": {
                String id = bodyValue(h, SERVICE_ID), canPush = bodyValue(h, CAN_PUSH);
                Element s = subscription(mine, uuid, id);
                if (id == null || canPush == null) {
                    h.json(400, Http.map("error", "bad_request", "error_description", "serviceID and canPush are required"));
                    return;
                }
                if (s == null) {
                    h.json(404, Http.map("error", "not_found", "error_description", "Not subscribed to that service"));
                    return;
                }
                s.setAttribute("CanPush", canPush);
                h.json(200, json(s));
                return;
            }
            case "DELETE one": {
                Element s = subscription(mine, uuid, rest.substring(1));
                if (s == null) {
                    h.json(404, Http.map("error", "not_found", "error_description", "Not subscribed to that service"));
                    return;
                }
                mine.removeChild(s);
                h.json(200, json(s));
                return;
            }
            default:
                h.send(405, "text/plain", h.method() + " " + h.path + " is not served");
        }
    }

    private static Element subscription(Element mine, String uuid, String serviceId) {
        for (Element s : Data.where(mine, "Subscription", "Account", uuid))
            if (Data.a(s, "ServiceID").equals(serviceId)) return s;
        return null;
    }

    private static Map<String, Object> json(Element s) {
        return Http.map("id", num(s, "ID"), "ref_service_id", num(s, "ServiceID"), "can_push", Boolean.valueOf(Data.a(s, "CanPush")));
    }

    private static int num(Element e, String attr) {
        return Integer.parseInt(Data.a(e, attr));
    }

    /** A value of the JSON body, or null. */
    private static String bodyValue(Http h, Pattern p) throws IOException {
        Matcher m = p.matcher(h.body());
        return m.find() ? m.group(1) : null;
    }

    /** A plain card picture, its colour taken from the path. */
    private static byte[] picture(String path) throws IOException {
        return StandIn.png(324, 200, 0x305070 | (path.hashCode() & 0x4f4f4f), 200);
    }
}
