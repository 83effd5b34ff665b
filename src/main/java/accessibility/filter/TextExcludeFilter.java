package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Case-insensitive substring exclusion: with "pay" excluded, a node whose text is "Pay now" fails.
 */
public class TextExcludeFilter extends NodeFilter {
    @NonNull
    private final Set<String> excludedTexts;

    public TextExcludeFilter(@NonNull Set<String> texts)
    {
        this.excludedTexts = new HashSet<>();
        //noinspection ForLoopReplaceableByForEach
        for (Iterator<String> iter = texts.iterator(); iter.hasNext(); ) {
            String text = iter.next();
            // Null entries are skipped; stored texts are lowercased once here, in the default
            // locale.
            if (text != null) {
                this.excludedTexts.add(text.toLowerCase());
            }
        }
    }

    public TextExcludeFilter(@NonNull String text) {
        // A null text throws NullPointerException; the resulting set is unmodifiable.
        this.excludedTexts = SetFactory.setOf(text.toLowerCase());
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info)
    {
        CharSequence text = info.getText();

        // A node without text always passes.
        if (text == null) {
            return true;
        }

        String lcaseText = text.toString().toLowerCase();
        //noinspection ForLoopReplaceableByForEach
        for (Iterator<String> iter = this.excludedTexts.iterator(); iter.hasNext(); ) {
            String excludedText = iter.next();
            if (null != excludedText && lcaseText.contains(excludedText)) {
                return false;
            }
        }

        return true;
    }
}
