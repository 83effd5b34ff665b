/*
 * Holds one process-wide SessionRepository, fetched through instance() on the first refresh if not
 * yet assigned, and refreshes it only while valid; any exception is swallowed.
 */
package session

import repository.SessionRepository

internal object SharedSessionHolder {
    lateinit var sharedSessionRepository: SessionRepository

    @JvmStatic
    fun refreshSharedSession() {
        try {
            if (!::sharedSessionRepository.isInitialized) {
                sharedSessionRepository = SessionRepository.instance()
            }
            if (sharedSessionRepository.isValid) {
                sharedSessionRepository.refresh()
            }
        } catch (e: Exception) {
            // refresh failures are ignored
        }
    }
}
