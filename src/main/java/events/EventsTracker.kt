package events

import analytics2.AnalyticsEvent

/**
 * Receives events that EventsManager forwards for immediate tracking.
 */
interface EventsTracker {

    fun trackEventNow(event: AnalyticsEvent)
}
