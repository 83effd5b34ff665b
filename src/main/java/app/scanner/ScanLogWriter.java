/*
 * Streams JSON entries into two temporary files in a scan subdirectory of the app cache, keeping
 * each file in JSON array form. init must run first: it sets cacheDir, creates the directory and
 * empties it. writeEntry opens both files on first use and sends id 1 to the main file and id 2 to
 * the alt file. closeStream then writes the closing bracket for one of them. writeEntry and
 * closeStream are synchronized on the instance, while the directory fields are static and shared
 * by all instances.
 */
package app.scanner;

import android.content.Context;

import com.bd.android.shared.BDUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class ScanLogWriter {
    /**
     * Each flag stays true until its file gets an entry, which decides whether a write starts with
     * "[" or ","; openFiles sets both back to true.
     */
    public boolean firstEntryMain = true;
    public boolean firstEntryAlt = true;
    public File mainFile = null;
    public File altFile = null;
    public BufferedWriter mainWriter = null;
    public BufferedWriter altWriter = null;
    public static File scanDir;
    public static File cacheDir;

    public final static String logTag = "b";

    /**
     * Deletes each direct entry of scanDir. Returns early when init has not yet set cacheDir or
     * when the directory can't be listed.
     */
    public static synchronized void clearScanDir() {
        if (cacheDir == null) return;

        final File[] scanCache = scanDir.listFiles();
        if (scanCache == null) return;

        for (File f : scanCache) {
            if (f != null) {
                f.delete();
            }
        }
    }

    public static void createScanDir() {
        String cachePath;
        try {
            // Uses the canonical path when it can be resolved and the absolute path otherwise.
            cachePath = cacheDir.getCanonicalPath();
        } catch (IOException e) {
            cachePath = cacheDir.getAbsolutePath();
        }
        scanDir = new File(cachePath + "//scan");
        scanDir.mkdirs();
    }

    /**
     * cacheDir is taken from the context only on the first call; later calls keep it but still
     * recreate and empty the scan directory. createScanDir must run before clearScanDir so that
     * scanDir is set.
     */
    public static synchronized void init(Context context) {
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        createScanDir();
        clearScanDir();
    }

    /**
     * Closes a stream given to writeEntry according to the calling thread ID
     *
     * @param callingThreadId Thread ID that wants to close the stream.
     * @return True on success, false otherwise
     */
    @SuppressWarnings("SameParameterValue")
    public synchronized boolean closeStream(int callingThreadId) {
        // Fails when no files are open, e.g. before any writeEntry call.
        if (mainWriter == null || altWriter == null) return false;

        // If either temp file has been removed from disk, both writers are closed and all file
        // state is dropped, so the next writeEntry starts with fresh files.
        if (!(mainFile.exists() && altFile.exists())) {
            closeWriters();
            resetFiles();
            return false;
        }
        try {
            switch (callingThreadId) {
                case 1:
                    // A file with no entries becomes "[]", and one holding entries A and B ends as
                    // "[A,B]". Only the writer for the given id is closed; the other stays open.
                    mainWriter.write(firstEntryMain ? "[]" : "]");
                    mainWriter.close();
                    break;
                case 2:
                    altWriter.write(firstEntryAlt ? "[]" : "]");
                    altWriter.close();
                    break;
                default:
                    BDUtils.logDebugError(logTag, "Oops... this option doesn't exist. Check the code.");
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes this instance's earlier files before creating two new temp files with the "scan"
     * prefix in scanDir. Returns false on any IOException.
     */
    public final boolean openFiles() {
        try {
            createScanDir();
            deleteFiles();
            mainFile = File.createTempFile("scan", null, scanDir);
            altFile = File.createTempFile("scan", null, scanDir);
            mainWriter = new BufferedWriter(new FileWriter(mainFile, true));
            altWriter = new BufferedWriter(new FileWriter(altFile, true));
            firstEntryMain = true;
            firstEntryAlt = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void deleteFiles() {
        if (mainFile != null) {
            BDUtils.logDebugDebug("CacheDir", "LOG_GEO: AM STERS: " + mainFile.getName());
            mainFile.delete();
        }
        if (altFile != null) {
            BDUtils.logDebugDebug("CacheDir", "LOG_GEO: AM STERS: " + altFile.getName());
            altFile.delete();
        }
        resetFiles();
    }

    public File getMainFile() {
        return mainFile;
    }

    public File getAltFile() {
        return altFile;
    }

    /**
     * Drops the references only; it neither closes the writers nor deletes the files.
     */
    public final void resetFiles() {
        mainWriter = null;
        altWriter = null;
        mainFile = null;
        altFile = null;
    }

    private void closeWriters() {
        try {
            mainWriter.close();
        } catch (IOException ignored) {
        }
        try {
            altWriter.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * @param callingThreadId - thread Id of the thread that wants to write
     * @param entry           - JSONObject to be dumped to a file using the file handler associated with that thread
     * @return true if the operation was performed successfully
     */
    public synchronized boolean writeEntry(int callingThreadId, JSONObject entry) {
        // The first write after construction, after resetFiles or after a failed file check opens
        // new files.
        if (mainWriter == null || altWriter == null) {
            if (!openFiles()) {
                return false;
            }
        }

        if (!(mainFile.exists() && altFile.exists())) {
            closeWriters();
            resetFiles();
            return false;
        }

        String e = entry.toString();
        try {
            switch (callingThreadId) {
                case 1:
                    if (!firstEntryMain) {
                        // The first entry opens the array and later ones are joined with commas,
                        // so the file becomes a valid JSON array once closeStream adds the
                        // bracket.
                        mainWriter.write("," + e);
                    } else {
                        mainWriter.write("[" + e);
                        firstEntryMain = false;
                    }
                    break;
                case 2:
                    if (!firstEntryAlt) {
                        altWriter.write("," + e);
                    } else {
                        altWriter.write("[" + e);
                        firstEntryAlt = false;
                    }
                    break;
                // Ids other than 1 and 2 are logged, and the call still returns true.
                default:
                    BDUtils.logDebugDebug(logTag, "unknown request type, " +
                            "check the code.");
            }
        } catch (IOException exc) {
            return false;
        }
        return true;
    }
}
