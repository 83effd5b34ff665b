/*
 * Parses the stored groups JSON array afresh on each call and offers lookups by current flag or
 * context id.
 */
package connect.login

import com.google.gson.Gson

internal object ContextGroupRepository {

    fun findActiveGroup(): ContextGroup? = getGroups().firstOrNull { it.isCurrent }

    fun getGroups(): List<ContextGroup> {
        // A missing settings instance or stored JSON gives an empty list rather than null.
        val loginSettings = ConnectLoginSettings.getInstance() ?: return emptyList()
        val jsonGroups = loginSettings.userGroups ?: return emptyList()
        return Gson().fromJson(jsonGroups, Array<ContextGroup>::class.java)?.toList() ?: emptyList()
    }

    /** Fetches the account info again (which stores the groups), then reads the stored groups. */
    suspend fun fetchGroups(includeContextSubscription: Boolean): List<ContextGroup> {
        ConnectLoginMelnoRex.getUserInfo(includeContextSubscription)
        return getGroups()
    }

    /**
     * Returns null when no group matches; a group with a null context id never matches.
     */
    fun findGroupByContextId(contextId: String) = getGroups().firstOrNull { it.contextId == contextId }
}
