package cloud;

import app.cloud3.PathEntry;

public class CloudTags {
    /**
     * Each tag is a lambda returning a fixed path name; appTag goes to both senders.
     */
    public static final PathEntry appTag = () -> "lambada";
    public static final PathEntry bxScanTag = () -> "lambada_bx_scan";
    public static final PathEntry fgStatsTag = () -> "lambada-fg-stats";
    public static final PathEntry appRepTag = () -> "lambada_app_rep";
    public static final PathEntry appRepControlTag = () -> "lambada_app_rep_control";
}
