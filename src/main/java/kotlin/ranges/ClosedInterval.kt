/*
 * A membership test shared by the double and float intervals, where T must be comparable to its
 * own type.
 */
package kotlin.ranges

public interface ClosedInterval<T : Comparable<T>> {
    public operator fun contains(value: T): Boolean
}
