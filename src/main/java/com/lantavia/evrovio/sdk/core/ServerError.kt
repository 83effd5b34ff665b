/*
 * Models server and connectivity failures as a sealed hierarchy whose message property gives
 * readable text for each case. Fixed failures are singleton objects, while Other carries a numeric
 * code and a description. That description comes from an explicit message or, when the message is
 * null, from a lookup of known local negative codes and server codes. The when in message is
 * exhaustive over the sealed subclasses, so a new subclass needs a branch there.
 */
package com.lantavia.evrovio.sdk.core

sealed class ServerError {

    /**
     * Computed on each read; for Other it joins code and description, e.g. code -103 with no
     * message gives "code: -103; Socket timeout".
     */
    val message: String
        get() {
            return when (this) {
                is NoSubscription -> "No subscription was found."
                is WrongCredentials -> "Wrong credentials."
                is NoAvailableSlots -> "No available slots."
                is NoInternet -> "No internet connection."
                is DuplicatedSubscriptionCheck -> "Duplicated subscription check."
                is MissingGroups -> "Missing groups."
                is Other -> "code: $code; $description"
            }
        }

    companion object {
        /**
         * Returns a new Other on every access, with code -101 and description "Unknown
         * communication problem".
         */
        val unknownError: Other
            get() = Other(Other.E_UNKNOWN_COMMUNICATION_PROBLEM)
    }

    object WrongCredentials : ServerError()
    object NoSubscription : ServerError()
    object NoAvailableSlots : ServerError()
    object MissingGroups : ServerError()
    object NoInternet : ServerError()
    object DuplicatedSubscriptionCheck : ServerError()
    class Other(
        val code: Int,
        errorMessage: String? = null
    ) : ServerError() {

        companion object {
            const val E_UNKNOWN_COMMUNICATION_PROBLEM = -101
            const val E_HTTP_UNKNOWN_HOST_EXCEPTION = -102
            const val E_SOCKET_TIMEOUT = -103
            const val E_CONNECTION_TIMEOUT = -104
            const val E_SSL_HANDSHAKE_EXCEPTION = -105
            const val E_INTERNAL_PROGRAMMING_ERROR = -106
            const val E_READING_RESPONSE_BODY = -107
            const val E_MALFORMED_SERVER_RESPONSE = -108
            const val E_NO_HTTP_RESPONSE_EXCEPTION = -109

        }

        /**
         * A non-null errorMessage always wins, even for known codes; unmatched codes fall back to
         * the same text as -101.
         */
        val description =
            errorMessage ?: when (code) {
                // Local purpose negative codes
                E_UNKNOWN_COMMUNICATION_PROBLEM -> "Unknown communication problem"
                E_HTTP_UNKNOWN_HOST_EXCEPTION -> "Unknown host exception"
                E_SOCKET_TIMEOUT -> "Socket timeout"
                E_CONNECTION_TIMEOUT -> "Connection timeout"
                E_SSL_HANDSHAKE_EXCEPTION -> "SSL Handshake exception"
                E_INTERNAL_PROGRAMMING_ERROR -> "Internal error"
                E_READING_RESPONSE_BODY -> "Error reading response"
                E_MALFORMED_SERVER_RESPONSE -> "Malformed response"
                E_NO_HTTP_RESPONSE_EXCEPTION -> "No response"

                // Server side codes
                -1000 -> "Invalid dispatch token"

                -1001 -> "Invalid tokens after refresh/fetch"

                1017 -> "Invalid partner user token"

                1021,
                679029,
                -> "This context id does not exist"

                1022,
                679030,
                -> "User already on this context id"
                else -> "Unknown communication problem"
            }
    }
}
