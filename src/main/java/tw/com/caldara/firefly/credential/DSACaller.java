package tw.com.caldara.firefly.credential;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.AutoSwitchURLProvider;
import tw.com.caldara.firefly.util.dsutil.ContractConnection;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.dsutil.DSResponse;
import tw.com.caldara.firefly.util.dsutil.ITargetURLProvider;
import tw.com.caldara.firefly.util.http.Cancelable;

/**
 * Calls the services of one contract of one application (a DSNS name, resolved when the caller is
 * built, or a URL) with the OAuth access token of the token handler, sent as a
 * "PassportAccessToken" security token.
 * <p>
 * Every failure is a ConnectException carrying the underlying message; a Fault in the reply is its
 * subclass DSAServiceException (an expired token: code 511). The token is not renewed here: the
 * caller renews it through OauthTokenHandler and builds a new DSACaller.
 */
public class DSACaller {
    private final OauthTokenHandler tokenHandler;
    private final ITargetURLProvider accessPoint;
    private final String contract;

    public DSACaller(OauthTokenHandler tokenHandler, String accessPoint, String contract) {
        this.tokenHandler = tokenHandler;
        this.accessPoint = new AutoSwitchURLProvider(accessPoint);
        this.contract = contract;
    }

    /** Calls the service with an empty Body. */
    public DSResponse call(String service) {
        return call(service, (Element) null, null);
    }

    public DSResponse call(String service, Element request) {
        return call(service, request, null);
    }

    public DSResponse call(String service, DSRequest request, Cancelable c) {
        return call(service, request.getContent(), c);
    }

    public DSResponse call(String service, Element request, Cancelable c) {
        return ContractConnection.post(accessPoint.getTargetURL(), contract, service, accessToken(tokenHandler.getAccessToken()), request, c);
    }

    /** The "PassportAccessToken" security token of an OAuth access token. */
    public static Element accessToken(String token) {
        Element e = XmlUtil.createElement("SecurityToken");
        e.setAttribute("Type", "PassportAccessToken");
        XmlUtil.addElement(e, "AccessToken", token);
        return e;
    }
}
