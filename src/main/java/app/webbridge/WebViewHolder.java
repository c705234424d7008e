/*
 * Holds the web view screen that its navigation client is given.
 */
package app.webbridge;

public final class WebViewHolder {
    public final WebViewActivity host;

    public WebViewHolder(WebViewActivity host) {
        this.host = host;
    }
}
