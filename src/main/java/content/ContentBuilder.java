package content;

import android.net.Uri;
import android.os.Bundle;

/** Builds the payload handed to a view's content receiver. */
public interface ContentBuilder {
    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    ReceivedContent build();
}
