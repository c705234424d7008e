/*
 * Answers Flutter basic-message-channel calls for a UrlLauncher. Each case unpacks positional
 * arguments from the message list and calls the launcher or an Android API. It replies with a
 * one-element list holding the result, or with the list j.s returns for a thrown error. Case 0
 * checks whether a URL can be launched, 1 opens an ACTION_VIEW intent with headers, 2 calls
 * launch, 3 probes for a Custom Tabs provider, and any other index broadcasts a close intent.
 */
package app.webbridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.internal.auth.j;

import launcher.UrlLauncher;
import androidx.browser.customtabs.CustomTabsClient;

import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;
import io.flutter.plugin.common.BasicMessageChannel.Reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BridgeCallDispatcher implements MessageHandler {

    public final int handlerIndex;

    public final UrlLauncher launcher;

    public BridgeCallDispatcher(UrlLauncher launcher, int handlerIndex) {
        this.handlerIndex = handlerIndex;
        this.launcher = launcher;
    }

    @Override
    public final void onMessage(Object message, Reply reply) {
        // Each instance serves one channel, chosen by handlerIndex.
        switch (this.handlerIndex) {
            case 0: {
                UrlLauncher launcher = this.launcher;
                ArrayList result = new ArrayList();
                // The casts run before the try, so a message of the wrong shape throws out of
                // onMessage rather than becoming an error reply.
                String url = (String) ((ArrayList) message).get(0);
                try {
                    result.add(0, launcher.canLaunch(url));
                } catch (Throwable error) {
                    result = j.s(error);
                }
                // On failure, the reply is the list that j.s returned, which replaces the empty
                // result list.
                reply.reply(result);
                return;
            }
            case 1: {
                UrlLauncher launcher = this.launcher;
                ArrayList result = new ArrayList();
                ArrayList args = (ArrayList) message;
                String url = (String) args.get(0);
                Map headers = (Map) args.get(1);
                try {
                    // A missing activity raises NoActivityException, which the outer catch turns
                    // into an error reply.
                    if (launcher.activity == null) {
                        throw new NoActivityException();
                    }
                    // headersToBundle turns the header map into a Bundle, which is sent under the
                    // com.android.browser.headers extra.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).putExtra("com.android.browser.headers", UrlLauncher.headersToBundle(headers));
                    // Having no activity that can handle the intent is not an error: opened stays
                    // FALSE and the reply carries false.
                    Boolean opened = Boolean.FALSE;
                    try {
                        launcher.activity.startActivity(intent);
                        opened = Boolean.TRUE;
                    } catch (ActivityNotFoundException unused) {
                    }
                    // Element 0 is written whenever no exception escapes, so the reply is either
                    // [true] or [false].
                    result.add(0, opened);
                } catch (Throwable error) {
                    result = j.s(error);
                }
                reply.reply(result);
                return;
            }
            case 2: {
                UrlLauncher launcher = this.launcher;
                ArrayList result = new ArrayList();
                ArrayList args = (ArrayList) message;
                String url = (String) args.get(0);
                Boolean openInApp = (Boolean) args.get(1);
                // Elements 1 to 3 are passed to launch exactly as cast, so a null openInApp goes
                // through unchanged.
                RequestOptions requestOptions = (RequestOptions) args.get(2);
                RequestCallback requestCallback = (RequestCallback) args.get(3);
                try {
                    result.add(0, launcher.launch(url, openInApp, requestOptions, requestCallback));
                } catch (Throwable error) {
                    result = j.s(error);
                }
                reply.reply(result);
                return;
            }
            case 3: {
                UrlLauncher launcher = this.launcher;
                ArrayList result = new ArrayList();
                try {
                    // With an empty candidate list, the reply is true only when
                    // CustomTabsClient.getPackageName returns non-null.
                    List candidates = Collections.emptyList();
                    result.add(0, Boolean.valueOf(CustomTabsClient.getPackageName(launcher.context, candidates, false) != null));
                } catch (Throwable error) {
                    result = j.s(error);
                }
                reply.reply(result);
                return;
            }
            default: {
                UrlLauncher launcher = this.launcher;
                ArrayList result = new ArrayList();
                try {
                    Intent intent = new Intent("close action");
                    launcher.context.sendBroadcast(intent);
                    // Success is replied as a list holding null, since the broadcast yields no
                    // value.
                    result.add(0, null);
                } catch (Throwable error) {
                    result = j.s(error);
                }
                reply.reply(result);
                return;
            }
        }
    }
}
