package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.StatFs;

import androidx.annotation.NonNull;

public class NetworkUtils {
	public static long getFreeStorageBytes(@NonNull Context context) {
		// Free bytes on the volume holding the app's files directory.
		StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
		return stat.getAvailableBytes();
	}

	public static boolean isNetworkUsable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}

		// A true result here makes the network unusable whatever its transport.
		boolean restricted = androidx.core.net.ConnectivityManagerCompat.isActiveNetworkMetered(cm);

		Network active = cm.getActiveNetwork();
		if (active == null) return false;
		NetworkCapabilities caps = cm.getNetworkCapabilities(active);
		if (caps == null) return false;

		// Only Wi-Fi or Ethernet count. A connected cellular network returns false.
		boolean onTrustedTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
				caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

		return !restricted && onTrustedTransport;
	}
}
