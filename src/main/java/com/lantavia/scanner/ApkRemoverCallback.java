package com.lantavia.scanner;

import android.content.Intent;

/** Progress of ApkRemover.deleteApk. */
public interface ApkRemoverCallback {
    void deletionStarted();

    void onDeleteFail();

    void onDeleteSuccess();

    void deletionEnded();

    /** The caller starts grantAccessIntent for a result and passes it to onRequestAccessResult. */
    void onRequestAccess(Intent grantAccessIntent, int requestCode, boolean flagDontDisplay);
}
