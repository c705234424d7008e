package content;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

public final class ViewContent {
    private ViewContent() {
    }

    /**
     * Hands the payload to the view's content receiver and answers what it left, or null when all
     * was taken. Below API 31 views have no receiver, so the payload comes back untaken.
     */
    public static ReceivedContent receiveContent(View view, ReceivedContent content) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return content;
        }
        ContentInfo remaining = view.performReceiveContent((ContentInfo) content.payload);
        return remaining == null ? null : new ReceivedContent(remaining);
    }
}
