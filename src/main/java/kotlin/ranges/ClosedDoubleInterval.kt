/*
 * A closed interval of doubles whose two ends both count as inside it. When start is not less than
 * or equal to endInclusive, including when either end is NaN, the interval is empty. All empty
 * intervals are equal to each other and have hash code -1.
 */
package kotlin.ranges

public class ClosedDoubleInterval(val start: Double, val endInclusive: Double) : ClosedInterval<Double> {
    override operator fun contains(value: Double): Boolean = value >= start && value <= endInclusive

    fun isEmpty(): Boolean = !(start <= endInclusive)

    override fun equals(other: Any?): Boolean =
        other is ClosedDoubleInterval && (isEmpty() && other.isEmpty() || start == other.start && endInclusive == other.endInclusive)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * start.hashCode() + endInclusive.hashCode()

    override fun toString(): String = "$start..$endInclusive"
}
