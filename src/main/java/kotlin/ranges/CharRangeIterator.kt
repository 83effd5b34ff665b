/*
 * Steps through characters by a signed step and compares their integer codes, so the iterator
 * stops on an exact match with last. After the value equal to last is returned, hasMore becomes
 * false and a further call throws NoSuchElementException.
 */
package kotlin.ranges

public class CharRangeIterator(first: Char, last: Char, val step: Int) : CharIterator() {
    val last = last.code
    /**
     * With an empty range, such as 'c' to 'a' with step 1, hasMore starts as false and next starts
     * at last, so the first call throws.
     */
    var hasMore = if (step > 0) first <= last else first >= last
    var next = if (hasMore) first.code else this.last

    override fun hasNext(): Boolean = hasMore

    override fun nextChar(): Char {
        val value = next
        if (value == last) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        }
        else {
            next += step
        }
        return value.toChar()
    }
}
