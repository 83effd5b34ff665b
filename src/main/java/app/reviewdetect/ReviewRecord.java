package app.reviewdetect;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A detected app page: its timestamp and real time, the page language, the
 * app label and the developer name.
 */
public interface ReviewRecord {
    long getTimestamp();

    long getRealTime();

    @NonNull
    JSONObject toJson() throws JSONException;

    @NonNull
    String getLanguage();

    @NonNull
    String getAppLabel();

    @NonNull
    String getDev();
}
