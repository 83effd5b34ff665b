/*
 * Records whether the package com.android.vending is present and its version code, read once in
 * the constructor. getInstance keeps the first instance, so later calls ignore their context and
 * the values are never refreshed.
 */
package app.license;

import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

import app.context.AppContext;

public class VendingInfo {
    public final boolean installed;
    public final int versionCode;

    public static VendingInfo instance = null;

    public VendingInfo(@NonNull final AppContext ctx) {
        final PackageInfo vendingInfo = ctx.getPackageInfo("com.android.vending");
        this.installed = vendingInfo != null;
        // -1 stands for "not installed", so callers can tell it apart from a real version code.
        this.versionCode = vendingInfo != null ? vendingInfo.versionCode : -1;
    }

    public static synchronized VendingInfo getInstance(@NonNull final AppContext ctx) {
        if (instance == null) {
            instance = new VendingInfo(ctx);
        }
        return instance;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isInstalled() {
        return installed;
    }
}
