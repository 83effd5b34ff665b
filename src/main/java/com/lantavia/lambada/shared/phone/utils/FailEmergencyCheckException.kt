/*
 * Exception reporting that a number's emergency status could not be determined.
 */
package com.lantavia.lambada.shared.phone.utils

class FailEmergencyCheckException : Exception {

    constructor() : super("Cannot determine if the number is emergency one")

    constructor(message: String) : super(message)
}
