/*
 * Represents an application scope with a contract, where the contract "*" accepts any contract.
 * parse turns a comma-separated list of app or app:contract entries into scopes, and validScope
 * checks a requested app and contract against one scope; empty() gives the only instance whose
 * isEmpty is true.
 */
package tw.com.caldara.firefly.util.dsutil;

import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.firefly.util.StringUtil;

public class DSScope {
	
	public static final String UNSPECIFIED_CONTRACT = "*";
	private String _application;
	private String _contract;
	private boolean _isEmpty;
	
	private DSScope()
	{
		_application = "";
		_contract = UNSPECIFIED_CONTRACT;
		_isEmpty = true;
	}
	
	public DSScope(String Application, String Contract)
	{
		_application = Application;
		_contract = Contract;
		_isEmpty = false;
	}

	public String getApplication() {
		return _application;
	}

	public String getContract() {
		return _contract;
	}
	
	public boolean isDsnsApplicationName() {
		String  _app_rc;
		_app_rc = _application.toLowerCase();
		return !(_app_rc.startsWith("http://") || _app_rc.startsWith("https://"));
	}
	
	public boolean isSpecifiedContract()
	{
		return !_contract.equals(UNSPECIFIED_CONTRACT);
	}
	
	public boolean isEmpty() {
		return _isEmpty;
	}
	
	public boolean validScope(String requestedApp, String requestedContract)
	{
		// Application names must match exactly, including case.
		if(!requestedApp.equals(_application))
		{
			return false;
		}
		
		// An unspecified contract accepts any requested contract.
		if(!isSpecifiedContract())
		{
			return true;
		}
		else
		{
			if(_contract.equals(requestedContract))
			{
				return true;
			}
			else
				return false;
		}
	}
	
	public boolean validScope(DSScope requestedScope)
	{
		return this.validScope(requestedScope.getApplication(), requestedScope.getContract());
	}
	
	@Override
	public String toString()
	{
		// An unspecified contract is "*", not empty, so a scope parsed from "app" prints as app:*.
		if(_contract.isEmpty()) {
		    return _application;
		} else {
		    return _application + ":" + _contract;
		}
	}
	
	public final static DSScope empty()
	{
		return new DSScope();
	}
	
	public static List<DSScope> parse(String rawScope) 
	{
		List<DSScope> ds_rc = new ArrayList<DSScope>();
		
		if(StringUtil.isNullOrWhitespace(rawScope))
		{
			return ds_rc;
		}
		
		try
		{
			String[] s1 = rawScope.split(",");
			
			for(String s : s1)
			{
				// Text is not trimmed and only the first two colon parts are used: "a:b,c" gives
				// a:b and c:*, and "x:y:z" gives contract y.
				String[] ss = s.split(":");
				
				String a = ss[0];
				String c = UNSPECIFIED_CONTRACT;
				
				if(ss.length > 1)
				{
					c = ss[1];
				}
				
				ds_rc.add(new DSScope(a, c));
			}
		}
		catch(Exception ex)
		{
			// A segment made only of colons splits to an empty array, so ss[0] fails and the
			// failure surfaces here.
			throw new RuntimeException("Scope parse error", ex);
		}
		
		return ds_rc;
	}
	
	/**
	 * Parsing an empty string returns an empty list, so nothing is printed.
	 */
	public static void main(String[] args) {
		List<DSScope> sc_rc = DSScope.parse("");
		
		for(DSScope ds : sc_rc) {
			System.out.println(ds.toString());
		}
	}
}
