/*
 * Exposes every app-lock operation as a plain function that takes only the operation's own
 * arguments and a result callback. In each method the callback lambda is a trailing lambda on the
 * command expression, so execute receives a single argument: the command with its callback already
 * attached. The object keeps no state and looks up AntimalwareClient.instance again on every call,
 * so the methods are independent and nothing here enforces an order between them. Success types
 * follow one pattern: Unit for changes, Boolean for yes/no queries, and the requested value or
 * collection for other reads.
 */
package applock.api

import android.net.wifi.WifiInfo
import app.resources.AntimalwareClient
import com.lantavia.applock.sdk.commands.APP_LOCK
import com.lantavia.applock.sdk.commands.AppDetails
import com.lantavia.applock.sdk.commands.AppLockError
import com.lantavia.applock.sdk.commands.AppLockPermission
import com.lantavia.applock.sdk.commands.LockMode
import com.lantavia.applock.sdk.commands.TrustedWifi
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.PhotoDetails

/**
 * Each method here builds one APP_LOCK command and hands it to the shared AntimalwareClient. The
 * response reaches onResult unchanged, as an EvroVioResponse carrying either the value or an
 * AppLockError. This object adds no retries, caching, thread switching or exception handling.
 */
object AppLockCommands {
  fun lockApp(packageName: String, onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    // The lambda belongs to the command expression, not to execute, because it sits inside
    // execute's parentheses. Moving it after the closing parenthesis would pass it to execute
    // instead of to the command.
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_LOCK_APP(packageName)
      { lockApp -> onResult(
        lockApp) }
    )
  }

  fun unlockApp(packageName: String, onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_UNLOCK_APP(packageName)
      { unlockApp -> onResult(
        unlockApp) }
    )
  }

  /**
   * The success value is a Set, so entries whose AppDetails compare equal appear only once, and
   * the type promises no iteration order.
   */
  fun getAllApps(onResult: (EvroVioResponse<Set<AppDetails>, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_ALL_APPS
      { getAllApps -> onResult(
        getAllApps) }
    )
  }

  /**
   * The pin is forwarded exactly as given. This method checks neither length nor format, so an
   * empty string reaches the command like any other value.
   */
  fun setPin(pin: String, onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_SET_PIN(pin)
      { setPin -> onResult(
        setPin) }
    )
  }

  /**
   * A false result is a successful answer and is separate from an error response, so callers must
   * check which side of the response they received.
   */
  fun isPinSet(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_IS_PIN_SET
      { isPinSet -> onResult(
        isPinSet) }
    )
  }

  /**
   * The parameter has the same LockMode type that getLockMode returns, so a value read there can
   * be passed back here unchanged.
   */
  fun setLockMode(lockMode: LockMode, onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_SET_LOCK_MODE(lockMode)
      { setLockMode -> onResult(
        setLockMode) }
    )
  }

  fun getLockMode(onResult: (EvroVioResponse<LockMode, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_LOCK_MODE
      { getLockMode -> onResult(
        getLockMode) }
    )
  }

  /**
   * Returns a List rather than a Set, so this code does nothing to remove duplicate entries.
   */
  fun getTrustedWifis(onResult: (EvroVioResponse<List<TrustedWifi>, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_TRUSTED_WIFIS
      { getTrustedWifis -> onResult(
        getTrustedWifis) }
    )
  }

  fun getSmartWifiStatus(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_SMART_WIFI_STATUS
      { getSmartWifiStatus -> onResult(
        getSmartWifiStatus) }
    )
  }

  /**
   * The SSID string is handed on just as the command produced it; no trimming or reformatting is
   * applied here.
   */
  fun getCurrentWifiSsid(onResult: (EvroVioResponse<String, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_CURRENT_WIFI_SSID
      { getCurrentWifiSsid -> onResult(
        getCurrentWifiSsid) }
    )
  }

  /**
   * This is the write side of getSmartWifiStatus; the Boolean is passed straight through, and
   * success carries Unit.
   */
  fun setSmartWifiStatus(enabled: Boolean, onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_SET_SMART_WIFI_STATUS(enabled)
      { setSmartWifiStatus -> onResult(
        setSmartWifiStatus) }
    )
  }

  /**
   * The bssid comes first and the ssid second. Both are Strings, so swapped arguments still
   * compile and reach the command in the wrong positions.
   */
  fun removeTrustedWifi(bssid: String, ssid: String, onResult: (EvroVioResponse<Unit, AppLockError>
    ) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_REMOVE_TRUSTED_WIFI(bssid, ssid)
      { removeTrustedWifi -> onResult(
        removeTrustedWifi) }
    )
  }

  /**
   * Takes a WifiInfo supplied by the caller, unlike addCurrentWifiTrusted, which passes no network
   * and leaves the choice to the command.
   */
  fun addTrustedWifi(wifiInfo: WifiInfo, onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_ADD_TRUSTED_WIFI(wifiInfo)
      { addTrustedWifi -> onResult(
        addTrustedWifi) }
    )
  }

  /**
   * The element type is the commands package's BluetoothDevice, written out in full; it is not
   * android.bluetooth.BluetoothDevice, and passing that type here does not compile.
   */
  fun getBluetoothDevices(onResult: (EvroVioResponse<List<com.lantavia.applock.sdk.commands
    .BluetoothDevice>, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_BLUETOOTH_DEVICES
      { getBluetoothDevices -> onResult(
        getBluetoothDevices) }
    )
  }

  fun getSmartBluetoothStatus(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_SMART_BLUETOOTH_STATUS
      { getSmartBluetoothStatus -> onResult(
        getSmartBluetoothStatus) }
    )
  }

  /**
   * This is the write side of getSmartBluetoothStatus, following the same Boolean-in, Unit-out
   * pattern as the Wi-Fi setter.
   */
  fun setSmartBluetoothStatus(enabled: Boolean, onResult: (EvroVioResponse<Unit, AppLockError>)
    -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_SET_SMART_BLUETOOTH_STATUS(enabled)
      { setSmartBluetoothStatus -> onResult(
        setSmartBluetoothStatus) }
    )
  }

  /**
   * Takes the same BluetoothDevice type that getBluetoothDevices lists, so a listed entry can be
   * passed in directly.
   */
  fun addTrustedBluetoothDevice(device: com.lantavia.applock.sdk.commands.BluetoothDevice,
                                onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_ADD_TRUSTED_BLUETOOTH_DEVICE(device)
      { addTrustedBluetoothDevice -> onResult(
        addTrustedBluetoothDevice) }
    )
  }

  /**
   * This mirrors addTrustedBluetoothDevice and takes the same device type.
   */
  fun removeTrustedBluetoothDevice(
    device: com.lantavia.applock.sdk.commands.BluetoothDevice,
    onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_REMOVE_TRUSTED_BLUETOOTH_DEVICE(device)
      { removeTrustedBluetoothDevice -> onResult(
        removeTrustedBluetoothDevice) }
    )
  }

  /**
   * This and the next two methods take no network argument; the command alone determines which
   * Wi-Fi counts as current.
   */
  fun addCurrentWifiTrusted(onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED
      { addCurrentWifiTrusted -> onResult(
        addCurrentWifiTrusted) }
    )
  }

  fun isCurrentWifiTrusted(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED
      { isCurrentWifiTrusted -> onResult(
        isCurrentWifiTrusted) }
    )
  }

  fun removeCurrentWifiTrusted(onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_REMOVE_CURRENT_WIFI_TRUSTED
      { removeCurrentWifiTrusted -> onResult(
        removeCurrentWifiTrusted) }
    )
  }

  fun getSnapPhotoStatus(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS
      { getSnapPhotoStatus -> onResult(
        getSnapPhotoStatus) }
    )
  }

  /**
   * This is the write side of getSnapPhotoStatus.
   */
  fun setSnapPhotoStatus(enabled: Boolean, onResult: (EvroVioResponse<Unit, AppLockError>) ->
  Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS(enabled)
      { setSnapPhotoStatus -> onResult(
        setSnapPhotoStatus) }
    )
  }

  fun getUploadPhotosStatus(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS
      { getUploadPhotosStatus -> onResult(
        getUploadPhotosStatus) }
    )
  }

  /**
   * This is the write side of getUploadPhotosStatus; it is a separate flag from the snap-photo
   * setting.
   */
  fun setUploadPhotosStatus(enabled: Boolean, onResult: (EvroVioResponse<Unit, AppLockError>) ->
  Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS(enabled)
      { setUploadPhotosStatus -> onResult(
        setUploadPhotosStatus) }
    )
  }

  fun getUseBiometrics(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_USE_BIOMETRICS
      { getUseBiometrics -> onResult(
        getUseBiometrics) }
    )
  }

  /**
   * This is the write side of getUseBiometrics.
   */
  fun setUseBiometrics(enabled: Boolean, onResult: (EvroVioResponse<Unit, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_SET_USE_BIOMETRICS(enabled)
      { setUseBiometrics -> onResult(
        setUseBiometrics) }
    )
  }

  fun getUseRandomKeyboardStatus(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS
      { getUseRandomKeyboardStatus -> onResult(
        getUseRandomKeyboardStatus) }
    )
  }

  /**
   * This is the write side of getUseRandomKeyboardStatus.
   */
  fun setUseRandomKeyboardStatus(enabled: Boolean, onResult: (EvroVioResponse<Unit, AppLockError>)
    -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS(enabled)
      { setUseRandomKeyboardStatus -> onResult(
        setUseRandomKeyboardStatus) }
    )
  }

  /**
   * The file name is forwarded without checks, so an empty or unknown name reaches the command
   * unchanged.
   */
  fun deleteSavedPhoto(fileName: String, onResult: (EvroVioResponse<Unit, AppLockError>) ->
  Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_DELETE_SAVED_PHOTO(fileName)
      { deleteSavedPhoto -> onResult(
        deleteSavedPhoto) }
    )
  }

  /**
   * Results arrive as a List of PhotoDetails; deleteSavedPhoto takes a String, so the caller must
   * supply the name to delete.
   */
  fun getAllSavedPhotos(onResult: (EvroVioResponse<List<PhotoDetails>, AppLockError>) -> Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS
      { getAllSavedPhotos -> onResult(
        getAllSavedPhotos) }
    )
  }

  /**
   * An empty list is a successful result and is separate from an AppLockError response.
   */
  fun getMissingPermissions(onResult: (EvroVioResponse<List<AppLockPermission>, AppLockError>) ->
  Unit) {
    AntimalwareClient.instance.execute(
      APP_LOCK.CMD_GET_MISSING_PERMISSIONS
      { getMissingPermissions -> onResult(
        getMissingPermissions) }
    )
  }

  /**
   * Uses a different lambda parameter name and indentation from the other methods, but the
   * response is still passed on unchanged.
   */
  fun isAnyAppLocked(onResult: (EvroVioResponse<Boolean, AppLockError>) -> Unit) {
      AntimalwareClient.instance.execute(
          APP_LOCK.CMD_IS_ANY_APP_LOCKED
          { isAnyAppLockedResult -> onResult(
              isAnyAppLockedResult) }
      )
  }
}
