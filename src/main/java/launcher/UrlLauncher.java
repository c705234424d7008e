package launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import app.webbridge.NoActivityException;
import app.webbridge.RequestCallback;
import app.webbridge.RequestOptions;
import app.webbridge.WebViewActivity;

import java.util.Map;

/**
 * Opens links for the Dart side: in another app through a VIEW intent, or in the app's web view
 * screen.
 */
public final class UrlLauncher {
    public final Context context;
    /** The activity in the foreground, null while there is none. */
    public Activity activity;

    public UrlLauncher(Context context) {
        this.context = context;
    }

    /** True when an app other than the system's fallback can view the url. */
    public Boolean canLaunch(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        ComponentName component = intent.resolveActivity(context.getPackageManager());
        return component != null && !"{com.android.fallback/com.android.fallback.Fallback}".equals(component.toShortString());
    }

    /** Answers whether an activity started for the url. */
    public Boolean launch(String url, Boolean openInApp, RequestOptions options, RequestCallback callback) {
        if (activity == null) {
            throw new NoActivityException();
        }
        Bundle headers = headersToBundle(options.headers);
        Intent intent = openInApp
                ? WebViewActivity.createIntent(activity, url, options, headers)
                : new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).putExtra(Browser.EXTRA_HEADERS, headers);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    public static Bundle headersToBundle(Map<String, String> headers) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            bundle.putString(header.getKey(), header.getValue());
        }
        return bundle;
    }
}
