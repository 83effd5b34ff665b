/*
 * Thin wrapper over a KarmaService that builds event parameter maps and passes app ID lookups and
 * event tracking calls straight to the service.
 */
package analytics

import com.lantavia.evrovio.datasource.services.commands.KarmaService

class AnalyticsTracker(val service: KarmaService) {

    companion object

    fun getAppId(): String? {
        return service.getCompleteAppId()
    }

    /**
     * Always sets feature and adds each optional field only when it is non-null, so a missing
     * value leaves no key at all rather than a null entry.
     */
    fun buildEventParams(
        feature: String,
        subFeature: String?,
        featureUsed: String?,
        method: String?,
        result: String?,
        source: String?,
        duration: String?,
        additionalParams: Map<String, Any>?
    ): Map<String, Any> {
        val params = HashMap<String, Any>()

        params["feature"] = feature
        if (subFeature != null)
            params["subfeature"] = subFeature

        if (featureUsed != null)
            params["features_used"] = featureUsed

        if (method != null)
            params["method"] = method

        if (result != null)
            params["result"] = result

        if (source != null)
            params["source"] = source

        if (duration != null)
            params["duration"] = duration

        // This map is merged last, so its keys win on a clash: additionalParams of {"feature":
        // "x"} replaces the feature argument.
        if (additionalParams != null)
            params.putAll(additionalParams)

        return params
    }

    /**
     * sendEvenIfAurOff defaults to false and is passed through unchanged.
     */
    fun trackEvent(
        eventName: String,
        extra: Map<String, Any>?,
        sendEvenIfAurOff: Boolean = false
    ) {
        service.trackEvent(eventName, extra, sendEvenIfAurOff)
    }

    fun trackEventNow(
        eventName: String,
        extra: Map<String, Any>?,
        sendEvenIfAurOff: Boolean = false
    ) {
        service.trackEventNow(eventName, extra, sendEvenIfAurOff)
    }

}
