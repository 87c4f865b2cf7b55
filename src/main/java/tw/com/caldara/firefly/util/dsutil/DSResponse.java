package tw.com.caldara.firefly.util.dsutil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tw.com.caldara.firefly.credential.ConnectException;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;

/**
 * A DSA reply. getBody() is the envelope's Body element, getContent() its first child element
 * (usually Response).
 */
public class DSResponse {
	private final Element body;

	private DSResponse(Element body) {
		this.body = body;
	}

	/**
	 * Reads a reply envelope (or the bare Body an anonymous GET answers). A Fault in the Body is thrown as DSAServiceException; a reply that is
	 * not an envelope as ConnectException.
	 */
	public static DSResponse parse(String xml) {
		Element envelope = xml == null ? null : XmlHelper.parseXml(xml);
		Element body = envelope == null || "Body".equals(envelope.getTagName()) ? envelope
				: XmlUtil.selectElement(envelope, "Body");
		if (body == null)
			throw new ConnectException("Not a DSA reply: " + xml);

		DSResponse rsp = new DSResponse(body);
		Element content = rsp.getContent();
		if (content != null && "Fault".equals(content.getTagName()))
			throw new DSAServiceException(content);
		return rsp;
	}

	public Element getBody() {
		return body;
	}

	public Element getContent() {
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		}
		return null;
	}
}
