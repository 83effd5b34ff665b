/*
 * Builds the text and icon for a dangerous-link alert from three inputs: the scan's status
 * strings, the app category and the message source. Each method that depends on the status first
 * reduces the status list to one BelbeDexUrlStatusMessageType through the private resolver. It
 * then picks a string or drawable resource id with nested when expressions keyed by category and
 * type, and loads strings from the given Context. The object keeps no state, so the methods are
 * independent and can be called in any order. The source matters only when it equals
 * SOCIAL_MEDIA_UI_SENT, which switches some MESSAGING and SMS_APP choices to alternate strings.
 */
package com.lantavia.evrovio.belbedex.bridge.event_handler

import android.content.Context
import com.lantavia.belbedex.sdk.commands.AppCategory
import com.lantavia.belbedex.sdk.commands.Source
import resources.R

/**
 * None of these when expressions has an else branch, so a new AppCategory or
 * BelbeDexUrlStatusMessageType entry will not compile until it is mapped in each of them.
 */
object BelbeDexLinkAlertContentHelper {

    // Falls back to MALWARE when no status is recognised or any of them is malware
    private fun resolveBelbeDexAlertUrlStatusMessageType(statusMessage: List<String>?): BelbeDexUrlStatusMessageType {
        // mapNotNull drops strings with no matching type and keeps list order, so the first
        // recognised status wins unless malware is present; for example ["spam","foo","phishing"]
        // becomes [SPAM, PHISHING] and resolves to SPAM.
        val types = statusMessage?.mapNotNull { BelbeDexUrlStatusMessageType.findForTypeValue(it) }
        // The MALWARE check outranks order: ["phishing","malware"] resolves to MALWARE even though
        // phishing comes first, and null, an empty list or ["foo"] also fall through to MALWARE.
        if (types != null && types.isNotEmpty() && BelbeDexUrlStatusMessageType.MALWARE !in types) {
            // PUA can be returned here, and every caller maps PUA to the same resource as MALWARE.
            return types.first()
        }
        return BelbeDexUrlStatusMessageType.MALWARE
    }

    /**
     * Returns localized advice lines in the order they are listed, from two for BROWSER up to four
     * for SMS_APP, so the result is never empty; the status list plays no part here, and the
     * source only changes the MESSAGING choice.
     */
    fun resolveAdviceList(context: Context, appCategory: AppCategory, source: Source): List<String> {
        val isSocialMediaSent = source == Source.SOCIAL_MEDIA_UI_SENT
        val adviceIds = when (appCategory) {
            // The browser list puts advice 2 before advice 1, and that order is the order the
            // lines are returned in.
            AppCategory.BROWSER -> listOf(R.string.cep_threat_advice_2, R.string.cep_threat_advice_1)
            AppCategory.MAIL_CLIENT -> listOf(R.string.cep_threat_advice_mail_1, R.string.cep_threat_advice_mail_2, R.string.cep_threat_advice_mail_3)
            // A MESSAGING link from SOCIAL_MEDIA_UI_SENT gets exactly the SOCIAL_MEDIA list;
            // otherwise advice 3 and 8 take the places of advice 6 and 7.
            AppCategory.MESSAGING -> if (isSocialMediaSent) listOf(R.string.cep_threat_advice_mail_1, R.string.cep_threat_advice_6, R.string.cep_threat_advice_7) else listOf(R.string.cep_threat_advice_mail_1, R.string.cep_threat_advice_3, R.string.cep_threat_advice_8)
            AppCategory.SMS_APP -> listOf(R.string.cep_threat_advice_mail_1, R.string.cep_threat_advice_6, R.string.cep_threat_advice_4, R.string.cep_threat_advice_5)
            AppCategory.SOCIAL_MEDIA -> listOf(R.string.cep_threat_advice_mail_1, R.string.cep_threat_advice_6, R.string.cep_threat_advice_7)
            AppCategory.OTHER -> listOf(R.string.cep_threat_advice_mail_1, R.string.cep_threat_advice_2, R.string.cep_threat_advice_9)
        }
        // Each id is resolved through the supplied Context, so the text follows that Context's
        // resources and language.
        return adviceIds.map { context.getString(it) }
    }

