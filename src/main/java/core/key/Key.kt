/*
 * Contract for keys identified by a single string value.
 */
package core.key

interface Key {
    val value: String
}
