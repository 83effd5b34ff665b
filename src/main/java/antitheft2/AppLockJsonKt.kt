/*
 * Converts BluetoothDevice and TrustedWifi objects into JSONObjects with snake_case keys, one key
 * per field. Android's JSONObject.put removes the key for a null value, so a null field is absent
 * rather than null.
 */
package antitheft2

import com.lantavia.applock.sdk.commands.BluetoothDevice
import com.lantavia.applock.sdk.commands.TrustedWifi
import org.json.JSONObject

internal fun BluetoothDevice.bluetoothDeviceToJson(): JSONObject {
    val jsonObj = JSONObject()
    jsonObj.put("name", this.name)
    jsonObj.put("mac_address", this.macAddress)
    jsonObj.put("connected", this.isConnected)
    jsonObj.put("is_trusted", this.isTrusted)
    return jsonObj
}


internal fun TrustedWifi.trustedWifiToJson(): JSONObject {
    val jsonObj = JSONObject()
    jsonObj.put("ssid", this.ssid)
    jsonObj.put("bssid", this.bssid)
    jsonObj.put("frequency_ghz", this.frequencyGhz)
    jsonObj.put("latitude", this.latitude)
    jsonObj.put("longitude", this.longitude)
    return jsonObj
}
