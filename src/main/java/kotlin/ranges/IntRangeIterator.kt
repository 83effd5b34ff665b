/*
 * Steps through integers from first toward last by a signed step and stops when a value equals
 * last exactly.
 */
package kotlin.ranges

public class IntRangeIterator(first: Int, last: Int, val step: Int) : IntIterator() {
    val last = last
    var hasMore = if (step > 0) first <= last else first >= last
    var next = if (hasMore) first else this.last


    override fun hasNext(): Boolean = hasMore

    override fun nextInt(): Int {
        val value = next
        // With first 1, last 7 and step 3, the values returned are 1, 4 and 7. Returning 7 clears
        // hasMore, so the next call throws NoSuchElementException.
        if (value == last) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        }
        else {
            next += step
        }
        return value
    }
}
