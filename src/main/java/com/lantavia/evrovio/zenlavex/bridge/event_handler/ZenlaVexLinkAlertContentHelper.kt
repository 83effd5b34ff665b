/*
 * Turns the status strings reported for a flagged link, together with the category of the app the
 * link came from, into a localized alert title, body text, advice lines and an icon resource. The
 * title, content and icon methods first collapse the status list to a single
 * ZenlaVexUrlStatusMessageType through the private resolver, then pick a resource id from nested
 * when tables keyed by app category and that type. The advice method looks only at the category.
 * Ids become text through the Context passed in, except the icon, which is returned as an id.
 * Nothing is stored between calls, so the methods can be called in any order.
 */
package com.lantavia.evrovio.zenlavex.bridge.event_handler

import android.content.Context
import com.lantavia.zenlavex.sdk.commands.AppCategory
import resources.Drawables
import resources.Strings

/**
 * Holds no state. PUA and HOMOGRAPH share every MALWARE resource in all tables below, so those
 * three types always produce the same text and icon.
 */
object ZenlaVexLinkAlertContentHelper {

    // First recognized status type, or MALWARE when none is recognized or malware is among them
    private fun resolveReferenceZenlaVexUrlStatusMessageType(
        statusMessage: List<String>?
    ): ZenlaVexUrlStatusMessageType =
        statusMessage
            ?.mapNotNull { ZenlaVexUrlStatusMessageType.findForTypeValue(it) }.orEmpty()
            .takeIf { it.isNotEmpty() && it.all { type -> type != ZenlaVexUrlStatusMessageType.MALWARE } }
            ?.first() ?: ZenlaVexUrlStatusMessageType.MALWARE

    /**
     * Builds the alert body: the status type picks the threat, and the category picks which family
     * of strings is used. The two boolean flags are read only in the SMS_APP branch and are
     * ignored for all other categories.
     */
    fun resolveNotificationContent(
        context: Context,
        appCategory: AppCategory,
        statusMessage: List<String>?,
        isNotificationCase: Boolean,
        isSmsReceivedCase: Boolean
    ): String {
        // Example: ["spam", "phishing"] gives SPAM and ["phishing", "malware"] gives MALWARE.
        // Null, an empty list or ["unknown"] also give MALWARE, so an unrecognized report falls
        // back to the malware texts.
        val zenlaVexUrlStatusMessageType = resolveReferenceZenlaVexUrlStatusMessageType(statusMessage)

        // The when is an expression without an else branch, so every category and every status
        // type must be covered. A new ZenlaVexUrlStatusMessageType entry stops compilation until
        // every table in this object gets a branch for it.
        return when (appCategory) {
            // Browser, mail, social media and other apps share one generic set of notification
            // texts; only SMS and messaging apps get their own.
            AppCategory.BROWSER, AppCategory.MAIL_CLIENT, AppCategory.SOCIAL_MEDIA, AppCategory.OTHER ->
                when (zenlaVexUrlStatusMessageType) {
                    // PUA and HOMOGRAPH reach this branch only when they are the first recognized
                    // status and no malware status is present.
                    ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Strings.notificationContentMalware
                    ZenlaVexUrlStatusMessageType.UNTRUSTED -> Strings.notificationContentUntrusted
                    ZenlaVexUrlStatusMessageType.MINER -> Strings.notificationContentMiner
                    ZenlaVexUrlStatusMessageType.SPAM -> Strings.notificationContentSpam
                    ZenlaVexUrlStatusMessageType.PHISHING -> Strings.notificationContentPhishing
                    ZenlaVexUrlStatusMessageType.FRAUD -> Strings.notificationContentFraud
                }
            AppCategory.SMS_APP -> when (zenlaVexUrlStatusMessageType) {
                // The received variant is used when either flag is true. The plain sms strings
                // appear only when both isSmsReceivedCase and isNotificationCase are false.
                ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> if (isSmsReceivedCase || isNotificationCase) Strings.smsReceivedContentMalware else Strings.smsContentMalware
                ZenlaVexUrlStatusMessageType.UNTRUSTED -> if (isSmsReceivedCase || isNotificationCase) Strings.smsReceivedContentUntrusted else Strings.smsContentUntrusted
                ZenlaVexUrlStatusMessageType.MINER -> if (isSmsReceivedCase || isNotificationCase) Strings.smsReceivedContentMiner else Strings.smsContentMiner
                ZenlaVexUrlStatusMessageType.SPAM -> if (isSmsReceivedCase || isNotificationCase) Strings.smsReceivedContentSpam else Strings.smsContentSpam
                ZenlaVexUrlStatusMessageType.PHISHING -> if (isSmsReceivedCase || isNotificationCase) Strings.smsReceivedContentPhishing else Strings.smsContentPhishing
                ZenlaVexUrlStatusMessageType.FRAUD -> if (isSmsReceivedCase || isNotificationCase) Strings.smsReceivedContentFraud else Strings.smsContentFraud
            }
            AppCategory.MESSAGING -> when (zenlaVexUrlStatusMessageType) {
                ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Strings.messagingContentMalware
                ZenlaVexUrlStatusMessageType.UNTRUSTED -> Strings.messagingContentUntrusted
                ZenlaVexUrlStatusMessageType.MINER -> Strings.messagingContentMiner
                ZenlaVexUrlStatusMessageType.SPAM -> Strings.messagingContentSpam
                ZenlaVexUrlStatusMessageType.PHISHING -> Strings.messagingContentPhishing
                ZenlaVexUrlStatusMessageType.FRAUD -> Strings.messagingContentFraud
            }
        }.let { context.getString(it) }
    }

