/*
 * Returns a new, empty ParameterList on each call.
 */
package app.params

object ParameterListFactory {

    fun create(): ParameterList = ParameterList()
}
