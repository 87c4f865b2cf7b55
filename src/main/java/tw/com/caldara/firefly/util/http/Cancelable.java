package tw.com.caldara.firefly.util.http;

/**
 * Cancellation token shared by an operation, the task running it and the HTTP calls it makes; its
 * one listener hears when the cancel state changes.
 */
public class Cancelable {

    public interface CancelableListener {
        void onCancelChanged(boolean isCancelled);
    }

    private CancelableListener listener;

    /**
     * Replaces the listener (one per token).
     */
    public void setCancelableListener(CancelableListener listener) {
        this.listener = listener;
    }
}