    /**
     * Returns a drawable resource id rather than a loaded drawable, so no Context is needed. The
     * icon depends only on the resolved status type, never on the app category.
     */
    fun resolveThreatLinkIcon(statusMessage: List<String>?): Int {
        val zenlaVexUrlStatusMessageType = resolveReferenceZenlaVexUrlStatusMessageType(statusMessage)

        return when (zenlaVexUrlStatusMessageType) {
            ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Drawables.threatIconMalware
            ZenlaVexUrlStatusMessageType.UNTRUSTED -> Drawables.threatIconUntrusted
            ZenlaVexUrlStatusMessageType.MINER -> Drawables.threatIconMiner
            ZenlaVexUrlStatusMessageType.SPAM -> Drawables.threatIconSpam
            ZenlaVexUrlStatusMessageType.PHISHING -> Drawables.threatIconPhishing
            ZenlaVexUrlStatusMessageType.FRAUD -> Drawables.threatIconFraud
        }
    }

    /**
     * Unlike the content, every category has its own title table. sourceAppName is used only for
     * AppCategory.OTHER and is ignored for the rest.
     */
    fun resolveAlertTitle(
        context: Context,
        statusMessage: List<String>?,
        appCategory: AppCategory,
        sourceAppName: String
    ): String {
        val zenlaVexUrlStatusMessageType = resolveReferenceZenlaVexUrlStatusMessageType(statusMessage)

        val linkAlertTitle = when (appCategory) {
            AppCategory.BROWSER ->
                when (zenlaVexUrlStatusMessageType) {
                    ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Strings.browserTitleMalware
                    ZenlaVexUrlStatusMessageType.UNTRUSTED -> Strings.browserTitleUntrusted
                    ZenlaVexUrlStatusMessageType.MINER -> Strings.browserTitleMiner
                    ZenlaVexUrlStatusMessageType.SPAM -> Strings.browserTitleSpam
                    ZenlaVexUrlStatusMessageType.PHISHING -> Strings.browserTitlePhishing
                    ZenlaVexUrlStatusMessageType.FRAUD -> Strings.browserTitleFraud
                }
            AppCategory.MAIL_CLIENT ->
                when (zenlaVexUrlStatusMessageType) {
                    ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Strings.mailClientTitleMalware
                    ZenlaVexUrlStatusMessageType.UNTRUSTED -> Strings.mailClientTitleUntrusted
                    ZenlaVexUrlStatusMessageType.MINER -> Strings.mailClientTitleMiner
                    ZenlaVexUrlStatusMessageType.SPAM -> Strings.mailClientTitleSpam
                    ZenlaVexUrlStatusMessageType.PHISHING -> Strings.mailClientTitlePhishing
                    ZenlaVexUrlStatusMessageType.FRAUD -> Strings.mailClientTitleFraud
                }
            AppCategory.SMS_APP ->
                when (zenlaVexUrlStatusMessageType) {
                    ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Strings.smsTitleMalware
                    ZenlaVexUrlStatusMessageType.UNTRUSTED -> Strings.smsTitleUntrusted
                    ZenlaVexUrlStatusMessageType.MINER -> Strings.smsTitleMiner
                    ZenlaVexUrlStatusMessageType.SPAM -> Strings.smsTitleSpam
                    ZenlaVexUrlStatusMessageType.PHISHING -> Strings.smsTitlePhishing
                    ZenlaVexUrlStatusMessageType.FRAUD -> Strings.smsTitleFraud
                }
            AppCategory.SOCIAL_MEDIA ->
                when (zenlaVexUrlStatusMessageType) {
                    ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Strings.socialMediaTitleMalware
                    ZenlaVexUrlStatusMessageType.UNTRUSTED -> Strings.socialMediaTitleUntrusted
                    ZenlaVexUrlStatusMessageType.MINER -> Strings.socialMediaTitleMiner
                    ZenlaVexUrlStatusMessageType.SPAM -> Strings.socialMediaTitleSpam
                    ZenlaVexUrlStatusMessageType.PHISHING -> Strings.socialMediaTitlePhishing
                    ZenlaVexUrlStatusMessageType.FRAUD -> Strings.socialMediaTitleFraud
                }
            AppCategory.MESSAGING ->
                when (zenlaVexUrlStatusMessageType) {
                    ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Strings.messagingTitleMalware
                    ZenlaVexUrlStatusMessageType.UNTRUSTED -> Strings.messagingTitleUntrusted
                    ZenlaVexUrlStatusMessageType.MINER -> Strings.messagingTitleMiner
                    ZenlaVexUrlStatusMessageType.SPAM -> Strings.messagingTitleSpam
                    ZenlaVexUrlStatusMessageType.PHISHING -> Strings.messagingTitlePhishing
                    ZenlaVexUrlStatusMessageType.FRAUD -> Strings.messagingTitleFraud
                }
            AppCategory.OTHER ->
                when (zenlaVexUrlStatusMessageType) {
                    ZenlaVexUrlStatusMessageType.MALWARE, ZenlaVexUrlStatusMessageType.PUA, ZenlaVexUrlStatusMessageType.HOMOGRAPH -> Strings.otherTitleMalware
                    ZenlaVexUrlStatusMessageType.UNTRUSTED -> Strings.otherTitleUntrusted
                    ZenlaVexUrlStatusMessageType.MINER -> Strings.otherTitleMiner
                    ZenlaVexUrlStatusMessageType.SPAM -> Strings.otherTitleSpam
                    ZenlaVexUrlStatusMessageType.PHISHING -> Strings.otherTitlePhishing
                    ZenlaVexUrlStatusMessageType.FRAUD -> Strings.otherTitleFraud
                }
        }.let { stringId ->
            if (appCategory == AppCategory.OTHER) {
                // OTHER titles are used as format patterns with sourceAppName as the single
                // argument. Edits to those strings must keep a matching placeholder, or
                // String.format can throw or leave the name out.
                String.format(
                    context.getString(stringId),
                    sourceAppName
                )
            } else {
                // Other categories use the title string as it is, with no format substitution.
                context.getString(stringId)
            }
        }

        return linkAlertTitle
    }

