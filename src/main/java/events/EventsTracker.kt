package events

import analytics2.AnalyticsEvent

/**
 * Receives events that EventsManager forwards: trackEvent queues them, trackEventNow sends at once.
 */
interface EventsTracker {

    fun trackEvent(event: AnalyticsEvent)

    fun trackEventNow(event: AnalyticsEvent)
}
