/*
 * Defines the common base for alerts: a type code, content text, an optional note, a read flag, a
 * time range from the parent class, and a set of URLs. The Parcel constructor and writeToParcel
 * use the same field order, and both go through writeUrls and readUrls for the URL set. The
 * shorter constructors fill in defaults and delegate down to the seven-argument one. Whether every
 * URL is clean is decided per URL by LambadaUrl.isClean.
 */
package com.lantavia.zenlavex.alerts.data;

import static java.util.Objects.nonNull;

import alerting.AlertNoteProvider;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import util.range.TimeRange;

public abstract class LambadaZenlaVex extends TimeRange implements Parcelable {
    public final int type;

    @NonNull
    public final String content;

    @NonNull
    public final Set<LambadaUrl> urls;

    @Nullable
    public String note;

    public boolean read;

    /**
     * Returns x unless it is null. Passing null as y lets a missing note stay null.
     */
    private static String firstNonNull(String x, String y) {
        return nonNull(x) ? x : y;
    }

    /**
     * Writes the element count before the typed array, because readUrls needs the count first to
     * size its array.
     */
    public static void writeUrls(@NonNull Parcel out,
                                 @NonNull Set<LambadaUrl> urls) {
        final var array = urls.toArray(new LambadaUrl[0]);

        out.writeInt(array.length);
        out.writeTypedArray(array, 0);
    }

    /**
     * Every element is rebuilt by LambadaUrl.CREATOR. Entries that are equal by LambadaUrl.equals
     * collapse into one in the resulting HashSet.
     */
    public static Set<LambadaUrl> readUrls(@NonNull Parcel in) {
        final var array = new LambadaUrl[in.readInt()];
        in.readTypedArray(array, LambadaUrl.CREATOR);
        return new HashSet<>(Arrays.asList(array));
    }

    public LambadaZenlaVex(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in write order: type,
        // content, note, read, start, end, urls. A null content becomes "", while a null note
        // stays null.
        this(in.readInt(),
             firstNonNull(in.readString(), ""),
             firstNonNull(in.readString(), null),
             in.readByte() != 0,
             in.readLong(),
             in.readLong(),
             readUrls(in));
    }

    public LambadaZenlaVex(int type,
                            @NonNull String content,
                            long start,
                            long end,
                            @NonNull Set<LambadaUrl> urls) {
        // The note is looked up by content through AlertNoteProvider, and a new alert always
        // starts unread.
        this(type,
             content,
             AlertNoteProvider.getInstance().getNote(content),
             false,
             start,
             end,
             urls);
    }

    public LambadaZenlaVex(int type,
                            @NonNull String content) {
        // Uses the current time for the range and an empty URL set, so allUrlsClean returns true
        // for such an alert.
        this(type,
             content,
             System.currentTimeMillis(),
             SystemClock.elapsedRealtime(),
             new HashSet<>());
    }

    public LambadaZenlaVex(int type,
                            @NonNull String content,
                            @Nullable String note,
                            boolean read,
                            long start,
                            long end,
                            @NonNull Set<LambadaUrl> urls) {
        super(start, end);
        this.type = type;
        this.content = content;
        this.note = note;
        this.read = read;
        this.urls = urls;
    }

    @Nullable
    public String getNote() {
        return note;
    }

    @NonNull
    public String getContent() {
        return content;
    }

    public final int getType() {
        return type;
    }

    @NonNull
    public Set<LambadaUrl> getUrls() {
        // Returns a copy, so callers cannot add or remove URLs in the alert's own set.
        return new HashSet<>(urls);
    }

    /**
     * Returns false as soon as any non-null URL reports not clean. Null entries are skipped, and
     * an empty set counts as clean.
     */
    public boolean allUrlsClean() {
        if (urls.isEmpty()) {
            return true;
        }

        for (LambadaUrl url : urls) {
            if (nonNull(url) && !url.isClean()) {
                return false;
            }
        }
        return true;
    }

    public boolean isRead() {
        return read;
    }

    public void setNote(@NonNull String note) {
        this.note = note;
    }

    public void markRead() {
        read = true;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints only the numeric type, for example "6" for a web browser alert.
        return Integer.toString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest,
                              int flags) {
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeString(note);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeLong(getStart());
        dest.writeLong(getEnd());
        // writeUrls must be the last write, matching readUrls as the last read in the Parcel
        // constructor.
        writeUrls(dest, urls);
    }
}
