/*
 * Gathers the fixed tables the detection rules look up: event type names, package names of remote
 * access tools, browsers and banking apps, keyword and view-id dictionaries for screen text,
 * regular expressions and integer state constants. All of them are built once, in static
 * initializers, when the class loads. The first five sets are wrapped unmodifiable. The dictionary
 * sets are plain HashSets, and the two lists are fixed-size Arrays.asList views, so callers can
 * still change their contents.
 */
package app.rules;

import app.events2.EventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Keyword, package, pattern and event lists used by the detection rules. */
public class DetectionRules {

    /** Accessibility key press event types. */
    public static final String[] KEY_PRESS_EVENTS =
            new String[] {EventType.LMB_ACC_KEY_PRESS.name()};

    /** App install, update and scan state event types. */
    public static final Set<String> APP_STATE_EVENTS;
    static {
        // Names come from the enum's name(), so renaming an EventType constant changes the strings
        // matched here.
        List<String> appStateList = Arrays.asList(new String[]{
                EventType.LMB_GLOBAL_APP_INSTALL.name(),
                EventType.LMB_GLOBAL_APP_UPDATE.name(),
                EventType.LMB_DSTATE_PLAYPROTECT.name(),
                EventType.LMB_FALX_INFECTED_SCAN.name(),
        });
        HashSet<String> _appStateSet = new HashSet<>(appStateList);
        // Copying into a HashSet gives constant-time lookups, and the unmodifiable wrapper makes
        // add or remove throw UnsupportedOperationException.
        APP_STATE_EVENTS = Collections.unmodifiableSet(_appStateSet);
    }

    /** Event types that are monitored. */
    public static final Set<String> MONITORED_EVENTS;
    static {
        // Covers accessibility, global app, default-role permission, notification, SMS and remote
        // session events. The key press and install/update names also appear in the sets above, so
        // one event can match several tables.
        List<String> eventList = Arrays.asList(new String[]{
                EventType.LMB_ACC_SCREEN_RECORD_REQUEST.name(),
                EventType.LMB_ACC_KEY_PRESS.name(),
                EventType.LMB_GLOBAL_APP_INSTALL.name(),
                EventType.LMB_GLOBAL_APP_UPDATE.name(),
                EventType.LMB_GLOBAL_APP_UNINSTALL.name(),
                EventType.LMB_GLOBAL_NOTIFICATION.name(),
                EventType.LMB_PERM_DEFAULT_KEYBOARD.name(),
                EventType.LMB_PERM_DEFAULT_SMS.name(),
                EventType.LMB_PERM_DEFAULT_PHONE.name(),
                EventType.LMB_PERM_DEFAULT_LAUNCHER.name(),
                EventType.LMB_PERM_DEFAULT_BROWSER.name(),
                EventType.LMB_PERM_DEV_ADMIN.name(),
                EventType.LMB_PERM_ACCESSIBILITY.name(),
                EventType.LMB_PERM_DEVICE_OWNER.name(),
                EventType.LMB_NOTIF_URL.name(),
                EventType.LMB_NOTIF_QUICK_REMOVE.name(),
                EventType.LMB_NOTIF_DOWNLOAD_COMPLETE.name(),
                EventType.LMB_PERM_USER_PROFILE.name(),
                EventType.LMB_SMS_RECEIVED.name(),
                EventType.LMB_SMS_SENT.name(),
                EventType.LMB_APP_REMOTE_SESSION_START.name(),
                EventType.LMB_APP_REMOTE_SESSION_END.name(),
                EventType.LMB_NOTIF_ALERTING.name(),
        });
        HashSet<String> _eventSet = new HashSet<>(eventList);
        MONITORED_EVENTS = Collections.unmodifiableSet(_eventSet);
    }

    /** Known remote access tool packages. */
    public static final Set<String> REMOTE_ACCESS_PACKAGES;
    static {
        // Two remote access tool package names, matched as whole strings.
        List<String> remoteList = Arrays.asList(new String[]{
                "com.anydesk.anydeskandroid",
                "com.teamviewer.quicksupport.market",
        });
        HashSet<String> _remoteSet = new HashSet<>(remoteList);
        REMOTE_ACCESS_PACKAGES = Collections.unmodifiableSet(_remoteSet);
    }

