/*
 * Resolves a target URL from either a literal HTTP or HTTPS address or a name looked up through
 * AccessPoint, and keeps the input as the original.
 */
package tw.com.caldara.firefly.util.dsutil;

import java.util.Locale;

import tw.com.caldara.firefly.util.dsutil.accesspoint.AccessPoint;

public class DSNSTargetURLProvider implements ITargetURLProvider {

	private static final long serialVersionUID = 1L;
	private String _targetURL, _original;
	
	public DSNSTargetURLProvider(String DSNS)
	{
		_original = DSNS;
		
		String original_fixed = DSNS.toLowerCase(Locale.getDefault());
		
		if(original_fixed.startsWith("http://") || original_fixed.startsWith("https://"))
		{
			_targetURL = DSNS;
		}
		else
		{
			_targetURL = AccessPoint.getDoorwayURL(DSNS);
		}
	}

	@Override
	public String getTargetURL() {
		return _targetURL;
	}

	@Override
	public String getOriginal() {
		return _original;
	}

}
