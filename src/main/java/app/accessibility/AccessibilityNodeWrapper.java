/*
 * Snapshots an accessibility node's properties into final fields when it is built. For a trusted
 * package, it also eagerly wraps the whole subtree breadth-first into the children list, which
 * starts with the node itself. Child wrappers are built untrusted, so they collect nothing further
 * and report window type -1, and depth counts hops from the root. Lookups by text, view id, text
 * set and WebView scan that flat list, and getStats hands it to NodeFeatureCounter once. The
 * static ENV is filled by the first constructor and consulted during traversal to cut it short
 * under memory pressure.
 */
package app.accessibility;

import android.graphics.Rect;
import android.text.InputType;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.NonNull;

import app.core.CaptureWarningPatterns;
import app.core.Environment2;
import app.logging.LmbLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class AccessibilityNodeWrapper {
    public static final String TAG = LmbLogger.getInstance().getTag(AccessibilityNodeWrapper.class);

    /**
     * Shared by all instances and set from Environment2 by the first constructor call, so
     * collectDescendants, which always receives an already built wrapper, finds it set.
     */
    public static Environment2 ENV;

    @NonNull
    public final AccessibilityNodeInfo nodeInfo;
    /**
     * Cache for findWebView: the flag records that the search ran, so a null webViewNode
     * afterwards means none was found and the list is not scanned again.
     */
    public boolean webViewSearched = false;
    public AccessibilityNodeWrapper webViewNode;
    public final AccessibilityNodeWrapper parent;
    public final int depth;
    @NonNull
    public final List<AccessibilityNodeWrapper> children;
    public final CharSequence packageName;
    public final CharSequence className;
    public final int windowType;                    // -1, pokud se typ okna nezjišťuje nebo okno není k dispozici
    public final CharSequence text;
    public final String viewId;
    public final CharSequence contentDescription;
    public final Rect bounds = new Rect();
    public final int childCount;
    /**
     * inputType holds the result of node.isPassword(), not the numeric input type; the numeric
     * value is kept in inputFlags.
     */
    public final boolean clickable, editable, inputType, checkable, checked;
    public final int inputFlags;
    public final int flags = 0;
    /**
     * Created lazily by getStats and null until its first call.
     */
    public NodeFeatureCounter stats = null;

    public AccessibilityNodeWrapper(@NonNull AccessibilityNodeInfo node, boolean trustedPackage) {
        this(node, null, trustedPackage);
    }

    // obal potomka
    public AccessibilityNodeWrapper(
            @NonNull AccessibilityNodeInfo node,
            @NonNull AccessibilityNodeWrapper parent) {
        // Always untrusted, so building a subtree member does not start another full traversal or
        // window lookup.
        this(node, parent, false);
    }

    public AccessibilityNodeWrapper(
            @NonNull AccessibilityNodeInfo node,
            AccessibilityNodeWrapper parent,
            boolean trustedPackage) {

        Objects.requireNonNull(node);
        if (null == ENV) ENV = Environment2.requireInstance();

        this.nodeInfo = node;
        this.parent = parent;
        this.depth = (this.parent != null ? this.parent.depth + 1 : 0);

        this.packageName = node.getPackageName();
        this.className = node.getClassName();
        // The window is queried only for trusted packages; otherwise windowType stays -1 even when
        // a window exists.
        if (trustedPackage) {
            AccessibilityWindowInfo window = node.getWindow();
            this.windowType = window != null ? window.getType() : -1;
        } else {
            this.windowType = -1;
        }
        node.getBoundsInScreen(bounds);
        this.text = node.getText();
        this.viewId = node.getViewIdResourceName(); // null pokud není definován
        this.contentDescription = node.getContentDescription();
        this.clickable = node.isClickable();
        this.editable = node.isEditable();
        this.inputType = node.isPassword();
        this.checkable = node.isCheckable();
        this.checked = node.isChecked();
        this.inputFlags = node.getInputType();

        this.childCount = node.getChildCount();

        // For a trusted node with children the entire subtree is wrapped here, so construction
        // cost grows with tree size; untrusted or leaf nodes get an empty, mutable list.
        if (trustedPackage && this.childCount > 0) {
            children = collectDescendants(this);
        } else {
            children = new ArrayList<>();
        }
    }

    public boolean isPassword() {
        return inputType;
    }

    public boolean hasTextInputClass() {
        // TYPE_CLASS_TEXT is 1 and TYPE_CLASS_NUMBER is 2, so the mask is 3 over the class bits:
        // text (1), number (2) and phone (3) give a nonzero result, while datetime (4) gives 0 and
        // returns false.
        return (inputFlags & (InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_NUMBER)) != 0;
    }

    /**
     * Vrací potomky, jejichž normalizovaný text se shoduje s normalizovaným needle.
     */
    public List<AccessibilityNodeWrapper> findNodesByNormalizedText(String needle) {
        // A null or empty needle yields null rather than an empty list, so callers must handle
        // both results.
        if (needle == null || needle.length() == 0) {
            return null;
        }
        List<AccessibilityNodeWrapper> result = new ArrayList<>();
        AccessibilityNodeWrapper child;
        CharSequence childText;
        String normalizedNeedle = CaptureWarningPatterns.normalize(needle);

        // children begins with this node itself, so its own text is matched too; nodes without
        // text are skipped.
        for (AccessibilityNodeWrapper wrapper : this.children) {
            child = wrapper;
            childText = child.getText();
            if (childText == null) {
                continue;
            }
            if (normalizedNeedle.equals(CaptureWarningPatterns.normalize(childText.toString()))) {
                result.add(child);
            }
        }

        return result;
    }

    public List<AccessibilityNodeWrapper> findNodesByViewId(String viewId) {
        if (viewId == null || viewId.length() == 0) {
            return null;
        }
        List<AccessibilityNodeWrapper> result = new ArrayList<>();
        for (AccessibilityNodeWrapper wrapper : this.children) {
            // Exact, case-sensitive comparison; nodes with a null viewId never match because
            // equals is called on the argument.
            if (viewId.equals(wrapper.getViewId()))
                result.add(wrapper);
        }
        return result;
    }

    /**
     * Vrací potomky, jejichž normalizovaný text se rovná některému z needleTexts.
     */
    public List<AccessibilityNodeWrapper> findNodesByTexts(@NonNull Set<String> needleTexts) {
        // An empty set returns null; a null set throws NullPointerException here.
        if (needleTexts.isEmpty()) {
            return null;
        }

        List<AccessibilityNodeWrapper> result = new ArrayList<>();

        for (AccessibilityNodeWrapper wrapper : this.children) {
            AccessibilityNodeWrapper child = wrapper;
            CharSequence childText = child.getText();
            if (childText == null) {
                continue;
            }
            for (String needleText : needleTexts) {
                // Needles are not normalized here, so a needle matches only if it already equals
                // the normalized child text; set entries are distinct, so a child is added at most
                // once.
                if (needleText.equals(CaptureWarningPatterns.normalize(childText.toString()))) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    @NonNull
    public static List<AccessibilityNodeWrapper> collectDescendants(AccessibilityNodeWrapper root) {
        // Fronta pro iterativní průchod všech uzlů do šířky (BFS)
        List<AccessibilityNodeWrapper> descendants = new ArrayList<>();
        // The root sits at index 0, so the result holds the root followed by its descendants level
        // by level.
        descendants.add(root);

        // levelStart..levelEnd are the inclusive indices of the current level in descendants; e.g.
        // the root alone is 0..0, and if it adds 3 children the next level becomes 1..3.
        int levelStart = 0, levelEnd = 0;
        // Po každé "vrstvě" máme všechny jejich přímé potomky ve frontě
        while (levelStart <= levelEnd) {
            int currCount = 0;
            for (int i = levelStart; i <= levelEnd; i++) {
                AccessibilityNodeWrapper node = descendants.get(i);
                if (node == null) continue;

                int children1 = node.getChildCount();
                if (children1 == 0) continue; // nemá potomky, nic nemusíme hledat
                // Under memory pressure all children of this node are skipped, but later nodes in
                // the same level are still visited and checked again.
                if (ENV.checkMemoryPressure()) continue; // potomky tohoto uzlu vynecháme

                for (int c = 0; c < children1; c++) {
                    // každých deset potomků znovu zkontrolujeme tlak na paměť
                    if (c % 10 == 9 && ENV.checkMemoryPressure()) break;
                    AccessibilityNodeInfo sourceChild = node.getNodeInfo().getChild(c);
                    if (sourceChild != null) {
                        // Wrapped with this node as parent, which makes it untrusted and sets its
                        // depth one higher.
                        descendants.add(new AccessibilityNodeWrapper(sourceChild, node));
                        currCount++;
                    }
                }
            }
            levelStart = levelEnd + 1;
            // When a level adds no children, levelStart becomes levelEnd + 1 and the loop ends.
            levelEnd += currCount;
        }
        return descendants;
    }

    /**
     * @return the parent node.
     */
    public AccessibilityNodeWrapper getParent() {
        // The cached parent exists only for wrappers made during traversal; otherwise each call
        // creates a fresh untrusted wrapper without children and with windowType -1.
        if (parent != null) return parent;

        AccessibilityNodeInfo parentInfo = nodeInfo.getParent();
        if (parentInfo != null) {
            return new AccessibilityNodeWrapper(parentInfo, false);
        }
        return null;
    }

    /**
     * @return the package to which the node belongs.
     */
    public CharSequence getPackageName() {
        return packageName;
    }

    /**
     * @return the class name of the node.
     */
    public CharSequence getClassName() {
        return className;
    }

    /**
     * @return the text of the node.
     */
    public CharSequence getText() {
        return text;
    }

    @NonNull
    public String getTextOrEmpty() {
        return className != null ? className.toString() : "";
    }

    @NonNull
    public String getTextOrEmpty2() {
        return text != null ? text.toString() : "";
    }

    /**
     * @return the contentDescription of the node.
     */
    public CharSequence getContentDescription() {
        return contentDescription;
    }

    /**
     * @return the view id resource name of the node.
     */
    public String getViewId() {
        return viewId;
    }

    public int getChildCount() {
        return childCount;
    }

    @NonNull
    public List<AccessibilityNodeWrapper> getChildren() {
        return children;
    }

    @NonNull
    public AccessibilityNodeInfo getNodeInfo() {
        return nodeInfo;
    }

    /**
     * Vrací seznam všech bratrů/sester uzlu (tj. dětí svého rodiče kromě sebe sama).
     *
     * @return List bratrů/sester; pokud není rodič nebo žádní nejsou, vrátí prázdný seznam.
     */
    @NonNull
    public List<AccessibilityNodeWrapper> getSiblings() {
        List<AccessibilityNodeWrapper> siblings = new ArrayList<>();
        // Uses the framework parent rather than the wrapper's parent and wraps each sibling anew
        // as untrusted, so results are distinct objects from wrappers in any children list.
        AccessibilityNodeInfo parent = nodeInfo.getParent();
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                AccessibilityNodeInfo child = parent.getChild(i);
                // Whether a child is this node is decided by AccessibilityNodeInfo.equals; null
                // children are dropped.
                if (child != null && !child.equals(nodeInfo)) {
                    // přidáme dalšího sourozence
                    siblings.add(new AccessibilityNodeWrapper(child, false));
                }
            }
        }
        return siblings;
    }

    /**
     * @return the bounds of the node.
     */
    public Rect getBounds() {
        return bounds;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean hasSpecialInputFlags() {
        // The variation is an enumerated value, so it is masked out and compared for equality.
        return (inputFlags & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || (inputFlags & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getInputType() {
        return inputFlags;
    }

    @NonNull
    public synchronized NodeFeatureCounter getStats() {
        // Synchronized so concurrent callers share one counter, whose counts are computed once
        // from the children list on the first call.
        if (stats == null) {
            stats = new NodeFeatureCounter(this);
        }
        return stats;
    }

    public int getWindowType() {
        return windowType;
    }

    // Najde první potomek typu WebView; výsledek se ukládá
    public synchronized AccessibilityNodeWrapper findWebView() {
        if (webViewSearched) {
            return webViewNode;
        }
        webViewSearched = true;
        // children is in breadth-first order with this node first, so the match is the shallowest
        // WebView, possibly this node itself; for untrusted wrappers the list is empty and the
        // cached result stays null.
        for (AccessibilityNodeWrapper wrapper : this.children) {
            AccessibilityNodeWrapper child = wrapper;
            CharSequence className = child.getClassName();
            if (className != null && "android.webkit.WebView".equals(className.toString())) {
                webViewNode = child;
                break;
            }
        }
        return webViewNode;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }

}
