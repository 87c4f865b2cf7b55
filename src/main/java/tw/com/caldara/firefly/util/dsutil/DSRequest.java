package tw.com.caldara.firefly.util.dsutil;

import org.w3c.dom.Element;

/**
 * The request element that goes into Envelope/Body of a DSA call. Without content the Body is
 * sent empty.
 */
public class DSRequest {
	private Element content;

	public void setContent(Element content) {
		this.content = content;
	}

	public Element getContent() {
		return content;
	}
}
