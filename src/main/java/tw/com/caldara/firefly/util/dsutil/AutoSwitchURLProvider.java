/*
 * Chooses once, in the constructor, which provider resolves the given address, then forwards every
 * getTargetURL call to it while getOriginal returns the input unchanged.
 */
package tw.com.caldara.firefly.util.dsutil;

import java.util.Locale;

public class AutoSwitchURLProvider implements ITargetURLProvider {

	private static final long serialVersionUID = 1L;
	private ITargetURLProvider _provider;
	private String _original;

	public AutoSwitchURLProvider(String targetUrl) {
		_original = targetUrl;
		// 以 http:// 或 https:// 開頭者視為完整網址，其餘視為 DSNS 名稱。
		if (targetUrl.toLowerCase(Locale.getDefault()).startsWith("http://")
				|| targetUrl.toLowerCase(Locale.getDefault()).startsWith(
						"https://")) {
			_provider = new SingleTargetURLProvider(targetUrl);
		} else {
			_provider = new DSNSTargetURLProvider(targetUrl);
		}
	}

	@Override
	public String getTargetURL() {
		return _provider.getTargetURL();
	}

	@Override
	public String getOriginal() {
		return _original;
	}

}
