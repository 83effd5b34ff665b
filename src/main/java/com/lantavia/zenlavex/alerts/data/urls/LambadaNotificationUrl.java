/*
 * Wraps a URL found in a notification, keeping the notification source, the link's position, and
 * the notification title as body. The kind is always "NOTIFICATION", and the label is the source's
 * package name.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import static java.util.Objects.nonNull;

import androidx.annotation.NonNull;

import app.core.EntityExtractor;

import notification.NotificationInfo;

public class LambadaNotificationUrl extends LambadaUrl {
    public final boolean flagged;

    @NonNull
    public final NotificationInfo source;

    public final int position;

    public final String body;

    public LambadaNotificationUrl(@NonNull NotificationInfo source,
                                  @NonNull String url,
                                  int position) {
        super(url,
              "NOTIFICATION",
              source.getPackageName());
        body = source.getTitle();
        this.source = source;
        // flagged copies whether the source is an SMS app.
        this.flagged = source.isSmsApp();
        this.position = position;
    }

    public Long cachedHash2;

    @Override
    public synchronized Long getHash() {
        // Caches its own hash separately from the base cachedHash. It mixes the base url/kind hash
        // with a checksum of the label by XOR, so two identical URLs from different packages hash
        // differently.
        return nonNull(cachedHash2) ? cachedHash2
                                    : (cachedHash2 = super.getHash() ^ EntityExtractor.checksum(getLabel()));
    }

    public int getPosition() {
        return position;
    }
}
