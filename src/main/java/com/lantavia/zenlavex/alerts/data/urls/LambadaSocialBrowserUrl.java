/*
 * Wraps a URL seen in a social or browser context, with kind "SOCIAL_MEDIA" and a caller-given
 * label. Each instance carries a UUID and a timestamp, and LambadaWebBrowserAlert builds its alert
 * from one of these.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import static java.util.Objects.nonNull;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.core.EntityExtractor;

import java.util.UUID;

public class LambadaSocialBrowserUrl extends LambadaUrl {
    /**
     * When the two-argument constructor is used, this timestamp comes from elapsed realtime since
     * boot, not from wall-clock time.
     */
    public final long timestamp;
    public final UUID uuid;

    public LambadaSocialBrowserUrl(@NonNull String label,
                                   @NonNull String url,
                                   @NonNull UUID uuid,
                                   long timestamp) {
        super(url,
              "SOCIAL_MEDIA",
              label);
        this.uuid = uuid;
        this.timestamp = timestamp;
    }

    public LambadaSocialBrowserUrl(@NonNull String label,
                                   @NonNull String url) {
        // A fresh random UUID gives each instance a distinct id even when label and url repeat.
        this(label,
             url,
             UUID.randomUUID(),
             SystemClock.elapsedRealtime());
    }

    public Long cachedHash5;

    @Override
    public synchronized Long getHash() {
        // XORs the base url/kind hash with the label checksum and caches the result in
        // cachedHash5.
        return nonNull(cachedHash5) ? cachedHash5
                                    : (cachedHash5 = super.getHash() ^ EntityExtractor.checksum(getLabel()));
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    public UUID getUuid() {
        return uuid;
    }
}
