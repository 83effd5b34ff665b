package fz

/**
 * Type-safe event definition. [T] is the payload.
 */
open class a_2<T>
