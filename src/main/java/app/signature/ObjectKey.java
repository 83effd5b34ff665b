/*
 * Wraps an object as a Key. The digest receives the bytes of its toString() in CHARSET, while
 * equals and hashCode delegate to the wrapped object.
 */
package app.signature;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import app.support.Preconditions;

import app.options.Key;

/**
 * A {@link Key} for arbitrary {@link Object}.
 *
 */
public final class ObjectKey implements Key {
    public final Object object;

    public ObjectKey(@NonNull Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        // For the key built by AppVersionSignatures, these bytes are the version code text or the
        // random UUID.
        messageDigest.update(object.toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey" + "{"
                + "object=" + object
                + '}';
    }
}
