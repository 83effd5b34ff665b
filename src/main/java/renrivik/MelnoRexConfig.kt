package renrivik

import android.annotation.SuppressLint
import android.content.Context
import settings3.AppSettings

/**
 * The JSON-RPC transport's configuration (app context, client UUID, configured server, dispatched
 * server list and its refresh times), read from and written to settings3.AppSettings.
 */
class MelnoRexConfig private constructor(private val context: Context) {

    fun getContext(): Context = context

    fun getUuid(): String = AppSettings.clientUuid

    fun getServerName(): String = AppSettings.serverUrl

    fun getServerList(): List<String> = AppSettings.dispatchList

    fun setServerList(servers: List<String>) {
        AppSettings.dispatchList = servers.toList()
    }

    fun getLastRefreshTime(): Long = AppSettings.dispatchLastRefreshTime

    fun setLastRefreshTime(time: Long) {
        AppSettings.dispatchLastRefreshTime = time
    }

    /** The server list is fetched again after the benchmark interval bdnc/config gave. */
    fun getRefreshIntervalSeconds(): Long = AppSettings.dispatchBenchmarkInterval.toLong()

    fun setBenchmarkInterval(seconds: Int) {
        AppSettings.dispatchBenchmarkInterval = seconds
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: MelnoRexConfig? = null

        @JvmStatic
        fun setup(context: Context) {
            instance = MelnoRexConfig(context.applicationContext)
        }

        /** Null until setup has run. */
        @JvmStatic
        fun getInstance(): MelnoRexConfig? = instance
    }
}
