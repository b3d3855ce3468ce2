// Stand-in for the Flutter engine's messenger: no bytes cross it. The Dart side (the start's example,
// tests) calls a named channel through send() and hears every invokeMethod through its listener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    /** The Dart side's ear: every invokeMethod of the Java side reaches it. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null)
            handlers.remove(channel);
        else
            handlers.put(channel, handler);
    }

    void deliver(String channel, String method, Object arguments) {
        if (dartListener != null)
            dartListener.onInvoke(channel, method, arguments);
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** Sends a call from the Dart side; a channel without a handler answers notImplemented. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
            result.notImplemented();
        else
            handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
