package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Tries a plain File delete first. Only for files on removable storage does it fall back to a
 * stored or newly requested document tree grant.
 */
public class SafFileAccess extends FileAccess {

    public SafFileAccess(Context context) {
        super(context);
        FileAccess.REQUEST_CODE = 101;
    }

    @Override
    public void delete(File fileToBeDeleted, FileAccessCallback callback) {
        boolean result = legacyDelete(fileToBeDeleted);
        if (result) {
            callback.onDeleteSuccess();
            return;
        }
        // delete was not succesfull. Analyze why
        if (!Environment.isExternalStorageRemovable(fileToBeDeleted)) {
            // delete fail due to something else rather than missing permission
            callback.onDeleteFail();
            return;
        }
        // Stored before the grant loop, because deleteFile and a later onRequestAccessResult both
        // read these fields.
        mFile = fileToBeDeleted;
        mCallback = callback;
        List<UriPermission> storedUris = mContext.getContentResolver().getPersistedUriPermissions();
        // The first persisted tree that covers the file starts an async delete. The callback fires
        // later, from that task.
        for (UriPermission uriPermission : storedUris) {
            boolean requestResult = deleteFile(uriPermission.getUri());
            if (requestResult) {
                return;
            }
        }
        // there is no uri with permissions for this file we need to request access
        callback.onRequestAccess(buildIntent(), REQUEST_CODE, true);
    }

    private Intent buildIntent() {
        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets the grant be kept across restarts. The prefix flag extends it
        // to every document under the chosen tree.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // show SD card as well
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        return intent;
    }
}
