/*
 * Exposes the app-lock operations as top-level functions that wrap platform and store calls into
 * EvroVioResponse results. Every Wi-Fi operation goes through getCurrentWifiInfo, which returns
 * either connection info or a SmartUnlockError. Callers destructure that pair and return the error
 * before touching the info. Bluetooth functions read and change TrustedDeviceStore and merge it
 * with the adapter's bonded devices. PIN and biometric setters check input or hardware before
 * storing, and snap-photo functions delegate to SPhotoManager's APPLOCK screen.
 */
@file:JvmName("AppLockApiKt")

package antitheft2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import app.network2.LocationFetcher
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.sphoto.SPhotoManager
import com.lantavia.applock.sdk.commands.AppLockError
import com.lantavia.applock.sdk.commands.AppLockError.SmartUnlockError
import com.lantavia.applock.sdk.commands.BluetoothDevice
import com.lantavia.applock.sdk.commands.TrustedWifi
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioResponseError.Feature
import com.lantavia.evrovio.sdk.core.PhotoDetails
import java.lang.reflect.Method
import java.util.regex.Pattern

/**
 * Trusts the network the device is connected to now, storing the SSID, BSSID and frequency as
 * WifiInfo reports them (the SSID does not go through normalizeSsid), then asks AppLockManager to
 * start a Wi-Fi scan. Any getCurrentWifiInfo error is returned unchanged and nothing is stored.
 */
fun trustCurrentWifi(): EvroVioResponse<Unit, AppLockError.SmartUnlockError> {
      // Returns an error when there is no wifi connection
      val (wifiInfo, error) = getCurrentWifiInfo()
      error?.let { return EvroVioResponse.Error(it) }
  
      val currentWifi = TrustedWifi(wifiInfo?.ssid, wifiInfo
          ?.bssid,
          frequencyGhz = wifiInfo?.frequency);
      AppLockManager.getInstance().addTrustedWifi(currentWifi)
      AppLockManager.getInstance().startWifiScan()
  
      return EvroVioResponse.Success(Unit)
  }

fun trustBluetoothDevice(device: BluetoothDevice) {
    TrustedDeviceStore.getInstance().addTrustedBluetoothDevice(device)
}

/**
 * The outcome of deleteSavedPhoto is not inspected, so the result is Success for any file name.
 */
fun deleteSnapPhoto(fileName: String): EvroVioResponse<Unit, AppLockError.SnapPhotoError> {
    SPhotoManager.getInstance().deleteSavedPhoto(SPhotoManager.Screen.APPLOCK, fileName)
    return EvroVioResponse.Success(Unit)
}

/**
 * Lists every bonded device that has both a name and an address. Each is marked trusted when its
 * address equals the macAddress of some device in TrustedDeviceStore, and marked connected by
 * isDeviceConnected. It returns an empty list when the Bluetooth service, adapter or bonded set is
 * unavailable. The lint suppression covers the Bluetooth calls that need a runtime permission.
 */
@SuppressLint("MissingPermission")
fun getTrustedBluetoothDevices(): List<BluetoothDevice> {
    val trustedDevicesList: MutableList<BluetoothDevice> = ArrayList<BluetoothDevice>()

    val trustedDevices = TrustedDeviceStore.getInstance().getTrustedBluetoothDevices()

    val bluetoothManager =
        EvroVioProvider.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?

    if (bluetoothManager != null) {
        val bluetoothAdapter = bluetoothManager.getAdapter()
        if (bluetoothAdapter != null) {
            val bondedDevices = bluetoothAdapter.getBondedDevices()
            if (bondedDevices != null) {
                val clearDevices: MutableList<android.bluetooth.BluetoothDevice> =
                    ArrayList<android.bluetooth.BluetoothDevice>()
                for (device: android.bluetooth.BluetoothDevice? in bondedDevices) {
                    if (device!!.getName() != null && device.getAddress() != null) {
                        clearDevices.add(device)
                    }
                }
                for (bluetoothDevice: android.bluetooth.BluetoothDevice? in clearDevices) {
                    val isTrusted = trustedDevices!!
                        .any { device -> (device.macAddress == bluetoothDevice!!.getAddress()) }

                    trustedDevicesList
                        .add(
                            BluetoothDevice(
                                bluetoothDevice!!.getName(),
                                bluetoothDevice.getAddress(),
                                isDeviceConnected(bluetoothDevice),
                                isTrusted
                            )
                        )
                }
            }
        }
    }

    return trustedDevicesList
}

/**
 * Copies each saved APPLOCK photo into a PhotoDetails with the same five fields; when there are no
 * saved photos the result is Success with an empty list.
 */
