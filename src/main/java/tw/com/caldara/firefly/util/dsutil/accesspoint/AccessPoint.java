package tw.com.caldara.firefly.util.dsutil.accesspoint;

import org.w3c.dom.Element;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.credential.ConnectException;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSResponse;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;

/**
 * Resolves a DSNS name to its application's doorway URL through the DSNS service set in Pupa
 * (dsns_url). Resolved names are remembered for the rest of the process.
 */
public class AccessPoint {

	private static final Map<String, String> doorways = new ConcurrentHashMap<String, String>();

	/**
	 * Has no Context: it reads the settings of the Pupa singleton, which the caller's screen or
	 * task has already created with one. An unknown name is thrown as DSAServiceException.
	 */
	public static String getDoorwayURL(String dsnsName) {
		String doorway = doorways.get(dsnsName);
		if (doorway != null)
			return doorway;

		Element request = XmlUtil.createElement("Request");
		XmlUtil.addElement(request, "Name", dsnsName);
		String url;
		try {
			url = Pupa.getInstance(null).getDSNSUrl() + "/GetDoorwayURL?content="
					+ URLEncoder.encode(XmlHelper.convertToString(request, false), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}

		String reply;
		try {
			reply = HttpUtil.getString(url, new Cancelable());
		} catch (RuntimeException ex) {
			throw new ConnectException(ex.getMessage(), ex);
		}
		doorway = XmlUtil.getElementText(DSResponse.parse(reply).getContent(), "DoorwayURL");
		if (doorway.isEmpty())
			throw new ConnectException("DSNS gave no doorway for " + dsnsName);

		doorways.put(dsnsName, doorway);
		return doorway;
	}
}
