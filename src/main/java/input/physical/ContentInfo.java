/*
 * Abstracts committed input content: its URIs, clip description, permission request and wrapped
 * object.
 */
package input.physical;

import android.content.ClipDescription;
import android.net.Uri;

public interface ContentInfo {

    void requestPermission();

    Uri getLinkUri();

    Object unwrap();

    Uri getContentUri();

    ClipDescription getDescription();
}
