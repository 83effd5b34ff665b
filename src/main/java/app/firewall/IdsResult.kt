/*
 * Status code from IdsManager.prepareStart or prepareStop, with a consent intent only for code 1.
 */
package app.firewall

import android.content.Intent

data class IdsResult(var errCode: Int, var intent: Intent?)
