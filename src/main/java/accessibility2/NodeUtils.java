/*
 * Walks accessibility node trees, breadth-first or depth-first, and collects the nodes that pass a
 * set of filters. searchNodes does the walking and the other finders call it with preset flags.
 * collectChildren and collectChildrenPrepending expand the work queue. matchesFilters decides each
 * match. Limits on children per node, queue length, match count and processed nodes bound the
 * work, and reportTooManyNodes reports a hit limit once. The static settings and limitReported
 * fields are shared by all callers.
 */
package accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;

import accessibility.filter.ClassNameFilter;
import accessibility.filter.NodeFilter;

import com.lantavia.lambada.shared.exception.TooManyAccessibilityNodesException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/** Utility methods for traversing and filtering accessibility nodes. */
public class NodeUtils {
  /**
   * Cached on the first call to shouldSkipTraversal and reused afterwards.
   */
  private static Environment2 settings;
  /**
   * Once set to true, later limit hits are not reported again.
   */
  private static boolean limitReported;

  public static void collectChildren(
      @NonNull AccessibilityNodeInfo node,
      int count,
      @NonNull LinkedList<AccessibilityNodeInfo> result) {
    // Only the first 100 children are read. A node with 150 children adds children 0 to 99 and
    // reports once.
    if (count > 100) {
      reportTooManyNodes(node.getPackageName(), 100);
      count = 100;
    }
    for (int i = 0; i < count; ++i) {
      AccessibilityNodeInfo child = node.getChild(i);
      if (child != null) {
        result.add(child);
      }
    }
  }

  public static void collectChildrenPrepending(
      @NonNull AccessibilityNodeInfo node,
      int count,
      @NonNull LinkedList<AccessibilityNodeInfo> result,
      boolean prependInsteadOfAppend) {
    // Prepending puts the children before the rest of the queue, so the search goes depth-first.
    // Appending keeps it breadth-first.
    if (prependInsteadOfAppend) {
      LinkedList<AccessibilityNodeInfo> nodes = new LinkedList<>();
      collectChildren(node, count, nodes);
      result.addAll(0, nodes);
    } else {
      collectChildren(node, count, result);
    }
  }

  public static long computeNodeKey(
      int index, String packageName, String className, AccessibilityNodeInfo node) {
    int classLength = 31 * (index + 31) + (packageName.hashCode() ^ className.hashCode());
    // The upper 32 bits come from the index and the name hashes, and the lower 32 bits from the
    // node hash. Masking stops a negative int from sign-extending into the upper half.
    return ((long) classLength & 0xFFFFFFFFL) << 32 | (long) node.hashCode() & 0xFFFFFFFFL;
  }

  @NonNull
  public static List<AccessibilityNodeInfo> findNodes(
      @NonNull AccessibilityNodeInfo root,
      String packageName,
      @NonNull NodeFilter... filters) {
    return searchNodes(false, false, true, false, root, packageName, filters);
  }

  @NonNull
  public static List<AccessibilityNodeInfo> findNodesMaybeFirst(
      boolean findOnlyFirst,
      @NonNull AccessibilityNodeInfo root,
      String packageName,
      @NonNull NodeFilter... filters) {
    return searchNodes(findOnlyFirst, false, true, false, root, packageName, filters);
  }

