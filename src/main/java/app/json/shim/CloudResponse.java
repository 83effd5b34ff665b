package app.json.shim;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON object a cloud endpoint answered with. */
public class CloudResponse extends JSONObject {

    public CloudResponse(@NonNull String json) throws JSONException {
        super(json);
    }
}
