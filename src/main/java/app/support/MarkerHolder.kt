/*
 * Declares a class that cannot be built outside itself and has only an empty companion object.
 */
package app.support

class MarkerHolder private constructor() {
	companion object
}
