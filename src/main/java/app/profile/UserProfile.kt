/*
 * Holds a user profile that Gson maps from JSON, with SerializedName giving the snake_case key for
 * each field. Every field is mutable. All fields are nullable except isOwner, which is false
 * unless the JSON says otherwise.
 */
package app.profile

import com.google.gson.annotations.SerializedName

data class UserProfile(
    @SerializedName("profile_id")
    var id: String?,

    @SerializedName("first_name")
    var firstName: String?,

    @SerializedName("email")
    var email: String?,

    @SerializedName("phone")
    var phone: String?,

    @SerializedName("birthday")
    var birthday: String?,

    @SerializedName("gender")
    var gender: String?,

    @SerializedName("profile_pic")
    var profilePictureUrl: String?,

    @SerializedName("profile_pic_id")
    var profilePictureId: String?,

    @SerializedName("type")
    var type: String?,

    @SerializedName("profile_created")
    var profileCreated: Int?,

    @SerializedName("profile_modified")
    var profileModified: Int?,

    @SerializedName("is_owner")
    var isOwner: Boolean = false
)
