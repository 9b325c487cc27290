// Stand-in for Flutter's DartExecutor (not served): the messenger between the channels and the
// Dart side. It keeps each channel's handler and every call sent to Dart, and dispatch plays a
// call coming from Dart. Objects pass as they are: there is no codec.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** A call sent to Dart on a channel. */
    public record Message(String channel, MethodCall call) {}

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<Message> sent = new ArrayList<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        sent.add(new Message(channel, call));
    }

    /** Delivers a call from Dart to the channel's handler; a channel without one is not implemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
