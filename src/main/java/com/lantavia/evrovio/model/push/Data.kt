package com.lantavia.evrovio.model.push

import bv.g_2

/**
 * Both profile fields are non-nullable, unlike the ids in the other push models.
 */
data class Data(
    @g_2(name = "profile_name") val profileName: String,
    @g_2(name = "profile_id") val profileId: String
)
