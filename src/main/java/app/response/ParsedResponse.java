/*
 * Wraps an OkHttp response and, only for successful responses that have a body, parses the body
 * text into a CloudResponse kept as errorDetail; in every other case errorDetail stays null. A
 * second constructor skips parsing and takes an int for HttpResult plus a ready CloudResponse.
 */
package app.response;

import java.io.IOException;

import app.errors.ExceptionReporter;

import app.json.shim.CloudResponse;

import org.json.JSONException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import app.cloud3.HttpResult;

public class ParsedResponse extends HttpResult {
    public final CloudResponse errorDetail;

    public ParsedResponse(Response httpResponse) {
        super(httpResponse);
        ResponseBody body = httpResponse.body();
        CloudResponse cloudResponse = null;
        // isSuccessful covers status codes 200 to 299; other responses are never parsed here.
        if (body != null && httpResponse.isSuccessful()) {
            try {
                // body.string() reads and closes the whole body, so it cannot be read again
                // afterwards; an IOException or JSONException is reported and leaves errorDetail
                // null.
                cloudResponse = new CloudResponse(body.string());
            } catch (IOException | JSONException e) {
                ExceptionReporter.getInstance().handleException(e);
            }
        }
        // Assigned once after the try, so the final field is set on every path.
        this.errorDetail = cloudResponse;
    }

    public CloudResponse getErrorDetail() {
        return this.errorDetail;
    }

    public ParsedResponse(int i, CloudResponse cloudResponse) {
        super(i);
        this.errorDetail = cloudResponse;
    }
}
