/*
 * Selects which path LoginApi.tokenLogin takes: native token login or bootstrap-token autologin.
 */
package com.lantavia.evrovio.sdk.melnorex

enum class LoginType {
    NATIVE,
    AUTOLOGIN
}
