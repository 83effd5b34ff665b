package com.lantavia.zenlavex.alerts.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import chat.source.ChatMessage;
import chat.source.TextHolder;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialMessageUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import app.errors.ExceptionReporter;

import java.util.HashSet;

/**
 * Chat alert data with type code 4, built either from a TextHolder or from a ChatMessage. It adds
 * one string, type2, which holds "CHAT_APP_FG" for a foreground chat text or a send/receive
 * direction label for a message. Parcel writing appends type2 after the base fields, and the
 * Parcel constructor reads it back in the same order.
 */
public class LambadaBelbeDexAlert extends LambadaZenlaVex implements Parcelable {

    public static final Creator<LambadaBelbeDexAlert> CREATOR = new Creator<LambadaBelbeDexAlert>() {
        @Override
        public LambadaBelbeDexAlert createFromParcel(Parcel in) {
            return new LambadaBelbeDexAlert(in);
        }

        @Override
        public LambadaBelbeDexAlert[] newArray(int size) {
            return new LambadaBelbeDexAlert[size];
        }
    };
    private final String type2;

    /**
     * Uses the base constructor that takes only the type code and text, so no package, timestamps
     * or URLs are set here.
     */
    public LambadaBelbeDexAlert(@NonNull TextHolder textHolder) {
        super(4, textHolder.getText());

        this.type2 = "CHAT_APP_FG";
    }

    public LambadaBelbeDexAlert(@NonNull ChatMessage message) {
        super(4,
                message.getSourcePackage(),
                message.getTimestamp(),
                SystemClock.elapsedRealtime(),
                buildUrls(message));

        this.type2 = resolveMessageType(message);
    }

    public LambadaBelbeDexAlert(Parcel in) {
        super(in);
        // Must be read after super(in), because writeToParcel writes type2 after the base fields.
        this.type2 = in.readString();
    }

    @NonNull
    private static HashSet<LambadaUrl> buildUrls(@NonNull ChatMessage message) {
        HashSet<LambadaUrl> urls = new HashSet<>();
        for (String s : message.getUrls()) {
            LambadaSocialMessageUrl u = new LambadaSocialMessageUrl(message, s);
            urls.add(u);
        }

        return urls;
    }

    public String getType2() { return type2; }

    @NonNull
    private String resolveMessageType(@NonNull ChatMessage message) {
        String direction;
        switch (message.getDirection()) {
            case 0:
                direction = "CHAT_MSG_RECEIVED";
                break;

            case 1:
                direction = "CHAT_MSG_SENT";
                break;

            case 2:
                direction = "CHAT_MSG_UNKNOWN";
                break;

            default:
                ExceptionReporter.getInstance().handleException(
                        new IllegalArgumentException("type: " + message.getDirection())
                );

                direction = "CHAT_MSG_UNKNOWN";
                break;
        }

        return direction;
    }

    @NonNull
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type2);
    }
}
