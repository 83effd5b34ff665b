package com.lantavia.zenlavex.cloudcom;

import org.json.JSONObject;

/**
 * Cloud response to a phone-number check. It carries only the common scan-response fields.
 */
public class PhoneCheckerResponse extends ZenlaVexScanResponse {
    /** Empty response, used when no request was built. */
    public PhoneCheckerResponse() {
        super();
    }

    /** A null json gives a placeholder. */
    public PhoneCheckerResponse(JSONObject json) {
        super(json);
    }
}
