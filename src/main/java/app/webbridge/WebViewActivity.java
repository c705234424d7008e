/*
 * Activity that shows one URL in a WebView, configured from intent extras that createIntent writes
 * and onCreate reads. It finishes when a broadcast with the action "close action" arrives. The
 * receiver is registered in onCreate and unregistered in onDestroy, which also destroys the web
 * view.
 */
package app.webbridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view screen that opens links inside the app. It finishes when the "close action" is
 * broadcast.
 */
public final class WebViewActivity extends Activity {
    public WebView webView;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static Intent createIntent(Context context, String url, RequestOptions options, Bundle headers) {
        // The extra keys used here must match those read in onCreate.
        return new Intent(context, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("enableJavaScript", options.enableJavaScript)
                .putExtra("enableDomStorage", options.enableDomStorage)
                .putExtra("headers", headers);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        webView = new WebView(this);
        // Both settings default to off when the extra is missing.
        webView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra("enableJavaScript", false));
        webView.getSettings().setDomStorageEnabled(intent.getBooleanExtra("enableDomStorage", false));
        webView.setWebViewClient(new WebViewNavigationClient(new WebViewHolder(this)));
        Map<String, String> headers = new HashMap<>();
        // Without a headers bundle the page loads with no extra headers; each key's value is read
        // as a string.
        Bundle headersBundle = intent.getBundleExtra("headers");
        if (headersBundle != null) {
            for (String key : headersBundle.keySet()) {
                headers.put(key, headersBundle.getString(key));
            }
        }
        webView.loadUrl(intent.getStringExtra("url"), headers);
        setContentView(webView);
        IntentFilter filter = new IntentFilter("close action");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration before the web view is torn down.
        unregisterReceiver(closeReceiver);
        webView.destroy();
        super.onDestroy();
    }
}
