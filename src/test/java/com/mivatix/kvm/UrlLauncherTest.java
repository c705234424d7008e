/*
 * Checks the url_launcher channels from the Dart side. Each message goes to a channel named after
 * its method, with its arguments as a list, and answers a list holding either the result or an
 * error code and message. A view resolver registered for the test URL decides canLaunch, launch
 * starts a view intent carrying headers, and openUrl can open a web view screen instead. Without a
 * foreground activity, both launch calls answer NoActivityException.
 */
package com.mivatix.kvm;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebView;

import app.webbridge.RequestCallback;
import app.webbridge.RequestOptions;
import app.webbridge.WebViewActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UrlLauncherTest extends AppTest {
    private static final String URL = "https://example.com/a";

    private Object message(String channel, Object... arguments) {
        // The channel name is the url_launcher prefix plus the method, and the arguments are sent
        // as a mutable list.
        return messenger.sendFromDart("com.mivatix.kvm/url_launcher." + channel, new ArrayList<>(Arrays.asList(arguments)));
    }

    private void viewer(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        // Registers one app, identified by package and class name, that resolves a view intent for
        // URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), info);
    }

    @Test
    public void linksOpenInAnotherAppOrInTheWebViewScreen() throws Exception {
        // Without a registered viewer canLaunch answers false; once one is registered it answers
        // true.
        assertEquals(List.of(false), message("canLaunch", URL));
        viewer("org.example.browser", "org.example.browser.Browser");
        assertEquals(List.of(true), message("canLaunch", URL));

        assertEquals(List.of(true), message("launch", URL, Map.of("Authorization", "token")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(URL, view.getDataString());
        // The header map travels as the Browser.EXTRA_HEADERS bundle of the view intent.
        assertEquals("token", view.getBundleExtra(Browser.EXTRA_HEADERS).getString("Authorization"));

        // With the web view flag set to true, openUrl starts the web view screen instead. These
        // options enable JavaScript and send the header map with the first load.
        assertEquals(List.of(true), message("openUrl", URL, true, new RequestOptions(true, false, Map.of("A", "b")), new RequestCallback()));
        system.settle();
        WebView webView = ((WebViewActivity) system.activities().get(0)).webView;
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Map.of("A", "b"), shadowOf(webView).getLastAdditionalHttpHeaders());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The client takes over links opened from the page and loads them in the same web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/b"));
        assertEquals("https://example.com/b", shadowOf(webView).getLastLoadedUrl());

        // closeWebView answers a single null. The screen finishes once the main looper runs and
        // the system settles.
        assertEquals(Collections.singletonList(null), messenger.sendFromDart("com.mivatix.kvm/url_launcher.closeWebView", null));
        idle(0);
        system.settle();
        assertTrue(system.activities().isEmpty());
    }

    @Test
    public void launchAnswersFalseWithoutAnAppAndAnErrorWithoutAnActivity() {
        // A viewer from com.android.fallback does not count, so canLaunch stays false.
        viewer("com.android.fallback", "com.android.fallback.Fallback");
        assertEquals(List.of(false), message("canLaunch", URL));
        // With activity checks on, starting an intent that nothing resolves fails, and launch
        // answers false instead of throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(List.of(false), message("launch", "https://nothing.example", Map.of()));
        assertEquals(List.of(false), messenger.sendFromDart("com.mivatix.kvm/url_launcher.supportsCustomTabs", null));

        // Once the activity is destroyed, launch and openUrl answer an error list whose first
        // entry is NoActivityException.
        controller.pause().stop().destroy();
        List<?> error = (List<?>) message("launch", URL, Map.of());
        assertEquals("NoActivityException", error.get(0));
        assertEquals("Launching a URL requires a foreground activity.", error.get(1));
        assertEquals("NoActivityException", ((List<?>) message("openUrl", URL, false, new RequestOptions(false, false, Map.of()), null)).get(0));
    }
}
