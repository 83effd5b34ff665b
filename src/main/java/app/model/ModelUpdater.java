package app.model;

import androidx.annotation.NonNull;

import app.cloud3.CloudClient;
import app.cloud3.PathEntry;
import app.cloud3.RequestPayload;
import app.errors.ExceptionReporter;
import app.json.shim.CloudResponse;
import app.support2.TagProvider;

import com.lantavia.dscembedder.EmbeddingModel;
import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the message embedding model into the ModelStore. The cloud is told the native engine,
 * its model compatibility version and the model already on the device; when it answers with a
 * different model name and a download "url", the file is downloaded next to the current one and
 * then replaces it.
 */
public final class ModelUpdater {
    public static final PathEntry modelEndpoint = () -> "lambada/android/scam_alert/model";

    public final TagProvider appInfo;
    public final CloudClient client;

    public ModelUpdater(@NonNull TagProvider appInfo, @NonNull CloudClient client) {
        this.appInfo = appInfo;
        this.client = client;
    }

    public void update() throws IOException {
        final ModelStore store = ModelStore.getInstance(client.context);
        final String current = store.getModelName();
        final CloudResponse response;
        try {
            response = client.send(modelEndpoint, new ModelRequest(appInfo, current));
        } catch (InternetConnectionException e) {
            throw new IOException(e);
        }
        if (response == null) {
            return;
        }
        final String name = response.optString("model", "");
        final String url = response.optString("url", "");
        if (name.isEmpty() || url.isEmpty() || name.equals(current)) {
            return;
        }
        final File target = store.getModelFile();
        final File temp = new File(target.getPath() + ".tmp");
        try (Response download = client.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            final ResponseBody body = download.body();
            if (!download.isSuccessful() || body == null) {
                throw new IOException("Model download failed: " + download.code());
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
        store.install(temp, name);
    }

    /** Body of the model request. */
    public static final class ModelRequest extends RequestPayload {
        public final String currentModel;

        public ModelRequest(@NonNull TagProvider tagProvider, String currentModel) {
            super(tagProvider);
            this.currentModel = currentModel;
        }

        @NonNull
        @Override
        public byte[] getBody() {
            final JSONObject json = new JSONObject();
            try {
                json.put("d", installId);
                json.put("v", sessionId);
                json.put("engine", EmbeddingModel.executionEngine);
                json.put("compat", EmbeddingModel.modelCompatVersion);
                json.put("model", currentModel);
            } catch (JSONException e) {
                ExceptionReporter.getInstance().handleException(e);
            }
            return json.toString().getBytes();
        }
    }
}
