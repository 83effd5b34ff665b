package model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud3.RequestPayload;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.tormedor.AppInfo;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body of a scam-alert cloud call about one URL: the install and session ids, the URL and
 * the message it came from. tag is the key subclasses xor-encode message text and numbers with;
 * it is the message's UUID, which the body carries as "uuid".
 */
public class JsonModel extends RequestPayload {
    public final AppContext context;
    @Nullable
    public final String sourcePackage;
    public final LambadaUrl url;
    public final int msgCount;
    public final UUID uuid;
    public final boolean generated;
    @Nullable
    public final Integer msgType;
    @NonNull
    public final String tag;

    public JsonModel(@NonNull final AppContext context,
                     @Nullable final String sourcePackage,
                     @NonNull final LambadaUrl url,
                     final int msgCount,
                     @NonNull final UUID uuid,
                     final boolean generated,
                     @Nullable final Integer msgType) {
        super(AppInfo.getInstance());
        this.context = context;
        this.sourcePackage = sourcePackage;
        this.url = url;
        this.msgCount = msgCount;
        this.uuid = uuid;
        this.generated = generated;
        this.msgType = msgType;
        this.tag = uuid.toString();
    }

    @NonNull
    @Override
    public byte[] getBody() {
        return toJson().toString().getBytes();
    }

    /** A null sourcePackage or msgType leaves its key out. */
    @NonNull
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("d", this.installId);
            json.put("v", this.sessionId);
            json.put("uuid", this.tag);
            json.put("url", this.url.getUrl());
            json.put("kind", this.url.getKind());
            json.put("msg_cnt", this.msgCount);
            json.put("gen", this.generated);
            json.put("msg_type", this.msgType);
            json.put("pkg", this.sourcePackage);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }
}
