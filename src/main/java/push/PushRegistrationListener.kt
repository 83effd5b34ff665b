package push

/**
 * Told the outcome of a push registration: the Google (FCM) token with its type, and then the id
 * the push server gave the registration.
 */
interface PushRegistrationListener {
    fun onPushGoogleRegister(pushId: String?, pushType: String?)

    fun onPushNimbusRegister(pushId: String?)
}
