/*
 * Gives every error enum a string code that the mappers return.
 */
package com.lantavia.evrovio.model.error.mapper

interface ErrorCode {
    val errorCode: String
}
