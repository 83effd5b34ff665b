/*
 * Appends log entries to a text file in a subfolder of the app's private files directory, only
 * when debug or verbose logging is on; each call also writes to logcat. Each entry holds a
 * timestamp without the year, the raw millisecond time, a level letter, the tag and the message,
 * followed by a separator line. Before writing, the folder is made readable and listable by all
 * users, and an existing log file is made readable by all users. The file is opened in append mode
 * for each entry and closed afterwards.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import renrivik.MelnoRexConfig;

import time.Clock;

public class BdMelnoRexLogger {

    private static final String TAG = BdMelnoRexLogger.class.getSimpleName();
    private static final String MELNOREX_LOG_FOLDER = "MelnoRexLog";
    private static final String BDCLOUDCOMMLOGSFILENAME = "BdMelnoRexLogs.txt";
    /**
     * Indexed by Android log priority, so 2 (VERBOSE) maps to "V" through 7 (ASSERT) to "A";
     * indexes 0 and 1 are blank, and the modulo below folds a larger level back into range, for
     * example 9 to index 1.
     */
    private static final String levels[] = {"", "", "V", "D", "I", "W", "E", "A"};

    public static void logToFileInPrivateZone(int level, String tag, String message) {
        if (!(BDUtils.DEBUG || BDUtils.isVerboseLoggingEnabled()))
            return;

        BDUtils.logToLogcat(level, tag, message);

        // There is no context before MelnoRexConfig is set up, so in that case only the logcat
        // copy is written.
        Context context = MelnoRexConfig.getInstance().getContext();
        // There is no context before MelnoRexConfig is set up, so only the logcat copy is
        // written.
        if (context == null) {
            return;
        }

        File dirs = new File(context.getFilesDir().getPath() + File.separator + MELNOREX_LOG_FOLDER);
        // A plain file at the folder's path stops the write, since nothing can be created inside
        // it.
        if (dirs.exists() && !dirs.isDirectory()) {
            BDUtils.logToLogcat(Log.ERROR, TAG, "logToFileInPrivateZone: logging dir is not a dir");
            return;
        }

        if (!dirs.exists()) {
            // A failed mkdirs is only logged; opening the file below then fails with an
            // IOException, which is caught.
            if (!dirs.mkdirs()) {
                BDUtils.logToLogcat(Log.ERROR, TAG, "logToFileInPrivateZone: could not create dirs");
            }
        }
        //make log dir readable
        if (dirs.setReadable(true, false)) {
            BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made melnorex log dir readable");
        }
        //make log dir listable
        if (dirs.setExecutable(true, false)) {
            BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made log dir listable");
        }

        File mBdMelnoRexLogFile = new File(dirs.getPath() + File.separator + BDCLOUDCOMMLOGSFILENAME);
        //make file readable
        if (mBdMelnoRexLogFile.exists() && mBdMelnoRexLogFile.setReadable(true, false)) {
            BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made log file readable");
        }

        FileOutputStream out = null;
        try {
            // write a log entry
            long now = Clock.now();
            String stamp;
            // SimpleDateFormat is not thread-safe, so concurrent callers lock on the shared
            // instance.
            synchronized (sdf) {
                stamp = sdf.format(new Date(now));
            }
            String s = stamp + "(" + now + "): " + levels[level % levels.length] + "/" + tag + "\n" + message;

            // true opens in append mode, so entries accumulate across calls.
            out = new FileOutputStream(mBdMelnoRexLogFile, true);

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            out.write(s.getBytes());
            out.write("\n\n".getBytes());
            out.write("*******************************************************".getBytes());
            out.write("\n\n".getBytes());
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    BDUtils.logDebugError(TAG, "IOException: " + Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Pattern month-day hours:minutes:seconds.milliseconds in US locale; this static field is
     * initialized when the class loads, before any static method can run.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
}
