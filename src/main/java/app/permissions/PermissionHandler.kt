/*
 * Routes permission-related Flutter method-channel calls to Android settings screens or runtime
 * permission prompts, and reports grant state back over the channel. handleMethodCall maps the
 * method name through PermissionMethod and stores the application context. Each request either
 * answers at once (already granted, null activity, too old an API level, status checks) or stores
 * its Result in pendingResult and launches a screen or prompt under request code 500, 600, 700,
 * 800 or 900. When the platform calls back, onActivityResult or onRequestPermissionsResult matches
 * the code, queries the real grant state, answers the stored Result and clears it. pendingResult
 * has one slot, so a new deferred request replaces the Result of one still waiting.
 */
package app.permissions

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import app.permissions.PermissionMethod.*
import app.util4.AppLog
import app.util4.ToastHelper
import app.util4.UsageAccessPermission
import com.bd.android.shared.accessibility.BdAccessibilityService
import handler.ActivityResultListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class PermissionHandler : PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener, ActivityResultListener {
	/**
	 * Set from the application context on every handled call; the result callbacks read it, so
	 * codes 800 and 900 answer false while it is still null.
	 */
	var context: Context? = null

	override fun handleMethodCall(
		methodCall: MethodCall,
		result: MethodChannel.Result,
		activity: ComponentActivity,
		notNeeded: MethodChannel?,
	): Boolean {
		context = activity.applicationContext
		// Returns true when the name matches a PermissionMethod entry and false for a null or
		// unknown name; the when covers every entry, and each branch answers the Result now or
		// defers it.
		return PermissionMethod.findByMethodName(methodCall.method)?.let { permissionMethod: PermissionMethod ->
			when (permissionMethod) {
				REQUEST_MANAGE_EXTERNAL_STORAGE_PERMISSION   -> requestManageExternalStoragePermission(activity, result)
				REQUEST_BACKGROUND_LOCATION_PERMISSION       -> requestBackgroundLocationPermission(activity, result)
				REQUEST_MANAGE_OVERLAY_PERMISSION            -> requestManageOverlayPermission(activity, result, methodCall)
				REQUEST_USAGE_ACCESS_PERMISSION              -> requestUsageAccessPermission(activity, result, methodCall)
				REQUEST_ACCESSIBILITY_PERMISSION             -> requestAccessibilityPermission(activity, result)
				REQUEST_NOTIFICATION_ACCESS_PERMISSION       -> requestNotificationAccessPermission(activity, result, methodCall)
				IS_MANAGE_OVERLAY_PERMISSION_GRANTED         -> result.success(Settings.canDrawOverlays(context))
				IS_USAGE_ACCESS_PERMISSION_GRANTED           -> result.success(UsageAccessPermission.hasUsageAccess(activity))
			}
			true
		} ?: false
	}

	/**
	 * Answers false at once without an activity; otherwise the answer comes through
	 * onActivityResult.
	 */
	fun requestAccessibilityPermission(activity: Activity?, result: MethodChannel.Result) {
		if (activity == null) {
			result.success(false)
			return
		}
		// Answered under code 900 with whether the app's accessibility service is enabled.
		pendingResult = result

		// A device-specific action is tried first; resolveActivity returns null when no installed
		// activity handles it, and the standard accessibility settings screen is used instead.
		var enableAccessibilityIntent: Intent = Intent("com.samsung.accessibility.installed_service")

		if (enableAccessibilityIntent.resolveActivity(activity.getPackageManager()) == null) {
			// Does not have this option, open Accessibility panel
			enableAccessibilityIntent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
		}


		// NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
		enableAccessibilityIntent.addFlags(
			Intent.FLAG_ACTIVITY_NO_HISTORY
		)
		// Launch failures are logged, with ActivityNotFoundException and SecurityException
		// reported as device-configuration cases, and the caller gets false at once.
		try {
			activity.startActivityForResult(enableAccessibilityIntent, 900)
		}
		catch (e: Exception) {
			if (e is ActivityNotFoundException || e is SecurityException) {
				AppLog.log.error(
					"PermissionHandler",
					"Accessibility permission cannot be enabled due to device configuration",
					e
				)
			} else {
				AppLog.log.error("PermissionHandler", "Error enabling Accessibility Permission: ", e)
			}
			result.success(false)
		}
	}

	/**
	 * ACCESS_BACKGROUND_LOCATION exists from API 29 (Q); older levels answer false at once. All
	 * three location permissions are requested together under code 600, and only the background
	 * entry decides the answer.
	 */
	fun requestBackgroundLocationPermission(activity: Activity?, result: MethodChannel.Result) {
		if (activity == null) {
			result.success(false)
			return
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				pendingResult = result
				ActivityCompat.requestPermissions(
					activity, arrayOf(
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_BACKGROUND_LOCATION
					), 600
				)
			}
		}
		else result.success(false)
	}

	/**
	 * The all-files access screen exists from API 30 (R); the "package:" URI opens it for this
	 * app, and code 500 carries the answer back.
	 */
	fun requestManageExternalStoragePermission(activity: Activity?, result: MethodChannel.Result) {
		if (activity == null) {
			result.success(false)
			return
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			pendingResult = result
			val intent = Intent()
			intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
			intent.data = Uri.parse("package:" + activity.packageName)
			activity.startActivityForResult(intent, 500)
		}
		else result.success(false)
	}

	/**
	 * Answers true without opening anything if overlays are already allowed; otherwise it opens
	 * the overlay screen for this package under code 700 and shows an optional helper toast.
	 */
	fun requestManageOverlayPermission(
		activity: Activity?,
		result: MethodChannel.Result,
		methodCall: MethodCall,
	) {
		if (activity == null) {
			result.success(false)
			return
		}
		if (Settings.canDrawOverlays(context)) {
			// Already granted permission to render overlays
			result.success(true)
			return
		}
		pendingResult = result
		val intent = Intent()
		intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
		intent.data = Uri.parse("package:" + activity.packageName)
		activity.startActivityForResult(intent, 700)

		// The as? casts yield null when an argument is missing or of another type, and ToastHelper
		// receives those nulls unchanged.
		val helpingToastMessage = methodCall.argument<Any>("helpingToastMessage") as? String
		val helpingToastWithLongDuration = methodCall.argument<Any>("helpingToastWithLongDuration") as? Boolean

		ToastHelper.showToast(activity, helpingToastMessage, helpingToastWithLongDuration)
	}

	/**
	 * Answers true right after launching, so the caller learns only that the screen was opened;
	 * code 1000 has no branch in onActivityResult, which returns false for it.
	 */
	fun requestNotificationAccessPermission(
		activity: Activity?,
		result: MethodChannel.Result,
		methodCall: MethodCall
	) {
		if (activity == null) {
			result.success(false)
			return
		}
		val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
		intent.addFlags(
			Intent.FLAG_ACTIVITY_NO_HISTORY
		)
		activity.startActivityForResult(intent, 1000)

		val helpingToastMessage = methodCall.argument<Any>("helpingToastMessage") as? String
		val helpingToastWithLongDuration = methodCall.argument<Any>("helpingToastWithLongDuration") as? Boolean

		ToastHelper.showToast(activity, helpingToastMessage, helpingToastWithLongDuration)

		result.success(true)
	}

	/**
	 * Same flow as the overlay request, but checks usage access and waits on code 800.
	 */
	fun requestUsageAccessPermission(
		activity: Activity?,
		result: MethodChannel.Result,
		methodCall: MethodCall,
	) {
		if (activity == null) {
			result.success(false)
			return
		}
		if (UsageAccessPermission.hasUsageAccess(activity)) {
			// Already granted permission
			result.success(true)
			return
		}
		pendingResult = result
		val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
		intent.addFlags(
			Intent.FLAG_ACTIVITY_NO_HISTORY
		)
		activity.startActivityForResult(intent, 800)

		val helpingToastMessage = methodCall.argument<Any>("helpingToastMessage") as? String
		val helpingToastWithLongDuration = methodCall.argument<Any>("helpingToastWithLongDuration") as? Boolean

		ToastHelper.showToast(activity, helpingToastMessage, helpingToastWithLongDuration)
	}

	/**
	 * Codes above 5000 are logged and declined; 5000 and below go through the branches. resultCode
	 * and data are never read, and each matched code queries the current grant state instead.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
		if (requestCode > 5000) {
			AppLog.log.debug(
				"MainActivity - onActivityResult",
				"not handled requestCode: " + requestCode + ", needs value lower than: 5000"
			)
			return false
		}

		if (500 == requestCode) {
			// Example: code 500 on API 30 answers Environment.isExternalStorageManager(); below R
			// it answers false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (pendingResult != null) {
					val allFilesAccessGranted: Boolean = Environment.isExternalStorageManager()
					pendingResult!!.success(allFilesAccessGranted)
				}
			}
			else {
				if (pendingResult != null) pendingResult!!.success(false)
			}
			pendingResult = null
			return true
		}

		if (700 == requestCode) {
			if (pendingResult != null) pendingResult!!.success(Settings.canDrawOverlays(context))
			pendingResult = null
			return true
		}

		if (800 == requestCode) {
			if (pendingResult != null) {
				var accessGranted: Boolean = false
				// With no stored context the answer stays false.
				if (context != null) accessGranted = UsageAccessPermission.hasUsageAccess(context!!)
				pendingResult!!.success(accessGranted)
			}
			pendingResult = null
			return true
		}

		// Reports whether the app's accessibility service is enabled once the user returns.
		if (900 == requestCode) {
			if (pendingResult != null) pendingResult!!.success(
				context?.let { BdAccessibilityService.isAccessibilitySettingsOn(it) } ?: false
			)
			pendingResult = null
			return true
		}

		// Any other code up to 5000, such as 1000, is left unhandled.
		return false
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray,
	): Boolean {
		if (requestCode > 5000) {
			AppLog.log.debug(
				"MainActivity - onRequestPermissionsResult",
				"not handled requestCode: " + requestCode + ", needs value lower than: 5000"
			)
			return false
		}
		// Only code 600 is handled here, after the same 5000 cutoff as onActivityResult.
		if (requestCode != 600) return false // background location request
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Example: permissions [COARSE, FINE, BACKGROUND] with grantResults [0, 0, -1] give
			// index 2 and -1, which is not PERMISSION_GRANTED (0), so false; if the background
			// entry is absent, indexOf gives -1, getOrNull returns null and the answer is false.
			val index: Int = permissions.indexOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
			var isGranted: Boolean =
				grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
			if (pendingResult != null) pendingResult!!.success(isGranted)
			pendingResult = null
			return true
		}
		// Below Q the request method already answered false and never stored a Result.
		return false
	}

	/**
	 * Set by requests that answer later; onActivityResult and onRequestPermissionsResult clear it
	 * after each matched code.
	 */
	var pendingResult: MethodChannel.Result? = null

	companion object
}
