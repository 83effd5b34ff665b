package api;

/** The error part of a cloud reply: code, message and the error's "data" as JSON text. */
public class ErrorInfo {

    private final int code;
    private final String message;
    private final String data;

    public ErrorInfo(int code, String message) {
        this(code, message, null);
    }

    public ErrorInfo(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    /** The same "data" text, read by callers as the error's payload. */
    public String getPayload() {
        return data;
    }

    @Override
    public String toString() {
        return "ErrorInfo(code=" + code + ", message=" + message + ", data=" + data + ")";
    }
}
