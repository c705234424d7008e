package app.webbridge;

/** The launch call's fourth argument; nothing reads a member of it. */
public final class RequestCallback {
}
