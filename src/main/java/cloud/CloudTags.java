package cloud;

import app.cloud3.PathEntry;

class CloudTags {
    /**
     * Each tag is a lambda returning a fixed path name; appTag goes to both senders.
     */
    static final PathEntry appTag = () -> "lambada";
    static final PathEntry bxScanTag = () -> "lambada_bx_scan";
    static final PathEntry fgStatsTag = () -> "lambada-fg-stats";
    static final PathEntry appRepTag = () -> "lambada_app_rep";
    static final PathEntry appRepControlTag = () -> "lambada_app_rep_control";
}
