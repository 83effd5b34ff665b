/*
 * Checked exception holding the package name and path of an APK whose parse gave a null result,
 * plus the file's MD5 computed at construction. Its message is a JSON object with the path under
 * "p" and, when known, the MD5 under "m"; reportIfGotMd5 hands the exception to the reporter only
 * when that MD5 was obtained.
 */
package com.lantavia.lambada.scanner;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;

import java.io.FileNotFoundException;

import org.json.JSONObject;

public class FalxParseNullResultException extends Exception {
    @NonNull
    private final String apkPackageName;
    @NonNull
    private final String apkPath;
    private final String apkMd5;

    public FalxParseNullResultException(@NonNull AppContext appContext, @NonNull String apkPackageName,
                                        @NonNull String apkPath) {
        this.apkPackageName = apkPackageName;
        this.apkPath = apkPath;
        this.apkMd5 = calculateApkMd5(appContext);
    }

    private String calculateApkMd5(@NonNull AppContext appContext) {
        String md5 = null;

        try {
            // A missing file leaves the MD5 null and construction still succeeds.
            md5 = Environment2.requireInstance().md5OfFile(this.apkPath);
        } catch (FileNotFoundException e) {
            // md5 = null
        }

        return md5;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    @NonNull
    public String getApkPackageName() {
        return apkPackageName;
    }

    @NonNull
    public String getApkPath() {
        return apkPath;
    }

    @Override
    public String getMessage() {
        JSONObject p = new JSONObject();
        try {
            p.put("p", apkPath);
            if (apkMd5 != null) {
                p.put("m", apkMd5);
            }
        } catch (Exception e) {
            // A JSON failure is reported, and the message keeps whatever keys were already put.
            ExceptionReporter.getInstance().handleException(e);
        }
        return p.toString();
    }

    public void reportIfGotMd5(@NonNull ExceptionReporter logger) {
        if (this.apkMd5 != null) {
            logger.handleException(this);
        }
    }
}
