package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.os.Build;

/** Picks the way to delete files on removable storage for this Android version. */
public final class FileAccessHelper {
    private FileAccessHelper() {
    }

    /**
     * StorageVolume.createAccessIntent (SdaFileAccess) works from Android 7 to 9; later versions
     * and earlier ones use the document tree picker (SafFileAccess).
     */
    public static FileAccess getFileAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new SdaFileAccess(context);
        }
        return new SafFileAccess(context);
    }
}
