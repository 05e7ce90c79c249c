/*
 * STAND-IN for the web engine: Robolectric's WebView loads nothing, so this shadow reports each
 * page that a WebView is asked to load as the engine would once the page is in: started, progress
 * 100, finished. Used by the tests and the example with @Config(shadows = PageEngine.class).
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageEngine extends ShadowWebView {
    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() != null) {
                getWebViewClient().onPageStarted(view, url, null);
            }
            if (getWebChromeClient() != null) {
                getWebChromeClient().onProgressChanged(view, 100);
            }
            if (getWebViewClient() != null) {
                getWebViewClient().onPageFinished(view, url);
            }
        });
    }
}