fun getSnapPhotos(): EvroVioResponse<List<PhotoDetails>, AppLockError.SnapPhotoError> {
    val snapPhotos =
        SPhotoManager.getInstance().getAllSavedPhotos(SPhotoManager.Screen.APPLOCK)

    return EvroVioResponse.Success(
        snapPhotos
            .map { photo ->
                PhotoDetails(
                    photo.fileName,
                    photo.fileObject,
                    photo.timestamp,
                    photo.packageName,
                    photo.appName
                )
            })
}

/**
 * Strips one double quote from each end, since Android reports SSIDs wrapped in quotes: "Home"
 * with its quotes becomes Home. The end is checked before the start and each check tests the
 * length, so a lone quote character yields an empty string rather than an index error. Null also
 * yields an empty string.
 */
fun normalizeSsid(ssid: String?): String {
    if (ssid != null) {
        val ssidBuilder = StringBuilder(ssid)
        if (ssidBuilder.length > 0 && ssidBuilder.get(ssidBuilder.length - 1) == '"') {
            ssidBuilder.deleteCharAt(ssidBuilder.length - 1)
        }
        if (ssidBuilder.length > 0 && ssidBuilder.get(0) == '"') {
            ssidBuilder.deleteCharAt(0)
        }
        return ssidBuilder.toString()
    }
    return ""
}

/**
 * Checks, in this order, that traffic goes over Wi-Fi, that WifiManager exists, that location
 * permission is held and that connection info is present. It returns the first failing
 * SmartUnlockError with null info. On every path exactly one element of the pair is non-null, so
 * callers can treat a null error as having info.
 */
fun getCurrentWifiInfo(): Pair<WifiInfo?, EvroVioResponseError<SmartUnlockError>?> {
    val context: Context = EvroVioProvider.context
    if (!SharedUtils.isInternetOnThroughWIFI(context)) {
        return Pair<WifiInfo?, EvroVioResponseError<SmartUnlockError>?>(
            null, Feature(SmartUnlockError.NoWifiConnection))
    }

    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
            as WifiManager?
    if (wifiManager == null) {
        return Pair<WifiInfo?, EvroVioResponseError<SmartUnlockError>?>(
            null, Feature(SmartUnlockError.WifiServiceNotAvailable))
    }

    // Android withholds the SSID and BSSID from apps without location permission, so this check
    // comes before connection info is read.
    if (!LocationFetcher.hasRequiredPermissions(context)) {
        return Pair<WifiInfo?, EvroVioResponseError<SmartUnlockError>?>(
            null, Feature(SmartUnlockError.MissingLocationPermissions))
    }

    val wifiInfo = wifiManager.getConnectionInfo()
    if (wifiInfo == null) {
        return Pair<WifiInfo?, EvroVioResponseError<SmartUnlockError>?>(
            null, Feature(SmartUnlockError.NoWifiConnection))
    }
    return Pair<WifiInfo?, EvroVioResponseError<SmartUnlockError>?>(wifiInfo, null)
}

/**
 * Returns the connected network's SSID without surrounding quotes, or the getCurrentWifiInfo
 * error.
 */
fun getCurrentSsid(): EvroVioResponse<String, AppLockError.SmartUnlockError> {
    // Returns an error when there is no wifi connection
    val (wifiInfo, error) = getCurrentWifiInfo()
    error?.let { return EvroVioResponse.Error(it) }

    val normalizedSsid = normalizeSsid(wifiInfo?.ssid)

    return EvroVioResponse.Success(normalizedSsid)
}

/**
 * Reports HardwareNotAvailable when BiometricsPrompt finds no biometric hardware; otherwise
 * reports whether biometrics are set in the given manager.
 */
fun isBiometricsEnabled(
    appLockManager: AppLockManager): EvroVioResponse<Boolean, AppLockError.BiometricsError> {
      if (!BiometricsPrompt.isHardwareDetected(EvroVioProvider.context)) {
        return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.BiometricsError.HardwareNotAvailable))
      }

      return EvroVioResponse.Success(appLockManager.isBiometricsSet())
    }

/**
 * True only when both classic Bluetooth and Bluetooth Low Energy are declared as system features;
 * a missing PackageManager gives false.
 */
