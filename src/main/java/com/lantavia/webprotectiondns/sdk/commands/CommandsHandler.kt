/*
 * Declares a handler with one method for each WEB_PROTECTION command type; each method takes the
 * matching command object and returns nothing, so no reply comes back through a return value.
 */
package com.lantavia.webprotectiondns.sdk.commands

/**
 * Each parameter type fixes which command a method accepts. None of the methods has a body, so
 * adding one here forces every implementer to provide it.
 */
interface CommandsHandler {


    fun requestVPNPermission(cmd: WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION)

    fun startProtection(cmd: WEB_PROTECTION.CMD_START_PROTECTION)

    fun stopProtection(cmd: WEB_PROTECTION.CMD_STOP_PROTECTION)

    fun pauseProtection(cmd: WEB_PROTECTION.CMD_PAUSE_PROTECTION)

    fun getStatus(cmd: WEB_PROTECTION.CMD_GET_STATUS)

    fun getThreats(cmd: WEB_PROTECTION.CMD_GET_THREATS)

    fun getTopCategories(cmd: WEB_PROTECTION.CMD_GET_TOP_CATEGORIES)

    fun getExcludedApps(cmd: WEB_PROTECTION.CMD_GET_EXCLUDED_APPS)

    fun addExcludedApps(cmd: WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS)

    fun removeExcludedApps(cmd: WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS)

    fun addWhitelistDomains(cmd: WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS)

    fun removeWhitelistDomains(cmd: WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS)

    fun getWhitelistedDomains(cmd: WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS)

    fun getScanReport(cmd: WEB_PROTECTION.CMD_GET_SCAN_REPORT)

    fun getProfileInstalled(cmd: WEB_PROTECTION.CMD_PROFILE_INSTALLED)
}
