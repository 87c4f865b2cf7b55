/*
 * Describes a service fault by source, code, message and detail, optionally chained to an inner
 * fault. The chain is built either from an exception whose causes are DSAServiceException
 * instances, or from XML where each fault element's following sibling element becomes the next
 * fault.
 */
package tw.com.caldara.firefly.util.dsutil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tw.com.caldara.firefly.util.XmlHelper;

public class DSFault {
	private String source, code, msg, detail;
	private DSFault innerFault;
	
	public DSFault(String Source, String Code, String Message, String Detail)
	{
		this.source = Source;
		this.code = Code;
		this.msg = Message;
		this.detail = Detail;
		this.innerFault = null;
	}
	
	public DSFault(String Source, String Code, String Message, String Detail, DSFault InnerFault)
	{
		this(Source, Code, Message, Detail);
		this.innerFault = InnerFault;
	}
	
	public DSFault(DSAServiceException ex)
	{
		this.source = ex.getSource();
		this.code = ex.getCode();
		this.msg = ex.getMessage();
		this.detail = ex.getDetail();
		
		// Recursion walks the cause chain and stops at the first cause that is not a
		// DSAServiceException, including a null cause.
		if(ex.getCause() instanceof DSAServiceException)
		{
			this.innerFault = new DSFault((DSAServiceException)ex.getCause());
		}
		else
			this.innerFault = null;
	}
	
	public DSFault(Element node)
	{
		XmlHelper hp = new XmlHelper(node);
		
		this.source = hp.getElementText("Source");
		this.code = hp.getElementText("Code");
		this.msg = hp.getElementText("Message");
		this.detail = hp.getElementText("Detail");
		
		// Only the immediately following sibling is checked; a non-element sibling such as a text
		// node leaves innerFault null.
		Node n = node.getNextSibling();
		
		if(n == null)
		{
			return;
		}
		else if(n.getNodeType() == Node.ELEMENT_NODE)
		{
			this.innerFault = new DSFault((Element)n);
		}
	}
	
	public String getSource()
	{
		return this.source;
	}
	
	public String getCode()
	{
		return this.code;
	}
	
	public String getMessage()
	{
		return this.msg;
	}
	
	public String getDetail()
	{
		return this.detail;
	}
	
	public DSFault getInnerFault()
	{
		return this.innerFault;
	}
	

}
