/*
 * Wraps an Android Context so it can be held and passed around.
 */
package app.context2

import android.content.Context

class ContextHolder(val context: Context) {

    companion object
}
