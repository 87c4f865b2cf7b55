package tw.com.caldara.firefly.util;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Parses XML text to its root element and writes elements back to text; also reads the child
 * texts of one element (the instance form).
 */
public class XmlHelper {
    private final Element node;

    public XmlHelper(Element node) {
        this.node = node;
    }

    /**
     * Text of the named child of this helper's element; "" when there is none.
     */
    public String getElementText(String childName) {
        return XmlUtil.getElementText(node, childName);
    }

    /**
     * The root element of xml; null when xml is null, empty or not well-formed.
     */
    public static Element parseXml(String xml) {
        try {
            return parseXmlWithException(xml);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The root element of xml; throws when xml is null or not well-formed.
     */
    public static Element parseXmlWithException(String xml) throws Exception {
        DocumentBuilder builder = XmlUtil.newBuilder();
        // Bad XML throws without the parser's default report on stderr.
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    public static Element selectElement(Element parent, String path) {
        return XmlUtil.selectElement(parent, path);
    }

    public static List<Element> selectElements(Element parent, String path) {
        return XmlUtil.selectElements(parent, path);
    }

    /**
     * The element as XML text, without declaration or indentation.
     */
    public static String convertToString(Element element) {
        return convertToString(element, false);
    }

    /**
     * The element as XML text, without declaration; indented when indent is true.
     */
    public static String convertToString(Element element, boolean indent) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
