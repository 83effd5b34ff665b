package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.List;

/**
 * Requests access through StorageVolume for non-primary volumes. Primary or unknown volumes go to
 * SafFileAccess.
 */
public class SdaFileAccess extends FileAccess {

    public SdaFileAccess(Context context) {
        super(context);
        FileAccess.REQUEST_CODE = 102;
    }

    @Override
    public void delete(File fileToBeDeleted, FileAccessCallback callback) {

        boolean result = legacyDelete(fileToBeDeleted);
        if (result) {
            callback.onDeleteSuccess();
            return;
        }
        // delete was not succesfull. Analyze why
        StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            // fail due to something else rather than missing permission
            callback.onDeleteFail();
            return;
        }
        // Request access to files on a specific storage device.
        StorageVolume sdCard = sm.getStorageVolume(fileToBeDeleted);
        if (sdCard == null || sdCard.isPrimary()) {
            // this is not a SD card. Proceed with SAF
            SafFileAccess delegate = new SafFileAccess(mContext);
            delegate.delete(fileToBeDeleted, callback);
        } else {
            // request permission only on SD card
            String MEDIA_MOUNTED = "mounted";
            String sdCardState = sdCard.getState();
            // An unmounted volume reports a failed delete to the caller.
            if (!MEDIA_MOUNTED.equals(sdCardState)) {
                // something wrong with the SD card
                callback.onDeleteFail();
                return;
            }
            // store the desired file
            mFile = fileToBeDeleted;
            // Kept for onRequestAccessResult, which deletes through the uri the user grants.
            mCallback = callback;
            boolean hasPermissionForThisfile = false;
            List<UriPermission> storedUris = mContext.getContentResolver().getPersistedUriPermissions();
            // This only checks whether a stored grant covers the file. An access request is passed
            // either way, and its last argument is false when a grant already exists.
            for (UriPermission uriPermission : storedUris) {
                hasPermissionForThisfile = isAppropriateRootUri(uriPermission.getUri());
                if (hasPermissionForThisfile) {
                    break;
                }
            }
            // createAccessIntent returns null when it rejects the given directory name.
            Intent intent = sdCard.createAccessIntent(fileToBeDeleted.getParent());
            if (intent == null) {
                // fall back to requesting access to the whole volume
                intent = sdCard.createAccessIntent(null);
            }
            callback.onRequestAccess(intent, REQUEST_CODE, !hasPermissionForThisfile);
        }
    }
}
