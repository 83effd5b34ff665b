package com.lantavia.evrovio.sdk.melnorex

import serialization.JsonFieldName

/**
 * Holds the id passed to onPushNimbusRegister, which may be null.
 */
data class PushResult(@JsonFieldName("pushId") val pushId: String?)
