/*
 * Immutable holder of a score value, a threshold and a risky flag, all supplied by the caller
 * (EmbeddingResult.fromJson fills them from JSON). toString lists the three fields.
 */
package app.embedding;

import androidx.annotation.NonNull;

/**
 * Holds the verdict information of a model.
 */
public class VerdictInfo {

    public final float value;
    public final float threshold;
    public final boolean isRisky;

    public VerdictInfo(float value, float threshold, boolean isRisky) {
        this.value = value;
        this.threshold = threshold;
        this.isRisky = isRisky;
    }

    @NonNull
    @Override
    public String toString() {
        return "VerdictInfo{" +
                "value=" + value +
                ", threshold=" + threshold +
                ", isRisky=" + isRisky +
                '}';
    }
}
