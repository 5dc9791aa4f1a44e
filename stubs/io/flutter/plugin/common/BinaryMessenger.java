// Stand-in for the Flutter embedding's BinaryMessenger: no registry here serves the engine that
// loads this plug-in. Channels register their handlers here by name, and the host (tests, example)
// reaches them by that name, as a Flutter app does through the engine. No codec, no threads.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The handler registered under the channel's name, or null. */
    public Object handler(String channel) {
        return handlers.get(channel);
    }

    /** Sends a call to a method channel; with no handler there it answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Unlike Flutter's BinaryMessenger, which carries encoded ByteBuffers, this calls the
        // handler directly on the caller's thread.
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, result);
        } else {
            result.notImplemented();
        }
    }

    /** Starts listening on an event channel with a sink, or stops for a null sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = (EventChannel.StreamHandler) handlers.get(channel);
        if (sink == null) {
            handler.onCancel(arguments);
        } else {
            handler.onListen(arguments, sink);
        }
    }
}
