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
