package com.bd.android.connect.push;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import push.PushRegistrationListener;
import com.google.android.gms.common.GoogleApiAvailability;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import androidx.work.OneTimeWorkRequest;

/**
 * A helper class to manage the Google token registration.
 */

public class FcmRegistrar {

    public static final String logTag = "b";

    public Context context;
    public PushStorage storage;
    public ExecutorService executor;
    public FirebaseMessaging firebaseMessaging = null;

    public FcmRegistrar(Context context) {
        this.context = context;
        storage = PushStorage.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns true only when the result code is 0. For any other code, the result of getErrorDialog(...) is
     * shown only when an activity is given, and the return value is false either way.
     */
    public boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        if (apiAvailability == null) {
            return false;
        }

        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // 0 means the play services are available
        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode) && activity != null) {
                apiAvailability.getErrorDialog(activity, resultCode, 9000).show();
            }

            return false;
        }

        return true;
    }

    public void clear() {
        storage.clearAll();
    }

    /**
     * Starts a managed thread to register the push token to FCM for the specified senderId
     * The token is sent asynchronously and saved using SharedPreferences in private mode.
     * After a failure retry registration after backoff specified.
     *
     * @param senderId the google senderId used to register with FCM.
     * @param callback callback
     */
    public void register(String senderId, PushRegistrationListener callback, Activity activity) {
        // Fails fast on the caller's thread for a null or empty sender id.
        if (TextUtils.isEmpty(senderId)) {
            throw new RuntimeException("senderID is null or empty");
        }

        if (checkPlayServices(activity)) {
            executor.execute(new TokenTask(senderId, callback));
        } else if (callback != null) {
            callback.onPushGoogleRegister(senderId, null);
        }
    }

    /**
     * Schedule a token request to be made at the specified interval of time
     *
     * @param timeInMillis the time from now after which the registration will be retried
     * @param googleId     the GcmSenderId that is used to make the GCM registration request
     */

    public final void enqueueRegistration(final Context context, long timeInMillis, String googleId) {
        // Allows one pending token request per sender id. The tag is "fcm" plus the value passed,
        // which TokenTask supplies as the sender id. Later requests while one waits are dropped.
        String alarmIntentKey = "fcm" + googleId;

        androidx.work.Data inputData = new androidx.work.Data.Builder()
                .putString("INTENT_EXTRAS_SENDER", googleId)
                .putString("com.lantavia.fcm.intent.ACTION", "com.lantavia.fcm.intent.REGISTRATION")
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PushAlarmsWorker.class)
                .setInputData(inputData)
                .setInitialDelay(timeInMillis, TimeUnit.MILLISECONDS)
                .addTag(alarmIntentKey)
                .build();

        if (!PushAlarmsWorker.Companion.isTaskScheduled(alarmIntentKey, context)) {
            BDUtils.logDebugInfo(
                    logTag,
                    "Scheduling worker with tag: ->" + alarmIntentKey + "<-!");

            WorkManagerUtilsKt.getSafeWMInstance(context)
                    .enqueue(workRequest);
        } else {
            BDUtils.logDebugInfo(
                    logTag,
                    "Not scheduling worker with tag: ->" + alarmIntentKey + "<-!");
        }
    }

    public void setWebhookDispatchMeta(String dispatchMeta) {
        storage.setDispatchMetaWebhook(dispatchMeta);
    }

    /**
     * Runnable class to get the push token from FCM for a registered GcmSenderId
     */

    public class TokenTask implements Runnable {

        public final String senderId;
        public final PushRegistrationListener callback;

        public TokenTask(String senderId, PushRegistrationListener callback) {
            this.senderId = senderId;
            this.callback = callback;
        }

        public final void onTokenComplete(String appVersion, Task<String> task) {
            // On failure or a null token, a retry is queued for five minutes later (300000 ms),
            // and this method does not call the callback.
            if (!task.isSuccessful()) {
                BDUtils.logDebugError(logTag, "getInstanceId failed: " + Objects.requireNonNull(task.getException()).getMessage());
                scheduleRegistration(FcmRegistrar.this, getContext(FcmRegistrar.this), 300000L, this.senderId);
                return;
            }

            if (task.getResult() == null) {
                BDUtils.logDebugError(logTag, "FCM register -- FAIL token is null");
                scheduleRegistration(FcmRegistrar.this, getContext(FcmRegistrar.this), 300000L, this.senderId);
                return;
            }

            String token = task.getResult();
            BDUtils.logDebugDebug(logTag, "FCM register -- token received");
            // The token is stored with the sender id as key; the global token setting is not
            // changed here.
            getStorage(FcmRegistrar.this).saveTokenEntry(this.senderId, token, appVersion);
            if (null != callback) {
                callback.onPushGoogleRegister(this.senderId, token);
            }
        }

        @Override
        public void run() {

            // A cached global token is reused as is, without an FCM request.
            String registrationToken = getStorage(FcmRegistrar.this).getGlobalToken();
            if (null != this.senderId && !this.senderId.isEmpty()) {
                String appVersion = String.valueOf(BDUtils.getRunningAppVersionCode(getContext(FcmRegistrar.this)));

                if (registrationToken != null) {
                    getStorage(FcmRegistrar.this).saveTokenEntry(this.senderId, registrationToken, appVersion);
                    if (null != callback) {
                        callback.onPushGoogleRegister(this.senderId, registrationToken);
                    }
                } else {
                    // FirebaseMessaging is only needed to fetch a token.
                    if (getFirebaseMessaging(FcmRegistrar.this) == null) {
                        setFirebaseMessaging(FcmRegistrar.this, FirebaseMessaging.getInstance());
                    }
                    // No executor is given, so the listener runs later on the main thread and
                    // run() returns before the token arrives; onTokenComplete calls back then.
                    getFirebaseMessaging(FcmRegistrar.this).getToken()
                            .addOnCompleteListener(task -> this.onTokenComplete(appVersion, task));
                }
            }
        }
    }

    /**
     * CRC32 yields 0..4294967295. Taking the remainder by Integer.MAX_VALUE keeps the cast result
     * in 0..2147483646; for example, 4294967295 % 2147483647 = 1. getBytes uses the platform
     * default charset.
     */
    public static int crc32Hash(String str) {
        CRC32 checksum = new CRC32();

        checksum.reset();
        checksum.update(str.getBytes());
        return (int) (checksum.getValue() % Integer.MAX_VALUE);
    }

    public static void scheduleRegistration(@NonNull FcmRegistrar that,
                                            @NonNull final Context context,
                                            long timeInMillis,
                                            @NonNull final String googleId) {
        that.enqueueRegistration(context, timeInMillis, googleId);
    }

    public static Context getContext(@NonNull FcmRegistrar that) {
        return that.context;
    }

    public static FirebaseMessaging getFirebaseMessaging(@NonNull FcmRegistrar that) {
        return that.firebaseMessaging;
    }

    public static PushStorage getStorage(@NonNull FcmRegistrar that) {
        return that.storage;
    }

    public static void setFirebaseMessaging(@NonNull FcmRegistrar that, FirebaseMessaging firebaseMessaging) {
        that.firebaseMessaging = firebaseMessaging;
    }
}
