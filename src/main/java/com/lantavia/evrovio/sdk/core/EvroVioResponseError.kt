/*
 * Models the SDK's failure cases as a sealed hierarchy so callers can match on them exhaustively,
 * and each case renders readable text through message. Configuration failures share a parameter
 * label that message inserts into one common sentence, and only FeatureConfiguration adds a
 * feature name and a reason.
 */
package com.lantavia.evrovio.sdk.core

/**
 * Each case fixes T to EvroVioError except Feature, the only one that carries a caller-chosen error
 * type.
 */
sealed class EvroVioResponseError<T : EvroVioError> {

    class Http(val code: Int) : EvroVioResponseError<EvroVioError>()

    class Server(val error: ServerError) : EvroVioResponseError<EvroVioError>()

    class Feature<T : EvroVioError>(val error: T) : EvroVioResponseError<T>()

    object NotLoggedIn : EvroVioResponseError<EvroVioError>()

    object InvalidParameters : EvroVioResponseError<EvroVioError>()

    /**
     * Each subtype passes the label that message uses, so AppId reads "The appId is missing or
     * invalid."
     */
    sealed class InvalidConfiguration(val parameter: String) : EvroVioResponseError<EvroVioError>() {
        object Context : InvalidConfiguration("context")

        object Builder : InvalidConfiguration("builder")

        object AppId : InvalidConfiguration("appId")

        object NimbusClientId : InvalidConfiguration("nimbusClientId")

        object PartnerId : InvalidConfiguration("partnerId")

        object SenderId : InvalidConfiguration("senderId")

        object InvalidURL : InvalidConfiguration("url")

        object MissingConfiguration: InvalidConfiguration("missingConfiguration")

        class FeatureConfiguration(
            val featureName: String,
            val reason: String
        ) : InvalidConfiguration("featureConfiguration")
    }

    /**
     * The FeatureConfiguration branch must stay above the general InvalidConfiguration branch
     * because when picks the first match; FeatureConfiguration("vpn", "off") gives "Invalid
     * feature configuration for vpn. Reason: off" instead of "The featureConfiguration is missing
     * or invalid."
     */
    val message: String
        get() = when (this) {
            is Http -> "[HTTP Error]: (code: $code)."
            is Server -> "[Server Error]: $error."
            is Feature<*> -> "[Action Error]: $error."
            is NotLoggedIn -> "Not logged in."
            is InvalidParameters -> "Invalid parameters."
            is InvalidConfiguration.FeatureConfiguration -> "Invalid feature configuration for $featureName. Reason: $reason"
            is InvalidConfiguration -> "The $parameter is missing or invalid."
        }
}
