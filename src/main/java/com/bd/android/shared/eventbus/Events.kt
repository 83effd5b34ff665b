package com.bd.android.shared.eventbus

/**
 * Account events posted on the default org.greenrobot EventBus (EventBus.getDefault().post(...))
 * and received by @Subscribe methods.
 */
class Events {
    /** The user logged in. */
    class Login

    /** The user logged out. */
    class Logout

    /** The server no longer accepts the stored credentials; reason says why (e.g. "DEVICE_REMOVED"). */
    class InvalidCredentials(val reason: String?)
}
