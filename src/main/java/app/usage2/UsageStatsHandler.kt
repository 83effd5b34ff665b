/*
 * Answers method-channel calls for app usage statistics. handleMethodCall routes by method name to
 * queryUsageStats. That method checks Usage Access permission and reads startMillis and endMillis.
 * It then aggregates usage per package through UsageStatsManager and replies with a JSON array of
 * AppUsageStats built by the injected Moshi. Each outcome, success or error, is sent through the
 * Result.
 */
package app.usage2

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import androidx.activity.ComponentActivity
import app.util4.UsageAccessPermission
import com.squareup.moshi.Types
import com.squareup.moshi.Moshi
import handler.ActivityResultListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UsageStatsHandler(private val moshi: Moshi) : ActivityResultListener {
    companion object {
        private val TAG = Companion::class.java.simpleName
    }

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        methodChannel: MethodChannel?
    ): Boolean {
        // An unknown or null method name yields false; a matched name yields the result of
        // queryUsageStats, which is always true.
        return when (UsageMethod.fromMethodName(call.method)) {
            UsageMethod.GET_USAGE_STATS -> queryUsageStats(call, result, activity)
            null -> false
        }
    }


    fun queryUsageStats(call: MethodCall, result: MethodChannel.Result, context: Context): Boolean {
        if (!UsageAccessPermission.hasUsageAccess(context)) {
            result.error(
                "usageAccessPermissionNotGranted",
                "Usage Access permission is required in order to get app usage stats",
                null
            )
        } else {
            // Arguments that are not Long values are treated as missing.
            val startMillis = call.argument<Any>("startMillis") as? Long
            val endMillis = call.argument<Any>("endMillis") as? Long

            if (startMillis == null || endMillis == null) {
                result.error(
                    "missingRequiredParams",
                    "startMillis and endMillis are required in order to get app usage stats",
                    null
                )
            } else {
                val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

                // The aggregated map is keyed by package name, so each package yields exactly one
                // AppUsageStats entry.
                val usageStatsMap = usageStatsManager.queryAndAggregateUsageStats(startMillis, endMillis)

                val usageStatsList =
                    usageStatsMap.map {
                        AppUsageStats(it.key, it.value.totalTimeInForeground, usageStatsTotalTimeVisible(it.value))
                    }

                // Passing the parameterized List<AppUsageStats> type lets Moshi serialize the
                // elements; the reply is a JSON string, not a list.
                val usageStatsJson =
                    moshi.adapter<List<AppUsageStats>>(
                        Types.newParameterizedType(
                            List::class.java,
                            AppUsageStats::class.java
                        )
                    ).toJson(usageStatsList)

                result.success(usageStatsJson)
            }
        }
        // True in both error branches too, because each branch has already answered through the
        // Result.
        return true
    }

    /**
     * totalTimeVisible exists only from API 29 (Q); on older devices the value is null and is
     * serialized as such.
     */
    private fun usageStatsTotalTimeVisible(usageStats: UsageStats) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            usageStats.totalTimeVisible
        } else {
            null
        }
}
