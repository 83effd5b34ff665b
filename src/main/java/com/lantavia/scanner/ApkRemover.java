/*
 * Deletes a file through the shared FileAccess layer and turns the outcome into ApkRemoverCallback
 * calls. deleteApk brackets each attempt with deletionStarted and deletionEnded. An access request
 * goes to the caller, who returns its result through onRequestAccessResult to the same FileAccess
 * instance.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.Intent;

import com.bd.android.shared.fileaccess.FileAccess;
import com.bd.android.shared.fileaccess.FileAccessCallback;
import com.bd.android.shared.fileaccess.FileAccessHelper;

import java.io.File;

public class ApkRemover {

    private FileAccess mFileAccess;

    public ApkRemover(Context context) {
        mFileAccess = FileAccessHelper.getFileAccess(context);
    }

    public void deleteApk(File file, final ApkRemoverCallback callback) {
        callback.deletionStarted();

        // deletionEnded follows only the fail or success call and not onRequestAccess, so after an
        // access request the caller still waits for a final outcome.
        mFileAccess.delete(file, new FileAccessCallback() {
            @Override
            public void onDeleteFail() {
                callback.onDeleteFail();
                callback.deletionEnded();
            }

            @Override
            public void onDeleteSuccess() {
                callback.onDeleteSuccess();
                callback.deletionEnded();
            }

            @Override
            public void onRequestAccess(Intent grantAccessIntent, int requestCode, boolean flagDontDisplay) {
                callback.onRequestAccess(grantAccessIntent, requestCode, flagDontDisplay);
            }
        });
    }

    public void onRequestAccessResult(int requestCode, int resultCode, Intent data) {
        mFileAccess.onRequestAccessResult(requestCode, resultCode, data);
    }

}
