package app.message;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMerger {
	/**
	 * Merges JSON objects into a new merged JSON object.
	 *
	 * @param jsonObjects The JSON object array to be merged.
	 * @return A new JSON object containing all elements from the parameters.
	 * @throws JSONException If a JSON processing error occurs.
	 */
	public static JSONObject mergeJson(JSONObject... jsonObjects) throws JSONException {
		// Later objects overwrite earlier keys, and null arguments are skipped. Values are shared
		// with the sources, not copied.
		JSONObject mergedJson = new JSONObject();

		for (JSONObject jsonObject : jsonObjects) {
			if (jsonObject == null) {
				continue;
			}
			Iterator<String> iKey = jsonObject.keys();
			while (iKey.hasNext()) {
				String key = iKey.next();
				mergedJson.put(key, jsonObject.opt(key));
			}
		}

		return mergedJson;
	}
}
