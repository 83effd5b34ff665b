package com.bd.android.shared.fileaccess;

import android.content.Intent;

/** Outcome of a FileAccess delete; onRequestAccess asks the caller to start the grant intent. */
public interface FileAccessCallback {
    void onDeleteFail();

    void onDeleteSuccess();

    void onRequestAccess(Intent grantAccessIntent, int requestCode, boolean flagDontDisplay);
}
