// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A named event channel on a {@link BinaryMessenger}. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void setStreamHandler(@Nullable StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    // Parameters left unannotated on purpose: the project overrides them both as nullable and
    // non-null Kotlin types.
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
