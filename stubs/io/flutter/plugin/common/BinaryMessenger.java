// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.plugin.common;

/**
 * In-process router between platform channels and a host acting as Dart. No codecs, no bytes:
 * arguments and results are passed as plain Java objects.
 */
public interface BinaryMessenger {
    /** Registers (or, with null, removes) the method handler of a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Registers (or, with null, removes) the stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Platform-to-Dart method call; result may be null. */
    void sendToDart(String channel, String method, Object arguments, MethodChannel.Result result);
}
