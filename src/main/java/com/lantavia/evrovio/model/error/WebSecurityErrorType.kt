/*
 * Defines a single web security error whose reported code is "Unknown".
 */
package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class WebSecurityErrorType(val code: String) : ErrorCode {
    UNKNOWN("Unknown");

    override val errorCode: String
        get() = code
}
