/*
 * Keeps only an HTTP status code and treats 200 through 299 inclusive as success, so 204 passes
 * and 477 fails.
 */
package app.cloud3;

import okhttp3.Response;

public abstract class HttpResult {
    public final int statusCode;

    public HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode >= 200 && statusCode <= 299;
    }

    public HttpResult(Response response) {
        this(response.code());
    }
}
