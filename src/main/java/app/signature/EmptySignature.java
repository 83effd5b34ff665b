package app.signature;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import app.options.Key;

/**
 * An empty {@link Key} that does not modify the digest.
 */
public final class EmptySignature implements Key {

    /**
     * EmptySignature does not override equals, so keys compare equal only when they are this same
     * shared instance.
     */
    public static final EmptySignature INSTANCE = new EmptySignature();

    @NonNull
    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    /**
     * Contributes no bytes, so combining it with another key leaves that key's digest unchanged.
     */
    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
