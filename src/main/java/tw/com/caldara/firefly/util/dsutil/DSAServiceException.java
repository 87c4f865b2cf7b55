package tw.com.caldara.firefly.util.dsutil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tw.com.caldara.firefly.credential.ConnectException;
import tw.com.caldara.firefly.util.XmlUtil;

/**
 * A Fault answered by a DSA service. The message is the fault's Message; the Fault element
 * that follows it in the reply is the inner fault and becomes the cause, as DSFault reads it.
 * It is a ConnectException, so callers that catch that (RemoveChildTask) also see faults.
 */
public class DSAServiceException extends ConnectException {

	private static final long serialVersionUID = 1L;

	private final String source;
	private final String code;
	private final String detail;

	public DSAServiceException(Element fault) {
		super(XmlUtil.getElementText(fault, "Message"), innerOf(fault));
		this.source = XmlUtil.getElementText(fault, "Source");
		this.code = XmlUtil.getElementText(fault, "Code");
		this.detail = XmlUtil.getElementText(fault, "Detail");
	}

	private static DSAServiceException innerOf(Element fault) {
		Node n = fault.getNextSibling();
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
			return new DSAServiceException((Element) n);
		return null;
	}

	public String getSource() {
		return source;
	}

	public String getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}
}
