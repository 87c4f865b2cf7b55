/*
 * Serializable source of a target URL and the input it came from.
 */
package tw.com.caldara.firefly.util.dsutil;

import java.io.Serializable;

public interface ITargetURLProvider extends Serializable {
	public String getTargetURL();
	
	public String getOriginal();
}
