package com.bd.android.shared.ui

import android.content.Context
import android.content.pm.PackageManager
import android.widget.ImageView

object Utils {
    /**
     * Shows the launcher icon of packageName; the view is left as it is when the package is null
     * or not installed.
     */
    @JvmStatic
    fun setAppIconToImageView(context: Context, packageName: String?, imageView: ImageView?) {
        if (packageName == null || imageView == null) return
        try {
            imageView.setImageDrawable(context.packageManager.getApplicationIcon(packageName))
        } catch (e: PackageManager.NameNotFoundException) {
            // not installed: no icon
        }
    }
}
