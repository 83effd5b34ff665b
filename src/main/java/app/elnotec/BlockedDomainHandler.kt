/*
 * Turns a blocked-DNS event from the DoH layer into a DnsQueryData record and hands it to the
 * block notifier. onBlockDomain receives the raw ParentalQuery, parseBlockedDomain decodes its
 * byte-array fields, and splitResponse cuts the colon-delimited fields so that only their second
 * segment is read. Each field falls back to a neutral value (null, -1 or an empty list) when it is
 * missing, empty, too short or fails to parse, so the notifier gets a record even for partial
 * input.
 */
package app.elnotec

import app.diagnostics.SdkLogger
import app.firewall.DomainBlockNotifier
import bd.DoHEventsHandler
import bd.ParentalQuery
import dns.benchmark.DnsQueryData
import dns.benchmark.DomainUtils
import dns.benchmark.ThreatFlags
import java.nio.charset.StandardCharsets
import webfilter.CategoryCatalog

// blocked domain handler
class BlockedDomainHandler : DoHEventsHandler {
    /**
     * A null query is ignored: nothing is logged or reported.
     */
    override fun onBlockDomain(parentalQuery: ParentalQuery?) {
        parentalQuery?.apply {
            val parsedDomain = parseBlockedDomain(this)
            SdkLogger.debugWithTag("WP_DOMAIN_BLOCKED", "Blocked domain:${parsedDomain.domain}")
            DomainBlockNotifier.notifyDomainBlocked(parsedDomain)
        }
    }

    fun parseBlockedDomain(dnsData: ParentalQuery): DnsQueryData {
        // Decodes the domain bytes as UTF-8 and drops one trailing dot, so a fully qualified name
        // such as "example.com." becomes "example.com".
        val blockedDomain = String(dnsData.domain, StandardCharsets.UTF_8).removeSuffix(".")

        // The incident name comes from the second colon-separated segment of decisionMaker,
        // hex-decoded to text. With an empty field or fewer than two segments it stays null.
        val incidentName: String? =
            if (dnsData.decisionMaker != null && dnsData.decisionMakerLen > 0) {
                val decisionMaker = String(dnsData.decisionMaker, StandardCharsets.UTF_8)
                val incidentNameList = splitResponse(decisionMaker)
                if (incidentNameList.size > 1) {
                    DomainUtils.hexToUtf8(incidentNameList[1])
                } else {
                    null
                }
            } else {
                null
            }

        // The incident type is the second segment of blockedReason, hex-decoded and parsed as an
        // integer. -1 stands for absent, too short or non-numeric input, as when the decoded text
        // is not digits.
        val incidentType: Int =
            if (dnsData.blockedReason != null && dnsData.blockedReasonLen > 0) {
                val blockedReason = String(dnsData.blockedReason, StandardCharsets.UTF_8)
                val incidentTypeList = splitResponse(blockedReason)
                if (incidentTypeList.size > 1) {
                    val incidentType = incidentTypeList[1]
                    val incidentTypeInt =
                        try {
                            DomainUtils.hexToUtf8(incidentType).toInt()
                        } catch (_: Exception) {
                            -1
                        }
                    incidentTypeInt
                } else {
                    -1
                }
            } else {
                -1
            }

        // Threat names come from a numeric flag mask in the second segment of status, expanded by
        // ThreatFlags.threatNames. Any decode or parse failure yields an empty list rather than an
        // exception.
        val threatNames: List<String> =
            if (dnsData.status != null && dnsData.statusLen > 0) {
                val status = String(dnsData.status, StandardCharsets.UTF_8)
                val threatNames: List<String> =
                    splitResponse(status).let { threatFlagList ->
                        val threatMask: List<String> =
                            if (threatFlagList.size > 1) {
                                try {
                                    val threatFlag = threatFlagList[1].let {
                                        DomainUtils.hexToUtf8(it).toInt()
                                    }
                                    ThreatFlags.threatNames(threatFlag)
                                } catch(_: Exception) {
                                    emptyList()
                                }
                            } else {
                                emptyList()
                            }
                        threatMask
                    }
                threatNames
            } else {
                emptyList()
            }

        // Categories are split on the letter x instead of a colon, and the part after the first x
        // goes to CategoryCatalog. Input with no x has one element, so index 1 throws and the list
        // is empty.
        val categories: List<String> =
            if (dnsData.categories != null && dnsData.categoriesLen > 0) {
                val categories = dnsData.categories.decodeToString()
                val catListIds: List<String> =
                    categories.split("x")
                val catListIdsName: List<String> =
                    try {
                        CategoryCatalog.findCategoryNames(catListIds[1])
                    } catch (_: IndexOutOfBoundsException) {
                        emptyList()
                    }
                catListIdsName
            } else {
                emptyList()
            }

        SdkLogger.debugLog("BLOCKED_DOMAIN_STATUS:$threatNames")

        return DnsQueryData(
            domain = blockedDomain,
            blockedThreats = threatNames,
            blockedReason = incidentType,
            extraData = incidentName,
            categories = categories,
        )
    }

    /**
     * Splits on every colon with no limit, so "a:b:c" gives three elements, of which the callers
     * read only index 1. A string with no colon gives one element.
     */
    fun splitResponse(response: String): List<String> {
        val responseList = response.split(":")
        return responseList.toList()
    }
}
