package api

/**
 * A cloud reply: its status code (the HTTP status, or the result code a caller sets), the result
 * body and the error the server sent, if any.
 */
class ApiResponse(result: String? = null, val error: ErrorInfo? = null) {
    var code: Int = 0
    var body: String? = result
    private var rawResponse: String? = null

    var statusCode: Int
        get() = code
        set(value) {
            code = value
        }

    val httpCode: Int
        get() = code

    val errorInfo: ErrorInfo?
        get() = error

    fun getResult(): String? = body

    fun setHttpStatus(status: Int) {
        code = status
    }

    fun setRawResponse(raw: String?) {
        rawResponse = raw
    }

    override fun toString(): String = "ApiResponse(code=$code, body=$body, error=$error)"
}
