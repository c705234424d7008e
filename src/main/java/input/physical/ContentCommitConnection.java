/*
 * Intercepts content commits from an input method: commitContent first offers the content to the
 * PhysicalInputHandler and forwards it to the wrapped connection only when the handler returns
 * false.
 */
package input.physical;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import compat.ContentInfoHolder;

public final class ContentCommitConnection extends InputConnectionWrapper {

    public final PhysicalInputHandler handler;

    public ContentCommitConnection(InputConnection connection, PhysicalInputHandler handler) {
        super(connection, false);
        this.handler = handler;
    }

    @Override
    public final boolean commitContent(InputContentInfo info, int flags, Bundle bundle) {
        ContentInfoHolder holder;
        // Below API 25, or when info is null, the handler receives a null holder instead of a
        // wrapper.
        if (info == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            holder = null;
        } else {
            holder = new ContentInfoHolder(2, new ContentInfoWrapper(info));
        }
        if (this.handler.handleCommitContent(holder, flags, bundle)) {
            return true;
        }
        return super.commitContent(info, flags, bundle);
    }
}
