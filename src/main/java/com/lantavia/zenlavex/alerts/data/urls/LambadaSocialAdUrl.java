/*
 * Wraps a URL tied to a watched app, with kind "SOCIAL_MEDIA" and the app's package name as label.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import static java.util.Objects.nonNull;

import androidx.annotation.NonNull;

import app.core.EntityExtractor;

import accessibility.watchers.AppWatcher;

public class LambadaSocialAdUrl extends LambadaUrl {
    @NonNull
    public final AppWatcher ad;

    public LambadaSocialAdUrl(@NonNull AppWatcher ad,
                              @NonNull String url) {
        super(url,
              "SOCIAL_MEDIA",
              ad.getPackageName());
        this.ad = ad;
    }

    public Long cachedHash4;

    @Override
    public synchronized Long getHash() {
        // Cached separately from the base hash. It XORs the base url/kind hash with the label
        // checksum.
        return nonNull(cachedHash4) ? cachedHash4
                                    : (cachedHash4 = super.getHash() ^ EntityExtractor.checksum(getLabel()));
    }
}
