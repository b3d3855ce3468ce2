// Stand-in for the Flutter engine's messenger: no bytes cross it. The Dart side (the start's example,
// tests) calls a named channel through send() and hears every invokeMethod through its listener,
// with lists and maps copied when they are sent, as the engine encodes them at that moment.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
            dartListener.onInvoke(channel, method, copy(arguments));
    }

    private static Object copy(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(copy(item));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(copy(entry.getKey()), copy(entry.getValue()));
            return map;
        }
        return value;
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
