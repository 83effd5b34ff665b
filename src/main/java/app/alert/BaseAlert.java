package app.alert;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import java.util.UUID;

import model.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common JSON fields for alerts: the alert id and the rcs flag, on top of what JsonModel writes.
 */
public abstract class BaseAlert extends JsonModel {

    public final String alertId;
    public final LambadaUrl url;
    public final boolean rcs;

    public BaseAlert(@NonNull final AppContext context,
              @NonNull final String alertId,
              @NonNull final UUID uuid,
              @Nullable final String sourcePackage,
              @NonNull final LambadaUrl url,
              final int msgCount,
              final boolean generated,
              final boolean rcs) {
        // The rcs and generated arguments swap places in this call, matching the other
        // constructor's order. msgType is left null.
        this(context, alertId, uuid, sourcePackage, url, msgCount, rcs, generated, null);
    }

    // sourcePackage is not passed on; the parent gets null in its place
    public BaseAlert(@NonNull final AppContext context,
              @NonNull final String alertId,
              @NonNull final UUID uuid,
              @Nullable final String sourcePackage,
              @NonNull final LambadaUrl url,
              final int msgCount,
              final boolean rcs,
              final boolean generated,
              @Nullable final Integer msgType) {
        super(context, null, url, msgCount, uuid, generated, msgType);

        this.alertId = alertId;
        this.url = url;
        this.rcs = rcs;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        final JSONObject json = super.toJson();

        try {
            json.put("_id", alertId);
            json.put("rcs", rcs);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        return json;
    }

    public JSONObject putPhoneInfo(@NonNull JSONObject json, @NonNull String phoneNumber, @Nullable String countryCode) throws JSONException {
        final Environment2 env = Environment2.requireInstance();
        // The number is written xor-encoded with the inherited tag. With org.json, a null
        // countryCode removes "cc" instead of storing null.
        json.put("nr", env.xorEncode(phoneNumber, tag));
        json.put("cc", countryCode);
        return json;
    }

    @Override
    @NonNull
    public String toString() {
        return super.toString();
    }
}