    /** Known remote access services. */
    public static final Set<String> REMOTE_ACCESS_SERVICES;
    static {
        // Fully qualified service class names belonging to remote access tools, not package names.
        List<String> serviceList = Arrays.asList(new String[]{
                "com.anydesk.anydeskandroid.IncomingConnectionService",
                "com.teamviewer.incomingsessionlib.service.MainService",
        });
        HashSet<String> _serviceSet = new HashSet<>(serviceList);
        REMOTE_ACCESS_SERVICES = Collections.unmodifiableSet(_serviceSet);
    }

    /** Known trusted notifications (package + channel). */
    public static final Set<String> TRUSTED_NOTIFICATION_CHANNELS;
    static {
        // Each entry is a package name, one space, then a channel id, so a lookup key has to be
        // built in exactly that form.
        List<String> alertList = Arrays.asList(new String[]{
                "com.whatsapp critical_app_alerts@1",
        });
        HashSet<String> _alertSet = new HashSet<>(alertList);
        TRUSTED_NOTIFICATION_CHANNELS = Collections.unmodifiableSet(_alertSet);
    }

    // ── NLP keyword dictionaries ──

    public static final List<String> ACCOUNT_ACTION_KEYWORDS;
    /**
     * These finals, together with ACCOUNT_ACTION_KEYWORDS above, are assigned only in the last
     * static block; Java requires each one to be set exactly once before class initialization
     * ends.
     */
    public static final Set<String> LOGIN_FORM_KEYWORDS;
    public static final Set<String> LICENSE_TERMS_KEYWORDS;
    public static final Set<String> AD_VIEW_IDS;
    public static final Set<String> AD_VIEW_ID_PREFIXES;
    public static final Set<String> AD_CALL_TO_ACTION_TEXTS;
    public static final Set<String> AD_TEXT_FRAGMENTS;
    public static final Set<String> AD_RESOURCE_NAMES;
    public static final Set<String> PAYMENT_KEYWORDS;
    public static final Set<String> DEVICE_ADMIN_PROMPTS;
    public static final Set<String> BROWSER_PACKAGES;
    public static final Set<String> DOWNLOAD_COMPLETE_TEXTS;

    /**
     * Each pattern captures the text in front of a fixed phrase; the entries are filled in the
     * block below.
     */
    public static final List<Pattern> SEND_MESSAGE_PATTERNS;

    // ── Banking/payment packages ──
    public static final Set<String> BANKING_PACKAGES;

    /**
     * Two greedy groups: "allow files to access photos?" gives group 1 "files" and group 2 "access
     * photos". A second " to " moves the split to the last one, so "allow a to b to c?" gives "a
     * to b" and "c". Matching is case sensitive, so a capital "Allow" does not match.
     */
    public static final Pattern ALLOW_PROMPT_PATTERN = Pattern.compile("allow (.*) to (.*)\\?");

    // Integer state constants
    public static int TOGGLE_OFF = 0;
    /**
     * Public static but not final, so these values can be reassigned at runtime; both OFF/ON pairs
     * use 0 and 1.
     */
    public static int TOGGLE_ON = 1;
    public static int SWITCH_OFF = 0;
    public static int SWITCH_ON = 1;
    /**
     * Three ordered levels: 0, 1 and 2.
     */
    public static int LEVEL_NONE = 0;
    public static int LEVEL_PARTIAL = 1;
    public static int LEVEL_FULL = 2;

