/*
 * Wraps one fixed URL and returns it unchanged from both getTargetURL and getOriginal, since no
 * lookup or conversion is applied.
 */
package tw.com.caldara.firefly.util.dsutil;

public class SingleTargetURLProvider implements ITargetURLProvider {

	private static final long serialVersionUID = 1L;
	private String _targetURL;
	
	public SingleTargetURLProvider(String TargetURL)
	{
		_targetURL = TargetURL;
	}

	@Override
	public String getTargetURL() {
		return _targetURL;
	}

	@Override
	public String getOriginal() {
		return _targetURL;
	}
}
