// Stand-in data of the school systems and the sign-in service: seed.xml loaded into a DOM that reads answer from and writes change.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The live data: a fresh parse of /standin/seed.xml (see that file for the layout). Entities are
 * elements whose fields are attributes; per-school sections (Students, Teachers, Parents,
 * Modules, Records, ...) are child elements of the School. Callers hold the server lock.
 */
public final class Data {
    public final Document doc;

    Data() {
        try (InputStream in = Data.class.getResourceAsStream("/standin/seed.xml")) {
            if (in == null) throw new IllegalStateException("/standin/seed.xml is not on the class path");
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            doc = f.newDocumentBuilder().parse(in);
            strip(doc.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the stand-in seed data", e);
        }
    }

    public Element root() {
        return doc.getDocumentElement();
    }

    // ---- generic helpers -------------------------------------------------------------------

    /** The attribute's value, "" when absent. */
    public static String a(Element e, String name) {
        return e == null ? "" : e.getAttribute(name);
    }

    /** Child elements along a path of element names, e.g. children(school, "Students/Student"). */
    public static List<Element> children(Element parent, String path) {
        List<Element> cur = new ArrayList<>();
        if (parent == null) return cur;
        cur.add(parent);
        for (String step : path.split("/")) {
            List<Element> next = new ArrayList<>();
            for (Element e : cur)
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element && n.getNodeName().equals(step)) next.add((Element) n);
            cur = next;
        }
        return cur;
    }

    /** The first element along the path, or null. */
    public static Element child(Element parent, String path) {
        List<Element> l = children(parent, path);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Elements along the path whose attribute equals value (ignoring case). */
    public static List<Element> where(Element parent, String path, String attr, String value) {
        List<Element> out = new ArrayList<>();
        for (Element e : children(parent, path))
            if (value != null && !value.isEmpty() && a(e, attr).equalsIgnoreCase(value)) out.add(e);
        return out;
    }

    /** The first element along the path whose attribute equals value (ignoring case), or null. */
    public static Element find(Element parent, String path, String attr, String value) {
        List<Element> l = where(parent, path, attr, value);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The named child section of parent, created when missing (e.g. section(school, "Records")). */
    public Element section(Element parent, String name) {
        Element s = child(parent, name);
        if (s == null) s = (Element) parent.appendChild(doc.createElement(name));
        return s;
    }

    /** Appends a new element with the given attributes (name/value pairs) to parent. */
    public Element add(Element parent, String name, String... attrs) {
        Element e = doc.createElement(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) e.setAttribute(attrs[i], attrs[i + 1]);
        return (Element) parent.appendChild(e);
    }

    // ---- accounts and application references -----------------------------------------------

    public Element account(String uuid) {
        return find(root(), "Accounts/Account", "UUID", uuid);
    }

    public Element accountByMail(String mail) {
        return find(root(), "Accounts/Account", "Mail", mail == null ? null : mail.trim());
    }

    public Element accountByQRCode(String code) {
        for (Element e : children(root(), "Accounts/Account"))
            if (!a(e, "QRCode").isEmpty() && a(e, "QRCode").equals(code)) return e;
        return null;
    }

    /** The DSNS names the account holds application references to, in the order added. */
    public static List<String> refs(Element account) {
        List<String> out = new ArrayList<>();
        for (Element e : children(account, "Application")) out.add(a(e, "AccessPoint"));
        return out;
    }

    public static boolean hasRef(Element account, String app) {
        return find(account, "Application", "AccessPoint", app) != null;
    }

    /** Adds an application reference; false when the account already holds it. */
    public boolean addRef(Element account, String app, String type) {
        if (hasRef(account, app)) return false;
        add(account, "Application", "AccessPoint", app, "Type", type == null || type.isEmpty() ? "dynpkg" : type);
        return true;
    }

    // ---- applications ------------------------------------------------------------------------

    public Element school(String dsns) {
        return find(root(), "Schools/School", "DSNS", dsns);
    }

    public List<Element> schools() {
        return children(root(), "Schools/School");
    }

    /** A school or a directory application the name service knows. */
    public boolean isApplication(String dsns) {
        return school(dsns) != null || find(root(), "Directories/Directory", "DSNS", dsns) != null;
    }

    // ---- roles in a school -------------------------------------------------------------------

    /** The students the account is linked to as a parent in this school. */
    public static List<Element> childrenOf(Element school, String uuid) {
        List<Element> out = new ArrayList<>();
        for (Element p : where(school, "Parents/Parent", "Account", uuid)) {
            Element s = find(school, "Students/Student", "ID", a(p, "StudentID"));
            if (s != null && !out.contains(s)) out.add(s);
        }
        return out;
    }

    public static Element parentLink(Element school, String uuid, String studentId) {
        for (Element p : where(school, "Parents/Parent", "Account", uuid))
            if (a(p, "StudentID").equals(studentId)) return p;
        return null;
    }

    public static Element teacher(Element school, String uuid) {
        return find(school, "Teachers/Teacher", "Account", uuid);
    }

    public static Element student(Element school, String uuid) {
        return find(school, "Students/Student", "Account", uuid);
    }

    /** role: parent, teacher, student or dominator (a teacher with IsDominator="true"). */
    public static boolean hasRole(Element school, String uuid, String role) {
        switch (role) {
            case "parent": return !childrenOf(school, uuid).isEmpty();
            case "teacher": return teacher(school, uuid) != null;
            case "dominator": return "true".equalsIgnoreCase(a(teacher(school, uuid), "IsDominator"));
            case "student": return student(school, uuid) != null;
            default: return false;
        }
    }

    /** Drops whitespace-only text nodes so the DOM holds no layout text. */
    private static void strip(Node n) {
        for (Node c = n.getFirstChild(); c != null; ) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) n.removeChild(c);
            else if (c.getNodeType() == Node.COMMENT_NODE) n.removeChild(c);
            else strip(c);
            c = next;
        }
    }
}
