/*
 * Declares a member-less singleton object, used elsewhere as an extension receiver.
 */
package app.core2

object App