    /**
     * Advice depends only on the app category, not on the threat type. Each list keeps its listed
     * order after resolution; for example, MAIL_CLIENT yields three strings with the general
     * advice first.
     */
    fun resolveAdviceList(context: Context, appCategory: AppCategory): List<String> =
        when (appCategory) {
            // BROWSER is the only category that omits adviceGeneral, and it returns two lines.
            AppCategory.BROWSER -> {
                listOf(
                    Strings.adviceBrowserAndOther,
                    Strings.adviceBrowser,
                )
            }
            AppCategory.MAIL_CLIENT -> {
                listOf(
                    Strings.adviceGeneral,
                    Strings.adviceMailClient,
                    Strings.adviceMailClientLast,
                )
            }
            // SMS_APP gets the longest list, at four lines. It adds adviceMessagingApps, which is
            // shared with social and messaging apps, before its own two lines.
            AppCategory.SMS_APP -> {
                listOf(
                    Strings.adviceGeneral,
                    Strings.adviceMessagingApps,
                    Strings.adviceSmsApp,
                    Strings.adviceSmsAppLast,
                )
            }
            // SOCIAL_MEDIA and MESSAGING produce identical lists, but each is declared separately,
            // so changing one does not affect the other.
            AppCategory.SOCIAL_MEDIA -> {
                listOf(
                    Strings.adviceGeneral,
                    Strings.adviceMessagingApps,
                    Strings.adviceSocialAndMessaging,
                )
            }
            AppCategory.MESSAGING -> {
                listOf(
                    Strings.adviceGeneral,
                    Strings.adviceMessagingApps,
                    Strings.adviceSocialAndMessaging,
                )
            }
            AppCategory.OTHER -> {
                listOf(
                    Strings.adviceGeneral,
                    Strings.adviceBrowserAndOther,
                    Strings.adviceOther,
                )
            }
        }.map {
            // Each id is resolved with context.getString, so the text follows that Context's
            // locale and configuration.
            context.getString(it)
        }
}
