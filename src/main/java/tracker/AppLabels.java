/*
 * Pairs an app's label with the label of one of its services; either may be null.
 */
package tracker;

public class AppLabels {

    /**
     * Possibly null.
     */
    public final String appLabel;
    public final String serviceLabel; // Possibly null

    public AppLabels(String appLabel, String serviceLabel) {
        this.appLabel = appLabel;
        this.serviceLabel = serviceLabel;
    }
}
