/*
 * Sends account privacy commands to a remote account service and turns each integer result code
 * into a typed success or error response, which goes to the command's own callback. A module
 * listener watches feature updates: when the presence of "acc_privacy" differs from the stored
 * setting, it adds or removes one scan observer and then saves the new state. That observer turns
 * each completed scan into a dispatched event. registerModuleListener must run before any feature
 * update can reach that logic. Periodic check settings are read and written locally, and writing
 * them also registers or cancels the check receiver and its schedule.
 */
package com.lantavia.accountprivacy.sdk.commands

import remote.AccountRemote
import app.account.remote.AccountsCallback
import app.account.remote.ResultCallback
import app.account.remote.ScanCompletedCallback
import app.diagnostics.SdkLogger
import app.events.EventDispatcher
import com.lantavia.accountprivacy.sdk.receivers.CheckReceiver
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.ServerError
import settings.PeriodicCheckSettings

object CommandsHandlerImpl : CommandsHandler {

    private const val TAG = "AccountPrivacyCommandsHandler"

    /**
     * The scan observer that is currently registered, or null when none is registered.
     * registerEvents and unregisterEvents both check it, so repeated calls with the same state
     * neither register twice nor unregister something that is absent.
     */
    private var mEventObserver: ScanCompletedCallback? = null

    /**
     * Receives nothing until registerModuleListener passes it to ModulesManager, so feature
     * updates that arrive before that call have no effect on observer registration.
     */
    private val mModuleListener = object : ModulesManager.ModuleListener {
        override fun onFeaturesUpdated(features: Set<String>) {
            // The feature counts as on only when the set holds this exact string, so an empty set
            // turns it off.
            val features_enabled = features.contains("acc_privacy")

            // did the feature state change?
            if (features_enabled != EvroVioSettings.accountPrivacyState) {
                // The observer changes before the new state is saved. For example, with a stored
                // false and features {"acc_privacy"}, registerEvents runs and the state becomes
                // true; an identical later update then matches the stored value and is ignored.
                registerOrUnregisterEvents(features_enabled)
                EvroVioSettings.accountPrivacyState = features_enabled
            }
        }

        override fun eventReceived(event: Any) {
            // Only forwards to the interface default; this module adds no event handling of its
            // own.
            super.eventReceived(event)
        }

        override fun onPushAuthoritiesChanged(authority: String) {
            super.onPushAuthoritiesChanged(authority)
        }

        // Reports the shared accountPrivacyState object declared below.
        override fun getModuleState() = accountPrivacyState

        // Empty, so disposing this listener leaves any registered scan observer in place.
        override fun dispose() {}
    }

    /**
     * Public module state whose refreshState does nothing; the listener hands it out through
     * getModuleState.
     */
    val accountPrivacyState = object : ModuleState("AccountPrivacy", "6.0.2") {
        override fun refreshState() {}
    }

    /**
     * Set to true only by registerModuleListener, and nothing in this object resets it.
     */
    private var isModuleInitialized = false

    /**
     * The result mappings mix feature errors with server and HTTP errors, so their type is the
     * common EvroVioError; the command callbacks are typed for AccountPrivacyError.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> EvroVioResponse<T, EvroVioError>.asAccountPrivacyResponse() =
        this as EvroVioResponse<T, AccountPrivacyError>

    /**
     * Builds and registers an observer only when none exists, so calling it again while one is
     * active only logs. The non-null assertion holds because the field is assigned just above on
     * this path.
     */
    private fun registerEvents() {
        SdkLogger.debugWithMethodName("AP CommandsHandlerImpl mEventObserver=$mEventObserver")
        if (mEventObserver == null) {
            mEventObserver = object : ScanCompletedCallback {
                override fun onScanCompleted(newLeaksFound: Boolean) {
                    SdkLogger.debugWithMethodName("AP CommandsHandlerImpl onScanCompleted -> newLeaksFound=$newLeaksFound")
                    // Each completed scan becomes an EVT_ON_PERIODIC_CHECK_COMPLETED event that
                    // carries whether new leaks were found.
                    EventDispatcher.dispatch(ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED(newLeaksFound))
                }
            }
            AccountRemote.registerScanObserver(mEventObserver!!)
        }
    }

    /**
     * True adds the scan observer and false removes it. Both calls are no-ops when the observer is
     * already in the requested state.
     */
    private fun registerOrUnregisterEvents(state: Boolean) {
        if (state) {
            registerEvents()
        } else {
            unregisterEvents()
        }
    }

    private fun unregisterEvents() {
        if (mEventObserver != null) {
            // The field is cleared after unregistering, so the next registerEvents creates and
            // registers a fresh observer.
            AccountRemote.unregisterScanObserver(mEventObserver!!)
            mEventObserver = null
        }
    }

