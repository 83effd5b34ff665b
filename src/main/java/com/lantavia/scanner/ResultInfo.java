package com.lantavia.scanner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Verdict of one scanned item. sPackage is the package name of an installed app or the path of a
 * file; result is 0 when clean, 1 malware, 2/4/8 other threat kinds, negative on an error.
 */
public class ResultInfo implements Parcelable, Serializable {
    public String sPackage;
    public String sPath;
    public int result;
    public String sThreatName;
    /** Set by the engine when the file should be uploaded for analysis. */
    public boolean snd;
    public String bundleId;
    /** Not serialized; carried through a Parcel as its JSON text. */
    public transient JSONObject metaInformation;
    public boolean scanSplits;
    public boolean forceFinalDetection;

    public ResultInfo() {
    }

    protected ResultInfo(Parcel in) {
        sPackage = in.readString();
        sPath = in.readString();
        result = in.readInt();
        sThreatName = in.readString();
        snd = in.readInt() != 0;
        bundleId = in.readString();
        String meta = in.readString();
        if (meta != null) {
            try {
                metaInformation = new JSONObject(meta);
            } catch (JSONException ignored) {
                metaInformation = null;
            }
        }
        scanSplits = in.readInt() != 0;
        forceFinalDetection = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sPackage);
        dest.writeString(sPath);
        dest.writeInt(result);
        dest.writeString(sThreatName);
        dest.writeInt(snd ? 1 : 0);
        dest.writeString(bundleId);
        dest.writeString(metaInformation != null ? metaInformation.toString() : null);
        dest.writeInt(scanSplits ? 1 : 0);
        dest.writeInt(forceFinalDetection ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultInfo> CREATOR = new Creator<ResultInfo>() {
        @Override
        public ResultInfo createFromParcel(Parcel in) {
            return new ResultInfo(in);
        }

        @Override
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "ResultInfo{sPackage=" + sPackage + ", sPath=" + sPath + ", result=" + result
                + ", sThreatName=" + sThreatName + "}";
    }
}