    /**
     * The title is chosen first by category and then by the resolved status type; sourceAppName is
     * used only for OTHER, and source only for MESSAGING.
     */
    fun resolveAlertTitle(context: Context, statusMessage: List<String>?, appCategory: AppCategory, sourceAppName: String, source: Source): String {
        // A null or unrecognised status list yields the malware title for the category.
        val urlStatusMessageType = resolveBelbeDexAlertUrlStatusMessageType(statusMessage)
        val isSocialMediaSent = source == Source.SOCIAL_MEDIA_UI_SENT
        val alertTitleId = when (appCategory) {
            AppCategory.BROWSER ->
                when (urlStatusMessageType) {
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> R.string.cep_threat_link_title_untrusted_1
                    BelbeDexUrlStatusMessageType.MINER -> R.string.cep_threat_link_title_miner_1
                    BelbeDexUrlStatusMessageType.PHISHING -> R.string.cep_threat_link_title_phishing_1
                    BelbeDexUrlStatusMessageType.FRAUD -> R.string.cep_threat_link_title_fraud_1
                    BelbeDexUrlStatusMessageType.SPAM -> R.string.cep_threat_link_title_spam_1
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> R.string.cep_threat_link_title_malware_1
                }
            AppCategory.MAIL_CLIENT ->
                when (urlStatusMessageType) {
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> R.string.cep_threat_link_title_mail_untrusted
                    BelbeDexUrlStatusMessageType.MINER -> R.string.cep_threat_link_title_mail_miner
                    BelbeDexUrlStatusMessageType.PHISHING -> R.string.cep_threat_link_title_mail_phishing
                    BelbeDexUrlStatusMessageType.FRAUD -> R.string.cep_threat_link_title_mail_fraud
                    BelbeDexUrlStatusMessageType.SPAM -> R.string.cep_threat_link_title_mail_spam
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> R.string.cep_threat_link_title_mail_malware
                }
            AppCategory.MESSAGING ->
                when (urlStatusMessageType) {
                    // Only MESSAGING splits by source: SOCIAL_MEDIA_UI_SENT picks the tr_ title
                    // for each type, and any other source picks the plain messaging title.
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_untrusted_1 else R.string.cep_threat_link_title_untrusted
                    BelbeDexUrlStatusMessageType.MINER -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_miner_1 else R.string.cep_threat_link_title_miner
                    BelbeDexUrlStatusMessageType.PHISHING -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_phishing_1 else R.string.cep_threat_link_title_phishing
                    BelbeDexUrlStatusMessageType.FRAUD -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_fraud_1 else R.string.cep_threat_link_title_fraud
                    BelbeDexUrlStatusMessageType.SPAM -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_spam_1 else R.string.cep_threat_link_title_spam
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_malware_1 else R.string.cep_threat_link_title_malware
                }
            AppCategory.SMS_APP ->
                when (urlStatusMessageType) {
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> R.string.cep_threat_link_title_sms_untrusted
                    BelbeDexUrlStatusMessageType.MINER -> R.string.cep_threat_link_title_sms_miner
                    BelbeDexUrlStatusMessageType.PHISHING -> R.string.cep_threat_link_title_sms_phishing
                    BelbeDexUrlStatusMessageType.FRAUD -> R.string.cep_threat_link_title_sms_fraud
                    BelbeDexUrlStatusMessageType.SPAM -> R.string.cep_threat_link_title_sms_spam
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> R.string.cep_threat_link_title_sms_malware
                }
            AppCategory.SOCIAL_MEDIA ->
                when (urlStatusMessageType) {
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> R.string.cep_threat_link_title_social_untrusted
                    BelbeDexUrlStatusMessageType.MINER -> R.string.cep_threat_link_title_social_miner
                    BelbeDexUrlStatusMessageType.PHISHING -> R.string.cep_threat_link_title_social_phishing
                    BelbeDexUrlStatusMessageType.FRAUD -> R.string.cep_threat_link_title_social_fraud
                    BelbeDexUrlStatusMessageType.SPAM -> R.string.cep_threat_link_title_social_spam
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> R.string.cep_threat_link_title_social_malware
                }
            // These are the only titles passed through String.format with sourceAppName, so a
            // format placeholder in them receives the app name.
            AppCategory.OTHER ->
                when (urlStatusMessageType) {
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> R.string.cep_threat_link_title_untrusted_2
                    BelbeDexUrlStatusMessageType.MINER -> R.string.cep_threat_link_title_miner_2
                    BelbeDexUrlStatusMessageType.PHISHING -> R.string.cep_threat_link_title_phishing_2
                    BelbeDexUrlStatusMessageType.FRAUD -> R.string.cep_threat_link_title_fraud_2
                    BelbeDexUrlStatusMessageType.SPAM -> R.string.cep_threat_link_title_spam_2
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> R.string.cep_threat_link_title_malware_2
                }
        }
        // Formatting is limited to OTHER; the other categories return the string unchanged, and a
        // placeholder in their strings would be shown as written.
        return if (appCategory == AppCategory.OTHER) String.format(context.getString(alertTitleId), sourceAppName) else context.getString(alertTitleId)
    }

