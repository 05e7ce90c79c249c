/*
 * STAND-IN for the web engine: Robolectric's WebView loads nothing, so this shadow fetches each
 * page that a WebView is asked to load and reports it as the engine would: started, an error if it
 * could not be had, progress 100, finished. It renders nothing. Used by the tests and the example
 * with @Config(shadows = PageEngine.class).
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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
                if (!fetched(url)) {
                    getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "not loaded", url);
                }
            }
            if (getWebChromeClient() != null) {
                getWebChromeClient().onProgressChanged(view, 100);
            }
            if (getWebViewClient() != null) {
                getWebViewClient().onPageFinished(view, url);
            }
        });
    }

    private static boolean fetched(final String url) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.getInputStream().readAllBytes();
            return connection.getResponseCode() == 200;
        } catch (final IOException | ClassCastException e) {
            return false;
        }
    }
}