    override fun getPeriodicCheck(cmd: ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK) {
        // Both values are read synchronously from local settings, and the reply is always a
        // success with no remote call.
        val status = PeriodicCheckSettings.isEnabled()
        val days = PeriodicCheckSettings.days()
        cmd.callback(EvroVioResponse.Success(PeriodicCheck(status, days)))
    }

    fun isModuleInitialized() = isModuleInitialized

    /**
     * The flag is set only after the listener is handed to ModulesManager.
     */
    fun registerModuleListener() {
        ModulesManager.registerListener(mModuleListener)
        isModuleInitialized = true
    }

    fun sendAccountPrivacyCommand(cmd: ACCOUNT_PRIVACY<*>) {
        // Routes the command by its subtype. A command type not listed falls to the empty else
        // branch, so its callback is never invoked.
        when (cmd) {
            is ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT -> sendAddAccountCommand(cmd)
            is ACCOUNT_PRIVACY.CMD_CHECK -> sendCheckCommand(cmd)
            is ACCOUNT_PRIVACY.CMD_LIST -> sendListCommand(cmd)
            is ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT -> sendRemoveAccountCommand(cmd)
            is ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION -> sendResendValidationCommand(cmd)
            is ACCOUNT_PRIVACY.CMD_SOLVE_LEAK -> sendSolveLeakCommand(cmd)
            is ACCOUNT_PRIVACY.CMD_UNSOLVE_LEAK -> sendUnsolveLeakCommand(cmd)
            is ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT -> sendValidateAccountCommand(cmd)
            is ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK -> setPeriodicCheck(cmd)
            is ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK -> getPeriodicCheck(cmd)
            else -> {}
        }
    }

