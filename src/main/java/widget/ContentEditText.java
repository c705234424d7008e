package widget;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import input.physical.ContentCommitConnection;
import input.physical.PhysicalInputHandler;

/**
 * A text field whose input connection hands a keyboard app's committed content to the field's
 * content receiver first.
 */
public class ContentEditText extends EditText {
    public ContentEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        return connection == null ? null : new ContentCommitConnection(connection, new PhysicalInputHandler(this));
    }
}
