/*
 * Process-wide holder for the SDK's context, identifiers and config, filled by setData and
 * setConfig and read through getters. setData must run before context is read, since the lateinit
 * field otherwise throws UninitializedPropertyAccessException. The other values stay null until
 * they are set. shortAppId and isBdProduct are derived from the stored app and partner ids.
 */
package com.lantavia.evrovio.sdk.core

import android.annotation.SuppressLint
import android.content.Context
import connect.login.ConnectHelper

/**
 * A Context kept in a singleton field is flagged by lint, so the warning is suppressed here.
 */
@SuppressLint("StaticFieldLeak")
object EvroVioProvider {
    private lateinit var mContext: Context
    private var mAppId: String? = null
    private var mPartnerId: String? = null
    private var mSenderId: String? = null
    private var mNimbusClientId: String? = null
    private var mConfig: EvroVioConfig? = null

    val config
        get() = mConfig

    val context: Context
        get() = mContext

    val partnerId: String?
        get() = mPartnerId

    val appId: String?
        get() = mAppId

    val senderId: String?
        get() = mSenderId

    val nimbusClientId: String?
        get() = mNimbusClientId

    /**
     * Read from ConnectHelper on each access, not stored here.
     */
    val deviceId: String
        get() = ConnectHelper.getDeviceId()

    // Drops "<partnerId>." from the start (as FeaturesManager.extractShortAppId does) and everything
    // from the next ".", e.g. partner "p1" and app id "p1.vpn" give "vpn"
    val shortAppId: String?
        get() = mAppId?.substring(mPartnerId?.let { it.length + 1 } ?: 0)?.substringBefore(".")

    /**
     * True only when an app id is set and does not start with epaasandroid; a null app id gives
     * false.
     */
    val isBdProduct: Boolean
        get() = appId != null && appId?.startsWith("epaasandroid") == false

    /**
     * Each call overwrites all five values at once.
     */
    fun setData(context: Context, partnerId: String, appId: String, senderId: String, nimbusClientId: String) {
        mContext = context
        mPartnerId = partnerId
        mAppId = appId
        mSenderId = senderId
        mNimbusClientId = nimbusClientId
    }

    fun setConfig(config: EvroVioConfig) {
        mConfig = config
    }
}
