/*
 * Holds optional SDK settings as plain mutable properties: partner login type, crash reporter,
 * webhook URL, server environment and a staging flag. The custom accessors only read and write the
 * backing field.
 */
package com.lantavia.evrovio.sdk.core

import com.bd.android.shared.crash.ICrashReporter
import settings3.ServerEnvironment

class EvroVioConfig {

    data class PartnerConfiguration(val loginType: String)

    var partnerConfiguration: PartnerConfiguration? = null
        get() = field
        set(value) {
            field = value
        }

    var crashReporter: ICrashReporter? = null
        get() = field
        set(value){
            field = value
        }

    var webhookUrl: String? = null
        set(value) {
            field = value
        }

    //Server environment to use; may be left unset.
    var serverEnvironment: ServerEnvironment? = null
        get() = field
        set(value){
            field = value
        }

    /**
     * Defaults to false; nothing here ties it to serverEnvironment.
     */
    var isStaging: Boolean = false

}
