/*
 * Captures a session tag and the device id hash when built; subclasses supply the bytes that
 * sendOnce posts.
 */
package app.cloud3;

import androidx.annotation.NonNull;

import app.core.Environment2;
import app.support2.TagProvider;

public abstract class RequestPayload {
    public final String sessionId;
    public final String installId;

    public RequestPayload(@NonNull TagProvider tagProvider) {
        this.sessionId = tagProvider.getTag();
        this.installId = Environment2.requireInstance().getDeviceIdMd5();
    }

    public abstract @NonNull byte[] getBody();
}
