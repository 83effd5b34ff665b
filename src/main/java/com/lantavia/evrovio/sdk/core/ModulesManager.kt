package com.lantavia.evrovio.sdk.core

import app.diagnostics.SdkLogger
import kotlin.comparisons.compareBy
import java.util.concurrent.CopyOnWriteArrayList

internal object ModulesManager {
    private const val TAG = "ModulesManager"

    interface ModuleListener {
        /**
         * Callback for when the EvroVio feature-list is updated.
         * It identifies the current active products features
         *
         * @param features EvroVio [Set] of current active features
         */
        fun onFeaturesUpdated(features: Set<String>)

        /**
         * Callback for dispose clean-up, i.e. when [FeaturesManager.clearFeatures] is invoked
         */
        fun dispose()

        /**
         * The default state has an empty name and version and is a new object on each call, so it
         * sorts before named modules.
         */
        fun getModuleState(): ModuleState {
            return object : ModuleState("", "") {
                override fun refreshState() {
                    // No-op
                }
            }
        }

        /**
         * Callback for triggering a registerPush() request by the EvroVio-SDK
         * to a specific Module with [newAppId]
         *
         * @param newAppId EvroVio app ID of the Module
         * that needs to renew its push registration
         */
        fun onPushAuthoritiesChanged(newAppId: String) {
            // default NO-OP
        }

        fun eventReceived(data: Any) {
            // default NO-OP
        }
    }

    sealed class ModulesEvent {
        object SwitchContextComplete : ModulesEvent()
    }

    /**
     * Iteration works on a snapshot, so listeners may register or unregister during a dispatch. A
     * listener added mid-dispatch misses that event.
     */
    private val modulesListeners = CopyOnWriteArrayList<ModuleListener>()

    /**
     * Get the list of all modules states, sorted case-insensitively by module name.
     * Refreshes internal state for each module.
     * @return List of ModuleState objects
     */
    fun getModulesState(): List<ModuleState> {
        // Example: modules "bms", "Antitheft", "vpn" are returned as "Antitheft", "bms", "vpn".
        return modulesListeners.map {
            val state = it.getModuleState()
            state.refreshState()
            state
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.moduleName })
    }

    /**
     * Send the event to all the registered modules
     * @param features The features that are active for the current EvroVioApplication
     */
    fun sendOnFeaturesUpdated(features: Set<String>) {
        SdkLogger.debug(TAG, "Sending features: $features")

        // There is no catch, so a listener that throws stops delivery to the listeners after it.
        for (listener in modulesListeners) {
            listener.onFeaturesUpdated(features)
        }
    }

    /**
     * Send the push authorities changed event to all the registered modules
     * @param newAppId The app ID that needs to renew its push registration
     */
    fun sendRegisterPushReceiver(newAppId: String) {
        for (listener in modulesListeners) {
            listener.onPushAuthoritiesChanged(newAppId)
        }
    }

    fun sendDisposeEvent() {
        SdkLogger.debug(TAG, "Sending dispose event")

        for (listener in modulesListeners) {
            listener.dispose()
        }
    }

    /**
     * Register a module listener
     * @param listener The module listener
     */
    fun registerListener(listener: ModuleListener) {
        // Duplicates are detected with equals, so one listener is notified once per event.
        if (modulesListeners.contains(listener)) {
            SdkLogger.debug(TAG, "Listener already added")
            return
        }
        modulesListeners.add(listener)
    }

    /**
     * Unregister a module listener
     * @param listener The module listener
     */
    fun unregisterListener(listener: ModuleListener) {
        // Removing a listener that was never registered does nothing.
        modulesListeners.remove(listener)
    }

    /**
     * Send an event to all registered modules
     * @param data The data to send
     */
    fun sendEvent(data: Any) {
        SdkLogger.debug(TAG, "Sending event: $data")
        for (listener in modulesListeners) {
            listener.eventReceived(data)
        }
    }
}
