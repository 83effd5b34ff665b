package com.lantavia.evrovio.bridge.sdkmodules.config

/**
 * This module needs no configuration.
 */
class WebSecuritySdkModuleConfig
