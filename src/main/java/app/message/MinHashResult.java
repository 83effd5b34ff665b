package app.message;

import app.common.CrcUtil;

import org.json.JSONArray;

public class MinHashResult {
	public final JSONArray minHashArray;
	public final long minHashCrc;

	public MinHashResult() {
		this(null);
	}

	/** Returns the CRC32 checksum of the sequence. */
	public long getMinHashCrc() {
		return minHashCrc;
	}

	/** Returns the MinHash in json format */
	public JSONArray getMinHashArray() {
		return minHashArray;
	}

	/**
	 * A null or empty input gives a null array and CRC 0, so callers skip the min-hash keys.
	 */
	public MinHashResult(String diglett) {
		if (diglett == null || diglett.isEmpty()) {
			minHashArray = null;
			minHashCrc = 0L;
			return;
		}
		minHashArray = CrcUtil.minHash(diglett);
		minHashCrc = CrcUtil.crc32(minHashArray);
	}
}
