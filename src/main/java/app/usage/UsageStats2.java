package app.usage;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app's usage figures as sent in a stats report's "fs" array.
 */
public interface UsageStats2 {
    @NonNull
    JSONObject toJson() throws JSONException;
}
