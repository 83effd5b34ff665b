package resources;

/**
 * Strings of the app-lock screen and of the scam alert link texts. lockDescription holds a
 * {company_name} placeholder.
 */
public final class Strings {
    public static final int lockDescription = R.string.lockDescription;
    public static final int companyName = R.string.company_name;

    // Scam alert link texts (titles, contents and advice).
    public static final int adviceBrowser = R.string.zenlavex_advice_browser;
    public static final int adviceBrowserAndOther = R.string.zenlavex_advice_browser_and_other;
    public static final int adviceGeneral = R.string.zenlavex_advice_general;
    public static final int adviceMailClient = R.string.zenlavex_advice_mail_client;
    public static final int adviceMailClientLast = R.string.zenlavex_advice_mail_client_last;
    public static final int adviceMessagingApps = R.string.zenlavex_advice_messaging_apps;
    public static final int adviceOther = R.string.zenlavex_advice_other;
    public static final int adviceSmsApp = R.string.zenlavex_advice_sms_app;
    public static final int adviceSmsAppLast = R.string.zenlavex_advice_sms_app_last;
    public static final int adviceSocialAndMessaging = R.string.zenlavex_advice_social_and_messaging;
    public static final int browserTitleFraud = R.string.zenlavex_browser_title_fraud;
    public static final int browserTitleMalware = R.string.zenlavex_browser_title_malware;
    public static final int browserTitleMiner = R.string.zenlavex_browser_title_miner;
    public static final int browserTitlePhishing = R.string.zenlavex_browser_title_phishing;
    public static final int browserTitleSpam = R.string.zenlavex_browser_title_spam;
    public static final int browserTitleUntrusted = R.string.zenlavex_browser_title_untrusted;
    public static final int mailClientTitleFraud = R.string.zenlavex_mail_client_title_fraud;
    public static final int mailClientTitleMalware = R.string.zenlavex_mail_client_title_malware;
    public static final int mailClientTitleMiner = R.string.zenlavex_mail_client_title_miner;
    public static final int mailClientTitlePhishing = R.string.zenlavex_mail_client_title_phishing;
    public static final int mailClientTitleSpam = R.string.zenlavex_mail_client_title_spam;
    public static final int mailClientTitleUntrusted = R.string.zenlavex_mail_client_title_untrusted;
    public static final int messagingContentFraud = R.string.zenlavex_messaging_content_fraud;
    public static final int messagingContentMalware = R.string.zenlavex_messaging_content_malware;
    public static final int messagingContentMiner = R.string.zenlavex_messaging_content_miner;
    public static final int messagingContentPhishing = R.string.zenlavex_messaging_content_phishing;
    public static final int messagingContentSpam = R.string.zenlavex_messaging_content_spam;
    public static final int messagingContentUntrusted = R.string.zenlavex_messaging_content_untrusted;
    public static final int messagingTitleFraud = R.string.zenlavex_messaging_title_fraud;
    public static final int messagingTitleMalware = R.string.zenlavex_messaging_title_malware;
    public static final int messagingTitleMiner = R.string.zenlavex_messaging_title_miner;
    public static final int messagingTitlePhishing = R.string.zenlavex_messaging_title_phishing;
    public static final int messagingTitleSpam = R.string.zenlavex_messaging_title_spam;
    public static final int messagingTitleUntrusted = R.string.zenlavex_messaging_title_untrusted;
    public static final int notificationContentFraud = R.string.zenlavex_notification_content_fraud;
    public static final int notificationContentMalware = R.string.zenlavex_notification_content_malware;
    public static final int notificationContentMiner = R.string.zenlavex_notification_content_miner;
    public static final int notificationContentPhishing = R.string.zenlavex_notification_content_phishing;
    public static final int notificationContentSpam = R.string.zenlavex_notification_content_spam;
    public static final int notificationContentUntrusted = R.string.zenlavex_notification_content_untrusted;
    public static final int otherTitleFraud = R.string.zenlavex_other_title_fraud;
    public static final int otherTitleMalware = R.string.zenlavex_other_title_malware;
    public static final int otherTitleMiner = R.string.zenlavex_other_title_miner;
    public static final int otherTitlePhishing = R.string.zenlavex_other_title_phishing;
    public static final int otherTitleSpam = R.string.zenlavex_other_title_spam;
    public static final int otherTitleUntrusted = R.string.zenlavex_other_title_untrusted;
    public static final int smsContentFraud = R.string.zenlavex_sms_content_fraud;
    public static final int smsContentMalware = R.string.zenlavex_sms_content_malware;
    public static final int smsContentMiner = R.string.zenlavex_sms_content_miner;
    public static final int smsContentPhishing = R.string.zenlavex_sms_content_phishing;
    public static final int smsContentSpam = R.string.zenlavex_sms_content_spam;
    public static final int smsContentUntrusted = R.string.zenlavex_sms_content_untrusted;
    public static final int smsReceivedContentFraud = R.string.zenlavex_sms_received_content_fraud;
    public static final int smsReceivedContentMalware = R.string.zenlavex_sms_received_content_malware;
    public static final int smsReceivedContentMiner = R.string.zenlavex_sms_received_content_miner;
    public static final int smsReceivedContentPhishing = R.string.zenlavex_sms_received_content_phishing;
    public static final int smsReceivedContentSpam = R.string.zenlavex_sms_received_content_spam;
    public static final int smsReceivedContentUntrusted = R.string.zenlavex_sms_received_content_untrusted;
    public static final int smsTitleFraud = R.string.zenlavex_sms_title_fraud;
    public static final int smsTitleMalware = R.string.zenlavex_sms_title_malware;
    public static final int smsTitleMiner = R.string.zenlavex_sms_title_miner;
    public static final int smsTitlePhishing = R.string.zenlavex_sms_title_phishing;
    public static final int smsTitleSpam = R.string.zenlavex_sms_title_spam;
    public static final int smsTitleUntrusted = R.string.zenlavex_sms_title_untrusted;
    public static final int socialMediaTitleFraud = R.string.zenlavex_social_media_title_fraud;
    public static final int socialMediaTitleMalware = R.string.zenlavex_social_media_title_malware;
    public static final int socialMediaTitleMiner = R.string.zenlavex_social_media_title_miner;
    public static final int socialMediaTitlePhishing = R.string.zenlavex_social_media_title_phishing;
    public static final int socialMediaTitleSpam = R.string.zenlavex_social_media_title_spam;
    public static final int socialMediaTitleUntrusted = R.string.zenlavex_social_media_title_untrusted;
}
