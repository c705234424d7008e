/*
 * Implements ContentInfo by delegating each call to a held InputContentInfo, either passed in or
 * built from content URI, description and link URI.
 */
package input.physical;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class ContentInfoWrapper implements ContentInfo {

    public final InputContentInfo contentInfo;

    /**
     * Takes an untyped object and casts it, so anything other than an InputContentInfo fails here
     * with ClassCastException.
     */
    public ContentInfoWrapper(Object obj) {
        this.contentInfo = (InputContentInfo) obj;
    }

    public ContentInfoWrapper(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.contentInfo = new InputContentInfo(contentUri, description, linkUri);
    }

    @Override
    public final void requestPermission() {
        this.contentInfo.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return this.contentInfo.getLinkUri();
    }

    /**
     * Returns the held object itself, which the handler stores as a Parcelable extra.
     */
    @Override
    public final Object unwrap() {
        return this.contentInfo;
    }

    @Override
    public final Uri getContentUri() {
        return this.contentInfo.getContentUri();
    }

    @Override
    public final ClipDescription getDescription() {
        return this.contentInfo.getDescription();
    }
}
