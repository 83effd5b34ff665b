/*
 * Defines one ZenlaVex error whose code uses snake_case, unlike the camel-case codes elsewhere.
 */
package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class ZenlaVexErrorType(val code: String) : ErrorCode {
    INITIALIZATION_FAILED("initialization_failed");

    override val errorCode: String
        get() = code
}
