/*
 * Holds one URL with its kind, label, check status, optional checker response and a lazily
 * computed hash, and serves as the base for the source-specific URL classes. A checker response
 * goes in through storeResponse, which sets status and decides isClean. Parceling writes url,
 * kind, label, hash, response and status, and the Parcel constructor reads them back in that
 * order. Equality and hashCode cover url, label, kind, status and response, but not the cached
 * hash.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import alerting.AlertRequest;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.cloudcom.ZenlaVexScanResponse;
import com.lantavia.zenlavex.cloudcom.UrlCheckerResponse;

import app.core.EntityExtractor;

import java.util.Objects;

import app.logging.LmbLogger;

public class LambadaUrl implements Parcelable {
    /**
     * Always rebuilds a base LambadaUrl, so subclass fields such as the source message are not
     * restored.
     */
    public static final Creator<LambadaUrl> CREATOR = new Creator<>() {
        @Override
        public LambadaUrl createFromParcel(Parcel in) {
            return new LambadaUrl(in);
        }

        @Override
        public LambadaUrl[] newArray(int size) {
            return new LambadaUrl[size];
        }
    };

    @NonNull
    public final String url;

    public final String label;

    @NonNull
    public String kind;

    /**
     * -1 means no result yet. storeResponse sets it to 1 for a placeholder response and to 0 for a
     * real one.
     */
    public int status = -1;

    public static String firstNonNull(String x, String y) {
        return nonNull(x) ? x : y;
    }

    public LambadaUrl(Parcel in) {
        // A missing kind falls back to "NOTIFICATION", and a missing url or label falls back to
        // "".
        this(firstNonNull(in.readString(), ""),
             firstNonNull(in.readString(), "NOTIFICATION"),
             firstNonNull(in.readString(), ""));

        // -1 is written for a hash that was never computed
        final long hash = in.readLong();
        if (hash != -1L) {
            // A stored hash equal to -1 cannot be told apart from the marker, so it is left unset
            // and computed again on the next getHash.
            cachedHash = hash;
        }
        final var cr = (UrlCheckerResponse) in.readParcelable(UrlCheckerResponse.class.getClassLoader());
        if (nonNull(cr)) {
            storeResponse(cr);
        }
        // Runs after storeResponse, so the status that was written to the Parcel overrides the 0
        // that storeResponse just set.
        setStatus(in.readInt());
    }

    public LambadaUrl(@NonNull String url,
                      @NonNull String kind,
                      String label) {
        this.url = url;
        this.label = label;
        this.kind = kind;
    }

    public final LmbLogger idGenerator = LmbLogger.getInstance();

    /**
     * Set once per instance from the logger during construction. It is not part of equals,
     * hashCode or the Parcel data.
     */
    public final String generatedId = idGenerator.getTag(this);

    public Long cachedHash;

    public synchronized Long getHash() {
        return nonNull(cachedHash) ? cachedHash
                                   : (cachedHash = EntityExtractor.checksum(url) ^ EntityExtractor.checksum(kind));
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    public int getStatus() {
        return status;
    }

    @NonNull
    public String getKind() {
        return kind;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // An instanceof check is used, so a subclass instance can equal a plain LambadaUrl with
        // the same url, label, kind, status and response.
        if (!(o instanceof LambadaUrl)) {
            return false;
        }
        final var that = (LambadaUrl) o;
        return Objects.equals(getUrl(), that.getUrl()) &&
               Objects.equals(getLabel(), that.getLabel()) && Objects.equals(getKind(), that.getKind()) &&
               getStatus() == that.getStatus() && Objects.equals(getCheckerResponse(), that.getCheckerResponse());
    }

    public UrlCheckerResponse getCheckerResponse() {
        return checkerResponse;
    }

    public boolean isSocialMediaUi() {
        return isSocialMediaUiKind(kind);
    }

    public final boolean isSocialMediaUiKind(@NonNull String kind) {
        return "SOCIAL_MEDIA_UI_RECEIVED".equals(kind) || "SOCIAL_MEDIA_UI_SENT".equals(kind) ||
               "SOCIAL_MEDIA_UI_UNKNOWN".equals(kind);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects get equal hash codes.
        return Objects.hash(url,
                            label,
                            kind,
                            status,
                            checkerResponse);
    }

    public boolean isClean() {
        final ZenlaVexScanResponse response = checkerResponse;
        // Also true after a placeholder response, because storeResponse does not keep
        // placeholders. Only a kept response with a non-zero status code makes the URL not clean.
        return isNull(response) || response.getStatusCode() == 0;
    }

    public boolean isNotification() {
        return isNotificationKind(kind);
    }

    public final boolean isNotificationKind(@NonNull String kind) {
        return "NOTIFICATION".equals(kind);
    }

    public boolean isSms() {
        return isSmsKind(kind);
    }

    public final boolean isSmsKind(@NonNull String kind) {
        return ("SMS_RECEIVED".equals(kind) || "SMS_SENT".equals(kind));
    }

    public boolean isSocialMedia() {
        return isSocialMediaKind(kind);
    }

    public final boolean isSocialMediaKind(@NonNull String kind) {
        return "SOCIAL_MEDIA".equals(kind);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * A placeholder marks the status as 1 and does not replace any earlier response. A real
     * response sets status 0 and is kept for isClean and equals.
     */
    public final void storeResponse(@NonNull UrlCheckerResponse response) {
        if (response.isPlaceholder()) {
            status = 1;
        } else {
            status = 0;
            this.checkerResponse = response;
        }
    }

    public void applyResponse(@NonNull UrlCheckerResponse response,
                              @NonNull AlertRequest req) {
        // The response is stored on this URL before it is handed to the request.
        storeResponse(response);
        req.onResponse(response);
    }

    public UrlCheckerResponse checkerResponse;

    @Override
    @NonNull
    public String toString() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest,
                              int flags) {
        dest.writeString(url);
        dest.writeString(kind);
        dest.writeString(label);
        final Long hash = cachedHash;
        // -1 marks a hash that was never computed, matching the check in the Parcel constructor.
        dest.writeLong(nonNull(hash) ? hash : -1L);
        // A null response is written as null, and the Parcel constructor's nonNull check skips it
        // on read.
        dest.writeParcelable(checkerResponse,
                             flags);
        dest.writeInt(status);
    }
}
