/*
 * Key that combines an app-version Key with the night-mode bits of the current configuration, so
 * keys differ when the app version or the light/dark mode changes. ofContext builds it from a
 * Context, and updateDigest, equals and hashCode all use both parts.
 */
package app.signature;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import app.support.Util;

import app.options.Key;

/**
 * A key based on the uiMode of the {@link android.content.res.Configuration}.
 */
public final class UiModeSignature implements Key {

    /**
     * uiMode & Configuration.UI_MODE_NIGHT_MASK
     */
    public final int uiMode;
    public final Key signature;

    public UiModeSignature(int uiMode, Key signature) {

        this.uiMode = uiMode;
        this.signature = signature;
    }

    @NonNull
    public static Key ofContext(@NonNull Context context) {
        Key appVersion = AppVersionSignatures.get(context);
        int uiMode = context.getResources().getConfiguration().uiMode;
        // Keeps only the night bits, so changes to other uiMode fields such as the device type do
        // not change the key.
        uiMode = uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeSignature(uiMode, appVersion);
    }

    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        signature.updateDigest(messageDigest);
        // The version digest goes first, then uiMode as four big-endian bytes in ByteBuffer's
        // default order. Changing this order changes every digest.
        messageDigest.update(ByteBuffer.allocate(Integer.BYTES).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UiModeSignature)) {
            return false;
        }

        UiModeSignature that = (UiModeSignature) o;
        return uiMode == that.uiMode
                && this.signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        return Util.hashCode(signature, uiMode);
    }
}
