package app.antitheft

import com.lantavia.security.R

/** Resources the anti-theft settings use. */
internal object ResourceIds {
    val deviceAdminExplanation: Int
        get() = R.string.antitheft_device_admin_explanation
}
