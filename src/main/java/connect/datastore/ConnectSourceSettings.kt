package connect.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import app.crypto.AesCipherProvider
import app.crypto.IvPrefixedCipher
import app.crypto.LengthPrefixedCipher
import com.bd.android.connect.ConnectSource
import com.bd.android.shared.SharedUtils
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking

class ConnectSourceSettings(private val context: Context) {
    private val oldFileName = "connect_source.pb"
    private val fileName = "connect.pb"

    private var userToken: String = ConnectSource.getDefaultInstance().userToken
    private var deviceId: String = ConnectSource.getDefaultInstance().deviceId

    /**
     * The provider calls back here when the stored data can no longer be read, and the callback
     * empties both the old and the current store.
     */
    private val sourceProvider = AesCipherProvider { onDataStoreCorrupted() }
    private val Context.dataStore: DataStore<ConnectSource> by dataStore(
        fileName = fileName,
        serializer = ConnectSerializer(IvPrefixedCipher(sourceProvider))
    )

    /**
     * The old file uses a length-prefixed cipher format and the current file an IV-prefixed one,
     * so each needs its own serializer.
     */
    private val Context.oldDataStore: DataStore<ConnectSource> by dataStore(
        fileName = oldFileName,
        serializer = ConnectSourceSerializer(LengthPrefixedCipher(sourceProvider))
    )

    /**
     * Reads the store synchronously, so constructing this blocks the calling thread on disk I/O.
     */
    init {
        // This ensures that the value is available directly after Settings has been instantiated
        val preferences = getConnectSource()
        userToken = preferences.userToken
        deviceId = preferences.deviceId
    }

    private fun onDataStoreCorrupted() {
        SharedUtils.getCrashReporter()?.log("DataStore cleared due to key recreation")
        clearOldConnectSource()
        clearConnectSource()
    }

    /**
     * Resets every field to its proto default, which the getters and contains checks then treat as
     * absent.
     */
    fun clearConnectSource() {
        runBlocking {
            context.dataStore.updateData {
                it.toBuilder()
                    .clear()
                    .build()
            }
        }
    }

    fun clearDeviceId() {
        // Reset memory first so later reads fall through to the store.
        deviceId = ConnectSource.getDefaultInstance().deviceId

        runBlocking {
            context.dataStore.updateData {
                it.toBuilder()
                    .clearDeviceId2()
                    .build()
            }
        }
    }

    fun clearOldConnectSource() {
        runBlocking {
            context.oldDataStore.updateData {
                it.toBuilder()
                    .clear()
                    .build()
            }
        }
    }

    fun clearUserToken() {
        userToken = ConnectSource.getDefaultInstance().userToken

        runBlocking {
            context.dataStore.updateData {
                it.toBuilder()
                    .clearUserToken2()
                    .build()
            }
        }
    }

    fun containsDeviceId(): Boolean {
        // Sometimes the dataStore can be written to before this value is accessed
        // In such cases the dataStore is the most up-to-date, otherwise we can read the in memory value
        return deviceId != ConnectSource.getDefaultInstance().deviceId || runBlocking {
            context.dataStore.data.firstOrNull()
                ?.let { it.deviceId != ConnectSource.getDefaultInstance().deviceId } ?: false
        }
    }

    fun containsUserToken(): Boolean {
        // Sometimes the dataStore can be written to before this value is accessed
        // In such cases the dataStore is the most up-to-date, otherwise we can read the in memory value
        return userToken != ConnectSource.getDefaultInstance().userToken || runBlocking {
            context.dataStore.data.firstOrNull()
                ?.let { it.userToken != ConnectSource.getDefaultInstance().userToken } ?: false
        }
    }

    /**
     * Falls back to the default instance when the store emits nothing.
     */
    fun getConnectSource(): ConnectSource = runBlocking {
        context.dataStore.data.firstOrNull() ?: ConnectSource.getDefaultInstance()
    }

    fun getDeviceId(): String {
        // Sometimes the dataStore might not have been populated yet (take a moment to read from disk). If this is
        // the case, we can return the in memory value while it is populated.
        return if (deviceId != ConnectSource.getDefaultInstance().deviceId) {
            deviceId
        } else {
            runBlocking {
                context.dataStore.data.firstOrNull()?.deviceId
                    ?: ConnectSource.getDefaultInstance().deviceId
            }
        }
    }

    fun getOldConnectSource(): ConnectSource = runBlocking {
        context.oldDataStore.data.firstOrNull() ?: ConnectSource.getDefaultInstance()
    }

    fun getUserToken(): String {
        // Sometimes the dataStore might not have been populated yet (take a moment to read from disk). If this is
        // the case, we can return the in memory value while it is populated.
        return if (userToken != ConnectSource.getDefaultInstance().userToken) {
            userToken
        } else {
            runBlocking {
                context.dataStore.data.firstOrNull()?.userToken
                    ?: ConnectSource.getDefaultInstance().userToken
            }
        }
    }

    fun setDeviceId(deviceId: String) {
        // Memory is updated before the blocking write, so getters return the new value even if the
        // write throws.
        this.deviceId = deviceId

        runBlocking {
            context.dataStore.updateData {
                it.toBuilder()
                    .setDeviceId2(deviceId)
                    .build()
            }
        }
    }

    fun setUserToken(userToken: String) {
        this.userToken = userToken

        runBlocking {
            context.dataStore.updateData {
                it.toBuilder()
                    .setUserToken2(userToken)
                    .build()
            }
        }
    }
}
