/*
 * Maps each method-channel name to an enum entry, so PermissionHandler can dispatch with an
 * exhaustive when instead of string comparisons.
 */
package app.permissions

enum class PermissionMethod(val methodName: String) {
	REQUEST_BACKGROUND_LOCATION_PERMISSION("requestBackgroundLocationPermission"),
	REQUEST_MANAGE_EXTERNAL_STORAGE_PERMISSION("requestManageExternalStoragePermission"),
	REQUEST_MANAGE_OVERLAY_PERMISSION("requestManageOverlayPermission"),
	REQUEST_USAGE_ACCESS_PERMISSION("requestUsageAccessPermission"),
	REQUEST_ACCESSIBILITY_PERMISSION("requestAccessibilityPermission"),
	REQUEST_NOTIFICATION_ACCESS_PERMISSION("requestNotificationAccessPermission"),
	IS_MANAGE_OVERLAY_PERMISSION_GRANTED("isManageOverlayPermissionGranted"),
	IS_USAGE_ACCESS_PERMISSION_GRANTED("isUsageAccessPermissionGranted");

	companion object {
		/**
		 * Linear, case-sensitive scan over values(); the names are distinct, so at most one entry
		 * matches, and a null or unknown name gives null.
		 */
		fun findByMethodName(methodName: String?): PermissionMethod? {
			return methodName?.let { methodNameNonNull ->
				values().firstOrNull {
					it.methodName == methodNameNonNull
				}
			}
		}
	}
}
