/*
 * Sends push registration and unregistration requests for an app and topic to the "connect/push"
 * cloud service, and records each registration in PushStorage under a key built from sender id,
 * app id, topic and destination. When the device is offline or the server does not confirm, it
 * schedules a PushAlarmsWorker job to retry five minutes later. Each job is tagged with its action
 * plus that key, and no new job is queued while isTaskScheduled reports one with the same tag.
 * registerPush and unregisterAsync pass their work to a single-thread executor, so those tasks run
 * one at a time in the order they were submitted. unregister and unregisterAll run on the caller's
 * thread.
 */
package com.bd.android.connect.push;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import push.PushRegistrationListener;
import push.PushUnregisterCallback;
import connect.login.ConnectLoginMelnoRex;
import connect.login.PdiBuilder;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.bd.android.shared.cloudcom.BdMelnoRex;
import com.bd.android.shared.cloudcom.BdMelnoRexResponse;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

/**
 * A request class to manage push notification network operations, such as
 * registration and unregistration of tokens
 * <p/>
 */

public class PushHttpRequest {

    public Context context;
    /**
     * Process-wide singleton, so every PushHttpRequest and FcmRegistrar reads and writes the same
     * preferences.
     */
    public PushStorage storage;
    public Executor executor;

    /**
     * Each instance gets its own single-thread executor, but all instances share one storage.
     */
    public PushHttpRequest(Context context) {
        this.context = context;
        storage = PushStorage.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * enqueueWorker takes googleId after topic and appId, so the arguments are reordered on the
     * call below; swapping them would put the wrong values in the worker's input data.
     */
    public final void scheduleRegister(@NonNull final Context context,
                                       long timeInMillis,
                                       @NonNull final String googleProjectNumber,
                                       @NonNull final String googleId,
                                       @NonNull final String topic,
                                       @NonNull final String appId,
                                       final JSONObject connectDestination) {

        enqueueWorker(context, timeInMillis, googleProjectNumber, topic, appId, googleId, connectDestination, true);
    }

    /**
     * Passes a null googleId and register=false, so the job is tagged and marked with the
     * UNREGISTER action; unregister checks that same tag.
     */
    public final void scheduleUnregister(@NonNull final Context context,
                                         long timeInMillis,
                                         @NonNull final String googleProjectNumber,
                                         @NonNull final String topic,
                                         @NonNull final String appId,
                                         final JSONObject connectDestination) {

        enqueueWorker(context, timeInMillis, googleProjectNumber, topic, appId, null, connectDestination, false);
    }

    /**
     * Starts a thread to register the push token for the specified app and topic. The token is sent asynchronously to
     * the cloud. The registration data is saved using SharedPreferences in private mode. In case of failure retry
     * after the backoff.
     *
     * @param googleProjectNumber the GcmSenderId that is used to make the GCM registration request
     * @param appId               the applicationId for which the push registration has been made
     * @param topic               the topic information in case of NIMBUS
     */
    public void registerPush(final PushRegistrationListener callback,
                             @NonNull final String googleProjectNumber,
                             @NonNull final String googleId,
                             @NonNull final String appId,
                             @NonNull final String topic,
                             final JSONObject connectDestination) {
        // Returns at once; the callback is invoked later on the executor's thread, once
        // RegisterTask finishes.
        executor.execute(new RegisterTask(callback, googleProjectNumber, googleId, appId, topic, connectDestination));
    }

    /**
     * Schedule the registration again, after a delay, for every stored registration entry.
     */
    public void retryPendingRegistrations() {

        Context context = PushHttpRequest.this.context;
        PushStorage storage = PushHttpRequest.this.storage;

        // The set also holds the two fixed preference keys (global token and webhook meta) and FCM
        // token entries; isRegistered filters them out because they lack a non-empty app_id and
        // sender_id.
        Set<String> keys = storage.getKeys();

        for (String key : keys) {
            if (!storage.isRegistered(key)) {
                continue;
            }

            String entryJson = storage.getValue(key);
            PushStorage.Entry entry = storage.new Entry(entryJson);

            String senderId = entry.getSenderId();
            // A missing value here ends the whole loop with break, not just this key, so keys
            // visited after it are not rescheduled in this call.
            if (null == senderId) {
                break;
            }

            // The google id is the single global token, the same for every entry; if none is
            // stored, the loop stops at the first registered entry.
            String googleId = storage.getGlobalToken();
            if (null == googleId) {
                break;
            }

            String appId = entry.getAppId();
            if (null == appId) {
                break;
            }

            String topic = entry.getTopic();
            if (null == topic) {
                break;
            }

            // If the stored destination fails to parse, it stays null, and the retry is keyed
            // without a device part. For example, sender "12", app "a", topic "t" gives the key
            // "12at" instead of "12at" plus device and app ids.
            JSONObject connectDestination = null;
            if (null != entry.getConnectDestination()) {
                try {
                    connectDestination = new JSONObject(entry.getConnectDestination());
                } catch (JSONException ignored) {
                }
            }

            // retry after five minutes
            scheduleRegister(context, 300000L,
                    senderId,
                    googleId,
                    topic,
                    appId,
                    connectDestination);
        }
    }

    /**
     * optString returns "" for a missing field, so {"device_id":"d1"} gives "d1", and a null
     * destination gives "", which leaves buildKey with just sender, app and topic.
     */
    public static String buildDeviceKey(JSONObject connectDestination) {
        String deviceKey = "";
        if (null != connectDestination) {
            deviceKey = connectDestination.optString("device_id") + connectDestination.optString("app_id");
        }
        return deviceKey;
    }

    /**
     * Plain concatenation with no separator. For example, sender "12", app "a", topic "t" and
     * device key "d1" give "12atd1". unregister builds the same string inline, so the two must
     * stay in step.
     */
    public static String buildKey(@NonNull final String googleProjectNumber,
                                  @NonNull final String appId,
                                  @NonNull final String topic,
                                  final JSONObject connectDestination
    ) {
        String key = googleProjectNumber + appId + topic + buildDeviceKey(connectDestination);
        return key;
    }

    /**
     * The tag is the action plus buildKey, e.g. "com.lantavia.fcm.intent.SEND12atd1". Register and
     * unregister retries for the same key therefore carry different tags and do not block each
     * other.
     */
    public final void enqueueWorker(@NonNull final Context context,
                                    Long delayInMillis,
                                    String GCMSenderId,
                                    String topic,
                                    String appId,
                                    String googleId,
                                    JSONObject connectDestination,
                                    boolean register) {

        // WorkManager Data holds only primitives and strings, so the destination travels as JSON
        // text and must be parsed again by the worker.
        String connectDestinationString = connectDestination == null ? null : connectDestination.toString();
        String action = register ? "com.lantavia.fcm.intent.SEND" : "com.lantavia.push.intent.UNREGISTER";
        String alarmIntentKey = action + buildKey(GCMSenderId, appId, topic, connectDestination);

        androidx.work.Data inputData = new androidx.work.Data.Builder()
                .putString("INTENT_EXTRAS_SENDER", GCMSenderId)
                .putString("push_topic", topic)
                .putString("app_id", appId)
                .putString("google_id", googleId)
                .putBoolean("register", register)
                .putString("connect_destination", connectDestinationString)
                .putString("com.lantavia.fcm.intent.ACTION", action)
                .build();

        // Besides the delay, the job waits for a connected network before it runs.
        OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(PushAlarmsWorker.class)
                .setInputData(inputData)
                .setInitialDelay(delayInMillis, TimeUnit.MILLISECONDS)
                .setConstraints(new androidx.work.Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(alarmIntentKey)
                .build();

        // Deduplicates by tag: a repeated failure while a retry is pending does not queue a second
        // job, and it does not push the pending one further out.
        if (!PushAlarmsWorker.Companion.isTaskScheduled(alarmIntentKey, context)) {
            BDUtils.logDebugInfo(
                    "PushHttpRequest",
                    "Scheduling worker with tag: ->" + alarmIntentKey + "<-!");
            WorkManagerUtilsKt.getSafeWMInstance(context)
                    .enqueue(alarmWorkRequest);
        } else {
            BDUtils.logDebugInfo(
                    "PushHttpRequest",
                    "Not scheduling worker with tag: ->" + alarmIntentKey + "<-!");
        }
    }

    /**
     * Runs on the executor thread. It posts one "register" request and reports the returned
     * push_id through onPushNimbusRegister.
     */
    public class RegisterTask implements Runnable {

        public final PushRegistrationListener callback;
        public final String googleProjectNumber;
        public final String googleId;
        public final String appId;
        public final String topic;
        public final JSONObject connectDestination;

        public RegisterTask(PushRegistrationListener callback,
                            @NonNull final String googleProjectNumber,
                            @NonNull final String googleId,
                            @NonNull final String appId,
                            @NonNull final String topic,
                            final JSONObject connectDestination) {
            this.callback = callback;
            this.googleProjectNumber = googleProjectNumber;
            this.googleId = googleId;
            this.appId = appId;
            this.topic = topic;
            this.connectDestination = connectDestination;
        }

        @Override
        public void run() {

            String nimbusType = null;
            // Same key under which saveEntry stores the outcome, so a later run can see the "sent"
            // status.
            String pushKey = buildKey(googleProjectNumber, appId, topic, connectDestination);
            BdMelnoRex melnoRex = new BdMelnoRex();

            try {
                // With no pdi for the app, nothing is sent, saved or scheduled, but the callback
                // below still gets null. A key never stored has status "", so it proceeds.
                JSONObject sourcePdi = PdiBuilder.getPdi(appId);

                //check if entry is marked as sent, if so, we should not perform this task
                if (null != sourcePdi && !getStorage(PushHttpRequest.this).getStatus(pushKey).equals("sent")) {

                    JSONObject params = new JSONObject();
                    params.put("topic", topic);

                    // The getter's default is "", so an unset webhook meta falls through to the
                    // Google branch, which sends the token and project number instead.
                    String dispatchMetaWebhook = getStorage(PushHttpRequest.this).getDispatchMetaWebhook();

                    if (!TextUtils.isEmpty(dispatchMetaWebhook)) {
                        params.put("platform", "webhook");
                        params.put("dispatch_meta", dispatchMetaWebhook);
                    } else {
                        params.put("platform", "google");
                        params.put("google_id", googleId);
                        params.put("project_number", googleProjectNumber);
                    }

                    if (connectDestination != null) {
                        params.put("connect_destination", connectDestination);
                    }

                    // When offline, only a retry is scheduled. No "register_delay" entry is
                    // written, so retryPendingRegistrations does not see this key.
                    if (BDUtils.isInternetOn(getContext(PushHttpRequest.this))) {
                        BdMelnoRexResponse answer = melnoRex.request("connect/push", "register", params, sourcePdi);
                        // Any non-200 response, or a null answer, counts as a failure and takes
                        // the delayed path.
                        JSONObject json = null != answer && answer.getHttpResponseCode() == 200 ? answer.getResultResponse() : null;
                        // A result without "status" or "push_id" throws JSONException, caught
                        // below, so nothing is saved or scheduled and the callback gets null.
                        if (null != json && json.getString("status").equals("registration completed")) {
                            nimbusType = json.getString("push_id");
                            // Status "sent" makes later RegisterTasks for this key skip the
                            // request entirely.
                            getStorage(PushHttpRequest.this).saveEntry(pushKey, googleProjectNumber, appId, topic, "sent", connectDestination == null ? null : connectDestination.toString());
                        } else {
                            // Saving the entry with sender and app id makes it count as
                            // registered, so retryPendingRegistrations will pick it up as well.
                            getStorage(PushHttpRequest.this).saveEntry(pushKey, googleProjectNumber, appId, topic, "register_delay", connectDestination == null ? null : connectDestination.toString());
                            scheduleRegisterFrom(PushHttpRequest.this, getContext(PushHttpRequest.this), 300000L, googleProjectNumber, googleId, topic, appId, connectDestination);
                        }
                    } else {
                        scheduleRegisterFrom(PushHttpRequest.this, getContext(PushHttpRequest.this), 300000L, googleProjectNumber, googleId, topic, appId, connectDestination);
                    }
                }
            } catch (JSONException ignored) {
            }

            // Always reached, whether the task succeeded, failed, skipped or threw a
            // JSONException; nimbusType is non-null only after a completed registration.
            if (null != callback) {
                callback.onPushNimbusRegister(nimbusType);
            }
        }
    }

    /**
     * Runs unregister on the executor thread. Its CloudAnswer is dropped, so the callback is the
     * only result the caller sees.
     */
    public class UnregisterTask implements Runnable {

        public final String senderId;
        public final String topic;
        public final String appId;
        public final JSONObject connectDestination;
        public final PushUnregisterCallback callback;

        public UnregisterTask(PushUnregisterCallback callback,
                              @NonNull final String senderId,
                              @NonNull final String topic,
                              @NonNull final String appId,
                              final JSONObject connectDestination) {
            this.senderId = senderId;
            this.topic = topic;
            this.appId = appId;
            this.connectDestination = connectDestination;
            this.callback = callback;
        }

        @Override
        public void run() {
            unregister(callback, senderId, topic, appId, connectDestination);
        }
    }

    /**
     * Runs synchronously, making one network request per registered entry, with no callback. The
     * result starts as 200, and each non-200 answer replaces it, so the last failing key's answer
     * is returned.
     */
    public ConnectLoginMelnoRex.CloudAnswer unregisterAll() {

        ConnectLoginMelnoRex.CloudAnswer cloudAnswer = new ConnectLoginMelnoRex.CloudAnswer(200, null);

        Set<String> keys = storage.getKeys();

        for (String key : keys) {
            if (key == null) {
                continue;
            }

            if (!storage.isRegistered(key)) {
                continue;
            }

            String entryJson = storage.getValue(key);
            PushStorage.Entry entry = storage.new Entry(entryJson);

            JSONObject json = null;
            String connectDestination = entry.getConnectDestination();
            if (null != connectDestination) {
                try {
                    json = new JSONObject(connectDestination);
                } catch (JSONException ignored) {
                }
            }
            // The entry getters return "" for missing fields, which are passed on as-is.
            ConnectLoginMelnoRex.CloudAnswer cloudAnswerForKey = unregister(null, entry.getSenderId(), entry.getTopic(), entry.getAppId(), json);
            if (cloudAnswerForKey.getCode() != 200) {
                cloudAnswer = cloudAnswerForKey;
            }
        }

        return cloudAnswer;
    }

    public void unregisterAsync(PushUnregisterCallback callback,
                                @NonNull final String senderId,
                                @NonNull final String topic,
                                @NonNull final String appId,
                                JSONObject connectDestination) {
        executor.execute(new UnregisterTask(callback, senderId, topic, appId, connectDestination));
    }

    /**
     * Returns a CloudAnswer synchronously. In every path except a JSONException, the callback gets
     * the key, whether or not the server confirmed.
     */
    public ConnectLoginMelnoRex.CloudAnswer unregister(PushUnregisterCallback callback,
                                                        @NonNull final String senderId,
                                                        @NonNull final String topic,
                                                        @NonNull final String appId,
                                                        JSONObject connectDestination) {
        // Same string as buildKey(senderId, appId, topic, connectDestination), so it matches both
        // the storage key and the tag part used by enqueueWorker.
        String key = senderId + appId + topic + buildDeviceKey(connectDestination);

        String alarmIntentKey = "com.lantavia.push.intent.UNREGISTER" + key;

        // While a retry job for this key is pending, no request is made and -156 is returned; the
        // pending job will do the work.
        if (PushAlarmsWorker.Companion.isTaskScheduled(alarmIntentKey, context)) {
            if (null != callback) {
                callback.onUnregistered(key);
            }
            return new ConnectLoginMelnoRex.CloudAnswer(-156, "Retry unregister alarm is up");
        }

        BdMelnoRex melnoRex = new BdMelnoRex();
        try {
            JSONObject sourcePdi = PdiBuilder.getPdi(appId);
            if (null == sourcePdi) {
                if (null != callback) {
                    callback.onUnregistered(key);
                }
                return new ConnectLoginMelnoRex.CloudAnswer(-156, "Connect source is null");
            }

            JSONObject params = new JSONObject();
            params.put("topic", topic);

            // Unlike registration, only the platform is sent here; no token, project number or
            // dispatch meta goes with it.
            if (!TextUtils.isEmpty(storage.getDispatchMetaWebhook())) {
                params.put("platform", "webhook");
            } else {
                params.put("platform", "google");
            }

            if (connectDestination != null) {
                params.put("connect_destination", connectDestination);
            }

            // Offline: queue a retry and report -156 without contacting the server.
            if (!BDUtils.isInternetOn(context)) {
                scheduleUnregister(context, 300000L, senderId, topic, appId, connectDestination);
                if (null != callback) {
                    callback.onUnregistered(key);
                }

                return new ConnectLoginMelnoRex.CloudAnswer(-156, "No internet connection");
            }

            BdMelnoRexResponse answer = melnoRex.request("connect/push", "unregister", params, sourcePdi);
            if (answer != null && answer.getHttpResponseCode() == 200) {
                JSONObject res = answer.getResultResponse();
                if (null != res && res.getString("status").equals("unregister completed")) {
                    // The stored entry is removed only after the server confirms "unregister
                    // completed".
                    storage.removeKey(key);
                    if (null != callback) {
                        callback.onUnregistered(key);
                    }

                    return new ConnectLoginMelnoRex.CloudAnswer(200, null);
                }
            }

            // Reached for a null answer, a non-200 code, or a 200 whose status is not "unregister
            // completed"; in every one of these cases a retry is scheduled.
            scheduleUnregister(context, 300000L, senderId, topic, appId, connectDestination);
            if (null != callback) {
                callback.onUnregistered(key);
            }

            if (null == answer) {
                return new ConnectLoginMelnoRex.CloudAnswer(-156, "Error during unregistering push");
            }
            // An HTTP 200 with another status returns code 200 here, which unregisterAll counts as
            // success, even though a retry was scheduled above.
            return new ConnectLoginMelnoRex.CloudAnswer(answer.getHttpResponseCode(), answer.getErrorMessageFromJsonRPC());
        } catch (JSONException e) {
            return new ConnectLoginMelnoRex.CloudAnswer(-156, "Error during unregistering push");
        }
    }

    /**
     * Static forwarder that RegisterTask calls with the outer instance.
     */
    public static void scheduleRegisterFrom(@NonNull PushHttpRequest that,
                                            @NonNull final Context context,
                                            long timeInMillis,
                                            @NonNull final String googleProjectNumber,
                                            @NonNull final String googleId,
                                            @NonNull final String topic,
                                            @NonNull final String appId,
                                            final JSONObject connectDestination) {
        that.scheduleRegister(context, timeInMillis, googleProjectNumber, googleId, topic, appId, connectDestination);
    }

    /**
     * Static accessor used by the inner tasks.
     */
    public static Context getContext(@NonNull PushHttpRequest that) {
        return that.context;
    }

    /**
     * Static accessor that gives inner tasks the shared storage.
     */
    public static PushStorage getStorage(@NonNull PushHttpRequest that) {
        return that.storage;
    }
}
