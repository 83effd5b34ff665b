package app.rules;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import app.context.AppContext;

/**
 * Package rules shared by the observer's monitors: this app and the system's own packages are
 * left out of the behaviour checks, plus the observer's version and user agent.
 */
public final class PackageFilter {
    private PackageFilter() {
    }

    /**
     * @return true for this app and for packages that came with the system image
     */
    public static boolean isExcluded(@Nullable String packageName) {
        if (packageName == null) {
            return false;
        }
        AppContext context = AppContext.requireInstance();
        if (packageName.equals(context.getPackageName())) {
            return true;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Package events of excluded packages are not tracked.
     */
    public static boolean isFiltered(@Nullable String packageName) {
        return isExcluded(packageName);
    }

    /**
     * Notifications of excluded packages are trusted.
     */
    public static boolean isTrustedPackage(@Nullable String packageName) {
        return isExcluded(packageName);
    }

    /**
     * @return the observer's version, the one its reports carry
     */
    @NonNull
    public static String getVersion() {
        return BuildInfo.getInstance().version;
    }

    @NonNull
    public static String getUserAgent() {
        BuildInfo info = BuildInfo.getInstance();
        return info.packageName + "/" + info.version + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * @return the drawable's ARGB pixels, or null when it has no size
     */
    @Nullable
    public static ByteBuffer toBuffer(@NonNull Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }
}
