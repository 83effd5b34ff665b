package accessibility.filter;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

/**
 * Compares other nodes against the bounds of the node captured at construction.
 */
public class ScreenPositionFilter extends NodeFilter {
    private final int threshold;
    private final Rect initialBounds = new Rect();

    public ScreenPositionFilter(@NonNull AccessibilityNodeInfo nodeInfo, final int threshold)
    {
        this.threshold = threshold;
        nodeInfo.getBoundsInScreen(this.initialBounds);
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo nodeInfo)
    {
        Rect bounds = new Rect();

        nodeInfo.getBoundsInScreen(bounds);

        // Either direction counts. With initial bottom 500 and threshold 20, top 515 fails and top
        // 530 passes.
        return Math.abs(bounds.top - this.initialBounds.bottom) > this.threshold;
    }
}
