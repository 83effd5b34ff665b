/*
 * Holds a model name, its embedding vector and a verdict. fromJson builds all three from a JSON
 * string. It needs the keys modelName, embedding and verdict, and the verdict needs value,
 * threshold and isRisky. A missing key or a wrong type throws JSONException.
 */
package app.embedding;

import androidx.annotation.NonNull;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddingResult {

    public final String modelName;
    public final float[] embedding;
    public final VerdictInfo verdict;

    public EmbeddingResult(String modelName, float[] embedding, VerdictInfo verdict) {
        this.modelName = modelName;
        // The array is stored as given, not copied, so later changes made by the caller show
        // through.
        this.embedding = embedding;
        this.verdict = verdict;
    }

    public static EmbeddingResult fromJson(final String jsonStr) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonStr);

        final String modelName = jsonObject.getString("modelName");
        final float[] embedding = readFloatArray(jsonObject, "embedding");

        // Parse the verdict object
        JSONObject verdictJson = jsonObject.getJSONObject("verdict");
        VerdictInfo verdict = new VerdictInfo(
                (float) verdictJson.getDouble("value"),
                (float) verdictJson.getDouble("threshold"),
                verdictJson.getBoolean("isRisky")
        );

        return new EmbeddingResult(modelName, embedding, verdict);
    }

    /**
     * Reads each element with getDouble and narrows it to float, so double precision is lost. An
     * empty array gives a zero-length result. A missing field or a non-numeric element throws
     * JSONException.
     */
    public static float[] readFloatArray(JSONObject obj, String field) throws JSONException {
        final JSONArray jsonArray = obj.getJSONArray(field);
        final int length = jsonArray.length();
        final float[] result = new float[length];
        for (int i = 0; i < length; i++) {
            result[i] = (float) jsonArray.getDouble(i);
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints every embedding element, so the string grows with the vector length.
        return "EmbeddingResult{" +
                "modelName='" + modelName + '\'' +
                ", embedding=" + Arrays.toString(embedding) +
                ", verdict=" + verdict +
                '}';
    }
}
