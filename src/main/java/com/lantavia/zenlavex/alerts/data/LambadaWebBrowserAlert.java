/*
 * Defines an alert built around a single social-browser URL, with type code 6. The constructor
 * passes the URL's label up as the alert content, and the base class then looks up a stored note
 * for that label. Reading back from a Parcel relies entirely on the base class constructor.
 */
package com.lantavia.zenlavex.alerts.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

import java.util.Collections;
import java.util.HashSet;

/**
 * Parceling goes through LambadaZenlaVex, so the URL comes back as a plain LambadaUrl.
 */
public class LambadaWebBrowserAlert extends LambadaZenlaVex implements Parcelable {
    public static final Creator<LambadaWebBrowserAlert> CREATOR = new Creator<>() {
        @Override
        public LambadaWebBrowserAlert createFromParcel(Parcel in) {
            return new LambadaWebBrowserAlert(in);
        }

        @Override
        public LambadaWebBrowserAlert[] newArray(int size) {
            return new LambadaWebBrowserAlert[size];
        }
    };

    public LambadaWebBrowserAlert(Parcel in) {
        super(in);
    }

    public LambadaWebBrowserAlert(@NonNull LambadaSocialBrowserUrl url) {
        // The URL set is a new mutable HashSet holding only this one URL. Start and end are set
        // from the wall clock and from elapsed realtime at construction.
        super(6,
              url.getLabel(),
              System.currentTimeMillis(),
              SystemClock.elapsedRealtime(),
              new HashSet<>(Collections.singletonList(url)));
    }
}
