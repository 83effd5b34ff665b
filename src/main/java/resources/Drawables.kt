package resources

/**
 * Drawable resources of the scam alert link icons, one per threat type.
 */
object Drawables {
    val threatIconFraud: Int = R.drawable.threat_link_alert_icon_fraud
    val threatIconMalware: Int = R.drawable.threat_link_alert_icon_malware
    val threatIconMiner: Int = R.drawable.threat_link_alert_icon_miner
    val threatIconPhishing: Int = R.drawable.threat_link_alert_icon_phishing
    val threatIconSpam: Int = R.drawable.threat_link_alert_icon_spam
    val threatIconUntrusted: Int = R.drawable.threat_link_alert_icon_untrusted
}
