/*
 * Base for scan responses: records whether the response is a placeholder, when it arrived on the
 * elapsed-realtime clock, its status code and messages, a time-to-live and a silent flag.
 * Subclasses pass their JSON or Parcel up first and then read their own fields. Every field is
 * final, but isExpired compares the receipt time with the clock on each call, so its answer
 * changes over time.
 */
package com.lantavia.zenlavex.cloudcom;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.util.JsonUtils;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public abstract class ZenlaVexScanResponse implements Parcelable {
    public final boolean placeholder;

    public final long receivedAtMillis;

    public final int statusCode;
    public final String[] statusMessages;
    public final int ttlSeconds;
    public final boolean silent;

    public ZenlaVexScanResponse(JSONObject json) {
        if (json == null) {
            this.placeholder = true;

            // A placeholder records receipt time 0 with a 300-second TTL, so isExpired returns
            // true once more than 300,000 ms have passed since boot.
            this.receivedAtMillis = 0;
            this.statusCode = 0;
            this.statusMessages = new String[0];
            this.ttlSeconds = 5 * 60;
            this.silent = false;
        } else {
            this.placeholder = false;

            // elapsedRealtime counts milliseconds since boot, including deep sleep, so wall-clock
            // changes do not affect the TTL.
            this.receivedAtMillis = SystemClock.elapsedRealtime();
            this.statusCode = json.optInt("status_code", 0);
            this.statusMessages = JsonUtils.getStringArray(json, "status_message");
            this.ttlSeconds = json.optInt("ttl", 5 * 60);
            this.silent = json.optBoolean("silent", false);
        }
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String[] getStatusMessages() {
        return statusMessages;
    }

    public boolean isExpired() {
        // The no-argument constructor sets ttlSeconds to 0, so its instances never expire; a JSON
        // ttl of 0 has the same effect.
        if (ttlSeconds == 0) {
            // Disregard TTL.
            return false;
        }

        // Example: ttl 300 gives a limit of 300,000 ms, so a response received at 1,000,000 ms
        // expires once elapsedRealtime passes 1,300,000. The 1000L multiplier keeps the product in
        // long arithmetic.
        return SystemClock.elapsedRealtime() - receivedAtMillis > ttlSeconds * 1000L;
    }

    public boolean isSilent() {
        return silent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ZenlaVexScanResponse that = (ZenlaVexScanResponse) o;
        return placeholder == that.placeholder && receivedAtMillis == that.receivedAtMillis && statusCode == that.statusCode && ttlSeconds == that.ttlSeconds && silent == that.silent && Arrays.equals(statusMessages, that.statusMessages);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(placeholder, receivedAtMillis, statusCode, ttlSeconds, silent);
        result = 31 * result + Arrays.hashCode(statusMessages);
        return result;
    }

    @Override
    public @NonNull String toString() {
        return super.toString();
    }

    /* === PARCELABLE === */

    public ZenlaVexScanResponse(@NonNull Parcel parcel) {
        // Reads in the order writeToParcel writes: placeholder byte, receipt time, status code,
        // messages, TTL, silent byte; subclasses read their own fields after this returns.
        this.placeholder = parcel.readByte() != 0;

        this.receivedAtMillis = parcel.readLong();
        this.statusCode = parcel.readInt();
        this.statusMessages = parcel.createStringArray();
        this.ttlSeconds = parcel.readInt();
        this.silent = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeByte((byte) (this.placeholder ? 1 : 0));

        dest.writeLong(this.receivedAtMillis);
        dest.writeInt(this.statusCode);
        dest.writeStringArray(this.statusMessages);
        dest.writeInt(this.ttlSeconds);
        dest.writeByte((byte) (this.silent ? 1 : 0));
    }

    public ZenlaVexScanResponse() {
        this.placeholder = false;

        this.receivedAtMillis = SystemClock.elapsedRealtime();
        this.statusCode = 0;
        this.statusMessages = new String[0];
        this.ttlSeconds = 0;
        this.silent = false;
    }
}
