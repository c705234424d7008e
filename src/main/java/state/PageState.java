package state;

import com.mivatix.kvm.MainActivity;

public final class PageState {
    private PageState() {
    }

    /** Records whether the stream page is shown and applies the orientation again on the active activity. */
    public static void setStreamPage(boolean streamPage) {
        MainActivity.streamActive = streamPage;
        MainActivity activity = MainActivity.activeInstance;
        if (activity != null) {
            activity.applyOrientation();
        }
    }
}
