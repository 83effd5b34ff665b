package antitheft2

import android.os.SystemClock
import java.util.HashMap
import java.util.HashSet

/**
 * This class deals with elements conected to particular length of time. If time passes and element is contained in set
 * we delete element.
 */
class ExpiringHashSet
/**
 *
 * @param timeMarked Milliseconds - time needed for objects to go out of the list.
 */ internal constructor(timeMarked: Long) : HashSet<Any>() {
  // timestamps is map<value, timestampAdded>
  private var timestamps: HashMap<Any, Long> = HashMap()
  private var mTimeInSet: Long = 0

  init {
    mTimeInSet = timeMarked
  }

  // Re-adding a live element returns false and keeps its first timestamp. An expired one is
  // dropped by contains and added again with a fresh time.
  override fun add(element: Any): Boolean {
    if (contains(element))
      return false

    super.add(element)
    timestamps[element] = SystemClock.elapsedRealtime()
    return true
  }

  // Expiry is lazy and uses elapsedRealtime, so clock changes have no effect. With timeMarked
  // 5000, an element checked 5000 ms or more after adding is removed here.
  override fun contains(element: Any): Boolean {
    if (super.contains(element)) {
      // old element
      if (SystemClock.elapsedRealtime() - timestamps[element]!! < mTimeInSet) {
        return true
      }
      // expired element
      super.remove(element)
      timestamps.remove(element)
    }
    return false
  }

  override val size: Int
    get() {
      return super.size
    }
}
