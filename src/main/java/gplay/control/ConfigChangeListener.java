package gplay.control;

/**
 * Told by CyvaRoConfig after a new Play-Store control configuration was applied.
 */
public interface ConfigChangeListener {
    void onConfigChanged();
}
