/*
 * Alert data for a posted notification, type code 1. Its URLs come from the notification's links,
 * each with its link flags, and it copies the notification id, texts, creation time and flags
 * value into its own fields. The Parcel constructor and writeToParcel handle these fields in the
 * same order after the base class's fields.
 */
package com.lantavia.zenlavex.alerts.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaNotificationUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import app.errors.ExceptionReporter;

import java.util.HashSet;
import java.util.Map;

import notification.NotificationInfo;

public class LambadaNotificationAlert extends LambadaZenlaVex implements Parcelable {

    public static final Creator<LambadaNotificationAlert> CREATOR = new Creator<LambadaNotificationAlert>() {
        @Override
        public LambadaNotificationAlert createFromParcel(Parcel in) {
            return new LambadaNotificationAlert(in);
        }

        @Override
        public LambadaNotificationAlert[] newArray(int size) {
            return new LambadaNotificationAlert[size];
        }
    };
    /**
     * Notification id from getNotificationId.
     */
    private final int code;

    private final String title;

    private final String body;
    private final String bigText;

    private final String subtitle;
    /**
     * Same creation time that is passed to the base constructor.
     */
    private final long timestamp;
    /**
     * Filled from the notification's getFlags value.
     */
    private final int count;

    public LambadaNotificationAlert(NotificationInfo info) {
        super(
                1,
                info.getPackageName() != null ? info.getPackageName() : "",
                info.getCreationTime(),
                SystemClock.elapsedRealtime(),
                buildUrls(info));

        this.code = info.getNotificationId();
        this.title = info.getTitle();
        this.body = info.getText();
        this.bigText = info.getBigText();
        this.subtitle = info.getSubText();
        this.timestamp = info.getCreationTime();
        this.count = info.getFlags();
    }

    public LambadaNotificationAlert(Parcel in) {
        super(in);
        // Read order must match writeToParcel exactly: int, four strings, long, int.
        code = in.readInt();
        title = in.readString();
        body = in.readString();
        bigText = in.readString();
        subtitle = in.readString();
        timestamp = in.readLong();
        count = in.readInt();
    }

    @NonNull
    private static HashSet<LambadaUrl> buildUrls(@NonNull NotificationInfo info) {
        HashSet<LambadaUrl> urls = new HashSet<>();
        Map<String, Integer> urlMap = info.getLinkFlagsCopy();
        for (String s: urlMap.keySet()) {
            Integer flags = urlMap.get(s);
            if (flags == null) {
                flags = -1;
                ExceptionReporter.getInstance().handleException(new NullPointerException());
            }

            LambadaNotificationUrl url = new LambadaNotificationUrl(info, s, flags);
            urls.add(url);
        }

        return urls;
    }

    public String getBigText() {
        return bigText;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public int getCode() {
        return code;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    @NonNull
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(code);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(bigText);
        dest.writeString(subtitle);
        dest.writeLong(timestamp);
        dest.writeInt(count);
    }
}
