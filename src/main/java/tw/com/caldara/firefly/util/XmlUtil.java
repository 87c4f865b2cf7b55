package tw.com.caldara.firefly.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * org.w3c.dom helpers: build elements, select children, read child text.
 */
public class XmlUtil {

    static DocumentBuilder newBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A new element that is the root of its own new document.
     */
    public static Element createElement(String tagName) {
        Document doc = newBuilder().newDocument();
        Element e = doc.createElement(tagName);
        doc.appendChild(e);
        return e;
    }

    /**
     * Appends a new empty child element and returns it.
     */
    public static Element addElement(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    /**
     * Appends a new child element holding text and returns it.
     */
    public static Element addElement(Element parent, String name, String text) {
        Element e = addElement(parent, name);
        e.setTextContent(text);
        return e;
    }

    /**
     * Appends child under parent; a child of another document is moved into parent's document.
     */
    public static void appendElement(Element parent, Element child) {
        Document doc = parent.getOwnerDocument();
        if (child.getOwnerDocument() != doc)
            child = (Element) doc.adoptNode(child);
        parent.appendChild(child);
    }

    /**
     * Text of the first child element with that name; "" when there is none.
     */
    public static String getElementText(Element parent, String childName) {
        Element e = selectElement(parent, childName);
        return e == null ? "" : e.getTextContent();
    }

    /**
     * The first element on the path ("A/B": B children of A children of parent), or null.
     */
    public static Element selectElement(Element parent, String path) {
        List<Element> list = selectElements(parent, path);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All elements on the path ("A/B": B children of A children of parent), in document order;
     * empty when parent is null or nothing matches.
     */
    public static List<Element> selectElements(Element parent, String path) {
        if (parent == null)
            return new ArrayList<>();
        List<Element> current = Collections.singletonList(parent);
        for (String name : path.split("/")) {
            List<Element> next = new ArrayList<>();
            for (Element e : current)
                for (Element c : selectElements(e))
                    if (c.getTagName().equals(name))
                        next.add(c);
            current = next;
        }
        return new ArrayList<>(current);
    }

    /**
     * All child elements of parent, in document order.
     */
    public static List<Element> selectElements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        return list;
    }
}
