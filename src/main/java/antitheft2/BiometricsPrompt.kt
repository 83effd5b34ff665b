/*
 * Wraps the AndroidX biometric API for the app lock: it checks hardware and authenticator
 * availability, builds the prompt's texts from string resources, and decides whether the lock can
 * be dropped. disableLockIfSafe combines the stored biometrics setting, canAuthenticate and
 * isSessionExpired. It clears AppLockManager's lock-required flag only when all three allow it.
 */
package antitheft2

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import applock.R
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.squareup.phrase.Phrase
import time.Clock

internal object BiometricsPrompt {

  @JvmStatic
  fun disableLockIfSafe(context: Context): Boolean {
    var biometricsEnabled = AppLockManager.getInstance().isBiometricsSet()

    // 255: weak biometric authenticators allowed
    var authAvailable = isAuthAvailable(BiometricManager.from(context)
        .canAuthenticate(255))
    var sessionExpired = isSessionExpired()

    var canRemoveLock = biometricsEnabled && authAvailable && !sessionExpired

    if (canRemoveLock) {
      AppLockManager.getInstance().setLockRequired(false)
      return true
    }
    return false
  }

  @JvmStatic
  fun getDefaultLockTitle(): String {
    return EvroVioProvider.context.getString(R.string.enable_biometric_authentication)
  }

  /**
   * Clears AppLockManager's auto-lock flag once more than 30000 ms have passed since the last
   * unlock, then returns that flag. With a last unlock at 10000 ms and Clock.now() at 45000 ms,
   * the gap is 35000 ms, so the flag is cleared and false is returned.
   */
  fun isSessionExpired() : Boolean {
    // Reset the flag once 30 seconds have passed since the last unlock
    if (Clock.now() - AppLockManager.getInstance().getLastUnlockTime() > 30000L
    ) {
      AppLockManager.getInstance().setAutoLockEnabled(false)
    }
    return AppLockManager.getInstance().isAutoLockEnabled()
  }

  fun isAuthAvailable(canAuthenticateResult: Int): Boolean {
    // 0: authentication can succeed
    return canAuthenticateResult == 0
  }

  fun buildPromptInfo(): BiometricPrompt.PromptInfo {
    return BiometricPrompt.PromptInfo.Builder()
        .setSubtitle(getPromptSubtitle())
        .setTitle(getPromptTitle())
        .setConfirmationRequired(false)
        .setNegativeButtonText(getPromptFooter())
        .setAllowedAuthenticators(255)
        .build()
  }
  /**
   * Check if the device has biometrics hardware or not.
   */
  fun isHardwareDetected(context: Context): Boolean {
    val biometricManager = BiometricManager.from(context)
    // Only result 12 counts as missing hardware; every other canAuthenticate result returns true,
    // including results where authentication cannot succeed right now.
    when (biometricManager
        .canAuthenticate(255)) {
      // 12: no biometric hardware present
      12 -> return false
    }
    return true
  }

  fun getPromptFooter(): String {
    val context = EvroVioProvider.context
    return Phrase
        .from(context, R.string.one_app)
        .put("company_name", context.getString(R.string.company_name))
        .format()
        .toString()
  }

  fun getPromptTitle(): String {
    return EvroVioProvider.context.getString(R.string.enable_biometric_authentication_description)
  }

  fun getPromptSubtitle(): String {
    return EvroVioProvider.context.getString(R.string.biometric_authentication)
  }
}
