package tw.com.caldara.onecampusmobile.ui.video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView a message body is shown in (layout fragment_bultin_preview); its
 * VideoEnabledWebChromeClient takes the page's video full screen.
 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
