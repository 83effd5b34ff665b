/*
 * SMS alert data, type code 0. It records direction, SIM slot, sender, text, a flag and a
 * clustering result that starts empty and can be replaced later with setClustering. The Parcel
 * constructor reads fields in the order writeToParcel writes them, after the base class's fields.
 * Missing strings are replaced with defaults when read back.
 */
package com.lantavia.zenlavex.alerts.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Telephony.Sms;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSmsUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;
import com.lantavia.zenlavex.cloudcom.SmsClusteringResponse;

import java.util.HashSet;

import app.alerts.AlertFactory;
import sms.SmsMessage2;

public class LambadaSMSAlert extends LambadaZenlaVex implements Parcelable {

    public static final Creator<LambadaSMSAlert> CREATOR = new Creator<LambadaSMSAlert>() {
        @Override
        public LambadaSMSAlert createFromParcel(Parcel in) {
            return new LambadaSMSAlert(in);
        }

        @Override
        public LambadaSMSAlert[] newArray(int size) {
            return new LambadaSMSAlert[size];
        }
    };

    @NonNull
    private final String type3;

    private final int simSlot;

    @NonNull
    private final String sender;
    @NonNull
    private final String text;

    private final boolean flagged;

    @NonNull
    private SmsClusteringResponse clustering;

    public LambadaSMSAlert(@NonNull SmsMessage2 msg) {

        // A null source package becomes "". Both the message time and elapsed realtime go to the
        // base class.
        super(
                0,
                firstNonNull(msg.getSourcePackage(), ""),
                msg.getTimestamp(),
                SystemClock.elapsedRealtime(),
                buildUrls(msg));

        // SMS type
        if (msg.getDirection() == Sms.MESSAGE_TYPE_INBOX)
            this.type3 = "SMS_RECEIVED";
        else
            this.type3 = "SMS_SENT";

        // SimSlot, Sender ID and Message content
        this.simSlot = msg.getSimSlot();
        this.sender = msg.getSender();
        this.text = msg.getText();
        // Starts as an empty response, so isClustered stays false until setClustering supplies a
        // nonzero status code.
        this.clustering = SmsClusteringResponse.createEmpty();

        // Only messages that implement AlertFactory carry a flag. All others are unflagged.
        if (msg instanceof AlertFactory) {
            AlertFactory lmsg = (AlertFactory) msg;
            this.flagged = lmsg.isFlagged();
        } else {
            this.flagged = false;
        }
    }

    public LambadaSMSAlert(Parcel in) {
        super(in);
        // Null strings from the parcel fall back to "SMS_RECEIVED" or "", to match the @NonNull
        // fields.
        this.type3 = firstNonNull(in.readString(), "SMS_RECEIVED");
        this.simSlot = in.readInt();
        this.sender = firstNonNull(in.readString(), "");
        this.text = firstNonNull(in.readString(), "");
        this.flagged = in.readByte() != 0;
        // The clustering payload comes last, in the same place writeToParcel writes it.
        this.clustering = SmsClusteringResponse.CREATOR.createFromParcel(in);
    }

    /**
     * Returns v1 unless it is null, so firstNonNull(null, "") gives "".
     */
    static String firstNonNull(String v1, String v2) {
        return (v1 != null) ? v1 : v2;
    }

    @NonNull
    private static HashSet<LambadaUrl> buildUrls(@NonNull SmsMessage2 message) {
        HashSet<LambadaUrl> urls = new HashSet<>();
        for (String s : message.getUrls()) {
            LambadaSmsUrl u = new LambadaSmsUrl(message, s);
            urls.add(u);
        }

        return urls;
    }

    public boolean allUrlsClean() {
        return super.allUrlsClean();
    }

    public int getSimSlot() {
        return this.simSlot;
    }

    @NonNull
    public String getText() {
        return this.text;
    }

    @NonNull
    public String getSender() {
        return this.sender;
    }

    @NonNull
    public SmsClusteringResponse getClustering() {
        return this.clustering;
    }

    @NonNull
    public String getType3() {
        return this.type3;
    }

    /**
     * A status code of 0, which is what an empty clustering response is expected to carry, means
     * not clustered.
     */
    public boolean isClustered() {
        return this.clustering != null
                && this.clustering.getStatusCode() != 0;
    }

    @NonNull
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setClustering(@NonNull SmsClusteringResponse clustering) {
        this.clustering = clustering;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type3);
        dest.writeInt(simSlot);
        dest.writeString(sender);
        dest.writeString(text);
        dest.writeByte((byte) (flagged ? 1 : 0));
        this.clustering.writeToParcel(dest, flags);
    }
}
