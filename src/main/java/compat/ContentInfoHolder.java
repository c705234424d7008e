package compat;

/**
 * Committed keyboard-app content with the kind of object it holds; kind 2 is an
 * input.physical.ContentInfo.
 */
public final class ContentInfoHolder {
    public final int kind;
    public final Object info;

    public ContentInfoHolder(int kind, Object info) {
        this.kind = kind;
        this.info = info;
    }
}
