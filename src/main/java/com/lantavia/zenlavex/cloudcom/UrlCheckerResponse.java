/*
 * Extends the shared scan response with URL verdict data: a category list, grey-domain and ignore
 * flags, two key-presence flags, a document id and an optional nested SMS clustering result. The
 * JSON constructor lets the base class fill status, TTL and placeholder state first, then reads
 * this class's keys, and null JSON yields an empty placeholder verdict. Parcelling writes the base
 * fields and then this class's fields, and the Parcel constructor reads them back in the same
 * order by calling super(parcel) first.
 */
package com.lantavia.zenlavex.cloudcom;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.JsonUtils;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class UrlCheckerResponse extends ZenlaVexScanResponse implements Parcelable {
    public final String[] categories;

    public final boolean domainGrey;

    public final String appCategory;

    public final boolean ignored;

    public final boolean sndtFlag;

    public final boolean sndnrFlag;

    @Nullable
    public final String documentId;

    @Nullable
    public final SmsClusteringResponse smsClustering;

    @NonNull
    @Deprecated
    public static UrlCheckerResponse createEmpty() {
        // Unlike new UrlCheckerResponse(null), the no-argument constructor leaves placeholder
        // false and ttlSeconds 0, so the result never expires and isDangerous is false only
        // because its category list is empty.
        return new UrlCheckerResponse();
    }

    @NonNull
    @Deprecated
    public static UrlCheckerResponse fromJson(JSONObject json) {
        return new UrlCheckerResponse(json);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UrlCheckerResponse that = (UrlCheckerResponse) o;
        // Categories compare element by element; the base check includes receivedAtMillis, so two
        // parses of the same JSON at different times are not equal.
        return domainGrey == that.domainGrey && ignored == that.ignored && sndtFlag == that.sndtFlag && sndnrFlag == that.sndnrFlag && Arrays.equals(categories, that.categories) && Objects.equals(appCategory, that.appCategory) && Objects.equals(documentId, that.documentId);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Objects.hash(domainGrey, ignored, sndtFlag, sndnrFlag, appCategory, documentId);
        result = 31 * result + Arrays.hashCode(categories);
        return result;
    }

    /** A real response that puts the URL in at least one category. */
    public boolean isDangerous() {
        return !isPlaceholder() && categories.length > 0;
    }

    public boolean isDomainGrey() {
        return domainGrey;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public boolean hasSndt() {
        return sndtFlag;
    }

    public boolean hasSndnr() {
        return sndnrFlag;
    }

    public String[] getCategories() {
        return categories;
    }

    public String getAppCategory() {
        return appCategory;
    }

    @Nullable
    public String getDocumentId() {
        return documentId;
    }

    @Nullable
    public SmsClusteringResponse getSmsClustering() {
        return smsClustering;
    }

    @Override
    public @NonNull String toString() {
        return super.toString();
    }

    /* === PARCELABLE === */

    public UrlCheckerResponse(JSONObject json) {
        // Must run first: the base constructor sets placeholder, receipt time, status and TTL, and
        // treats null JSON as a placeholder.
        super(json);

        // Null JSON gives the same field values as the no-argument constructor, but the base class
        // marks it as a placeholder with a five-minute TTL.
        if (json == null) {
            this.categories = new String[0];
            this.domainGrey = false;
            this.appCategory = "";
            this.ignored = false;
            this.sndtFlag = false;
            this.sndnrFlag = false;
            this.documentId = null;
            this.smsClustering = null;
        } else {
            this.categories = JsonUtils.getStringArray(json, "categories");
            this.domainGrey = json.optBoolean("domain_grey", false);
            this.appCategory = json.optString("app_category", "");
            // These three flags record only whether the key exists and never read its value, so
            // {"ignore": false} still sets ignored to true.
            this.ignored = json.has("ignore");
            this.sndtFlag = json.has("sndt");
            this.sndnrFlag = json.has("sndnr");
            // optString without a fallback returns an empty string when _id is absent, so
            // documentId is null only on the null-JSON and no-argument paths.
            this.documentId = json.optString("_id");

            JSONObject smsClusterJson = json.optJSONObject("sms_c");
            // The nested sms_c object is parsed with the same status keys as the top level; a
            // missing key or a value that is not an object leaves smsClustering null.
            this.smsClustering = (smsClusterJson != null) ? new SmsClusteringResponse(smsClusterJson) : null;
        }
    }

    public UrlCheckerResponse(@NonNull Parcel parcel) {
        // Base fields come first in the parcel, so super(parcel) must read them before this class
        // reads its own.
        super(parcel);

        this.categories = parcel.createStringArray();
        // Booleans travel as single bytes, 1 for true and 0 for false, matching writeToParcel.
        this.domainGrey = parcel.readByte() != 0;
        this.appCategory = parcel.readString();
        this.ignored = parcel.readByte() != 0;
        this.sndtFlag = parcel.readByte() != 0;
        this.sndnrFlag = parcel.readByte() != 0;
        this.documentId = parcel.readString();

        // The clustering response is carried as a Parcelable; null stays null.
        this.smsClustering = parcel.readParcelable(SmsClusteringResponse.class.getClassLoader());
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes the base fields first; the order below must stay in step with the Parcel
        // constructor, since any mismatch shifts every following read.
        super.writeToParcel(dest, flags);

        dest.writeStringArray(this.categories);
        dest.writeByte((byte) (this.domainGrey ? 1 : 0));
        dest.writeString(this.appCategory);
        dest.writeByte((byte) (this.ignored ? 1 : 0));
        dest.writeByte((byte) (this.sndtFlag ? 1 : 0));
        dest.writeByte((byte) (this.sndnrFlag ? 1 : 0));
        dest.writeString(this.documentId);
        // A null clustering response is written as null, and the Parcel constructor reads it back
        // as null.
        dest.writeParcelable(smsClustering, flags);
    }

    public static final Creator<UrlCheckerResponse> CREATOR = new Creator<UrlCheckerResponse>() {
        @Override
        public UrlCheckerResponse createFromParcel(Parcel in) {
            return new UrlCheckerResponse(in);
        }

        @Override
        public UrlCheckerResponse[] newArray(int size) {
            return new UrlCheckerResponse[size];
        }
    };

    public UrlCheckerResponse() {
        super();

        this.categories = new String[0];
        this.domainGrey = false;
        this.appCategory = "";
        this.ignored = false;
        this.sndtFlag = false;
        this.sndnrFlag = false;
        this.documentId = null;
        this.smsClustering = null;
    }
}