  @NonNull
  public static List<AccessibilityNodeInfo> searchNodes(
      boolean findOnlyFirst,
      boolean skipIfPackageFragment,
      boolean alwaysSearchForNodes,
      boolean instanceSearch,
      @NonNull AccessibilityNodeInfo root,
      String packageName,
      @NonNull NodeFilter... filters) {
    ArrayList<AccessibilityNodeInfo> matches = new ArrayList<>();
    LinkedList<AccessibilityNodeInfo> queue = new LinkedList<>();
    queue.add(root);
    int processed = 0;
    // At most 2000 nodes are popped, whatever the tree size.
    while (++processed <= 2000) {
      AccessibilityNodeInfo node;
      try {
        node = queue.pop();
      } catch (NoSuchElementException ignored) {
        // An empty queue ends the search.
        return matches;
      }
      // This check runs before the popped node is examined, so up to 51 matches can be returned.
      if (matches.size() > 50) {
        reportTooManyNodes(packageName, matches.size());
        queue.clear();
        return matches;
      }
      // A null packageName accepts nodes of any package.
      if (node != null
          && (packageName == null || packageName.contentEquals(node.getPackageName()))) {
        boolean matchesFilters =
            matchesFilters(node, skipIfPackageFragment, filters);
        if (matchesFilters) {
          matches.add(node);
          if (findOnlyFirst) {
            return matches;
          }
        }
        // Children of a matching node are expanded only when alwaysSearchForNodes is set.
        if (alwaysSearchForNodes || !matchesFilters) {
          int childCount = node.getChildCount();
          if (childCount != 0) {
            // While the queue holds more than 200 nodes, this node's children are not added.
            if (queue.size() > 200) {
              reportTooManyNodes(packageName, queue.size());
            } else if (!shouldSkipTraversal()) {
              collectChildrenPrepending(node, childCount, queue, instanceSearch);
            }
          }
        }
      }
      if (queue.isEmpty()) {
        return matches;
      }
    }
    // Reached only after 2000 pops with nodes still left in the queue.
    reportTooManyNodes(packageName, queue.size());
    return matches;
  }

  @NonNull
  public static List<AccessibilityNodeInfo> searchNodesInverted(
      boolean findOnlyFirst,
      boolean alwaysSearchForNodes,
      boolean instanceSearch,
      @NonNull AccessibilityNodeInfo root,
      String packageName,
      @NonNull NodeFilter... filters) {
    return searchNodes(
        findOnlyFirst, true, alwaysSearchForNodes, instanceSearch, root, packageName, filters);
  }

  public static AccessibilityNodeInfo findFirstNode(
      @NonNull AccessibilityNodeInfo root,
      String packageName,
      @NonNull NodeFilter... filters) {
    List<AccessibilityNodeInfo> nodes = findNodesMaybeFirst(true, root, packageName, filters);
    // Returns null when nothing matched.
    return nodes.size() > 0 ? nodes.get(0) : null;
  }

  public static boolean isTrackedEventType(int eventType) {
    return eventType == 1
        || eventType == 2
        || eventType == 8388608;
  }

  public static boolean shouldSkipTraversal() {
    if (settings == null) {
      settings = AppContext.requireInstance().getSessionState();
    }
    // Under memory pressure, searchNodes adds no further children.
    return settings.checkMemoryPressure();
  }

  public static boolean containsWebView(AccessibilityNodeInfo root) {
    if (root == null) {
      return false;
    }
    // The search is limited to the root's own package and stops at the first WebView.
    return !findNodesMaybeFirst(
            true, root, String.valueOf(root.getPackageName()), new ClassNameFilter("android.webkit.WebView"))
        .isEmpty();
  }

  public static boolean matchesFilters(
      @NonNull AccessibilityNodeInfo node,
      boolean inverted,
      @NonNull NodeFilter... filters) {
    // Normal mode needs every filter to match, so an empty filter list matches. Inverted mode
    // needs any one matchesNot, so an empty list fails.
    boolean result = !inverted;
    for (NodeFilter filter : filters) {
      if (inverted) {
        if (filter.matchesNot(node)) {
          return true;
        }
      } else if (!filter.matches(node)) {
        return false;
      }
    }
    return result;
  }

  public static void reportTooManyNodes(CharSequence packageName, int size) {
    if (limitReported) {
      return;
    }
    String pkg = packageName != null ? packageName.toString() : "?";
    limitReported = true;
    ExceptionReporter.getInstance().handleException(new TooManyAccessibilityNodesException(pkg, size));
  }
}
