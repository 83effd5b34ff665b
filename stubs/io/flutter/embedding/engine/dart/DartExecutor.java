// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's messenger: routes channel traffic between plug-ins and a host or test that plays
 * the Dart side. Everything runs synchronously on the calling thread.
 */
public class DartExecutor implements BinaryMessenger {

    /** Receives platform-to-Dart method calls (MethodChannel.invokeMethod). */
    public interface DartListener {
        void onMethodFromPlatform(String channel, String method, Object arguments, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;
    private volatile boolean executingDart = true;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** True until the engine is destroyed (the host stands in for a running Dart isolate). */
    public boolean isExecutingDart() {
        return executingDart;
    }

    public void setExecutingDart(boolean executingDart) {
        this.executingDart = executingDart;
    }

    public void setDartListener(DartListener listener) {
        this.dartListener = listener;
    }

    // ---- BinaryMessenger (used by the channels) ----

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onMethodFromPlatform(channel, method, arguments, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }

    // ---- Host / test side, acting as Dart ----

    public boolean hasMethodCallHandler(String channel) {
        return methodHandlers.containsKey(channel);
    }

    public boolean hasStreamHandler(String channel) {
        return streamHandlers.containsKey(channel);
    }

    /**
     * Calls the channel's handler as Dart would. result (may be null) is answered at most once: a
     * second reply throws IllegalStateException. No handler: notImplemented(). A handler that
     * throws a RuntimeException before replying answers error("error", message, stack trace).
     */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        OnceResult reply = new OnceResult(channel, method, result);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            if (reply.isReplied()) {
                throw e;
            }
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply.error("error", e.getMessage(), trace.toString());
        }
    }

    /** Starts listening on an event channel: calls its handler's onListen with sink. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        handler.onListen(arguments, sink);
    }

    /** Stops listening on an event channel: calls its handler's onCancel. */
    public void cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** Forwards one reply to the host's result and rejects any later reply, as Flutter does. */
    private static final class OnceResult implements MethodChannel.Result {
        private final String channel;
        private final String method;
        private final MethodChannel.Result target;
        private boolean replied;

        OnceResult(String channel, String method, MethodChannel.Result target) {
            this.channel = channel;
            this.method = method;
            this.target = target;
        }

        synchronized boolean isReplied() {
            return replied;
        }

        private synchronized void markReplied() {
            if (replied) {
                throw new IllegalStateException("Reply already submitted for " + channel + "#" + method);
            }
            replied = true;
        }

        @Override
        public void success(Object result) {
            markReplied();
            if (target != null) target.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            markReplied();
            if (target != null) target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            markReplied();
            if (target != null) target.notImplemented();
        }
    }
}
