// Stand-in for Flutter's BasicMessageChannel: messages pass as objects, with no codec.
package io.flutter.plugin.common;

/**
 * Has no send method, unlike Flutter's, so the app cannot message Dart here.
 */
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public void setMessageHandler(MessageHandler<T> handler) {
        if (handler == null) {
            messenger.messageHandlers.remove(name);
        } else {
            messenger.messageHandlers.put(name, (MessageHandler<Object>) handler);
        }
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
