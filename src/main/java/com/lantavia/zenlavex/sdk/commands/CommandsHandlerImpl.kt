package com.lantavia.zenlavex.sdk.commands

import android.content.Context
import android.content.pm.PackageManager
import app.telvidor.ProtectionSettings
import app.telvidor.ProtectionType
import app.telvidor.SettingState
import app.zenlavex.ZenlaVexManager
import app.zenlavex.ZenlaVexSettings2
import app.tormedor.ZenlaVexHelper
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager

object CommandsHandlerImpl : CommandsHandler {

    /**
     * Turns ZenlaVex on or off when the "scam_alert" feature appears in or disappears from the
     * feature set.
     */
    private val moduleListener = object : ModulesManager.ModuleListener {
        override fun onFeaturesUpdated(features: Set<String>) {
            val currentState = EvroVioSettings.zenlaVexState
            val newState = features.contains("scam_alert")

            // Acts only on a change, so repeated updates with the same feature set do nothing.
            if (newState != currentState) {
                val context = EvroVioProvider.context.applicationContext

                // The new state is stored before the sensors are started or stopped.
                EvroVioSettings.zenlaVexState = newState
                if (newState) {
                    // If the service is not running, this takes the same path as initialize();
                    // otherwise the sensors restart with current settings.
                    if (!ZenlaVexHelper.isServiceRunning()) {
                        ZenlaVexManager.isNotificationActive(context)
                    } else {
                        refreshSensors()
                    }
                    ZenlaVexManager.registerAlerts()
                } else {
                    disableFeaturesInSDK()
                }

                // Telemetry metadata is refreshed on both enable and disable.
                ZenlaVexManager.setTelemetryMetadata(context)
            }
        }

        // Features are disabled before the stored settings are cleared.
        override fun dispose() {
            disableFeaturesInSDK()
            ZenlaVexSettings2.clearSettings()
        }

        override fun getModuleState(): ModuleState {
            return zenlaVexState
        }

    }

    /**
     * Disables the SDK features.
     */
    private fun disableFeaturesInSDK() {
        ZenlaVexManager.unregisterAlerts()

        // Rather than stopping the service, this registers a callback with both SMS and
        // notification protection disabled.
        ZenlaVexHelper.registerCallback(
            EvroVioProvider.context, ProtectionSettings()
                .setState(ProtectionType.SMS_PROTECTION, SettingState.DISABLED)
                .setState(ProtectionType.NOTIFICATION_PROTECTION, SettingState.DISABLED)
        )
    }

    var isModuleInitialized: Boolean = false
        private set

    /**
     * Initializes the ZenlaVex module when the ZenlaVex service is not running yet.
     */
    fun initialize() {
        val context = EvroVioProvider.context.applicationContext
        if (!ZenlaVexHelper.isServiceRunning()) {
            ZenlaVexManager.isNotificationActive(context)
        }
    }

    fun registerModuleListener() {
        ModulesManager.registerListener(moduleListener)
        // Only set here, after the listener is registered; initialize() leaves it unchanged.
        isModuleInitialized = true
    }

    /**
     * Retrieves a list of missing permissions required by ZenlaVex.
     *
     * @param context The Android context used to check permissions.
     * @return A list of [ZenlaVexPermission] that are missing permissions.
     */
    private fun getMissingPermissions(context: Context?): MutableList<ZenlaVexPermission> {
        val missingPermissions: MutableList<ZenlaVexPermission> = ArrayList<ZenlaVexPermission>()

        // A null context returns an empty list, which refreshState reads as every permission
        // granted.
        if (context != null) {
            val permissions = ZenlaVexHelper.getMissingPermissions(context)
            // Enum order sets the list order. A permission counts as missing only if a reported
            // name contains the enum name and the app declares that name.
            for (permission in ZenlaVexPermission.entries) {
                for (catalogPermission in permissions) {
                    if (catalogPermission.contains(permission.toString()) && isPermissionDeclared(
                            context,
                            catalogPermission
                        )
                    ) {
                        missingPermissions.add(permission)
                        // Each enum value is added at most once in this loop.
                        break
                    }
                }
            }

            // Special permissions are appended after the regular ones, and codes with no mapping
            // are dropped.
            for (permissionCode in ZenlaVexHelper.getMissingSpecialPermissions(context)) {
                missingPermissions.let { getSpecialPermissionsMapping(permissionCode)?.let { it1 ->
                    it.add(
                        it1
                    )
                } }
            }
        }

        return missingPermissions
    }

    /**
     * Maps special permission codes to their corresponding [ZenlaVexPermission] enum values.
     *
     * @param code The numeric permission code.
     * @return The corresponding [ZenlaVexPermission] or `null` if there's no mapping.
     */
    private fun getSpecialPermissionsMapping(code: Int): ZenlaVexPermission? = when (code) {
        // Only code 0 is mapped.
        0 -> ZenlaVexPermission.NOTIFICATION_ACCESS
        else -> null
    }

