/*
 * Intercepts navigations on both the request callback and the string callback, loads the URL into
 * the web view of owner.host, and returns true so the WebView does not load the URL itself.
 */
package app.webbridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Keeps every navigation inside the same web view.
public final class WebViewNavigationClient extends WebViewClient {
    public final WebViewHolder owner;

    public WebViewNavigationClient(WebViewHolder webViewHolder) {
        this.owner = webViewHolder;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // The URL is loaded into owner.host.webView, not into the webView argument.
        this.owner.host.webView.loadUrl(webResourceRequest.getUrl().toString());
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        this.owner.host.webView.loadUrl(url);
        return true;
    }
}
