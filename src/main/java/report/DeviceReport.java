/*
 * Builds a device report from the base report JSON plus three groups of values: the scan target's
 * group, item and label, three hashes from the regex cache, and the vending version code. The
 * convenience constructor takes the VendingInfo singleton. The version code is read once at
 * construction, while the target and hashes are read again each time toJson runs.
 */
package report;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.license.VendingInfo;
import app.reporting.BaseReport;
import app.reviewdetect.AppRepRegexCache;
import app.scan.ScanTarget;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceReport extends BaseReport {

    public final ScanTarget device;
    public final AppRepRegexCache hashes;
    public final int gpv;

    public DeviceReport(@NonNull AppContext app, @NonNull ScanTarget device, @NonNull AppRepRegexCache hashes) {
        this(device, hashes, VendingInfo.getInstance(app));
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("gpv", gpv);
            json.put("label", device.getGroup());
            json.put("dev", device.getItem());
            json.put("language", device.getLabel());
            json.put("commonHash", hashes.getCommonHash());
            json.put("developerHash", hashes.getDeveloperHash());
            json.put("labelHash", hashes.getLabelHash());
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }

    public DeviceReport(@NonNull ScanTarget device, @NonNull AppRepRegexCache hashes,
                        @NonNull VendingInfo vendingInfo) {
        this.device = device;
        this.hashes = hashes;
        this.gpv = vendingInfo.getVersionCode();
    }
}
