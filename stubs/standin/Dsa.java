// Stand-in for the school data service (DSA) gateway: takes the envelope, checks the token or passport, runs the named service, answers <Body> or <Fault>.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Paths: POST (envelope) or GET (?content=, public contracts) on /dsa/{app}/{contract}[/{service}]
 * of any gateway host, and /dsns/{contract}[/{service}] of the DSNS host (application "dsns").
 * Services register per contract + service name; the groups that register them are listed in
 * GROUPS (one class per group, each with a static register(Dsa)).
 */
public final class Dsa {
    /** One service: reads the Call, answers an element for the reply's Body (or body() itself), or throws DsaFault. */
    public interface Service {
        Element run(Call call) throws DsaFault;
    }

    /** Every service group. Add a group here: a class with static void register(Dsa dsa). */
    private static final List<Consumer<Dsa>> GROUPS = List.of(
            Greening::register,
            Directory::register,
            Mobile::register,
            Settings::register,
            Exceptions::register,
            Messages::register,
            ModuleConfigs::register,
            ParentStudentRecords::register,
            TeacherRecords::register,
            RollCall::register);

    /** Applications of the account service (contract "user" only). */
    static final Set<String> GREENING = Set.of("greening", "accounts");
    /** The name service's own application (contract "dsns" only). */
    static final String DSNS = "dsns";

    private final StandIn server;
    private final Map<String, Service> services = new HashMap<>();
    private final Set<String> publicContracts = new HashSet<>();

    Dsa(StandIn server) {
        this.server = server;
        for (Consumer<Dsa> g : GROUPS) g.accept(this);
    }

    /** Registers a service under a contract. */
    public void add(String contract, String service, Service s) {
        services.put(contract + "/" + service, s);
    }

    /** Registers the same service under several contracts. */
    public void add(String[] contracts, String service, Service s) {
        for (String c : contracts) add(c, service, s);
    }

    /** A contract that needs no SecurityToken (and answers anonymous GETs). */
    public void publicContract(String contract) {
        publicContracts.add(contract);
    }

    /**
     * The role a contract stands for: the first of parent/teacher/student/dominator among its
     * dot-separated parts (1campus.mobile.v2.parent -> parent, campus.rollcall.teacher -> teacher),
     * or null. The caller must hold that role in the called school ("User doesn't exist" otherwise).
     */
    static String roleOf(String contract) {
        for (String part : contract.toLowerCase().split("\\."))
            if (part.equals("parent") || part.equals("teacher") || part.equals("student") || part.equals("dominator"))
                return part;
        return null;
    }

    void handle(Http h, String app, String contract, String service) throws IOException {
        Document out = newDocument();
        Element env = (Element) out.appendChild(out.createElement("Envelope"));
        Element status = (Element) env.appendChild(out.createElement("Header")).appendChild(out.createElement("Status"));
        Element body = (Element) env.appendChild(out.createElement("Body"));
        String code = "0", message = "";
        try {
            run(h, app, contract, service, body);
        } catch (DsaFault f) {
            while (body.getFirstChild() != null) body.removeChild(body.getFirstChild());
            code = f.code;
            message = f.getMessage();
            for (DsaFault x = f; x != null; x = x.inner) {
                Element fault = (Element) body.appendChild(out.createElement("Fault"));
                text(fault, "Source", x.source);
                text(fault, "Code", x.code);
                text(fault, "Message", x.getMessage());
                text(fault, "Detail", x.detail);
            }
        }
        text(status, "Code", code);
        text(status, "Message", message);
        // An anonymous GET is answered with the Body as the root (callers select "Response/..." on it).
        h.send(200, "text/xml", serialize("GET".equals(h.method()) ? body : env));
    }

    private void run(Http h, String app, String contract, String service, Element replyBody) throws IOException, DsaFault {
        Element header = null, request;
        if ("POST".equals(h.method())) {
            Element root = parse(h.body());
            if (!root.getNodeName().equals("Envelope")) throw DsaFault.bad("The request is not a DSA envelope");
            header = first(root, "Header");
            request = first(root, "Body");
        } else {
            String content = h.query().getOrDefault("content", "").trim();
            request = newDocument().createElement("Body");
            if (!content.isEmpty()) request.appendChild(request.getOwnerDocument().importNode(parse(content), true));
        }
        if (contract == null || contract.isEmpty()) contract = textOf(first(header, "TargetContract"));
        if (service == null || service.isEmpty()) service = textOf(first(header, "TargetService"));
        if (contract.isEmpty() || service.isEmpty()) throw new DsaFault("501", "No contract or service named");

        Data data = server.data();
        boolean greening = GREENING.contains(app), dsns = DSNS.equals(app);
        if (!greening && !dsns && !data.isApplication(app)) throw new DsaFault("501", "Application not found: " + app);
        if (greening != contract.equals("user") || dsns != contract.equals(DSNS))
            throw new DsaFault("501", "Contract not found: " + contract + " on " + app);
        Service s = services.get(contract + "/" + service);
        if (s == null) throw new DsaFault("501", "Service not found: " + contract + "." + service);

        Element account = publicContracts.contains(contract) ? null : caller(header, app, contract, greening);
        Element r = s.run(new Call(server, app, contract, service, request, account, replyBody));
        if (r != null && r != replyBody) replyBody.appendChild(r);
    }

    /** Checks the SecurityToken and the caller's right to the contract; answers the caller's account. */
    private Element caller(Element header, String app, String contract, boolean greening) throws DsaFault {
        Element st = first(header, "SecurityToken");
        if (st == null) throw new DsaFault("511", "Invalid token");
        boolean passport = "Passport".equalsIgnoreCase(st.getAttribute("Type"));
        Element tokenElement = first(st, passport ? "Token" : "AccessToken");
        String token = textOf(tokenElement == null ? st : tokenElement);
        Auth.Grant g = passport ? server.auth.passports.get(token) : server.auth.accessGrant(token);
        Element account = g == null ? null : server.data().account(g.uuid);
        if (account == null) throw new DsaFault("511", "Invalid token");
        if (g.expired()) throw new DsaFault("511", "Token expired");
        if (greening || contract.endsWith("guest")) return account; // the account itself / any signed-in user
        if (!passport && g.scope.stream().noneMatch(i -> i.equalsIgnoreCase("*:" + contract) || i.equalsIgnoreCase(app + ":" + contract)))
            throw new DsaFault("401", "Scope not granted: " + app + ":" + contract);
        if (!Data.hasRef(account, app)) throw new DsaFault("401", "No application reference to " + app);
        String role = roleOf(contract);
        Element school = server.data().school(app);
        if (role != null && (school == null || !Data.hasRole(school, Data.a(account, "UUID"), role)))
            throw DsaFault.noUser();
        return account;
    }

    // ---- XML helpers --------------------------------------------------------------------------

    static Document newDocument() {
        try {
            return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Element parse(String xml) throws DsaFault {
        try {
            return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw DsaFault.bad("The request is not XML: " + e.getMessage());
        }
    }

    static String serialize(Element e) {
        try {
            Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(e), new StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Element first(Element parent, String name) {
        if (parent == null) return null;
        NodeList nl = parent.getElementsByTagName(name);
        return nl.getLength() == 0 ? null : (Element) nl.item(0);
    }

    private static String textOf(Node n) {
        return n == null ? "" : n.getTextContent().trim();
    }

    private static void text(Element parent, String name, String value) {
        parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(value == null ? "" : value);
    }
}
