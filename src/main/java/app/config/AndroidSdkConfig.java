package app.config;

import app.cloud3.PathEntry;

/**
 * The dispatch configuration endpoint that lists the backup servers and the benchmark interval.
 */
public class AndroidSdkConfig implements PathEntry {
    @Override
    public String getName() {
        return "bdnc/config";
    }
}
