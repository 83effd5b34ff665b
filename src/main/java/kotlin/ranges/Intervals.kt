/*
 * Provides step validation and the .. operator for doubles and floats, which builds a closed
 * interval that can test membership but cannot be iterated.
 */
package kotlin.ranges

/**
 * The caller works out the check itself, and a false result throws IllegalArgumentException with
 * the step in the message.
 */
public fun checkStepIsPositive(isPositive: Boolean, step: Number) {
    if (!isPositive)
        throw IllegalArgumentException("Step must be positive, was: $step.")
}

public operator fun Double.rangeTo(that: Double): ClosedInterval<Double> = ClosedDoubleInterval(this, that)

public operator fun Float.rangeTo(that: Float): ClosedInterval<Float> = ClosedFloatInterval(this, that)