    /**
     * Checks if a specific permission is declared in the app's AndroidManifest.xml file,
     * indicating that the corresponding feature is supported.
     *
     * @param context    The context used to access the package manager.
     * @param permission The permission to check in the AndroidManifest.xml file.
     * @return `true` if the permission is declared, indicating that the corresponding feature
     * is supported; `false` otherwise, indicating that the corresponding feature is not supported.
     */
    private fun isPermissionDeclared(context: Context?, permission: String): Boolean {
        var canUseFeature = false

        // A null context or an unknown package name gives false.
        if (context != null) {
            try {
                val packageManager = context.packageManager
                val packageName = context.packageName
                val packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_PERMISSIONS
                )

                // Check if the specified permission is declared in the AndroidManifest.xml
                val declaredPermissions = packageInfo.requestedPermissions

                // requestedPermissions is null when the app requests no permissions.
                if (declaredPermissions != null) {
                    for (p in declaredPermissions) {
                        if (p == permission) {
                            canUseFeature = true
                            break
                        }
                    }
                }
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }

        return canUseFeature
    }

    /**
     * Refreshes the sensor services by stopping the current service and
     * re-registering the ZenlaVex listeners with the latest settings.
     */
    private fun refreshSensors() {
        val context = EvroVioProvider.context
        // The service is stopped first so the callback registered next uses freshly built
        // settings.
        ZenlaVexHelper.stopService(context)

        val settings = ZenlaVexManager.buildFeatureState()
        ZenlaVexHelper.registerCallback(context, settings)
    }

    /**
     * refreshState rebuilds permission flags and the two scan settings from current values.
     */
    val zenlaVexState: ModuleState = object : ModuleState(
        "ZenlaVex", "6.0.2"
    ) {
        /**
         * Refreshes the permission states and the configuration settings.
         */
        override fun refreshState() {
            val missingPermissions = getMissingPermissions(EvroVioProvider.context)
            // Every enum value gets an entry; true means the permission is not missing.
            ZenlaVexPermission.entries.forEach { permission ->
                permissionStates[permission] = !missingPermissions.contains(permission)
            }

            configurationSettings["sms_scan_status"] =
                ModuleState.ConfigValue.BooleanValue(ZenlaVexSettings2.getSmsScanStatus())

            configurationSettings["notification_scan_status"] =
                ModuleState.ConfigValue.BooleanValue(ZenlaVexSettings2.getNotificationScanStatus())
        }
    }

    override fun sendIsAvailableCommand(cmd: SCAM_ALERT.CMD_IS_AVAILABLE) {
        val isAvailable = ZenlaVexManager.getAvailableResponse()
        // The response is logged before it is handed to the callback.
        cmd.log(isAvailable)
        cmd.callback(isAvailable)
    }

    override fun sendZenlaVexCommand(cmd: SCAM_ALERT<*>) {
        when (cmd) {
            is SCAM_ALERT.CMD_IS_AVAILABLE -> sendIsAvailableCommand(cmd)

            is SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS -> sendGetMissingPermissionsCommand(cmd)

            is SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS -> sendSetSmsScanStatus(cmd)

            is SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS -> sendGetSmsScanStatus(cmd)

            is SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS -> sendSetNotificationScanStatus(cmd)

            is SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS -> sendGetNotificationScanStatus(cmd)
        }
        // Runs after every command, reads included, so the sensors always restart.
        refreshSensors()
    }

    override fun sendGetMissingPermissionsCommand(cmd: SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS) {
        val missingPermissions = getMissingPermissions(EvroVioProvider.context)
        val response = EvroVioResponse.Success(missingPermissions)
        cmd.log(response)
        cmd.callback(response)
    }

    override fun sendSetSmsScanStatus(cmd: SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS) {
        ZenlaVexSettings2.setSmsScanStatus(cmd.status)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        cmd.callback(response)
    }

    override fun sendGetSmsScanStatus(cmd: SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS) {
        val smsStatus = ZenlaVexSettings2.getSmsScanStatus()
        val response = EvroVioResponse.Success(smsStatus)
        cmd.log(response)
        cmd.callback(response)
    }

    override fun sendSetNotificationScanStatus(cmd: SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS) {
        ZenlaVexSettings2.setNotificationScanStatus(cmd.status)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        cmd.callback(response)
    }

    override fun sendGetNotificationScanStatus(cmd: SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS) {
        val notificationStatus = ZenlaVexSettings2.getNotificationScanStatus()
        val response = EvroVioResponse.Success(notificationStatus)
        cmd.log(response)
        cmd.callback(response)
    }
}
