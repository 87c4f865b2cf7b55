/*
 * Unchecked exception holding a DSStatus code and message, which getStatus rebuilds as a new
 * DSStatus. When built from a general Throwable, the stored message becomes a report of the cause
 * chain and up to five stack frames.
 */
package tw.com.caldara.firefly.util.dsutil;

/**
 * 用來表示 DSA 方法定義中，Server 端所發生的錯誤。 此為可捕捉的例外，一般而言捕捉此例外應透過 DSStatus 來了解發生什麼錯誤。
 * 
 */
public class DSAServerException extends RuntimeException {

	private static final long serialVersionUID = 2990934648382042120L;

	private String statusCode;

	private String statusMsg;

	public DSAServerException(DSStatus status) {
		super(status.message());
		this.statusCode = status.code();
		this.statusMsg = status.message();
	}

	public DSAServerException(DSStatus status, String message) {
		super(message);
		this.statusCode = status.code();
		this.statusMsg = status.message();
	}

	public DSAServerException(DSStatus status, Throwable cause) {
		super(status.message(), cause);
		
		StringBuffer msg = new StringBuffer();
		StackTraceElement[] stackTrace = cause.getStackTrace();
		msg.append("訊息：" + status.message() + "\n\n");
		getCauseMessage(cause, msg);
		msg.append("\n呼叫堆疊：\n");
		// Caps the listing at five frames; for example, a 12-frame trace prints frames 0 to 4,
		// then the note below gives the total of 12.
		for(int i = 0 ; i < (stackTrace.length > 5 ? 5 : stackTrace.length) ; i++) {
			msg.append(stackTrace[i].toString() + "\n");
		}
		if(stackTrace.length > 5) {
			msg.append("其他省略...(總共" +stackTrace.length + "條)\n");
		}

		this.statusMsg = msg.toString();
		this.statusCode = status.code();
	}

	private void getCauseMessage(Throwable cause, StringBuffer msg) {
		msg.append("底層訊息：" + cause.toString() + "\n");
		if(cause.getCause() != null)
			getCauseMessage(cause.getCause(), msg);
	}

	/**
	 * Being more specific than the Throwable overload, this one is chosen for a cause statically
	 * typed as DSAServiceException and keeps the plain status message.
	 */
	public DSAServerException(DSStatus status, DSAServiceException cause) {
		super(status.message(), cause);
		this.statusCode = status.code();
		this.statusMsg = status.message();
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMsg;
	}

	public DSStatus getStatus() {
		return new DSStatus(this.statusCode, this.statusMsg);
	}
}
