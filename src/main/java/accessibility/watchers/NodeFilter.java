/*
 * Holds four string criteria for package, activity, id and text, with null turned into the empty
 * string so that every field is non-null. An empty field counts as unset when filters are merged,
 * and equality and hashing compare all four values.
 */
package accessibility.watchers;

import androidx.annotation.NonNull;

import java.util.Objects;

public class NodeFilter {
    @NonNull
    public final String packageFilter;
    @NonNull
    public final String activityFilter;
    @NonNull
    public final String idFilter;
    @NonNull
    public final String textFilter;

    /**
     * Passing null and passing "" give the same filter, so the two cannot be told apart
     * afterwards.
     */
    public NodeFilter(String pkg, String activity, String id, String text) {
        packageFilter = pkg == null ? "" : pkg;
        activityFilter = activity == null ? "" : activity;
        idFilter = id == null ? "" : id;
        textFilter = text == null ? "" : text;
    }

    /**
     * Both arguments must be non-null. Each field takes o1's value unless that value is empty;
     * e.g. o1 ("p","","id1","") and o2 ("q","act","id2","t") give ("p","act","id1","t").
     */
    public static NodeFilter merge(NodeFilter o1, NodeFilter o2) {
        return new NodeFilter(
                o1.getPackageFilter().isEmpty() ? o2.getPackageFilter() : o1.getPackageFilter(),
                o1.getActivityFilter().isEmpty() ? o2.getActivityFilter() : o1.getActivityFilter(),
                o1.getIdFilter().isEmpty() ? o2.getIdFilter() : o1.getIdFilter(),
                o1.getTextFilter().isEmpty() ? o2.getTextFilter() : o1.getTextFilter()
        );
    }

    @NonNull
    public String getActivityFilter() {
        return activityFilter;
    }

    @NonNull
    public String getPackageFilter() {
        return packageFilter;
    }

    @NonNull
    public String getIdFilter() {
        return idFilter;
    }

    @NonNull
    public String getTextFilter() {
        return textFilter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses an exact class check, so a subclass instance never equals a plain NodeFilter.
        if (obj == null || getClass() != obj.getClass())
            return false;
        NodeFilter nodeFilter = (NodeFilter) obj;
        return packageFilter.equals(nodeFilter.packageFilter)
                && activityFilter.equals(nodeFilter.activityFilter)
                && idFilter.equals(nodeFilter.idFilter)
                && textFilter.equals(nodeFilter.textFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageFilter, activityFilter, idFilter, textFilter);
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }
}
