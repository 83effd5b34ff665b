package app.reporting;

import app.payload.ScanPayload;
import app.rules.BuildInfo;

/**
 * A report the observer sends to the cloud: the common payload fields stamped with the observer's
 * build (BuildInfo), plus the given permissions.
 */
public class BaseReport extends ScanPayload {
    public BaseReport() {
        super(BuildInfo.getInstance());
    }

    public BaseReport(String[] permissions) {
        super(BuildInfo.getInstance(), permissions);
    }
}
