package tw.com.caldara.grasshopper;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.ContractConnection;
import tw.com.caldara.firefly.util.dsutil.accesspoint.AccessPoint;
import tw.com.caldara.firefly.util.http.Cancelable;

/**
 * DSA calls of the signed-in account: the application (DSNS name) is resolved to its doorway and
 * the envelope is POSTed to {doorway}/{contract} with an access token of AuthorizeManager for
 * "*:{contract}".
 */
public class DSAUtil {
    private static final String TAG = "DSAUtil";

    /**
     * Calls service of contract at the application dsns with request as the envelope's Body
     * content (a request that is itself a "Body" element gives its children; null an empty Body).
     * Blocking. Returns the reply's Body element (a fault reply's Body holds its Fault); null when
     * no reply could be had.
     */
    public static Element callService(Context context, String dsns, String contract, String service, Element request) {
        try {
            String doorway = resolvDSNS(context, dsns);
            String token = AuthorizeManager.getAccessToken(context, "*:" + contract);
            String reply = ContractConnection.postForReply(doorway, contract, service,
                    StringUtil.isNullOrWhitespace(token) ? null : DSACaller.accessToken(token), request, new Cancelable());
            return XmlUtil.selectElement(XmlHelper.parseXml(reply), "Body");
        } catch (Exception ex) {
            Log.d(TAG, String.format("%s %s %s failed: %s", dsns, contract, service, ex.getMessage()));
            return null;
        }
    }

    /**
     * The doorway URL (no trailing slash) of the application named dsnsName. Throws when the name
     * cannot be resolved.
     */
    public static String resolvDSNS(Context context, String dsnsName) {
        // AccessPoint reads the DSNS service from the Pupa singleton, which needs a context.
        Pupa.getInstance(context.getApplicationContext());
        return AccessPoint.getDoorwayURL(dsnsName);
    }
}
