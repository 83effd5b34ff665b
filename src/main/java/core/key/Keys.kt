/*
 * Top-level factory that wraps a name in a StringKey; from Java it is called as Keys.of.
 */
@file:JvmName("Keys")

package core.key

fun of(name: String): StringKey = StringKey(name)
