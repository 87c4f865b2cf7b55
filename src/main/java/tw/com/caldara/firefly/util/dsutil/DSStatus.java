package tw.com.caldara.firefly.util.dsutil;

/**
 * Status of a DSA call: the code and message of the reply's Header/Status.
 */
public class DSStatus {
	private final String code;
	private final String message;

	public DSStatus(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String code() {
		return code;
	}

	public String message() {
		return message;
	}
}
