/*
 * Keeps a process-wide set of observers and fans out user profile changes to them. dispatch calls
 * update on each observer in turn on the caller's thread while holding the registry lock, which
 * addObserver and removeObserver also take, so another thread cannot change the set mid-dispatch.
 */
package observers

import connect.login.ContextGroup

object ObserverRegistry {
    /**
     * mutableSetOf returns a LinkedHashSet, so observers are notified in the order they were
     * added.
     */
    private var observers: MutableSet<Observer> = mutableSetOf()

    @JvmStatic
    fun dispatch(
        newName: String?,
        newEmail: String?,
        newImageUrl: String?,
        userStatus: String?,
        oldGroupType: String?,
        groups: List<ContextGroup>
    ) = synchronized(this) {
        for (obs in observers) {
            obs.update(
                newName,
                newEmail,
                newImageUrl,
                userStatus,
                oldGroupType,
                groups
            )
        }
    }

    @Synchronized
    fun addObserver(obs: Observer) {
        if (!observers.contains(obs)) {
            observers.add(obs)
        }
    }

    @Synchronized
    fun removeObserver(obs: Observer) {
        if (observers.contains(obs)) {
            observers.remove(obs)
        }
    }

    /**
     * Just A contract for defining observer classes
     */
    fun interface Observer {
        /**
         * Notify registered listeners about user's update
         */
        fun update(
            newName: String?,
            newEmail: String?,
            newImageUrl: String?,
            userStatus: String?,
            oldGroupType: String?,
            groups: List<ContextGroup>
        )
    }
}
