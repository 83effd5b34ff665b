/*
 * Finds the name of the current process and derives values from it: the part after a colon, and
 * whether this is the main process. getProcessName tries up to three sources in turn.
 * getCurrentProcessName caches a found name in a static field, and the suffix and main-process
 * checks build on that cached value.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;

import app.errors.ExceptionReporter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

public class ProcessUtils
{
    public static final ExceptionReporter logger = ExceptionReporter.getInstance();
    public static String cachedProcessName = null;

    public static String processSuffix = "";

    @SuppressLint({"PrivateApi", "DiscouragedPrivateApi"})
    public static String getProcessName(@NonNull final Context context) {
        Objects.requireNonNull(context);

        String processName = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }

        if (processName == null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                int pid = Process.myPid();
                List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
                if (processInfos != null) {
                    for (ActivityManager.RunningAppProcessInfo pi : processInfos) {
                        if (pi.pid == pid) {
                            processName = pi.processName;
                            break;
                        }
                    }
                }
            }

            if (processName == null) {
                try {
                    Class<?> ActivityThread = Class.forName("android.app.ActivityThread");
                    Method m = ActivityThread.getDeclaredMethod("currentProcessName");
                    processName = (String) m.invoke(null);
                } catch (Exception e) {
                    logger.handleException(e);
                }
            }
        }

        return processName;
    }

    public static int getPid(){
        return Process.myPid();
    }

    public static String getPidString() {
        return Integer.toString(ProcessUtils.getPid());
    }

    @SuppressLint({"PrivateApi", "DiscouragedPrivateApi"})
    @NonNull
    public static synchronized String getCurrentProcessName(@NonNull final Context context) {
        if (cachedProcessName != null) {
            return cachedProcessName;
        }

        final String processName = getProcessName(context);
        // A null result is stored too, so the next call runs the lookup again. This call reports
        // the failure and returns an empty string.
        cachedProcessName = processName;

        if (processName == null) {
            logger.handleException(new Exception("Can't get current process name"));
            return "";
        }

        return processName;
    }

    @NonNull
    public static String getProcessSuffix(@NonNull final Context context) {
        // "com.example.app:sync" gives "sync". A name with no colon gives an empty string.
        final String[] packagePartsSplitArray =  getCurrentProcessName(context).split(":");

        return packagePartsSplitArray.length > 1 ? packagePartsSplitArray[1] : "";
    }

    @NonNull
    public static String getPackageWithSuffix(@NonNull final Context context) {
        return context.getPackageName() + processSuffix;
    }

    public static boolean isMainProcess(@NonNull final Context context) {
        // With processSuffix left empty, only a process named exactly after the package counts as
        // main: "com.example.app" matches, "com.example.app:sync" doesn't.
        return getPackageWithSuffix(context).equals(getCurrentProcessName(context));
    }
}