    override fun sendAddAccountCommand(cmd: ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT) {
        AccountRemote.addAccount(cmd.email, object : ResultCallback {
            override fun onResult(result: Int) {
                // The arms are tried top to bottom, so exact codes are matched before the
                // inclusive 400..600 range. For example, 171 gives InvalidParameterEmail, 404
                // gives Http(404), 600 gives Http(600), and 700 gives the generic unknown server
                // error. Code 163 keeps the raw value inside Unknown.
                val response = when (result) {
                    0 -> EvroVioResponse.Success(Unit)
                    -102 -> EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                -102
                            )
                        )
                    )
                    32602, 171 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidParameterEmail))
                    163 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                    39120 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.LimitReached))
                    39121 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.DuplicateEmail))
                    39122 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.EmailBanned))
                    39123 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.ForeverLimitReached))
                    in 400..600 -> EvroVioResponse.Error(EvroVioResponseError.Http(result))
                    else -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
                // The response is logged before the callback runs, so it is recorded even if the
                // callback throws.
                cmd.log(response)
                // Narrows the error type to what the command callback expects; the response object
                // itself is passed through unchanged.
                cmd.callback(response.asAccountPrivacyResponse())
            }
        })
    }

    override fun sendCheckCommand(cmd: ACCOUNT_PRIVACY.CMD_CHECK) {
        // The time-limit flag is forwarded to the remote check as given.
        AccountRemote.check(cmd.shouldCheckTimeLimit, object : ResultCallback {
            override fun onResult(result: Int) {
                val response = when (result) {
                    // This command treats 161 and 162 as success, so any other value outside the
                    // listed cases ends in the generic server error.
                    161, 162 -> EvroVioResponse.Success(Unit)
                    -102 -> EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                -102
                            )
                        )
                    )
                    in 400..600 -> EvroVioResponse.Error(EvroVioResponseError.Http(result))
                    else -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
                cmd.log(response)
                cmd.callback(response.asAccountPrivacyResponse())
            }
        })
    }

    override fun sendListCommand(cmd: ACCOUNT_PRIVACY.CMD_LIST) {
        // On success the list response combines the accounts the callback received with scan and
        // inventory limits. Those limits are read from PeriodicCheckSettings when the callback
        // runs, not when the command was sent.
        AccountRemote.list(object : AccountsCallback {
            override fun onResult(result: Int, accounts: MutableList<Account>) {
                val response = when (result) {
                    0 -> EvroVioResponse.Success(ListResponse().apply {
                        this.scanLimit = PeriodicCheckSettings.scanLimit()
                        this.inventoryLimit = PeriodicCheckSettings.inventoryLimit()
                        this.inventory = accounts
                    })
                    -102 -> EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                -102
                            )
                        )
                    )
                    in 400..600 -> EvroVioResponse.Error(EvroVioResponseError.Http(result))
                    else -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
                cmd.log(response)
                cmd.callback(response.asAccountPrivacyResponse())
            }
        })
    }

    override fun sendRemoveAccountCommand(cmd: ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT) {
        // Maps only success, the -102 server case, the HTTP range and the fallback. No
        // feature-specific errors exist for removal.
        AccountRemote.removeAccount(cmd.email, object : ResultCallback {
            override fun onResult(result: Int) {
                val response = when (result) {
                    0 -> EvroVioResponse.Success(Unit)
                    -102 -> EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                -102
                            )
                        )
                    )
                    in 400..600 -> EvroVioResponse.Error(EvroVioResponseError.Http(result))
                    else -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
                cmd.log(response)
                cmd.callback(response.asAccountPrivacyResponse())
            }
        })
    }

    override fun sendResendValidationCommand(cmd: ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION) {
        AccountRemote.resendValidation(cmd.email, object : ResultCallback {
            override fun onResult(result: Int) {
                // This mapping differs from add: 171 is not listed, so it reaches the else branch
                // and becomes the generic server error, while 39150 to 39152 get their own feature
                // errors.
                val response = when (result) {
                    0 -> EvroVioResponse.Success(Unit)
                    -102 -> EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                -102
                            )
                        )
                    )
                    32602 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidParameterEmail))
                    163 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                    39150 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.EmailBanned))
                    39151 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.EmailNotFound))
                    39152 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.ResendLimitReached))
                    in 400..600 -> EvroVioResponse.Error(EvroVioResponseError.Http(result))
                    else -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
                cmd.log(response)
                cmd.callback(response.asAccountPrivacyResponse())
            }
        })
    }

    override fun sendSolveLeakCommand(cmd: ACCOUNT_PRIVACY.CMD_SOLVE_LEAK) {
        // Solving and unsolving share the same mapping, with 163 as the only feature-level code;
        // every other unlisted value becomes an HTTP or generic server error.
        AccountRemote.solveLeak(cmd.leak, object : ResultCallback {
            override fun onResult(result: Int) {
                val response = when (result) {
                    0 -> EvroVioResponse.Success(Unit)
                    -102 -> EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                -102
                            )
                        )
                    )
                    163 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                    in 400..600 -> EvroVioResponse.Error(EvroVioResponseError.Http(result))
                    else -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
                cmd.log(response)
                cmd.callback(response.asAccountPrivacyResponse())
            }
        })
    }

    override fun sendUnsolveLeakCommand(cmd: ACCOUNT_PRIVACY.CMD_UNSOLVE_LEAK) {
        // Same result mapping as solving a leak, applied to the remote unsolve call.
        AccountRemote.unsolveLeak(cmd.leak, object : ResultCallback {
            override fun onResult(result: Int) {
                val response = when (result) {
                    0 -> EvroVioResponse.Success(Unit)
                    -102 -> EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                -102
                            )
                        )
                    )
                    163 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                    in 400..600 -> EvroVioResponse.Error(EvroVioResponseError.Http(result))
                    else -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
                cmd.log(response)
                cmd.callback(response.asAccountPrivacyResponse())
            }
        })
    }

    override fun sendValidateAccountCommand(cmd: ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT) {
        // Both the email and the code are forwarded. The mapping reuses LimitReached and
        // EmailBanned from add, but under different numeric codes (39141 and 39142 here instead of
        // 39120 and 39122).
        AccountRemote.validateAccount(cmd.email, cmd.code, object : ResultCallback {
            override fun onResult(result: Int) {
                val response = when (result) {
                    0 -> EvroVioResponse.Success(Unit)
                    -102 -> EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                -102
                            )
                        )
                    )
                    32602 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidParameterEmail))
                    // Two different codes lead to the same InvalidCode error.
                    32603, 181 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidCode))
                    39140 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidPair))
                    39141 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.LimitReached))
                    39142 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.EmailBanned))
                    163 -> EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                    in 400..600 -> EvroVioResponse.Error(EvroVioResponseError.Http(result))
                    else -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
                cmd.log(response)
                cmd.callback(response.asAccountPrivacyResponse())
            }
        })
    }

    override fun setPeriodicCheck(cmd: ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK) {
        // Both settings are stored before any receiver work, so a later getPeriodicCheck sees the
        // new values even if scheduling fails. The days value is passed through without checks
        // here.
        PeriodicCheckSettings.setEnabled(cmd.status)
        PeriodicCheckSettings.setDays(cmd.days)

        val context = EvroVioProvider.context

        // Enabling registers the receiver before scheduling, and disabling unregisters it and
        // cancels the schedule. The Boolean when covers both cases.
        when (cmd.status) {
            true -> {
                CheckReceiver.register(context)
                CheckReceiver.schedulePeriodicCheck(context)
            }
            false -> {
                CheckReceiver.unregister(context)
                CheckReceiver.cancelPeriodicCheck(context)
            }
        }

        // The reply is a success once the receiver calls return; this method has no error path.
        val response = EvroVioResponse.Success(Unit)
        cmd.callback(response)
    }

}
