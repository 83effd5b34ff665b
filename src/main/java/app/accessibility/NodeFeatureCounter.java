/*
 * Tallies features over a wrapper's children list in one pass at construction. It counts input,
 * password, checkable and clickable elements, view ids and text fragments matching DetectionRules,
 * and words found in the PermissionKeywords lexicon. For a trusted root that list holds the root
 * and every collected descendant, so the counts cover the whole captured tree. Match arrays are
 * created on the first hit and otherwise stay null, so their getters can return null. The lexicon
 * is loaded into a static field shared by all counters.
 */
package app.accessibility;

import android.util.Patterns;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.EntityExtractor;
import app.core.TldMatcher;
import app.rules.DetectionRules;
import settings.filter.PermissionKeywords;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

/**
 * Spočítá některé relevantní údaje z potomků uzlu
 */
public class NodeFeatureCounter {

    public static PermissionKeywords wordLexicon;
    public int inputCount;
    public int specialInputCount;
    public int passwordCount;
    public int clickableCount;
    public int checkableCount;
    public int inputClassCount;
    public int primaryWordCount;
    public int secondaryWordCount;
    public int tertiaryWordCount;
    public int viewIdCount;
    public int urlCount;
    public int keywordCount;
    public int urlPatternCount;
    public JSONArray viewIdMatches;
    public JSONArray keywordMatches;
    public JSONArray urlMatches;
    public JSONArray tertiaryWordMatches;
    public JSONArray secondaryWordMatches;
    /**
     * True only after a non-empty children list was processed; for a leaf or untrusted node every
     * counter stays zero.
     */
    public boolean hasChildren = false;

    public NodeFeatureCounter(@NonNull AccessibilityNodeWrapper node) {
        Objects.requireNonNull(node);
        if (null == wordLexicon) {
            // Loaded by the first counter only; later counters reuse the static instance.
            wordLexicon = PermissionKeywords.getInstance(AppContext.requireInstance());
        }
        accumulateChildren(node);
    }

    public boolean isCollected() {
        return hasChildren;
    }

    public int getUrlCount() {
        return urlCount;
    }

    public JSONArray getUrlMatches() {
        return urlMatches;
    }

    public int getUrlPatternCount() {
        return urlPatternCount;
    }

    public int getViewIdCount() {
        return viewIdCount;
    }

    public JSONArray getViewIdMatches() {
        return viewIdMatches;
    }

    public int getKeywordCount() {
        return keywordCount;
    }

    public JSONArray getKeywordMatches() {
        return keywordMatches;
    }

    public int getClickableCount() {
        return clickableCount;
    }

    public int getCheckableCount() {
        return checkableCount;
    }

    public int getSpecialInputCount() {
        return specialInputCount;
    }

    public int getSecondaryWordCount() {
        return secondaryWordCount;
    }

    public int getInputCount() {
        return inputCount;
    }

    public int getPrimaryWordCount() {
        return primaryWordCount;
    }

    public JSONArray getSecondaryWordMatches() {
        return secondaryWordMatches;
    }

    public int getPasswordCount() {
        return passwordCount;
    }

    public int getTertiaryWordCount() {
        return tertiaryWordCount;
    }

    public JSONArray getTertiaryWordMatches() {
        return tertiaryWordMatches;
    }

    public int getInputClassCount() {
        return inputClassCount;
    }


