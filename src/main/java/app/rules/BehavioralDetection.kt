package app.rules

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import alert.filter.BxAlert
import app.cache2.CacheManager2
import app.cache2.CacheUpdateListener
import app.context.AppContext
import app.events.EventDispatcher
import app.whitelist.Whitelist
import com.lantavia.lambada.service.LambadaObserverLogic
import com.lantavia.pelridor.sdk.commands.APP_ANOMALY
import com.lantavia.pelridor.sdk.commands.AlertStatusCode
import com.lantavia.pelridor.sdk.commands.AlertType
import com.lantavia.pelridor.sdk.commands.PelriDorAlert
import tracker.ScanRecord
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns the observer's cloud verdicts into App Anomaly alerts: behaviour verdicts arrive through
 * report (from CloudLookup), app-reputation verdicts through the scan cache (CacheManager2, whose
 * status is the cloud code: 1 malware, 4 PUA). Excepted packages (Whitelist) raise nothing.
 */
object BehavioralDetection {
    @Volatile
    private var appContext: AppContext? = null

    /**
     * Scan time of the last reputation alert sent per package, so a verdict is reported once.
     */
    private val reported = ConcurrentHashMap<String, Long>()

    private val cacheListener = object : CacheUpdateListener {
        override fun onCacheUpdated(packageName: String) {
            appContext?.let { checkRecord(it, packageName) }
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = appContext != null

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (appContext != null) return
        appContext = AppContext.getInstance(context)
        CacheManager2.addListener(cacheListener)
    }

    @JvmStatic
    fun clearExceptions(context: Context) {
        Whitelist.getInstance(context).clear()
    }

    /**
     * Packages the system hides from this app (no QUERY_ALL_PACKAGES from Android 11) look
     * uninstalled, so the install check is only trusted where every package is visible.
     */
    @JvmStatic
    fun isInstallCheckRequired(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                context.checkSelfPermission(Manifest.permission.QUERY_ALL_PACKAGES) == PackageManager.PERMISSION_GRANTED

    /**
     * Behaviour verdict: the alert's category is the status code, its kind the alert type.
     */
    @JvmStatic
    fun report(alert: BxAlert) {
        val code = AlertStatusCode.entries.firstOrNull { it.code == alert.category } ?: return
        if (code == AlertStatusCode.CLEAN) return
        val type = AlertType.entries.firstOrNull { it.code == alert.kind } ?: AlertType.TYPE_GENERIC
        EventDispatcher.dispatch(APP_ANOMALY.EVT_ALERT(PelriDorAlert(alert.name, code, type, System.currentTimeMillis())))
    }

    /**
     * Run on the observer's timer: reports reputation verdicts already in the cache (for example
     * loaded from disk before the listener was added).
     */
    @JvmStatic
    fun scan(context: Context) {
        val ctx = appContext ?: return
        val cache = CacheManager2.getInstance(AppContext.getInstance(context))
        for (record in cache.cacheMap.values) {
            checkRecord(ctx, record)
        }
    }

    private fun checkRecord(ctx: AppContext, packageName: String) {
        CacheManager2.getInstance(ctx).findEntry(packageName)?.let { checkRecord(ctx, it) }
    }

    private fun checkRecord(ctx: AppContext, record: ScanRecord) {
        val code = when (record.status) {
            AlertStatusCode.MALWARE.code -> AlertStatusCode.MALWARE
            AlertStatusCode.PUA.code -> AlertStatusCode.PUA
            else -> {
                reported.remove(record.packageName)
                return
            }
        }
        if (reported[record.packageName] == record.scanTime) return
        // Only while the observer runs (App Anomaly on); the instance is not created from here.
        if (LambadaObserverLogic.instance?.isRunning() != true) return
        if (Whitelist.getInstance(ctx).isWhitelisted(record.packageName)) return
        reported[record.packageName] = record.scanTime
        EventDispatcher.dispatch(
            APP_ANOMALY.EVT_ALERT(PelriDorAlert(record.packageName, code, AlertType.TYPE_GENERIC, record.scanTime * 1000))
        )
    }
}
