/*
 * Shows the app's notifications and inspects notification settings. Every show method first asks
 * isNotificationChannelEnabled, which checks the app-wide switch and then the channel's
 * importance. The show methods share getBuilder for title, big text, icon, optional color, tap and
 * dismiss intents, and priority, then add their own extras before posting through
 * NotificationManagerCompat under the given id. Reusing an id replaces the earlier notification.
 * getForegroundServicesNotification creates its low-importance channel on first use and returns an
 * unposted builder for the caller to finish.
 */
package com.bd.android.shared.notifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.R;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class NotificationsUtils {

	/**
	 * Public id that getForegroundServicesNotification passes to its builder.
	 */
	public static final String FOREGROUND_SERVICES_ID = "FGND_SERVICES";
	/**
	 * Group key that no summary notification ever uses.
	 */
	private static final String GROUP_FOREGROUND_TRICK = "GroupWithoutSummaryTrick";
	public static final String TAG = NotificationsUtils.class.getSimpleName();

	// Build and show a simple notification
	@SuppressLint("MissingPermission")
	public static void showNotification(@NonNull Context context, @NonNull String channelId, int notificationId,
										@NonNull String title, @NonNull String text, int resouceId, int color,
										boolean isOngoing, boolean onlyAlertOnce, boolean highPriority,
										PendingIntent contentIntent, PendingIntent deleteIntent) {
		// When the app switch is off, or the channel's importance is NONE, nothing is posted and
		// only a debug line is logged.
		if(isNotificationChannelEnabled(channelId, context)) {
			NotificationCompat.Builder builder = getBuilder(context, channelId, title, text, resouceId, color, isOngoing, onlyAlertOnce, highPriority, contentIntent, deleteIntent);
			NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			manager.notify(notificationId, builder.build());
		} else {
			BDUtils.logDebugInfo(TAG, "Not showing showNotification. Notifications or Channel are not enabled");
		}
	}

	// Display and show a notification with action buttons
	@SuppressLint("MissingPermission")
	public static void showNotificationWithActionButtons(@NonNull Context context, @NonNull String channelId, int notificationId,
														 @NonNull String title, @NonNull String text, int resouceId, int color,
														 boolean isOngoing, boolean onlyAlertOnce,
														 PendingIntent contentIntent, NotificationCompat.Action[] actions,
														 PendingIntent deleteIntent) {
		// High priority is always off here. The actions keep the array's order, and a null array
		// adds none.
		if(isNotificationChannelEnabled(channelId, context)) {
			NotificationCompat.Builder builder = getBuilder(context, channelId, title, text, resouceId, color, isOngoing, onlyAlertOnce, false, contentIntent, deleteIntent);
			if (actions != null) {
				for (NotificationCompat.Action action : actions) {
					builder.addAction(action);
				}
			}
			NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			manager.notify(notificationId, builder.build());
		} else {
			BDUtils.logDebugInfo(TAG, "Not showing showNotificationWithActionButtons. Notifications or Channel are not enabled");
		}
	}

	//Create and display a notification with a progress bar
	@SuppressLint("MissingPermission")
	public static void showProgressNotification(@NonNull Context context, @NonNull String channelId, int notificationId,
												@NonNull String title, @NonNull String text, @NonNull String content,
												int resouceId, int color,boolean isOngoing,
												PendingIntent contentIntent, int progressMax, int progressCurrent,
												boolean determinate) {
		if(isNotificationChannelEnabled(channelId, context)) {
			// Before Android O, repeated progress updates alert only once. From O onward the value
			// passed is false.
			boolean onlyAlertIfLowerVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
			NotificationCompat.Builder builder = getBuilder(context, channelId, title, text, resouceId, color, isOngoing, onlyAlertIfLowerVersion, false, contentIntent, null);
			// When determinate is false, the bar is indeterminate and progressMax and
			// progressCurrent are not shown as a fraction.
			builder.setProgress(progressMax, progressCurrent, determinate );
			builder.setSubText(content);
			NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			manager.notify(notificationId, builder.build());
		} else {
			BDUtils.logDebugInfo(TAG, "Not showing showProgressNotification. Notifications or Channel are not enabled");
		}
	}

	// Build and show a simple notification, optionally also as a full screen notification
	@SuppressLint("MissingPermission")
	public static void showNotification(@NonNull Context context, @NonNull String channelId, int notificationId,
										@NonNull String title, @NonNull String text, int resouceId, int color,
										boolean isOngoing, boolean onlyAlertOnce, boolean highPriority,
										PendingIntent contentIntent, PendingIntent deleteIntent, boolean fullScreen) {
		// A full-screen notification reuses contentIntent as its full-screen intent, with the
		// high-priority flag set, and keeps only the default lights.
		if(isNotificationChannelEnabled(channelId, context)) {
			NotificationCompat.Builder builder = getBuilder(context, channelId, title, text, resouceId, color, isOngoing, onlyAlertOnce, highPriority, contentIntent, deleteIntent);
			if (fullScreen) {
				builder.setDefaults(Notification.DEFAULT_LIGHTS);
				builder.setFullScreenIntent(contentIntent, true);
			}
			NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			manager.notify(notificationId, builder.build());
		} else {
			BDUtils.logDebugInfo(TAG, "Not showing showNotification. Notifications or Channel are not enabled");
		}
	}

	private static NotificationCompat.Builder getBuilder(@NonNull Context context, @NonNull String channelId, @NonNull String title,
									  @NonNull String text, int smallIcon, int notificationColor, boolean isOngoing,
									  boolean onlyAlertOnce, boolean setPriorityHigh, PendingIntent contentIntent,
									  PendingIntent deleteIntent) {
		// Notification builder
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		// BigTextStyle repeats the text so long messages can expand instead of being cut to one
		// line.
		builder.setContentText(text).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setSmallIcon(smallIcon)
				.setOngoing(isOngoing)
				.setOnlyAlertOnce(onlyAlertOnce);

		// Color is applied only when a color resource id is given (nonzero) and the app's
		// IS_NOTIF_COLORIZED flag is on. The int is a resource id, resolved to a color here.
		if(notificationColor!=0 && context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED)){
			int notifColor = ContextCompat.getColor(context, notificationColor);
			builder.setColor(notifColor);
		}

		// PendingIntent to launch if the user taps on the notification.
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		} else {
			// use an empty pending intent when none is given
			Intent intent = new Intent();
			// The pending intent is marked immutable, and FLAG_UPDATE_CURRENT makes repeated calls
			// reuse the same request code 0 entry.
			int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags );
			builder.setContentIntent(pendingIntent);
		}
		// the call back when the notification is dismissed
		if(deleteIntent!=null) {
			builder.setDeleteIntent(deleteIntent);
		}

		// high priority when requested
		if(setPriorityHigh)
			builder.setPriority(1);
		return builder;
	}

	public static boolean isNotificationPermissionGranted(Context context){
		// Checks the runtime POST_NOTIFICATIONS grant only. Unlike isNotificationChannelEnabled,
		// it ignores the user's switches.
		return (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
	}

	public static boolean hasNotificationsEnabled(Context context){
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public static boolean isNotificationChannelEnabled(String channelId, Context context){

		// The app-wide switch wins, so a disabled app reports every channel as disabled.
		if(!hasNotificationsEnabled(context)) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			List<NotificationChannel> channelList = manager.getNotificationChannels();
			for (NotificationChannel channel:channelList) {
				// If no channel matches, the loop finishes and the method returns true, the same
				// answer as for an enabled channel.
				if((channel!=null)&&(channel.getId().equals(channelId))) {
					return channel.getImportance()!= NotificationManager.IMPORTANCE_NONE;
				}
			}
		}
		// In prev Android versions the channels do not exist
		// And notifications are enabled
		return true;
	}

	/**
	 * Returns the channel's raw importance. It returns -1000, outside the importance constants,
	 * both below Android O and when no channel has the id.
	 */
	public static int getNotificationChannelImportance(String channelId, Context context){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			List<NotificationChannel> channelList = manager.getNotificationChannels();
			for (NotificationChannel channel:channelList) {
				if((channel!=null)&&(channel.getId().equals(channelId))) {
					return channel.getImportance();
				}
			}
		}
		// In prev Android versions the channels do not exist
		return -1000;
	}

	public static boolean isChannelCreated(Context context, String channelId){
		// Below Android O there are no channels, so every id counts as created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return true;

		final android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
		return manager != null && manager.getNotificationChannel(channelId) != null;
	}

	/**
	 * Returns true only when the system permission prompt was started. The result arrives later in
	 * the activity's permission callback under requestCode.
	 */
	public static boolean requestNotificationPermission(Activity activity, int requestCode){
		if (!isNotificationPermissionGranted(activity)) {

			String[] permissions = { Manifest.permission.POST_NOTIFICATIONS };
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
			return true;
		}
		return false;
	}

	/**
	 * Each channel goes through isNotificationChannelEnabled, which rechecks the app switch. For
	 * example, with three channels and the app's notifications off, the count is 3 even if every
	 * channel has normal importance. Below Android O it is always 0.
	 */
	public static int numberOfChannelsDisabled(Context context){
		int count = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			List<NotificationChannel> channelList = manager.getNotificationChannels();
			for (NotificationChannel channel:channelList) {
				if(channel!=null && !isNotificationChannelEnabled(channel.getId(), context)){
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The channel id comes from the FGND_SERVICES_ID string resource. If a channel with that id
	 * already exists, it is left unchanged, which keeps any importance the user set.
	 */
	private static void createNotificationChannel(Context context) {

		final String chId = context.getString(R.string.FGND_SERVICES_ID);
		if (isChannelCreated(context, chId))
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<NotificationChannel> channelList = new ArrayList<>();

			NotificationChannel channel = new NotificationChannel(
					chId,
					context.getString(R.string.notif_cat_foreground_services),
					NotificationManager.IMPORTANCE_LOW);

			channel.setDescription(context.getString(R.string.notif_cat_foreground_services_desc)
					.replace("{app_name_long}", context.getString(R.string.app_name_long)));

			channelList.add(channel);
			final android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (manager != null) {
				manager.createNotificationChannels( channelList );
			}
		}
	}

	/**
	 * Creates the channel before building so the notification has a channel to post to on Android
	 * O and later. The returned builder is not posted here.
	 */
	public static NotificationCompat.Builder getForegroundServicesNotification(Context context, int colorResource){

		NotificationsUtils.createNotificationChannel(context);

		NotificationCompat.Builder builder  = new NotificationCompat.Builder(context, NotificationsUtils.FOREGROUND_SERVICES_ID );
		String content = context.getString(R.string.notification_fg_service_content);

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(launchIntent != null){
			// SINGLE_TOP with CLEAR_TOP brings an existing launcher activity to the front instead
			// of stacking a new copy.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		} else {
			// use an empty intent when the package has no launcher activity
			launchIntent = new Intent();
		}
		int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pndIntt = PendingIntent.getActivity(context, 0, launchIntent, pendingIntentFlags );

		String sTitle = context.getString(R.string.notification_fg_service_title)
				.replace("{company_name}", context.getString(R.string.company_name ))
				.replace("{app_name}", context.getString(R.string.app_name));

		// low priority, no timestamp
		builder.setOnlyAlertOnce(true).setContentTitle(sTitle).setContentText(content)
				.setPriority(-1).setStyle(new NotificationCompat.BigTextStyle().bigText(content))
				.setSmallIcon(R.drawable.notification_app_logo).setShowWhen(false)
				.setContentIntent( pndIntt );


		// put the notification in a group that has no summary notification
		builder.setGroup(GROUP_FOREGROUND_TRICK);
		// 1 is GROUP_ALERT_SUMMARY: only a group's summary may alert. Since this group has no
		// summary, updates to this notification stay silent.
		builder.setGroupAlertBehavior(1);

		// A zero color resource leaves the default color. Otherwise, the color is applied only
		// when IS_NOTIF_COLORIZED is true.
		if(colorResource!=0){
			if(context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED)){
				int notifColor = ContextCompat.getColor(context, colorResource);
				builder.setColor(notifColor);
			}
		}
		return builder;
	}
}
