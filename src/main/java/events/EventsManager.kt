/*
 * Holds a single process-wide EventsTracker and forwards events to it, logging each one;
 * setTracker replaces any tracker set earlier.
 */
package events

import analytics2.AnalyticsEvent

import support.Logger

internal object EventsManager {

    private var eventsTracker: EventsTracker? = null

    fun setTracker(eventsTracker: EventsTracker) {
        this.eventsTracker = eventsTracker
        Logger.e("EventsManager", "EventsTracker set successfully!")
    }

    fun trackEvent(event: AnalyticsEvent) {
        // Events sent before setTracker runs are dropped, and only a log line records them.
        eventsTracker?.also { it.trackEvent(event) }?.also {
            Logger.e(
                "EventsManager",
                "[trackEvent] event name: ${event.name} --- event fields: ${event.fields}"
            )
        } ?: run { Logger.e("EventsManager", "Tried to trackEvent, but EventsTracker is not set!") }
    }
}
