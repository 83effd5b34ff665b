package antitheft2

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * Holds state for Biometrics features.
 */
class BiometricsRepository {
  val shouldShowPrompt: MutableLiveData<Boolean> = MutableLiveData(false)
  val biometricState = MutableLiveData(0)
  /**
   * True while the lock screen's biometric unlock view is shown (LockView's unlock button).
   */
  val unlockScreenVisible: MutableLiveData<Boolean> = MutableLiveData(false)

  /**
   * Update the unlock-screen visibility on Main thread.
   */
  fun setUnlockScreenVisible(visible: Boolean) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      unlockScreenVisible.setValue(visible)
    } else {
      unlockScreenVisible.postValue(visible)
    }
  }
  /**
   * Update biometric state on Main thread.
   */
  fun setBiometricState(state: Int) {
    // The branch depends on whether the caller is on the main looper, so either thread may call
    // this.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      biometricState.setValue(state)
    } else {
      biometricState.postValue(state)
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
      shouldShowPrompt.setValue(showPrompt)
    } else {
      shouldShowPrompt.postValue(showPrompt)
    }
  }
}
