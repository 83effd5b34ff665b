/*
 * Holds a status code and a list of status messages, built from a JSON object, from a Parcel or
 * from the two values directly. The JSON and Parcel constructors both delegate to the two-value
 * constructor, and the fields are final afterwards. Instances travel between components through
 * CREATOR, which reads fields in exactly the order writeToParcel writes them.
 */
package com.lantavia.zenlavex.cloudcom;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.util.JsonUtils;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class SmsClusteringResponse implements Parcelable {
    public final int statusCode;

    public final String[] statusMessages;

    @NonNull
    public static SmsClusteringResponse createEmpty() {
        // Code 0 with a zero-length array, the same code the JSON constructor falls back to when
        // status_code is absent.
        return new SmsClusteringResponse(0, new String[0]);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String[] getStatusMessages() {
        return statusMessages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SmsClusteringResponse that = (SmsClusteringResponse) o;
        // Messages are compared element by element with Arrays.equals, so two instances parsed
        // from separate but identical JSON are equal.
        return statusCode == that.statusCode && Arrays.equals(statusMessages, that.statusMessages);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(statusCode);
        result = 31 * result + Arrays.hashCode(statusMessages);
        return result;
    }

    @Override
    public @NonNull String toString() {
        return super.toString();
    }

    /* === PARCELABLE === */

    public SmsClusteringResponse(@NonNull JSONObject json) {
        // Reads the same status_code and status_message keys as the base scan response;
        // UrlCheckerResponse builds one of these from its nested sms_c object.
        this(
                json.optInt("status_code", 0),
                JsonUtils.getStringArray(json, "status_message")
        );
    }

    public SmsClusteringResponse(Parcel dest) {
        // Reads an int and then a string array, the order writeToParcel writes them; reordering
        // either side shifts every later read.
        this(dest.readInt(), dest.createStringArray());
    }

    public SmsClusteringResponse(int statusCode, String[] statusMessages) {
        this.statusCode = statusCode;
        this.statusMessages = statusMessages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeStringArray(statusMessages);
    }

    public static final Creator<SmsClusteringResponse> CREATOR = new Creator<SmsClusteringResponse>() {
        @Override
        public SmsClusteringResponse createFromParcel(Parcel in) {
            return new SmsClusteringResponse(in);
        }

        @Override
        public SmsClusteringResponse[] newArray(int size) {
            return new SmsClusteringResponse[size];
        }
    };
}
