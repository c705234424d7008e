package keyevents;

/** The engine's responder that is told whether Dart handled a key event. */
public interface KeyEventResponse {
    void onResponse(boolean handled);
}
