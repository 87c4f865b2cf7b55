/*
 * Callback receiving either a result of type T1 or an exception.
 */
package tw.com.caldara.firefly.util.dsutil;

public interface OnReceiveListener<T1> {

	public void onReceive(T1 data);
	
	public void onError(Exception ex);
	
}
