package com.lantavia.applock.sdk.commands

/**
 * The AppLock module, or null before it was initialized.
 */
val appLockModule: AppLockModule?
    get() {
        // Null until AppLockModule.init runs; after that, the last initialized module.
        return _appLockModule
    }

/**
 * Internal module instance of AppLock, set by [AppLockModule.init].
 *
 * It's just a mechanism for getting the module after it was initialized.
 */
internal var _appLockModule: AppLockModule? = null