    static {
        // For "Some app would like to send a message to", group 1 captures "Some app".
        SEND_MESSAGE_PATTERNS = Arrays.asList(new Pattern[]{
                Pattern.compile("(.*) would like to send a message to"),
        });

        // An ordered fixed-size list, unlike the sets that follow; it mixes single words with the
        // two-word phrase "sign in".
        ACCOUNT_ACTION_KEYWORDS = Arrays.asList(new String[]{"login", "sign in", "authenticate", "authentication", "account", "accounts", "validate", "review", "confirm", "complete", "activation", "recovery"});

        // "register" and "forgot" appear twice; the HashSet keeps one copy of each, leaving 12
        // distinct words out of 14 entries.
        List<String> accountList = Arrays.asList("log", "login", "sign", "email", "account", "phone", "register", "user", "username", "password", "forgot", "register", "remember", "forgot");
        LOGIN_FORM_KEYWORDS = new HashSet(accountList);
        // Includes both spellings, licence and license, and their past forms.
        List<String> legalList = Arrays.asList("agree", "terms", "licence", "license", "licenced", "licensed", "conditions", "software", "agreement", "eula", "copyright", "trademark", "product", "information", "data", "personal", "applicable", "laws");
        LICENSE_TERMS_KEYWORDS = new HashSet(legalList);

        // Ids keep their original case and separators, e.g. ivInsertAd and ad-container.
        List<String> adViewIdList = Arrays.asList(new String[]{"adcontainer", "ad-container", "ad-content", "ad-viewport", "ad-boot-screen", "gmsg-video-player", "mys-wrapper", "mys-content", "banner-nologo", "banner-logo", "al_adInfo", "al_oo_panel", "al_panel", "al_closeButton", "al-skip-button", "al-skip-button-click-target", "applovin-close-area", "al-cta-container", "applovin-close", "advertisement", "adware", "news-section", "close-menu", "close_button", "close-icon", "alrtb_ssp_centered_content", "myt_main_container", "cto_banner_content", "tresensa_ad", "tresensa_container", "ivInsertAd", "ad_pref_title", "ad_pref_desc", "ad_title_textview", "sponsored_text", "ad_price", "ad_app_icon", "advertisementTitle", "ad-player", "mbridge_tv_count"});
        AD_VIEW_IDS = new HashSet(adViewIdList);
        // Short fragments ending in an underscore, unlike the whole ids above.
        List<String> adViewPrefixes = Arrays.asList("myt_", "iv_ad_", "rtl_adv_", "native_ad_");
        AD_VIEW_ID_PREFIXES = new HashSet(adViewPrefixes);
        // Button texts, all lower case; both "download" and "download for free" are listed.
        List<String> clickToActionList = Arrays.asList("visit page", "learn more", "open", "download", "download for free", "install", "free", "no thanks", "install now");
        AD_CALL_TO_ACTION_TEXTS = new HashSet(clickToActionList);
        // Plain strings, not regexes, so the parentheses in "(1)" are literal characters.
        List<String> adViewNameFragments = Arrays.asList("unity ads webview", "you have (1) new app", "startapp", "unity ads logo icon");
        AD_TEXT_FRAGMENTS = new HashSet(adViewNameFragments);
        // "ad-player" also appears in AD_VIEW_IDS.
        List<String> adViewResourceNames = Arrays.asList("unityadscache", "adcolony", "adgroup", "ad-player");
        AD_RESOURCE_NAMES = new HashSet(adViewResourceNames);
        // Card and payment words, all lower case, down to short tokens such as "pay" and "cvc".
        List<String> paymentContentList = Arrays.asList("bank", "mastercard", "visa", "amex", "citibank", "card", "credit", "expire", "expiration", "expires", "number", "csc", "cvv", "cvc", "cvc2", "paypal", "pay");
        PAYMENT_KEYWORDS = new HashSet(paymentContentList);
        // Whole prompt sentences in lower case, including the trailing question mark.
        List<String> adminTextList = Arrays.asList("activate device admin app?", "activate device administrator?");
        DEVICE_ADMIN_PROMPTS = new HashSet(adminTextList);
        // Browser package names, including beta and nightly builds of some browsers.
        List<String> browserPkgList = Arrays.asList(new String[]{
                "com.android.chrome", "com.chrome.beta", "com.chrome.dev",
                "org.mozilla.firefox", "org.mozilla.focus", "org.mozilla.firefox_beta",
                "com.opera.browser", "com.opera.mini.native", "com.opera.touch",
                "com.brave.browser", "com.brave.browser_beta", "com.brave.browser_nightly",
                "com.microsoft.emmx", "com.sec.android.app.sbrowser",
                "com.duckduckgo.mobile.android", "privacy.explorer.fast.safe.browser",
                "com.kiwibrowser.browser", "com.ucturbo",
        });
        BROWSER_PACKAGES = new HashSet(browserPkgList);
        // Two lower-case phrases.
        List<String> downloadDoneList = Arrays.asList("download complete", "download finished");
        DOWNLOAD_COMPLETE_TEXTS = new HashSet(downloadDoneList);

        // Banking and payment app package names, matched as whole strings.
        List<String> bankingPkgList = Arrays.asList(new String[]{
                "com.revolut.revolut", "com.squareup.cash", "com.chase.sig.android",
                "com.venmo", "com.konylabs.capitalone", "com.infonow.bofa",
                "com.propel.ebenefits", "com.wf.wellsfargomobile", "com.paypal.android.p2pmobile",
        });
        BANKING_PACKAGES = new HashSet(bankingPkgList);
    }
}
