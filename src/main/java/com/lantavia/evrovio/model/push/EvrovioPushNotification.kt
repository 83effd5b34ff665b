package com.lantavia.evrovio.model.push

import json.JsonName
import com.lantavia.evrovio.sdk.core.Events

/**
 * Wire keys are snake_case; userFields may be absent, appFields may not.
 */
data class EvrovioPushNotification(
    @JsonName(name = "app_fields")
    val appFields: AppFields,
    @JsonName(name = "user_fields")
    val userFields: UserFields?,
) : Events()
