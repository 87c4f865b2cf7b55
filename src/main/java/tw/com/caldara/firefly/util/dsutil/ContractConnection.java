package tw.com.caldara.firefly.util.dsutil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tw.com.caldara.firefly.credential.ConnectException;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;

/**
 * Connection to one contract of one application (a DSNS name or a URL), authenticated by a
 * greening passport that travels with every request as a "Passport" security token.
 */
public class ContractConnection {

	private static final int TIMEOUT = 60000;

	private final ITargetURLProvider accessPoint;
	private final String contract;
	private Element passport;

	public ContractConnection(String accessPoint, String contract) {
		this.accessPoint = new AutoSwitchURLProvider(accessPoint);
		this.contract = contract;
	}

	/**
	 * Keeps the passport for the following requests. No session is opened: the servers take the
	 * passport on each request.
	 */
	public void connect(Element passport, boolean useSession) {
		this.passport = passport;
	}

	public DSResponse sendRequest(String service, DSRequest request, Cancelable c) {
		Element token = XmlUtil.createElement("SecurityToken");
		token.setAttribute("Type", "Passport");
		token.appendChild(token.getOwnerDocument().importNode(passport, true));
		return post(accessPoint.getTargetURL(), contract, service, token, request.getContent(), c);
	}

	/**
	 * One DSA exchange: POSTs the envelope to {doorway}/{contract} and reads the reply. The token
	 * and content are copied into the envelope, so callers can send them again. A failed transfer is
	 * thrown as ConnectException with the underlying message, a Fault as DSAServiceException.
	 */
	public static DSResponse post(String doorway, String contract, String service, Element securityToken,
								  Element content, Cancelable c) {
		return DSResponse.parse(postForReply(doorway, contract, service, securityToken, content, c));
	}

	/**
	 * As post, but the reply text as it came (a Fault included). A content that is itself a Body
	 * gives its children to the envelope's Body.
	 */
	public static String postForReply(String doorway, String contract, String service, Element securityToken,
									  Element content, Cancelable c) {
		Element envelope = XmlUtil.createElement("Envelope");
		Document doc = envelope.getOwnerDocument();
		Element header = XmlUtil.addElement(envelope, "Header");
		XmlUtil.addElement(header, "TargetContract", contract);
		XmlUtil.addElement(header, "TargetService", service);
		if (securityToken != null)
			header.appendChild(doc.importNode(securityToken, true));
		Element body = XmlUtil.addElement(envelope, "Body");
		if (content != null && "Body".equals(content.getTagName())) {
			for (Node n = content.getFirstChild(); n != null; n = n.getNextSibling())
				body.appendChild(doc.importNode(n, true));
		} else if (content != null) {
			body.appendChild(doc.importNode(content, true));
		}

		String reply;
		try {
			reply = HttpUtil.postDataForString(doorway + "/" + contract, XmlHelper.convertToString(envelope, false),
					TIMEOUT, c == null ? new Cancelable() : c);
		} catch (RuntimeException ex) {
			throw new ConnectException(ex.getMessage(), ex);
		}
		if (reply == null)
			throw new ConnectException("No reply from " + doorway + "/" + contract);
		return reply;
	}
}
