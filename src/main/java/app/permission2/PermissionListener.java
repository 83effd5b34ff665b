package app.permission2;

/**
 * A component that needs permissions (a monitor or a sensor); it is handed to the observer's
 * listener along with each event it raises.
 */
public interface PermissionListener {
}
