/*
 * Deletes a file that File.delete cannot remove by walking a Storage Access Framework tree uri. A
 * subclass's delete stores the target in mFile and the listener in mCallback. It then tries
 * deleteFile with each persisted uri, or asks the caller to launch an access request. The caller
 * passes that request's result to onRequestAccessResult, which persists the grant and retries. The
 * tree walk runs on a background executor, and the outcome reaches mCallback on the main looper.
 */
package com.bd.android.shared.fileaccess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bd.android.shared.asyncs.BdExecutorService;
import com.bd.android.shared.asyncs.IFutureListener;
import com.bd.android.shared.asyncs.INotifyingExecutorService;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.concurrent.Callable;

public abstract class FileAccess {
    /**
     * Shared by all instances. Each shown subclass constructor overwrites it (101 or 102), so the
     * last one built decides which results onRequestAccessResult accepts.
     */
    static int REQUEST_CODE = -1;
    private INotifyingExecutorService mExecutorService;
    File mFile;
    protected FileAccessCallback mCallback;
    protected Context mContext;

    public FileAccess(Context context) {
        mContext = context;
        mExecutorService = new BdExecutorService();
    }

    public abstract void delete(File fileToBeDeleted, FileAccessCallback callback);

    public boolean legacyDelete(File file) {
        return file.delete();
    }

    private boolean deleteFromUri(Uri rootUri) {
        DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(mContext, rootUri);
        String volumeName = rootDocumentFile.getName();
        // remove volumeName from path. That one is an empty string before the volume name.
        String[] dirHierarchy = mFile.getPath().replaceFirst(".*" + volumeName, "").split("/");

        int length = dirHierarchy.length;
        DocumentFile child = rootDocumentFile;
        for (int i = 0; i < length; i++) {
            String pathItem = dirHierarchy[i];
            if (!pathItem.isEmpty()) {
                child = child.findFile(pathItem);
            }
        }
        if (child.equals(rootDocumentFile)) {
            // file not found deeper than the root directory
            child = null;
        }
        return child != null && child.delete();
    }

    /**
     * Starts an asynchronous delete of the stored file through the given tree uri.
     *
     * @return true if the uri covers the file and the delete was started
     */
    public boolean deleteFile(Uri rootUri) {
        // The uri is checked synchronously, so the caller learns at once whether to try another
        // uri. The delete finishes later through mCallback, which must already be set.
        boolean isPrimary = isAppropriateRootUri(rootUri);
        if (isPrimary) {
            mExecutorService.submit(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return deleteFromUri(rootUri);
                }
            }).setListener(new IFutureListener<Boolean>() {
                public void onResult(Boolean deleteResult, int event) {
                    // event 0: the task completed
                    if (event != 0 || !deleteResult) {
                        mCallback.onDeleteFail();
                    } else {
                        mCallback.onDeleteSuccess();
                    }
                }
            }, Looper.getMainLooper());
        }
        return isPrimary;
    }

    /**
     * Persisting the grant lets later calls find this uri among the persisted permissions instead
     * of prompting again.
     */
    private void takeUriPermission(Uri treeUri, int flags) {
        // use only read/write flags
        mContext.getContentResolver().takePersistableUriPermission(treeUri,
                flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    public boolean isAppropriateRootUri(Uri rootUri) {
        String volumeName = DocumentFile.fromTreeUri(mContext, rootUri).getName();
        // The tree name must appear as a whole path segment of the file. The encoded path must
        // also end in %3A, the URL-encoded colon, which marks a volume root rather than a folder:
        // .../tree/ABCD-1234%3A passes, .../tree/ABCD-1234%3ADCIM fails.
        boolean result = mFile.getPath().contains("/" + volumeName + "/");
        if (!result) {
            return false;
        }
        String treePathName = rootUri.getEncodedPath();
        return treePathName.matches(".*%3A$");
    }

    public void onRequestAccessResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled request reports failure. With no callback stored, the result is dropped.
        if (REQUEST_CODE != requestCode) {
            return;
        }
        if (mCallback != null) {
            if (resultCode == Activity.RESULT_OK) {
                takeUriPermission(intent.getData(), intent.getFlags());
                boolean deleteResult = deleteFile(intent.getData());
                if (!deleteResult) {
                    mCallback.onDeleteFail();
                }
            } else {
                mCallback.onDeleteFail();
            }
        }
    }
}
