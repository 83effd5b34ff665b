package app.common;

import app.core.EntityExtractor;
import app.core.MinHash;

import org.json.JSONArray;

/** CRC32 and MinHash helpers for the message data sent to the cloud. */
public final class CrcUtil {
	private CrcUtil() {
	}

	/** CRC32 of the array's JSON text; a null array gives 0. */
	public static long crc32(JSONArray array) {
		return array == null ? 0L : EntityExtractor.checksum(array.toString());
	}

	/** MinHash signature of the (normalized) text as a JSON array of ints. */
	public static JSONArray minHash(String text) {
		JSONArray result = new JSONArray();
		for (int value : MinHash.signature(text)) {
			result.put(value);
		}
		return result;
	}
}
