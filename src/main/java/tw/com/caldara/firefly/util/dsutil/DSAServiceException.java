package tw.com.caldara.firefly.util.dsutil;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.credential.ConnectException;

/**
 * A Fault answered by a DSA service. The message is the fault's Message; the Fault element
 * that follows it in the reply is the inner fault (read by DSFault) and becomes the cause.
 * It is a ConnectException, so callers that catch that (RemoveChildTask) also see faults.
 */
public class DSAServiceException extends ConnectException {

	private static final long serialVersionUID = 1L;

	private final String source;
	private final String code;
	private final String detail;

	public DSAServiceException(Element fault) {
		this(new DSFault(fault));
	}

	private DSAServiceException(DSFault fault) {
		super(fault.getMessage(), fault.getInnerFault() == null ? null : new DSAServiceException(fault.getInnerFault()));
		this.source = fault.getSource();
		this.code = fault.getCode();
		this.detail = fault.getDetail();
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
