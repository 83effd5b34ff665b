/*
 * Exposes the device SDK level through a getter that reads it on each access.
 */
package support

import android.os.Build

internal object BuildInfo{

    val sdkInt:Int
        get() = Build.VERSION.SDK_INT
}
