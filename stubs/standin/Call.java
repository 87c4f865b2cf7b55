// Stand-in for the school data service (DSA): one service call as a service sees it (request, caller, school, reply builders).
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * A service reads the request with text()/all(), the caller with account/uuid(), the school with
 * school()/data, and builds its answer in the reply document: response() makes a <Response>,
 * el()/add() make elements, body() is the reply's <Body> (return it after filling it directly,
 * or return one element to be appended to it).
 */
public final class Call {
    public final String app;
    public final String contract;
    public final String service;
    /** The request envelope's <Body> (whatever the client put in it, at any depth). */
    public final Element request;
    /** The calling account (null on public contracts). */
    public final Element account;
    public final Data data;
    public final StandIn server;
    private final Element school;
    private final Element body;

    Call(StandIn server, String app, String contract, String service, Element request, Element account, Element reply) {
        this.server = server;
        this.data = server.data();
        this.app = app;
        this.contract = contract;
        this.service = service;
        this.request = request;
        this.account = account;
        this.school = data.school(app);
        this.body = reply;
    }

    /** The calling account's UUID ("" on public contracts). */
    public String uuid() {
        return Data.a(account, "UUID");
    }

    /** The school of the called application; a fault when the application is not a school. */
    public Element school() throws DsaFault {
        if (school == null) throw new DsaFault("501", "Application " + app + " is not a school");
        return school;
    }

    /** Text of the first request element with this name (the request root included), trimmed; "" when none. */
    public String text(String name) {
        List<Element> l = all(name);
        return l.isEmpty() ? "" : l.get(0).getTextContent().trim();
    }

    /** Like text(), but a "400" fault when the element is missing or blank. */
    public String required(String name) throws DsaFault {
        String t = text(name);
        if (t.isEmpty()) throw DsaFault.bad("Request element " + name + " is required");
        return t;
    }

    /** All request elements with this name, at any depth, in document order. */
    public List<Element> all(String name) {
        List<Element> out = new ArrayList<>();
        if (request == null) return out;
        NodeList nl = request.getElementsByTagName(name);
        for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        return out;
    }

    // ---- reply builders -----------------------------------------------------------------------

    public Document out() {
        return body.getOwnerDocument();
    }

    /** The reply's <Body>. */
    public Element body() {
        return body;
    }

    /** A new <Response> (not yet attached; return it or add it). */
    public Element response() {
        return el("Response");
    }

    public Element el(String name) {
        return out().createElement(name);
    }

    public Element el(String name, String text) {
        Element e = el(name);
        if (text != null) e.setTextContent(text);
        return e;
    }

    /** Appends <name>text</name> to parent and returns the new element. */
    public Element add(Element parent, String name, String text) {
        return (Element) parent.appendChild(el(name, text));
    }

    /** Appends one child element per attribute of src named in names (e.g. "ID", "Name"), or per attribute when none is named. */
    public Element fields(Element parent, Element src, String... names) {
        if (names.length == 0) {
            NamedNodeMap m = src.getAttributes();
            for (int i = 0; i < m.getLength(); i++) add(parent, m.item(i).getNodeName(), m.item(i).getNodeValue());
        }
        for (String n : names) add(parent, n, Data.a(src, n));
        return parent;
    }

    /** A <Response EffectRows="rows"/>. */
    public Element effect(int rows) {
        Element r = response();
        r.setAttribute("EffectRows", String.valueOf(rows));
        return r;
    }
}
