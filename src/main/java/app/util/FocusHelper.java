/*
 * Static pass-throughs that ask a view to take focus or to give it up.
 */
package app.util;

import android.view.View;

public final class FocusHelper {
    private FocusHelper() {
    }

    public static boolean requestFocus(View view) {
        return view.requestFocus();
    }

    public static void clearFocus(View view) {
        view.clearFocus();
    }
}
