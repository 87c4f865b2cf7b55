/*
 * Holds an applicant's client ID, namespace, display name, description and contact email as values
 * set once through init. Instances come from the constructors, from load, which reads three child
 * elements of an XML node, or from empty, whose blank client ID makes isEmpty report true.
 */
package tw.com.caldara.firefly.util.dsutil;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;

public class DSApplicant {
	private String _clientid, _namespace, _displayName, _description, _contactEmail;
	
	public DSApplicant(String ClientID, String Namespace, String DisplayName, String Description, String ContactEmail)
	{
		this.init(ClientID, Namespace, DisplayName, Description, ContactEmail);
	}
	
	public DSApplicant(String ClientID, String Namespace, String DisplayName)
	{
		this.init(ClientID, Namespace, DisplayName, "", "");
	}
	
	private void init(String ClientID, String Namespace, String DisplayName, String Description, String ContactEmail)
	{
		this._clientid = ClientID;
		this._namespace = Namespace;
		this._displayName = DisplayName;
		this._description = Description;
		this._contactEmail = ContactEmail;
	}

	public String getClientID()
	{
		return this._clientid;
	}
	
	public String getNamespace()
	{
		return this._namespace;
	}
	
	public String getDisplayName()
	{
		return this._displayName;
	}
	
	public String getDescription()
	{
		return this._description;
	}
	
	public String getContactEmail()
	{
		return this._contactEmail;
	}
	
	/**
	 * True when the client ID is null or has zero length; the other fields are not consulted.
	 */
	public boolean isEmpty()
	{
		if(this._clientid == null)
		{
			return true;
		}
		else if(this._clientid.isEmpty())
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Only ClientID, Namespace and DisplayName are read; the three-argument constructor sets
	 * description and contact email to empty strings.
	 */
	public static DSApplicant load(Element node)
	{
		String clientid = XmlUtil.getElementText(node, "ClientID");
		String ns = XmlUtil.getElementText(node, "Namespace");
		String dname = XmlUtil.getElementText(node, "DisplayName");
		
		DSApplicant inst = new DSApplicant(clientid, ns, dname);
		
		return inst;
	}
	
	public static DSApplicant empty()
	{
		return new DSApplicant("", "", "");
	}
	
}