    private void accumulateNode(AccessibilityNodeWrapper node, CharSequence packageName) {
        if (node == null) return;
        String nodeText = null;
        // If converting the text fails, nodeText stays null, so only the structural and view-id
        // checks apply to this node.
        try {
            CharSequence nodeTextCS = node.getText();
            if (nodeTextCS != null) {
                nodeText = nodeTextCS.toString();
            }
        } catch (Exception e) {
            // bez textu pokračujeme
        }
        // The categories exclude each other: an editable node is never counted as checkable or
        // clickable, and a checkable one never as clickable.
        if (node.isEditable()) {
            // Counts editable nodes with any nonzero input type, independently of the password and
            // class tallies that follow.
            if (node.getInputType() != 0) inputCount++;
            if (node.isPassword()) passwordCount++;
            // Email variations take precedence, so a field counted here is not also counted in
            // inputClassCount.
            if (node.hasSpecialInputFlags()) specialInputCount++;
            else if (node.hasTextInputClass()) inputClassCount++;
        } else if (node.isCheckable()) {
            checkableCount++;
        } else if (node.isClickable()) {
            clickableCount++;
            if (nodeText != null) {
                // A clickable text that is a lexicon accessibility keyword goes to urlCount and
                // urlMatches; only otherwise is it scanned for URLs or IP addresses.
                if (wordLexicon != null && wordLexicon.isAccessibilityKeyword(nodeText)) {
                    if (null == urlMatches) {
                        urlMatches = new JSONArray();
                    }
                    urlCount++;
                    urlMatches.put(nodeText);
                } else {
                    int urlMatchesCount = 0;
                    // hledáme v nodeText URL nebo IP adresu
                    urlMatchesCount = EntityExtractor.extractAll(
                                    Patterns.WEB_URL, Patterns.IP_ADDRESS, TldMatcher.getInstance(), nodeText)
                            .size();
                    // Rises by one per node however many entities are found; e.g. a label
                    // containing two links adds 1.
                    if (urlMatchesCount > 0) {
                        urlPatternCount++;
                    }
                }
            }
        }

        // porovnáme viewId se známými identifikátory a jejich částmi
        String viewId = node.getViewId();
        // An exact id match and each contained prefix count separately, so an id found in the set
        // that also contains two prefixes adds 3 to viewIdCount.
        if (viewId != null) {
            if (DetectionRules.AD_VIEW_IDS.contains(viewId)) {
                if (null == viewIdMatches) {
                    viewIdMatches = new JSONArray();
                }
                viewIdCount++;
                viewIdMatches.put(viewId);
            }
            for (String pattern : DetectionRules.AD_VIEW_ID_PREFIXES) {
                if (viewId.contains(pattern)) {
                    if (null == viewIdMatches) {
                        viewIdMatches = new JSONArray();
                    }
                    viewIdCount++;
                    viewIdMatches.put(pattern);
                }
            }
        }
        // text porovnáme malými písmeny a s NBSP nahrazenými mezerou
        if (nodeText != null && nodeText.length() > 0) {
            char nbsp = '\u00A0'; // NBSP
            String nodeTextNlc = nodeText.replace(String.valueOf(nbsp), " ").toLowerCase();
            // Each contained fragment counts once per node, and the pattern, not the node text, is
            // recorded.
            for (String pattern : DetectionRules.AD_TEXT_FRAGMENTS) {
                if (nodeTextNlc.contains(pattern)) {
                    keywordCount++;
                    if (null == keywordMatches) {
                        keywordMatches = new JSONArray();
                    }
                    keywordMatches.put(pattern);
                }
            }
            if (wordLexicon != null) {
                // The whole lowercased text is checked as one overlay keyword and stored in full
                // when it matches.
                if (wordLexicon.isOverlayKeyword(nodeTextNlc)) {
                    keywordCount++;
                    if (null == keywordMatches) {
                        keywordMatches = new JSONArray();
                    }
                    keywordMatches.put(nodeTextNlc);
                }
                // Splitting on a single space turns runs of spaces into empty tokens, which also
                // reach the lexicon checks; tabs and newlines do not separate words.
                String[] split = nodeTextNlc.split(" ");
                for (String text : split) {
                    // One token can hit several categories and is counted in each; notification
                    // hits are counted but not recorded.
                    if (wordLexicon.isCallKeyword(text)) {
                        primaryWordCount++;
                        if (null == secondaryWordMatches) {
                            secondaryWordMatches = new JSONArray();
                        }
                        secondaryWordMatches.put(text);
                    }
                    if (wordLexicon.isNotificationKeyword(text)) {
                        secondaryWordCount++;
                    }
                    if (wordLexicon.isSystemAlertKeyword(text)) {
                        tertiaryWordCount++;
                        if (null == tertiaryWordMatches) {
                            tertiaryWordMatches = new JSONArray();
                        }
                        tertiaryWordMatches.put(text);
                    }
                }
            }

        }
    }

    private void accumulateChildren(AccessibilityNodeWrapper node) {
        if (node == null) return;

        List<AccessibilityNodeWrapper> children = node.getChildren();
        // Null or empty children leaves hasChildren false, which separates nothing-to-count from
        // counts that are genuinely zero.
        if (children == null || children.size() == 0) {
            return;
        }

        final CharSequence packageName = node.getPackageName();
        for (AccessibilityNodeWrapper child : children) {
            accumulateNode(child, packageName);
        }
        hasChildren = true;
    }

}
