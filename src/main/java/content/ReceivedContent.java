package content;

/**
 * The built payload: an android.view.ContentInfo from API 31, the LegacyContentBuilder's fields
 * below it.
 */
public final class ReceivedContent {
    public final Object payload;

    public ReceivedContent(Object payload) {
        this.payload = payload;
    }
}
