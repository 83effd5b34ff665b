/*
 * Wraps Android Log calls so nothing is printed unless configure was called with enabled true, and
 * builds a device and module report for the file and error loggers. configure reads two optional
 * boolean resources from the host app. One changes the shared library's logging flags. The other
 * makes every tag overload swap its given tag for one built from the call stack. The message-only
 * overloads use that stack-derived tag from buildCallerTag. logDeviceInfo gathers provider, module
 * and device state into one ExtraInfoLogger and hands it to both FileLogging and ErrorLogging.
 */
package app.diagnostics

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import com.bd.android.shared.BDUtils
import com.bd.android.shared.logging.ErrorLogging
import com.bd.android.shared.logging.ExtraInfoLogger
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.internals.InternalEvroVio

import connect.login.ConnectHelper

import java.util.Locale
import java.util.NoSuchElementException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Enhanced logger for logging device info and SDK debug info.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate", "TooManyFunctions")
internal object SdkLogger {

    /**
     * Master switch: every log method returns without output while it is false, and only configure
     * sets it.
     */
    private var debugEnabled = false
    /**
     * Read only when debugEnabled is true. It stays false unless the METHOD_CALL_LOGS resource
     * exists, and it keeps its old value when configure runs again without that resource.
     */
    private var methodCallLogsEnabled = false

    /**
     * With enabled false this only clears the master switch, and neither resource is read.
     */
    fun configure(ctx: Context, enabled: Boolean) {
        debugEnabled = enabled
        if (debugEnabled) {
            try {
                val connectLogsId = ctx.resources.getIdentifier(
                    "CONNECT_LOGS",
                    "bool",
                    ctx.packageName
                )
                // getIdentifier gives 0 when the app defines no such bool, so a missing resource
                // is skipped instead of thrown on. When CONNECT_LOGS is true, the shared library's
                // verbose logging is turned on and its DEBUG flag is cleared.
                if (connectLogsId != 0 && ctx.resources.getBoolean(connectLogsId)) {
                    disableSdkDebugFlag()
                }

                // prefix each log tag with the calling class and method
                val showFileAndLine = ctx.resources.getIdentifier(
                    "METHOD_CALL_LOGS",
                    "bool",
                    ctx.packageName
                )
                // If the lookup finds nothing, the flag is left as it was. A NotFoundException
                // from the CONNECT_LOGS block also skips this block, since both share the try.
                if (showFileAndLine != 0)
                    methodCallLogsEnabled = ctx.resources.getBoolean(showFileAndLine)

            } catch (_: Resources.NotFoundException) {
            }
        }
    }

    fun debug(message: String) {
        if (debugEnabled) {
            Log.d(buildCallerTag(), message)
        }
    }

    /**
     * With method-call logs on, the given tag is dropped, so debug("Net", m) prints under a stack
     * tag such as "EVROVIO_SDK: Foo.bar()" instead of "Net". The warn, info, error and verbose tag
     * overloads follow the same rule.
     */
    fun debug(tag: String, message: String) {
        if (debugEnabled) {
            if (methodCallLogsEnabled) {
                debug(message)
            } else {
                Log.d(tag, message)
            }
        }
    }

    /**
     * This overload never consults methodCallLogsEnabled. wantMethodCall true gives
     * "EVROVIO_DEBUG: Class.method()" and false gives plain "EVROVIO_DEBUG". A one-argument call
     * resolves to debug(message) above, not to this overload with its default.
     */
    fun debug(message: String, wantMethodCall: Boolean = false) {
        if (debugEnabled && wantMethodCall) {
            Log.d(buildCallerTag("EVROVIO_DEBUG"), message)
        } else if (debugEnabled) {
            Log.d("EVROVIO_DEBUG", message)
        }
    }

    fun warn(message: String) {
        if (debugEnabled) {
            Log.w(buildCallerTag(), message)
        }
    }

    fun warn(tag: String, message: String) {
        if (debugEnabled) {
            if (methodCallLogsEnabled) {
                warn(message)
            } else {
                Log.w(tag, message)
            }
        }
    }

    fun info(message: String) {
        if (debugEnabled) {
            Log.i(buildCallerTag(), message)
        }
    }

    fun info(tag: String, message: String) {
        if (debugEnabled) {
            if (methodCallLogsEnabled) {
                info(message)
            } else {
                Log.i(tag, message)
            }
        }
    }

    fun error(message: String) {
        if (debugEnabled) {
            Log.e(buildCallerTag(), message)
        }
    }

    fun error(tag: String, message: String) {
        if (debugEnabled) {
            if (methodCallLogsEnabled) {
                error(message)
            } else {
                Log.e(tag, message)
            }
        }
    }

    fun verbose(message: String) {
        if (debugEnabled) {
            Log.v(buildCallerTag(), message)
        }
    }

    fun verbose(tag: String, message: String) {
        if (debugEnabled) {
            if (methodCallLogsEnabled) {
                verbose(message)
            } else {
                Log.v(tag, message)
            }
        }
    }

    /**
     * Turns the shared library's verbose logging on and, if its DEBUG field is set, clears that
     * field by reflection. A failure to reach the field is only logged, under the fixed tag
     * "Logger" and regardless of debugEnabled.
     */
    private fun disableSdkDebugFlag() {
        BDUtils.setVerboseLogging(true)
        if (BDUtils.DEBUG) {
            try {
                val debugField = BDUtils::class.java.getDeclaredField("DEBUG")
                debugField.isAccessible = true
                debugField[debugField] = false
            } catch (e: Exception) {
                Log.d("Logger", "cannot alter SDK's debug field, reason=" + e.message)
            }
        }
    }