fun hasBluetoothSupport(): Boolean {
    val pm: PackageManager? = EvroVioProvider.context.getPackageManager()
    if (pm == null) return false
    return (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
            pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
}

/**
 * Any reflection failure, such as a missing method or a failed invocation, yields false, and so
 * does any non-Boolean result, so callers always get a value.
 */
fun isDeviceConnected(device: android.bluetooth.BluetoothDevice): Boolean {
    try {
        // isConnected is not public API, so it is looked up by reflection
        val inputMethod: Method = device.javaClass.getMethod("isConnected")
        val result = inputMethod.invoke(device)

        val isConnectedOrNull = result as? Boolean
        return isConnectedOrNull ?: false
    } catch (e: Throwable) {
        return false
    }
}

/**
 * Asks AppLockManager whether the current connection is a trusted network, and returns the
 * getCurrentWifiInfo error when there is no usable connection.
 */
fun isCurrentWifiTrusted(): EvroVioResponse<Boolean, AppLockError.SmartUnlockError> {
    // Returns an error when there is no wifi connection
    val (wifiInfo, error) = getCurrentWifiInfo()
    error?.let { return EvroVioResponse.Error(it) }

    val isTrustedWifi = AppLockManager.getInstance().isTrustedWifi(wifiInfo)

    return EvroVioResponse.Success(isTrustedWifi)
}

fun isIgnoringBatteryOptimizations2(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
}

fun saveCurrentWifiLocation(): EvroVioResponse<Unit, AppLockError.SmartUnlockError> {
    // Returns an error when there is no wifi connection
    val (wifiInfo, error) = getCurrentWifiInfo()
    error?.let { return EvroVioResponse.Error(it) }

    AppLockManager.getInstance().removeTrustedWifi(wifiInfo?.ssid, wifiInfo?.bssid)

    return EvroVioResponse.Success(Unit)
}

fun untrustBluetoothDevice(device: BluetoothDevice) {
    TrustedDeviceStore.getInstance().removeTrustedBluetoothDevice(device)
}

/**
 * FLAG_ACTIVITY_NEW_TASK is set because the context may not be an Activity, and Android requires
 * this flag to start an activity from other contexts. The package URI names this app as the target
 * of the exemption request.
 */
fun requestBatteryOptimizationExemption(context: Context) {
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    intent.setData(Uri.parse("package:" + context.packageName))
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Trims the input, then rejects, in this order, null or blank input, fewer than 4 characters, more
 * than 8, or anything but digits, and stores only a PIN that passes. For example " 12345 " trims
 * to 12345 (length 5, all digits) and is saved, "123" gives PINTooShort and "12a4" gives
 * PINContainsLetters.
 */
fun setPin(newPIN: String?): EvroVioResponse<Unit, AppLockError.PINError> {
    val newPinTrim = newPIN?.trim()

    if (newPinTrim != null && !newPinTrim.isEmpty()) {
        val length = newPinTrim.length
        if (length < 4) {
            return EvroVioResponse.Error(Feature(AppLockError.PINError.PINTooShort))
        }
        else if (length > 8) {
            return EvroVioResponse.Error(Feature(AppLockError.PINError.PINTooLong))
            //regex to check if pin contains any chars that are not digits
        }
        else if (!Pattern.compile("(?i)\\d+").matcher(newPinTrim).matches()) {
            return EvroVioResponse.Error(Feature(AppLockError.PINError.PINContainsLetters))
        }
        SharedUtils.setApplicationPIN(newPinTrim)
        return EvroVioResponse.Success(Unit)
    }
    return EvroVioResponse.Error(Feature(AppLockError.PINError.PINIsNullOrEmpty))
}

/**
 * Maps result code 2 from SPhotoManager.setEnabled to HardwareNotAvailable and code 3 to
 * MissingCameraPermission; any other code is reported as Success.
 */
fun setSnapPhotoEnabled(
    enabled: Boolean): EvroVioResponse<Unit, AppLockError.SnapPhotoError> {
    val activationState = SPhotoManager.getInstance().setEnabled(SPhotoManager.Screen
        .APPLOCK, enabled)
    when(activationState) {
        2 ->
            return EvroVioResponse.Error(Feature(AppLockError.SnapPhotoError
                .HardwareNotAvailable))

        3 -> return EvroVioResponse.Error(Feature(AppLockError.SnapPhotoError
            .MissingCameraPermission))
    }
    return EvroVioResponse.Success(Unit)
}

/**
 * Stores the setting only after the hardware check passes; without biometric hardware it returns
 * HardwareNotAvailable and leaves AppLockManager unchanged.
 */
fun setBiometricsEnabled(appLockManager: AppLockManager,
                         enabled: Boolean): EvroVioResponse<Unit, AppLockError
.BiometricsError> {
    if (!BiometricsPrompt.isHardwareDetected(EvroVioProvider.context)) {
        return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.BiometricsError.HardwareNotAvailable))
    }

    appLockManager.setBiometricsEnabled(enabled)
    return EvroVioResponse.Success(Unit)
}
