/*
 * Tests PhysicalInputHandler in each role it is built for: from a view it hands keyboard-app
 * content to a ContentEditText's receiver, from a key-event responder it passes Dart's reply on,
 * and from a class list it tests views. Payloads are checked field by field, content the receiver
 * hands back falls through to the wrapped connection, a permission request that throws ends as a
 * refusal, and malformed replies count as not handled.
 */
package com.mivatix.kvm;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.view.ContentInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import compat.ContentInfoHolder;

import input.physical.PhysicalInputHandler;

import keyevents.KeyEventResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import widget.ContentEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InputHandlerRolesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One content URI, link and image/png description are reused, so payload fields can be
     * compared by equality.
     */
    private final Uri content = Uri.parse("content://keyboard/sticker/1");
    private final Uri link = Uri.parse("https://example.com/sticker/1");
    private final ClipDescription description = new ClipDescription("sticker", new String[]{"image/png"});

    /**
     * Builds a ContentEditText whose receiver records every payload and either takes it all, by
     * returning null, or hands it all back. It then returns the field's input connection, which
     * ContentEditText wraps in a ContentCommitConnection.
     */
    private InputConnection field(List<ContentInfo> received, boolean takes) {
        ContentEditText field = new ContentEditText(context);
        // Only image MIME types are accepted, which the image/png description satisfies.
        field.setOnReceiveContentListener(new String[]{"image/*"}, (view, payload) -> {
            received.add(payload);
            return takes ? null : payload;
        });
        return field.onCreateInputConnection(new EditorInfo());
    }

    @Test
    public void committedContentReachesTheFieldsReceiver() {
        List<ContentInfo> received = new ArrayList<>();
        InputContentInfo info = new InputContentInfo(content, description, link);
        // commitContent answers true because the receiver took the whole payload.
        assertTrue(field(received, true).commitContent(info, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null));
        ContentInfo payload = received.get(0);
        assertEquals(content, payload.getClip().getItemAt(0).getUri());
        assertEquals("sticker", payload.getClip().getDescription().getLabel());
        assertEquals(link, payload.getLinkUri());
        // The payload is tagged as coming from an input method and carries the original
        // InputContentInfo in its extras under the key read below.
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, payload.getSource());
        assertSame(info, payload.getExtras().getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", InputContentInfo.class));
    }

    @Test
    public void untakenContentFallsBackAndARefusedPermissionIsNotTaken() {
        List<ContentInfo> received = new ArrayList<>();
        // Flag 0 asks for no read permission; the receiver hands the payload back, and
        // commitContent answers false.
        assertFalse(field(received, false).commitContent(new InputContentInfo(content, description, link), 0, null));
        // Asked once through the handler, once more by the wrapped connection it fell back to.
        assertEquals(2, received.size());

        // An input.physical.ContentInfo whose requestPermission always throws SecurityException.
        input.physical.ContentInfo refused = new input.physical.ContentInfo() {
            public void requestPermission() {
                throw new SecurityException("revoked");
            }

            public Uri getLinkUri() {
                return link;
            }

            public Object unwrap() {
                return null;
            }

            public Uri getContentUri() {
                return content;
            }

            public ClipDescription getDescription() {
                return description;
            }
        };
        PhysicalInputHandler handler = new PhysicalInputHandler(new ContentEditText(context));
        // Kind 2 marks the holder's object as an input.physical.ContentInfo. With the grant flag
        // set, the test expects the thrown SecurityException to end as a false answer rather than
        // escape.
        assertFalse(handler.handleCommitContent(new ContentInfoHolder(2, refused), InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null));
    }

    @Test
    public void keyEventReplyReachesTheResponder() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        // The outer handler is built from an inner one that holds the responder, and each reply is
        // expected to reach answers through both.
        PhysicalInputHandler handler = new PhysicalInputHandler(new PhysicalInputHandler((KeyEventResponse) answers::add));
        handler.onKeyEventResult(new JSONObject().put("handled", true));
        handler.onKeyEventResult(new JSONObject().put("handled", false));
        // A null reply and a non-boolean handled value both come out as false, as the expected
        // list shows.
        handler.onKeyEventResult(null);
        handler.onKeyEventResult(new JSONObject().put("handled", "maybe"));
        assertEquals(List.of(true, false, false, false), answers);
    }

    @Test
    public void viewTestMatchesTheListedClasses() {
        // Built from a class list, the handler answers whether a view is an instance of any listed
        // class.
        PhysicalInputHandler predicate = new PhysicalInputHandler(new Class[]{EditText.class, ImageView.class});
        // ContentEditText passes as an EditText subclass.
        assertTrue(predicate.test(new ContentEditText(context)));
        assertTrue(predicate.test(new ImageView(context)));
        // TextView is EditText's superclass, so it matches neither listed class.
        assertFalse(predicate.test(new TextView(context)));
        // An empty class list matches no view.
        assertFalse(new PhysicalInputHandler(new Class[0]).test(new ImageView(context)));
    }
}
