package app.ui;

import android.view.View;

/**
 * Work posted to a view's queue. Mode 4 releases the view's pointer capture.
 */
public final class ViewAction implements Runnable {
    public final int mode;
    public final View view;

    public ViewAction(int mode, View view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void run() {
        if (mode == 4) {
            view.releasePointerCapture();
        }
    }
}
