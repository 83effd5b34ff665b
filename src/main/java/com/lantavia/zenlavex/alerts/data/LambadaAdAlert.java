/*
 * Alert data built from an AppWatcher. It passes type code 6, the watched package, wall-clock
 * time, elapsed realtime and the watcher's URLs to the base class. Parcel support adds no fields
 * of its own, so reading and writing belong wholly to LambadaZenlaVex.
 */
package com.lantavia.zenlavex.alerts.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import accessibility.watchers.AppWatcher;

public class LambadaAdAlert extends LambadaZenlaVex implements Parcelable {

    /**
     * Parcelable creator required by Android. It rebuilds an alert through the Parcel constructor.
     */
    public static final Creator<LambadaAdAlert> CREATOR = new Creator<LambadaAdAlert>() {
        @Override
        public LambadaAdAlert createFromParcel(Parcel in) {
            return new LambadaAdAlert(in);
        }

        @Override
        public LambadaAdAlert[] newArray(int size) {
            return new LambadaAdAlert[size];
        }
    };

    public LambadaAdAlert(@NonNull AppWatcher appWatcher) {
        super(
                6,
                appWatcher.getPackageName(),
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                appWatcher.getUrls()
        );
    }

    public LambadaAdAlert(Parcel in) {
        super(in);
    }
}
