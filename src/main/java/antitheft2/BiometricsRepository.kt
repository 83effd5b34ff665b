package antitheft2

import android.os.Looper
import r4.m_2

/**
 * Holds state for Biometrics features.
 */
class BiometricsRepository {
  val shouldShowPrompt: m_2<Boolean> = m_2(false)
  val biometricState = m_2(0)
  /**
   * Update biometric state on Main thread.
   */
  fun setBiometricState(state: Int) {
    // The branch depends on whether the caller is on the main looper, so either thread may call
    // this.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      biometricState.q(state)
    } else {
      biometricState.n(state)
    }
  }

  /**
   * Update prompt logical state on Main thread.
   */
  fun setShouldShowPrompt(showPrompt: Boolean) {
    // Only a request to show marks AppLockHelper as showing. Passing false leaves that flag as it
    // is.
    if (showPrompt) {
      AppLockHelper.setShowing(true, "setShouldShowPrompt")
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      shouldShowPrompt.q(showPrompt)
    } else {
      shouldShowPrompt.n(showPrompt)
    }
  }
}
