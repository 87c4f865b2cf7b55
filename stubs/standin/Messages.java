// Stand-in for the message server (https://msg.example: personal message box, device tokens) and the schools' popup-notice read mark (1campus.notice.*.v17 _.PopupNotice).
package standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Messages are seed.xml's Messages/Message (Account, SendTime, Type, DSNS, Role, NoticeID,
 * StudentID, Sender, Title, ReadTime, Archived; child Body = HTML, Attachment elements), newest
 * SendTime first. The caller is the access token's account (?access_token= or "Authorization:
 * Bearer"). Paths under /services/personal/:
 * GET messages?count_per_page&page_no[&keyword][&message_id] -> JSON array (not archived; keyword in
 * title, body or sender); GET unreadCount -> {"unread_count"}; POST / DELETE messages/{id}/archive;
 * POST messages/{id}/read (the first read keeps its time); POST deviceTokens, JSON {device_token,
 * access_token, platform} (kept as the account's DeviceToken elements). Writes answer {"success": true};
 * a bad token 401, an unknown message 404, each with {"error"}.
 */
final class Messages implements StandIn.Site {
    static final String HOST = "msg.example";
    private static final String BASE = "/services/personal/";
    private final StandIn server;

    Messages(StandIn server) {
        this.server = server;
    }

    // ---- message server -----------------------------------------------------------------------

    @Override
    public void handle(Http h) throws IOException {
        if (!h.path.startsWith(BASE)) {
            h.json(404, Http.map("error", "not found: " + h.path));
            return;
        }
        String[] seg = h.path.substring(BASE.length()).split("/");
        boolean tokens = seg[0].equals("deviceTokens");
        String uuid = caller(h, tokens ? field(h.body(), "access_token") : null);
        if (uuid == null) {
            h.json(401, Http.map("error", "invalid_token"));
            return;
        }
        Data data = server.data();
        Element box = data.section(data.root(), "Messages");
        String method = h.method();
        if (tokens && "POST".equals(method)) {
            String token = field(h.body(), "device_token");
            if (token.isEmpty()) {
                h.json(400, Http.map("error", "device_token is required"));
                return;
            }
            Element account = data.account(uuid);
            if (Data.find(account, "DeviceToken", "Token", token) == null)
                data.add(account, "DeviceToken", "Token", token, "Platform", field(h.body(), "platform"));
            h.json(200, Http.map("success", true));
        } else if (seg[0].equals("unreadCount") && "GET".equals(method)) {
            int n = 0;
            for (Element m : box(box, uuid)) if (Data.a(m, "ReadTime").isEmpty()) n++;
            h.json(200, Http.map("unread_count", n));
        } else if (seg[0].equals("messages") && seg.length == 1 && "GET".equals(method)) {
            list(h, box(box, uuid));
        } else if (seg[0].equals("messages") && seg.length == 3) {
            Element m = Data.find(box, "Message", "ID", seg[1]);
            if (m == null || !Data.a(m, "Account").equals(uuid)) {
                h.json(404, Http.map("error", "message not found: " + seg[1]));
                return;
            }
            if (seg[2].equals("archive") && ("POST".equals(method) || "DELETE".equals(method))) {
                m.setAttribute("Archived", "POST".equals(method) ? "true" : "");
            } else if (seg[2].equals("read") && "POST".equals(method)) {
                if (Data.a(m, "ReadTime").isEmpty()) m.setAttribute("ReadTime", TeacherRecords.now());
            } else {
                h.json(404, Http.map("error", "not found: " + h.path));
                return;
            }
            h.json(200, Http.map("success", true));
        } else {
            h.json(404, Http.map("error", "not found: " + method + " " + h.path));
        }
    }

    private void list(Http h, List<Element> box) throws IOException {
        Map<String, String> q = h.query();
        int count, page;
        try {
            count = Integer.parseInt(q.getOrDefault("count_per_page", "10"));
            page = Integer.parseInt(q.getOrDefault("page_no", "1"));
        } catch (NumberFormatException e) {
            h.json(400, Http.map("error", "count_per_page and page_no must be numbers"));
            return;
        }
        if (count < 1 || page < 1) {
            h.json(400, Http.map("error", "count_per_page and page_no start at 1"));
            return;
        }
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase();
        String id = q.getOrDefault("message_id", "");
        List<Object> out = new ArrayList<>();
        int skip = (page - 1) * count;
        for (Element m : box) {
            if (!id.isEmpty() && !Data.a(m, "ID").equals(id)) continue;
            String text = (Data.a(m, "Title") + "\n" + body(m) + "\n" + Data.a(m, "Sender")).toLowerCase();
            if (!keyword.isEmpty() && !text.contains(keyword)) continue;
            if (skip-- > 0) continue;
            if (out.size() == count) break;
            out.add(json(m));
        }
        h.json(200, out);
    }

    /** The account's messages that are not archived, newest first. */
    private static List<Element> box(Element box, String uuid) {
        List<Element> out = new ArrayList<>();
        for (Element m : Data.where(box, "Message", "Account", uuid))
            if (!"true".equals(Data.a(m, "Archived"))) out.add(m);
        out.sort(Comparator.comparing((Element m) -> OffsetDateTime.parse(Data.a(m, "SendTime"))).reversed());
        return out;
    }

    private static Map<String, Object> json(Element m) {
        List<Object> attachments = new ArrayList<>();
        for (Element a : Data.children(m, "Attachment"))
            attachments.add(Http.map("fileUrl", Data.a(a, "FileUrl"), "fileName", Data.a(a, "FileName"),
                    "sourceFileName", Data.a(a, "SourceFileName"), "realFileUrl", Data.a(a, "RealFileUrl")));
        Map<String, Object> meta = Http.map("role", Data.a(m, "Role"), "notice_id", Data.a(m, "NoticeID"),
                "student_id", Data.a(m, "StudentID"));
        return Http.map("message_id", Data.a(m, "ID"), "msg_type", Data.a(m, "Type"),
                "send_time", Data.a(m, "SendTime"), "read_time", Data.a(m, "ReadTime"),
                "content", Http.map("dsns", Data.a(m, "DSNS"), "title", Data.a(m, "Title"), "body", body(m),
                        "sender", Data.a(m, "Sender"), "attachment", attachments, "meta", meta));
    }

    private static String body(Element m) {
        Element b = Data.child(m, "Body");
        return b == null ? "" : b.getTextContent().trim();
    }

    /** The UUID of the caller's valid access token (query, Bearer header or the given body field), or null. */
    private String caller(Http h, String bodyToken) {
        String t = h.query().get("access_token");
        if (t == null) t = Auth.bearer(h);
        Element account = server.auth.account(t == null ? bodyToken : t);
        return account == null ? null : Data.a(account, "UUID");
    }

    /** A string field of a flat JSON object ("" when absent). */
    private static String field(String json, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    // ---- school side: popup-notice read mark --------------------------------------------------

    static void register(Dsa dsa) {
        dsa.add(new String[]{"1campus.notice.parent.v17", "1campus.notice.teacher.v17", "1campus.notice.student.v17"},
                "_.PopupNotice", Messages::popupNotice);
    }

    /**
     * Request NoticeID (and, on the parent contract, StudentID: one of the caller's children).
     * Records the read once in the school's Records/NoticeReads (NoticeID, Account, Role,
     * StudentID, Time); Response EffectRows = 1 when recorded now, 0 when read before.
     */
    private static Element popupNotice(Call c) throws DsaFault {
        Element school = c.school();
        String notice = c.required("NoticeID");
        String role = Dsa.roleOf(c.contract);
        String student = "";
        if (role.equals("parent")) {
            student = c.required("StudentID");
            if (Data.parentLink(school, c.uuid(), student) == null) throw DsaFault.service("Not your child: " + student);
        }
        Element reads = c.data.section(c.data.section(school, "Records"), "NoticeReads");
        boolean seen = false;
        for (Element r : Data.where(reads, "NoticeRead", "NoticeID", notice))
            seen |= Data.a(r, "Account").equals(c.uuid()) && Data.a(r, "StudentID").equals(student);
        if (!seen) c.data.add(reads, "NoticeRead", "NoticeID", notice, "Account", c.uuid(), "Role", role,
                "StudentID", student, "Time", TeacherRecords.now());
        return c.effect(seen ? 0 : 1);
    }
}
