/*
 * Wraps a native embedding model held as a long handle: the constructor loads it from a path,
 * embed and getModelName call the native library under the read lock, and close takes the write
 * lock to zero the handle and free the native model. Several readers can run at once, but close
 * waits for them, so a model is never freed mid-call; after close, reads throw
 * IllegalStateException.
 */
package com.lantavia.dscembedder;

import android.content.Context;

import androidx.annotation.NonNull;

import app.embedding.EmbeddingResult;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;

public class EmbeddingModel implements Closeable {
    /**
     * Reading these initializes NativeLib, whose static block loads the native library before any
     * model is created.
     */
    public static final String executionEngine = NativeLib.getExecutionEngine();
    public static final int modelCompatVersion = NativeLib.getModelCompatVersion();
    public final ReadWriteLock lock = new ReentrantReadWriteLock();
    public final String path;
    // native model handle, 0 once the model is closed
    public long handle;

    public EmbeddingModel(Context c, String path) {
        this.path = path;
        this.handle = NativeLib.loadModelFromPath(path);

        // Zero doubles as the closed marker, so a failed load must not produce an instance.
        if (this.handle == 0) {
            throw new DesecratedEmbeddingException("Failed to load model from path: " + path);
        }
    }

    public EmbeddingResult embed(@NonNull String text) {
        this.lock.readLock().lock();
        try {
            if (this.handle == 0) {
                throw new IllegalStateException("embed called on closed model instance");
            }
            Objects.requireNonNull(text);
            String json = NativeLib.embed(this.handle, text);
            return EmbeddingResult.fromJson(json);
        } catch (JSONException je) {
            throw new DesecratedEmbeddingException("invalid output from native model", je);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public String getModelName() {
        this.lock.readLock().lock();
        try {
            if (this.handle == 0) {
                throw new IllegalStateException("getModelName called on closed model instance");
            }

            return NativeLib.getModelName(this.handle);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void close()  {
        this.lock.writeLock().lock();
        try {
            if (this.handle == 0) {
                return;
            }
            // The field is cleared before the native close, so readers that acquire the lock
            // afterwards see a closed model and a repeated close (including from finalize) returns
            // early.
            long toClose = this.handle;
            this.handle = 0;
            NativeLib.closeModel(toClose);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public void finalize() {
        this.close();
    }


}
