/*
 * Optional activity, level and elapsed readings, plus an overridable suspend flush.
 */
package app.status2

import kotlin.time.Duration

interface StatusProvider {
  val isActive : Boolean?

  val level : Double?

  val elapsed : Duration?

  suspend fun flush() {
    // noop by default
  }
}
