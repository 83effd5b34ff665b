package app.options;

import android.content.Context;

import androidx.annotation.NonNull;

import app.resource.Resource;

/**
 * Transformations are Keys, so their settings must enter updateDigest and equals.
 */
public interface Transformation<T> extends Key {
    @NonNull
    Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth, int outHeight);
}
