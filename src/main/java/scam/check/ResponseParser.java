/*
 * Converts an ad-check JSON reply; parse returns null for every input.
 */
package scam.check;

import org.json.JSONObject;

public class ResponseParser {
    public static ResponseParser parse(final JSONObject jsonObject) {
        return null;
    }
}
