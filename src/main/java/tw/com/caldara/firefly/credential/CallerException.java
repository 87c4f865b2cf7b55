package tw.com.caldara.firefly.credential;

/**
 * Base of the failures raised while calling a DSA service on the signed-in user's behalf.
 */
public class CallerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CallerException() {
    }

    public CallerException(String message, Throwable cause) {
        super(message, cause);
    }
}
