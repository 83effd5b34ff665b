package app.util;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
	@NonNull
	public static String[] getStringArray(@NonNull JSONObject json, @NonNull String key) {
		final var jsonArray = json.optJSONArray(key);
		if (jsonArray == null) {
			// A missing or non-array key yields an empty array, never null.
			return new String[0];
		}

		final var result = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			// Entries that are not strings are converted to text.
			result[i] = jsonArray.optString(i, "");
		}

		return result;
	}

	public static JSONObject parseJson(String value) {
		if (value == null) {
			return null;
		}

		// Any parse failure returns null, the same as a null input.
		try {
			return new JSONObject(value);
		} catch (Exception ignored) {

		}

		return null;
	}
}
