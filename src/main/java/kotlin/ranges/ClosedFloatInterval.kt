/*
 * A closed interval of floats whose two ends both count as inside it. When start is not less than
 * or equal to endInclusive, including when either end is NaN, the interval is empty. All empty
 * intervals are equal to each other and have hash code -1.
 */
package kotlin.ranges

public class ClosedFloatInterval(val start: Float, val endInclusive: Float) : ClosedInterval<Float> {
    override operator fun contains(value: Float): Boolean = value >= start && value <= endInclusive

    fun isEmpty(): Boolean = !(start <= endInclusive)

    override fun equals(other: Any?): Boolean =
        other is ClosedFloatInterval && (isEmpty() && other.isEmpty() || start == other.start && endInclusive == other.endInclusive)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * start.hashCode() + endInclusive.hashCode()

    override fun toString(): String = "$start..$endInclusive"
}
