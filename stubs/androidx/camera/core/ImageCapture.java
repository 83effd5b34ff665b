// Stand-in for androidx.camera:camera-core (not served by any registry here): only the members this project calls.
package androidx.camera.core;

import androidx.annotation.NonNull;

/**
 * Still-capture use case. It only records its settings; without a camera library no picture is
 * ever taken.
 */
public final class ImageCapture {
    private final int captureMode;

    private ImageCapture(int captureMode) {
        this.captureMode = captureMode;
    }

    public static final class Builder {
        private int captureMode;

        public Builder() {
        }

        /** 0 maximizes quality, 1 minimizes latency. */
        @NonNull
        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        @NonNull
        public ImageCapture build() {
            return new ImageCapture(captureMode);
        }
    }
}