    /**
     * Takes the first stack frame in the SDK package prefix whose class name lacks "Logger", so
     * logger frames are skipped. A frame of class ...ScanService with method start$lambda$0 gives
     * "EVROVIO_SDK: ScanService.start()". With no matching frame, the bare tag is returned.
     */
    private fun buildCallerTag(tag: String = "EVROVIO_SDK"): String {
        // Frames are searched from the top of the current thread's stack. A caller outside the
        // com.lantavia prefix therefore gets the nearest outer frame inside it, or the bare tag if
        // the thread has none.
        return try {
            val element = Thread.currentThread().stackTrace.first {
                it.className.startsWith("com.lantavia") && !it.className.contains("Logger")
            }

            val userClass = element.className.split(".").last()

            val ownerMethod = element.methodName

            tag + ": " + userClass + "." + ownerMethod.split("$").first() + "()"
        } catch (_: IndexOutOfBoundsException) {
            tag
        } catch (_: NoSuchElementException) {
            tag
        }
    }

    /**
     * Hands device and module info to the file and error loggers.
     */
    fun logDeviceInfo() {
        // Needs EvroVioProvider.context to be set already. One ExtraInfoLogger is built and handed
        // to both file and error logging.
        val deviceType = BDUtils.getDeviceType(EvroVioProvider.context)
        val isRooted = BDUtils.isRooted()
        val modulesState = ModulesManager.getModulesState()

        val deviceInfo = StringBuilder().apply {
            append("DEVICE INFO\n")
            append(
                "Device: " + Build.MANUFACTURER + " " + Build.MODEL +
                        " with Android " + Build.VERSION.RELEASE +
                        " - SDK Version " + BDUtils.getSDKversion() + "\n"
            )
            append("Device Type: $deviceType\n")
            append("App version: " + BDUtils.getRunningAppVersionName(EvroVioProvider.context) + "\n")
            append("Active connection: " + getActiveConnectionType(EvroVioProvider.context) + "\n")
            append("Is Rooted: $isRooted\n")
            append("Is developer mode active: " + BDUtils.isDeveloperOptionsEnabled(EvroVioProvider.context) + "\n")
            append("Is Emulator: " + BDUtils.isEmulator() + "\n")
            // A null config prints "unknown" instead of failing.
            append(
                "Is staging: " + (EvroVioProvider.config?.isStaging
                    ?: "unknown") + "\n"
            )
            append("Partner: " + EvroVioProvider.partnerId + "\n")
            append("AppId: " + EvroVioProvider.shortAppId + "\n")
            val subscriptionFeatures = InternalEvroVio.subscriptionFeatures
            append("Features: $subscriptionFeatures\n")
        }

        // Builds a JSON object holding one array with an entry per module state in list order. It
        // is pretty-printed with a two-space indent and followed by a blank line and the "Logs:"
        // header.
        val modulesInfo = StringBuilder()
            .append(JSONObject().apply {
                put("modules_info", JSONArray().apply {
                    modulesState.forEach {
                        put(it.toJson())
                    }
                })
            }.toString(2))
            .append("\n\n")
            .append("Logs:")

        // The hashed device ID is uppercased with Locale.ENGLISH, so its letters do not change
        // with the device locale.
        val extraInfoLogger = ExtraInfoLogger(
            EvroVioProvider.partnerId,
            EvroVioProvider.shortAppId,
            "android",
            "6.0.2",
            ConnectHelper.getDeviceId(),
            BDUtils.getDeviceIDmd5(
                EvroVioProvider.context, false
            ).uppercase(Locale.ENGLISH),
            deviceInfo,
            modulesInfo
        )
        // Both loggers receive the same instance, so their headers match.
        FileLogging.setDeviceAndModulesInfo(extraInfoLogger)
        ErrorLogging.setDeviceAndModulesInfo(extraInfoLogger)
    }

    /**
     * Only Wi-Fi and cellular are named, and Wi-Fi is checked first, so a network with both
     * transports reports Wi-Fi. Any other transport, a missing active network or missing
     * capabilities all report "Not connected".
     */
    private fun getActiveConnectionType(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork =
            connectivityManager.activeNetwork ?: return "Not connected"
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return "Not connected"

        return if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            "Wi-Fi"
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            "Mobile Data"
        } else {
            "Not connected"
        }
    }

    /**
     * These are fixed-tag shortcuts. With method-call logs on, EVROVIO_SDK is replaced by the
     * caller tag like any other tag.
     */
    fun errorWithSdkTag(message: String) {
        error("EVROVIO_SDK", message)
    }

    fun verboseWithSdkTag(message: String) {
        verbose("EVROVIO_SDK", message)
    }

    // Call forms used across the tree; each is the tag overload above under another name.
    fun debugWithTag(tag: String, message: String) = debug(tag, message)

    fun infoWithTag(tag: String, message: String) = info(tag, message)

    fun warnWithTag(tag: String, message: String) = warn(tag, message)

    fun errorWithTag(tag: String, message: String) = error(tag, message)

    fun verboseWithTag(tag: String, message: String) = verbose(tag, message)

    fun loge(tag: String, message: String) = error(tag, message)

    /** Logs under the stack-derived caller tag (class and method). */
    fun debugWithMethodName(message: String) = debug(message, wantMethodCall = true)

    /**
     * Resolves to the one-argument debug, so it logs under the stack-derived EVROVIO_SDK tag, not
     * EVROVIO_DEBUG.
     */
    fun debugLog(message: String) = debug(message)
}
