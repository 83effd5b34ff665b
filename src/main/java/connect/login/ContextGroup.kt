/*
 * Holds one group entry that Gson fills from the stored user-groups JSON, binding each field to
 * its JSON key; absent keys keep the initial values, so strings stay null, flags false and created
 * Long.MIN_VALUE.
 */
package connect.login

import com.google.gson.annotations.SerializedName

class ContextGroup {
    @SerializedName("context_id")
    val contextId: String? = null
    @SerializedName("group_label")
    val groupLabel: String? = null
    @SerializedName("group_id")
    private val groupId: String? = null
    @SerializedName("group_type")
    val groupType: String? = null
    @SerializedName("role")
    val role: String? = null
    /**
     * Defaults to false, so a group counts as current only when its JSON says true.
     */
    @SerializedName("current")
    val isCurrent: Boolean = false
    @SerializedName("invite_accepted")
    private val inviteAccepted: Boolean = false
    @SerializedName("created")
    private val created: Long = Long.MIN_VALUE
    @SerializedName("member_label")
    private val memberLabel: String? = null
    @SerializedName("subscriptions")
    private val subscriptions: List<Any>? = null

    /**
     * Puts every field on its own tab-indented line; null values print as null.
     */
    override fun toString(): String {
        return "\n\t context_id: " + contextId + "\n\t group_label: " + groupLabel + "\n\t group_id: " + groupId +
                "\n\t group_type: " + groupType + "\n\t role: " + role + "\n\t current: " + isCurrent +
                "\n\t inviteAccepted: " + inviteAccepted + "\n\t created: " + created +
                "\n\t memberLabel: " + memberLabel + "\n\t subscriptions: " + subscriptions
    }
}
