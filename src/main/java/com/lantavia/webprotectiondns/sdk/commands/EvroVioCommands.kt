/*
 * Holds a module-internal FentaRelModule slot, exposed read-only through wpModule, which stays
 * null until it is assigned.
 */
package com.lantavia.webprotectiondns.sdk.commands

internal var _wpModule: FentaRelModule? = null

val wpModule get() = _wpModule
