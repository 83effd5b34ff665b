/*
 * Holds relative cloud paths as PathEntry lambdas; the ad, URL and phone paths are the ones
 * AdChecker and ZenlaVexManager pass to sendWithFallback.
 */
package scam.check;

import app.cloud3.PathEntry;

public final class Endpoints {
    public static final PathEntry cyvaRoEndpoint   = () -> "lambada/android/scam_alert/control_stage";

    public static final PathEntry urlEndpoint   = () -> "lambada/android/scam_alert/url";
    public static final PathEntry phoneEndpoint = () -> "lambada/android/scam_alert/nr";
    public static final PathEntry adEndpoint   = () -> "lambada/android/ad";

    /**
     * Submission paths, one each for chat, SMS and phone number.
     */
    public static final PathEntry submitChatEndpoint   = () -> "lambada/android/submit/chat";
    public static final PathEntry submitSmsEndpoint    = () -> "lambada/android/submit/sms";
    public static final PathEntry submitPhoneEndpoint  = () -> "lambada/android/submit/nr";
}
