/*
 * Builds a JSON array of app threats from scanner results and hands it to the shared threat
 * reporter. Null or empty input, null entries, unlisted result codes and path-like packages are
 * skipped. An entry that fails to build is logged and dropped, and the loop carries on with the
 * rest.
 */
package app.ids

import android.content.Context
import android.content.pm.PackageManager
import com.bd.android.shared.BDUtils
import com.lantavia.scanner.ResultInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import security.report.ThreatReporter

object ThreatReportSender {
    fun reportThreats(listResult: List<ResultInfo?>?, context: Context) {
        if (listResult == null || listResult.isEmpty()) {
            return
        }
        val jsonReportArray = JSONArray()
        val packageManager = context.packageManager
        for (resultInfo in listResult) {
            if (resultInfo != null) {
                val result = resultInfo.result
                // Only result codes 1, 2, 4 and 8 are reported.
                if (result == 4 || result == 2 || result == 1 || result == 8) {
                    // Entries whose package is a path are files and are not reported
                    val contains = resultInfo.sPackage.contains("/")
                    if (!contains) {
                        val threatObject = JSONObject()
                        try {
                            // Code 1 is labelled malware; codes 2, 4 and 8 become pua.
                            val threatType = if (resultInfo.result == 1) "malware" else "pua"
                            threatObject.putOpt("object_type", if (contains) "file" else "app")
                            // Reports the app's display label rather than its package name; a
                            // package that is not installed throws NameNotFoundException, so the
                            // entry is skipped.
                            threatObject.put("object", packageManager.getApplicationInfo(resultInfo.sPackage, 0).loadLabel(packageManager).toString())
                            threatObject.putOpt("threat", resultInfo.sThreatName)
                            threatObject.putOpt("threat_type", threatType)
                            threatObject.putOpt("blocked", 0)
                            jsonReportArray.put(threatObject)
                        } catch (e: JSONException) {
                            BDUtils.logDebugError("SCANNER", "error Jsonexception " + e.message)
                        } catch (e: PackageManager.NameNotFoundException) {
                            BDUtils.logDebugError("SCANNER", "error NAME NOT FOUND: " + e.message)
                        }
                    }
                }
            }
        }
        // No report is sent when every entry was filtered out or failed.
        if (jsonReportArray.length() > 0) {
            val threatReporter = ThreatReporter.getInstance()
            // If getInstance returns null, the array is dropped.
            threatReporter?.reportThreats(jsonReportArray)
        }
    }
}