    /**
     * Notification body text is picked by category and status type and is never formatted; note
     * that appCategory comes before statusMessage here, unlike in resolveAlertTitle, so positional
     * callers must follow this signature.
     */
    fun resolveNotificationContent(context: Context, appCategory: AppCategory, source: Source, statusMessage: List<String>?): String {
        val urlStatusMessageType = resolveBelbeDexAlertUrlStatusMessageType(statusMessage)
        val isSocialMediaSent = source == Source.SOCIAL_MEDIA_UI_SENT
        val notificationContentId = when (appCategory) {
            // The trailing comma before the arrow is allowed by Kotlin; this branch covers SMS_APP
            // alone.
            AppCategory.SMS_APP,
            ->
                when (urlStatusMessageType) {
                    // For SMS_APP, a SOCIAL_MEDIA_UI_SENT source picks the tr_ sms text; any other
                    // source picks the plain sms text.
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_sms_untrusted_2 else R.string.cep_threat_link_title_sms_untrusted_2
                    BelbeDexUrlStatusMessageType.MINER -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_sms_miner_2 else R.string.cep_threat_link_title_sms_miner_2
                    BelbeDexUrlStatusMessageType.PHISHING -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_sms_phishing_2 else R.string.cep_threat_link_title_sms_phishing_2
                    BelbeDexUrlStatusMessageType.FRAUD -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_sms_fraud_2 else R.string.cep_threat_link_title_sms_fraud_2
                    BelbeDexUrlStatusMessageType.SPAM -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_sms_spam_2 else R.string.cep_threat_link_title_sms_spam_2
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_sms_malware_2 else R.string.cep_threat_link_title_sms_malware_2
                }
            AppCategory.MESSAGING ->
                when (urlStatusMessageType) {
                    // MESSAGING shares its tr_ ids with the social-media-sent MESSAGING titles'
                    // naming but uses the _2 variants; otherwise it uses the messaging-specific _2
                    // texts.
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_untrusted_2 else R.string.cep_threat_link_title_messaging_untrusted_2
                    BelbeDexUrlStatusMessageType.MINER -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_miner_2 else R.string.cep_threat_link_title_messaging_miner_2
                    BelbeDexUrlStatusMessageType.PHISHING -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_phishing_2 else R.string.cep_threat_link_title_messaging_phishing_2
                    BelbeDexUrlStatusMessageType.FRAUD -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_fraud_2 else R.string.cep_threat_link_title_messaging_fraud_2
                    BelbeDexUrlStatusMessageType.SPAM -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_spam_2 else R.string.cep_threat_link_title_messaging_spam_2
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> if (isSocialMediaSent) R.string.cep_threat_link_tr_title_malware_2 else R.string.cep_threat_link_title_messaging_malware_2
                }
            // These four categories share one set of social _2 texts regardless of source, so
            // changing content for one of them means moving it into its own branch.
            AppCategory.MAIL_CLIENT,
            AppCategory.BROWSER,
            AppCategory.SOCIAL_MEDIA,
            AppCategory.OTHER,
            ->
                when (urlStatusMessageType) {
                    BelbeDexUrlStatusMessageType.UNTRUSTED -> R.string.cep_threat_link_title_social_untrusted_2
                    BelbeDexUrlStatusMessageType.MINER -> R.string.cep_threat_link_title_social_miner_2
                    BelbeDexUrlStatusMessageType.PHISHING -> R.string.cep_threat_link_title_social_phishing_2
                    BelbeDexUrlStatusMessageType.FRAUD -> R.string.cep_threat_link_title_social_fraud_2
                    BelbeDexUrlStatusMessageType.SPAM -> R.string.cep_threat_link_title_social_spam_2
                    BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA -> R.string.cep_threat_link_title_social_malware_2
                }
        }
        // No app name is substituted, unlike the OTHER title.
        return context.getString(notificationContentId)
    }

    /**
     * The icon depends only on the resolved status, not on category or source, and is returned as
     * a drawable resource id without needing a Context; a null or unrecognised list gives the
     * malware icon.
     */
    fun resolveThreatLinkIcon(statusMessage: List<String>?): Int {
        val urlStatusMessageType = resolveBelbeDexAlertUrlStatusMessageType(statusMessage)
        return when (urlStatusMessageType) {
            BelbeDexUrlStatusMessageType.UNTRUSTED -> R.drawable.threat_link_alert_icon_untrusted
            BelbeDexUrlStatusMessageType.MINER -> R.drawable.threat_link_alert_icon_miner
            BelbeDexUrlStatusMessageType.PHISHING -> R.drawable.threat_link_alert_icon_phishing
            BelbeDexUrlStatusMessageType.SPAM -> R.drawable.threat_link_alert_icon_spam
            BelbeDexUrlStatusMessageType.FRAUD -> R.drawable.threat_link_alert_icon_fraud
            // PUA shares the malware icon; the trailing comma before the arrow is accepted by
            // Kotlin.
            BelbeDexUrlStatusMessageType.MALWARE, BelbeDexUrlStatusMessageType.PUA, -> R.drawable.threat_link_alert_icon_malware
        }
    }
}
