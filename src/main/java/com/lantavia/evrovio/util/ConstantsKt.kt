/*
 * Declares shared top-level constants: intent action names, an extra key, a Flutter engine id, an
 * update interval and a log tag. JvmName makes Java callers see them on the class ConstantsKt.
 */
@file:JvmName("ConstantsKt")

package com.lantavia.evrovio.util

import com.lantavia.evrovio.EvrovioPlugin

/**
 * This is a val rather than a const because a Class name is not a compile-time constant.
 */
internal val PLUGIN_TAG = EvrovioPlugin::class.java.name
internal const val FLUTTER_ENGINE_ID = "evrovio_background_isolate_flutter_engine"
internal const val EMPTY_STRING = ""
internal const val ROOT_SYSTEM_ACTION = "ROOT_SYSTEM_ACTION"
internal const val ACTION_ACTIVITY_RESULT_EVROVIO_SERVICE = "ACTION_ACTIVITY_RESULT_EVROVIO_SERVICE"
internal const val DEFAULT_VPN_ADS_AND_TRACKERS_UPDATE_TIME_MINUTES = 5L
internal const val ACTION_START_EVROVIO_SERVICE = "ACTION_START_EVROVIO_SERVICE"
internal const val ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED = "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED"
internal const val ACTION_STOP_EVROVIO_SERVICE = "ACTION_STOP_EVROVIO_SERVICE"
internal const val ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND = "ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND"
internal const val PAYLOAD_INTENT_KEY = "payload"
