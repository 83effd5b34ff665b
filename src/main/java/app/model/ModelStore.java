package app.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.dscembedder.EmbeddingModel;

import java.io.File;
import java.io.IOException;

import app.errors.ExceptionReporter;

/**
 * Holds the on-device message embedding model. The model file lives in the app's files
 * directory; it is loaded on first use and only while embedding is enabled.
 */
public final class ModelStore {
	private static final String PREFS = "MODEL_STORE";
	private static final String KEY_ENABLED = "ENABLED";
	private static final String KEY_MODEL_NAME = "MODEL_NAME";
	private static final String MODEL_FILE = "embedding.model";

	private static ModelStore instance;

	private final Context context;
	private EmbeddingModel model;

	private ModelStore(@NonNull Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@NonNull
	public static synchronized ModelStore getInstance(@NonNull Context context) {
		if (instance == null) {
			instance = new ModelStore(context);
		}
		return instance;
	}

	@NonNull
	public File getModelFile() {
		return new File(context.getFilesDir(), MODEL_FILE);
	}

	/** Turning embedding off also closes a loaded model. */
	public synchronized void setEnabled(boolean enabled) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
		if (!enabled && model != null) {
			model.close();
			model = null;
		}
	}

	public boolean isEnabled() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
	}

	/** Name of the model on the device, or null when there is none. */
	@Nullable
	public String getModelName() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODEL_NAME, null);
	}

	/** Replaces the model file with the downloaded one; the old model is closed. */
	public synchronized void install(@NonNull File downloaded, @NonNull String name) throws IOException {
		if (model != null) {
			model.close();
			model = null;
		}
		if (!downloaded.renameTo(getModelFile())) {
			throw new IOException("Cannot install model " + name);
		}
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODEL_NAME, name).apply();
	}

	/** The loaded model, or null when embedding is off, no model file exists or loading fails. */
	@Nullable
	public synchronized EmbeddingModel getModel() {
		if (!isEnabled()) {
			return null;
		}
		if (model == null) {
			File file = getModelFile();
			if (!file.exists()) {
				return null;
			}
			try {
				model = new EmbeddingModel(context, file.getAbsolutePath());
			} catch (RuntimeException e) {
				ExceptionReporter.getInstance().handleException(e);
				return null;
			}
		}
		return model;
	}
}
