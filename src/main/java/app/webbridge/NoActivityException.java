package app.webbridge;

/** A link was to be opened while no activity was in the foreground. */
public final class NoActivityException extends RuntimeException {
    public NoActivityException() {
        super("Launching a URL requires a foreground activity.");
    }
}
