package tw.com.caldara.firefly.credential;

/**
 * A DSA call or a token request that did not succeed: the transfer failed, or the server refused
 * it (a Fault, see DSAServiceException). The message is the underlying one, so callers can test it
 * (e.g. "User doesn't exist").
 */
public class ConnectException extends CallerException {

    private static final long serialVersionUID = 1L;

    public ConnectException(String message) {
        super(message, null);
    }

    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
