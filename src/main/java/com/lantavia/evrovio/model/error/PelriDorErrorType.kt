package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class PelriDorErrorType(val code: String) : ErrorCode {
    INITIALIZATION_FAILED("initializationFailed"),
    EMPTY_PACKAGE_NAME("emptyPackageName"),
    MISSING_ACCESSIBILITY_PERMISSION("missingAccessibilityPermission");

    override val errorCode: String
        get() = code
}
