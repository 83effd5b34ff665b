package time

/** The app's wall clock: epoch milliseconds, one place so every caller reads the same time. */
object Clock {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun currentMillis(): Long = now()
}
