// Stand-in for Flutter's BinaryMessenger (the engine is not served by any registry here): it passes
// objects between the app's channels and the "Dart side" in process, with no codec.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, BasicMessageChannel.MessageHandler<Object>> messageHandlers = new HashMap<>();

    /** Everything the app sent to Dart, as {channel, method, arguments}. */
    public final List<Object[]> sentToDart = new ArrayList<>();

    /** Told of each thing the app sends to Dart, when set. */
    public Consumer<Object[]> toDartListener;

    void sendToDart(String channel, String method, Object arguments) {
        Object[] sent = {channel, method, arguments};
        sentToDart.add(sent);
        if (toDartListener != null) {
            toDartListener.accept(sent);
        }
    }

    /**
     * Delivers a method call from Dart to the channel's handler. The reply is {"success", value},
     * {"error", code, message, details} or {"notImplemented"}; null while the handler has not
     * answered. A thrown exception is answered as an error, as the engine does.
     */
    public Object[] invokeFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            return new Object[]{"notImplemented"};
        }
        Object[][] reply = new Object[1][];
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply[0] = new Object[]{"success", value};
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = new Object[]{"error", code, message, details};
            }

            @Override
            public void notImplemented() {
                reply[0] = new Object[]{"notImplemented"};
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply[0];
    }

    /** Delivers a message from Dart to the channel's handler and returns its reply. */
    public Object sendFromDart(String channel, Object message) {
        BasicMessageChannel.MessageHandler<Object> handler = messageHandlers.get(channel);
        if (handler == null) {
            return null;
        }
        Object[] reply = new Object[1];
        handler.onMessage(message, value -> reply[0] = value);
        return reply[0];
    }
}
