package channels;

/** Takes Dart's reply to a key event. */
public interface ReplyHandler {
    void onKeyEventResult(Object reply);
}
