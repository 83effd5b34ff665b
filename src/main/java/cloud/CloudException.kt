package cloud

/**
 * Failures of a cloud call with a JWT access token: the token was refused (Unauthorized), or the
 * server answered with an error code and message (ServerFailure).
 */
sealed class CloudException(message: String) : Exception(message) {
    class Unauthorized(message: String) : CloudException(message)

    class ServerFailure(val errorMessage: String, val code: Int) : CloudException(errorMessage)
}
