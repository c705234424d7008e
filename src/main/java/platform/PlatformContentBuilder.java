/*
 * Passes each setter straight to one platform ContentInfo.Builder made from the clip and source.
 * build wraps what that builder produces as the ReceivedContent payload, which
 * ViewContent.receiveContent later casts back to a ContentInfo.
 */
package platform;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import content.ContentBuilder;
import content.ReceivedContent;

/** Builds the payload as the platform's ContentInfo (API 31 and later). */
public final class PlatformContentBuilder implements ContentBuilder {
    /**
     * Created once in the constructor, so link URI and extras set at any time before build all
     * land in the same ContentInfo.
     */
    private final ContentInfo.Builder builder;

    public PlatformContentBuilder(ClipData clip, int source) {
        this.builder = new ContentInfo.Builder(clip, source);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        builder.setExtras(extras);
    }

    /**
     * Each call builds a new ContentInfo from the builder's current values.
     */
    @Override
    public ReceivedContent build() {
        return new ReceivedContent(builder.build());
    }
}
