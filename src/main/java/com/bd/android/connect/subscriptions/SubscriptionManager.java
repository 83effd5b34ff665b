/*
 * Keeps per-product subscription state for several appIds in SubscriptionStorage and refreshes it
 * through server requests. initialize2 builds the single instance, which registers a local
 * broadcast receiver for the stored product ids, subscribes to the EventBus and seeds lastResults
 * from the stored status reasons. Checks go from checkSubscription or checkAllSubscriptions to
 * performCheck, which either answers from the cached licence or runs CheckTask in the background.
 * performSubscriptionCheck then calls connect/subscription, stores the licence, last-check time
 * and status reason, and may notify StatusListeners. Redeem codes and trials go through
 * RequestTask, and a non-dry-run trial is followed by a blocking subscription check.
 */
package com.bd.android.connect.subscriptions;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import api.ApiResponse;
import app.cloud2.ConnectPreferences;
import app.cloud2.ErrorCodeHelper;
import app.redeem.RedeemBehaviour;
import app.redeem.RedeemCodeUtilsKt;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bd.android.connect.devicemerge.DeviceMerger;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdMelnoRex;
import com.bd.android.shared.cloudcom.BdMelnoRexResponse;
import com.bd.android.shared.eventbus.Events;
import com.bd.android.shared.scheduler.BDTaskScheduler;
import connect.login.ConnectHelper;
import connect.login.ConnectLoginManager;
import connect.login.PdiBuilder;
import pelvivo.PelviVo;
import devicecontrol.ServiceSwitcherKt;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import payload.PayloadParser;
import push.PushBroadcaster;
import resources.R;
import time.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * <p>Main class for managing subscriptions. Initialized using
 * {@link #initialize2(Context, String)}. After initialization, it can be accessed using
 * {@link #getInstance()}.</p>
 *
 * <p>Please note that this might throw a NotInitializedException if used before
 * initialization.</p>
 *
 * <p>All methods that will do operations for a product must provide its appId, since
 * subscriptions can be managed for multiple products.</p>
 *
 * {@link #initialize2(Context, String)}
 * {@link #getInstance()}
 * {@link NotInitializedException}
 */
public class SubscriptionManager {

    /**
     * Callback to do things after a check is done. Especially useful for async operations.
     */
    public interface ResultCallback {
        /**
         * Method that is called whenever a check is done.
         *
         * @param statusCode the result code for the request.
         */
        void onStatusCode(int statusCode);

        /**
         * Optional hook with the full ApiResponse. In this class only RequestTask calls it, right
         * after onStatusCode. The default does nothing, so an implementer needs only onStatusCode.
         */
        default void onResponse(ApiResponse response){

        }

    }

    /**
     * Listener interface for anyone who wants to be notified about license status changes.
     */
    public interface StatusListener {
        /**
         * Will be triggered on status changed.
         *
         * @param res    current license status.
         * @param appId current appId for the status to be updated.
         */
        void onStatusChanged(int res, String appId);
    }

    /**
     * Set only by initialize2 and never cleared in this class, so getInstance keeps returning the
     * same object after logout.
     */
    private static SubscriptionManager instance;
    private SubscriptionStorage storage = null;
    private EventReceiver eventReceiver = null;

    private Context context = null;

    /**
     * Holds strong references to listeners. addListener, removeListener and notifyStatusChanged
     * all synchronize on this manager while using it.
     */
    private Set<StatusListener> listeners = null;

    /**
     * Per-appId one-shot request to notify listeners on the next check; performCheck and
     * performSubscriptionCheck set it back to false after notifying. It is a concurrent map
     * because performSubscriptionCheck reads and writes it on the AsyncTask background thread.
     */
    private ConcurrentMap<String, Boolean> forceFlags = null;

    /**
     * Replaced in registerProduct by a filter built from the partner id and every stored product
     * id.
     */
    private IntentFilter eventFilter=null;
    /**
     * Regex source read from resources; it is compiled again for each redeem request in
     * RequestTask.
     */
    private final String validationPattern;
    /**
     * The source given to initialize2. It is passed to PayloadParser after every successful check,
     * unlike the per-call connectSource parameters, which only choose the service_id.
     */
    private final String connectSource;
    /**
     * Caches status resource to notify only changes to updaters
     */
    private Map<String, Integer> lastResults = new HashMap<>();


    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold an
     * Activity. The field initializers are all null here, so each null check below creates its
     * object.
     */
    private SubscriptionManager(final Context context, String connectSource) {
        this.context = context.getApplicationContext();
        this.connectSource = connectSource;
        if (listeners == null) {
            listeners = new HashSet<>();
        }

        if (forceFlags == null) {
            forceFlags = new ConcurrentHashMap<>();
        }

        ConnectPreferences.INSTANCE.init(context);

        if (storage == null){
            storage = new SubscriptionStorage(context);
        }


        // This must come after storage is created, because registerAllProducts reads the stored
        // product ids. The filter made here is replaced as soon as registerProduct runs for a
        // non-empty id.
        if (eventReceiver == null) {
            eventReceiver = new EventReceiver();
            eventFilter=new IntentFilter("com.lantavia.fcm.intent.RECEIVE");
            registerAllProducts();
        }

        validationPattern = context.getString(R.string.redeem_code_pattern);

        // Subscribes this instance to onInvalidCredentials and onLogout; it is never unregistered
        // in this class.
        EventBus.getDefault().register(this);

        // Seeds lastResults with the stored reasons so that a first check returning the same value
        // does not notify listeners.
        refreshStatusCache();

    }

    /**
     * Static method to retrieve the SubscriptionManager instance.
     * @return  The {@link SubscriptionManager} singleton
     * @throws NotInitializedException when {@link #isInitialized()} is false.
     *
     * @see #initialize2(Context, String)
     */
    public static SubscriptionManager getInstance() {
        if (instance == null) {
            throw new NotInitializedException(
                    "Subscription Manager not initialized. Please call initialize(...) as early "
                            + "as possible in the lifetime of the Application.")
                    .andExtraLog("loggedIn = " + ConnectHelper.isLoggedIn());
        }
        return instance;
    }

    /**
     * Method to initialize the singleton object. This is required to be called before you can get
     * and use the manager (through {@link #getInstance()}
     * @param context       Context object used to access internal resources. It is saved and
     *                      maintained as long as the SubscriptionManager instance is in memory.
     * @param connectSource source of the manager.
     */
    public static void initialize2(final Context context, String connectSource) {
        // Later calls are ignored, including ones with a different context or connectSource.
        if (instance == null) {
            instance = new SubscriptionManager(context, connectSource);
        }
    }

    /**
     * Whether Subscription Manager was already initialized.
     * @return  True if a call to {@link #initialize2(Context, String)} was already done.
     * False otherwise.
     */
    public static boolean isInitialized(){
        return instance != null;
    }

    /**
     * Returns days until expiry, except that a positive day count whose stored reason is neither
     * 2000 nor 2004 becomes Integer.MIN_VALUE. For example, 12 days with reason 2000 gives 12, and
     * 12 days with reason 2003 gives Integer.MIN_VALUE. Zero or negative days are returned
     * unchanged whatever the reason. performCheck treats any value above 0 as a usable cached
     * licence.
     */
    public int getLicenseStatus(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        final int days = subscription.getDaysUntilExpiry();
        int statusReason = storage.getStatusReason(appId);
        return (days > 0 && statusReason != 2000 && statusReason != 2004) ? Integer.MIN_VALUE : days;
    }

    public int getLicenseLevel(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getValidityDays();
    }

    /**
     * performCheck compares this end date against the current time in seconds, so it is expected
     * in epoch seconds.
     */
    public long getServerTime(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getEndDate();
    }

    public Date getExpirationDate(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        // The expiry is stored in seconds and converted for Date; for example, 86,400 becomes
        // 86,400,000 ms.
        long timestamp = subscription.getExpiryTime();

        return new Date(TimeUnit.SECONDS.toMillis(timestamp));
    }

    public List<String> getLicenseFeatures(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getFeatures();
    }

    public long getLastCheckTime(String appId) {
        return storage.getLastCheck(appId);
    }

    public long getLicenseValue(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getLastUpdate();
    }

    public String getLicenseKey(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getLifeCycle();
    }

    public String getProductName(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getPlanName();
    }

    /**
     * Returns null when the parsed licence has no metadata.
     */
    public String getLicenseSignature(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        SubscriptionInfo2.SubscriptionMetadata metadata = subscription.getMetadata();
        if(metadata == null)
            return null;
        return metadata.platformName;
    }

    public String getLicenseProfile(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getServiceId();

    }

    public int getLicenseState(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getSlots();
    }

    /**
     * Returns the app params level only when the stored reason is 2000, which
     * performSubscriptionCheck stores for a status 0 response, and the licence has app params.
     * Otherwise it returns null, and isSubscriptionLevelAvailable relies on that null.
     */
    public String getActivationCode(String appId) {
        if(2000 != storage.getStatusReason(appId)
                || !hasLicenseData(appId)) {
            return null;
        }

        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getAppParams().level;
    }

    public int getStatusReason(String appId) {
        return storage.getStatusReason(appId);
    }

    /**
     * Maps the Integer.MIN_VALUE device count to 2002, the same code performSubscriptionCheck uses
     * for NO_SUBSCRIPTION; other counts pass through.
     */
    public int getAccessLevel(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        final int devices = subscription.getDevices();
        return devices == Integer.MIN_VALUE ? 2002 : devices;
    }

    public String getLicenseMessage(String appId) {
        String msg = storage.getLicense2(appId).getType();
        return msg;
    }


    /**
     * Depends only on whether the parsed licence has app params, not on whether any licence string
     * is stored.
     */
    public Boolean hasLicenseData(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getAppParams() != null;
    }

    /**
     * Refresh status resource cache
     *
     */
    private void refreshStatusCache() {
        // Products with no stored reason get the storage default of 2004.
        for (String appId : storage.getProductIds()) {
            int res = storage.getStatusReason(appId);
            lastResults.put(appId, res);
        }
    }

    /**
     * Checks if license check is needed. Will return {@code true} if no check was done in the
     * last 20 hours.
     */
    private boolean isLicenseStale(String appId) {
        // Because of abs, a clock moved back by more than 20 hours also counts as stale. A product
        // never checked has a last check of 0, so it is stale.
        return Math.abs(Clock.now() - storage.getLastCheck(appId)) > TimeUnit.HOURS.toMillis(20);
    }
    /**
     * Maps a dry-run trial response to a result code. Status 0 gives 2000, reason already_used
     * gives 4000 and params_or_type_do_not_match gives 4001, both case-insensitive. A missing or
     * other reason gives 2002. A missing status defaults to Integer.MIN_VALUE, so it falls through
     * to the reason checks.
     */
    private int parseTrialError(JSONObject response) {
        int status = response.optInt("status", Integer.MIN_VALUE);
        if (status == 0) {
            return 2000;
        }

        String reason = response.optString("reason");
        if(reason.isEmpty())
            return 2002;

        if("already_used".equalsIgnoreCase(reason)) {
            return 4000;
        }
        if ("params_or_type_do_not_match".equalsIgnoreCase(reason)) {
            return 4001;
        }
        return 2002;
    }


    /**
     * Redeems a code in the background as a non-trial, non-dry-run request. The callback receives
     * the result on the main thread.
     */
    public void checkLicenseAsync(@NonNull String code, ResultCallback callback, String appId, RedeemBehaviour redeemBehaviour) {
        new RequestTask(false, callback, appId, redeemBehaviour, false).execute(code);
    }

    /**
     * Background task shared by redeem and trial requests. isTrial chooses requestTrial or
     * redeemCode; redeemBehaviour is only used for redeem, and isDryRun only for trials.
     */
    private class RequestTask extends AsyncTask<String, Void, ApiResponse> {

        private final ResultCallback callback;
        private final boolean isTrial;
        private final String appId;
        private final RedeemBehaviour redeemBehaviour;
        private final boolean isDryRun;

        RequestTask(boolean isTrial, ResultCallback callback, String appId,RedeemBehaviour redeemBehaviour, boolean isDryRun) {
            this.callback = callback;
            this.isTrial = isTrial;
            this.appId = appId;
            this.redeemBehaviour = redeemBehaviour;
            this.isDryRun = isDryRun;
        }

        @Override
        protected ApiResponse doInBackground(String... strings) {

            String code = strings[0];

            // For trials this string carries the trial params. A null or blank value returns 3000
            // without any network call; for example, "   " trims to nothing and gets 3000.
            if (code == null) {
                ApiResponse response = new ApiResponse();
                response.setStatusCode(3000);
                return response;
            }
            // Clean up input string
            code = code.trim();
            if (code.length() == 0) {
                ApiResponse response = new ApiResponse();
                response.setStatusCode(3000);
                return response;
            }

            if (isTrial) {
                return requestTrial(code, appId, isDryRun);
            } else {
                // Compiles the resource pattern on every redeem; an invalid pattern string would
                // surface here on the background thread.
                return RedeemCodeUtilsKt.redeemCode(code, appId, redeemBehaviour, Pattern.compile(validationPattern));
            }
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            // Runs on the main thread. Without a callback the result is dropped, and no
            // StatusListener is notified from this task.
            if (callback != null) {
                callback.onStatusCode(apiResponse.getStatusCode());
                callback.onResponse(apiResponse);
            }
        }
    }

    /**
     * Register a listener for license status updates. This is the recommended way to listen
     * changes to your product(s)' status.
     * @param listener   An implementation of {@link StatusListener}. Please do note that a strong
     *                   reference to this object will be kept inside SubscriptionManager. Please
     *                   remember to call {@link #removeListener(StatusListener)} when you don't
     *                   need it anymore. This can lead to memory leaks otherwise.
     */
    synchronized public void addListener(StatusListener listener) {
        // A listener already present is not added twice. Every call also re-registers the push
        // receiver for all stored products, so listeners added after login pick up newly stored
        // ids.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
       // Register for all products found in storage
        registerAllProducts();
    }

    @NonNull
    private JSONObject buildTrialRequest(@NonNull String params, Boolean dryRun) {
        JSONObject body = new JSONObject();
        try {
            body.put("trial_id", params);
        } catch (JSONException e) {
            // ignore
        }
        // dry_run is only added when true, so a normal trial sends just trial_id. JSONException
        // from put is ignored, and the body is returned as built.
        if (dryRun) {
            try {
                body.put("dry_run", dryRun);
            } catch (JSONException e) {
                // ignore
            }
        }

        return body;
    }

    public int compareValues(String v1, String v2) {
        return ServiceSwitcherKt.switchService(v1, v2);
    }

    /**
     * Requests a trial (or only a dry run of it) asynchronously.
     *
     * @param params Parameters for starting subscription
     * @param callback1 Callback called when request ends
     * @param appId the product the trial is requested for
     * @param dryRun whether the request is only a dry run
     */
    public void startTrialAsync(String params, ResultCallback callback1, String appId, boolean dryRun) {
        // Trials pass a null redeemBehaviour because RequestTask only uses it on the redeem path.
        new RequestTask(true, callback1, appId,null, dryRun).execute(params);
    }

    /**
     * Blocking; RequestTask calls it on its background thread. It returns -160 when PdiBuilder
     * gives null or no response arrives, and the HTTP code when that is not 200. A 200 with no
     * result body takes its code from ErrorCodeHelper.
     */
    public ApiResponse requestTrial(String params, @NonNull String appId, boolean dryRun) {

        JSONObject request = PdiBuilder.getPdi(appId);
        if (request == null) {
            ApiResponse response = new ApiResponse();
            response.setStatusCode(-160);
            return response;
        }
        BdMelnoRex communicator = new BdMelnoRex();

        BdMelnoRexResponse response = communicator
                .request("connect/subscription_trial", "request", buildTrialRequest(params, dryRun), request);

        ApiResponse result = null;
        if (response != null) {
            int httpStatusCode = response.getHttpResponseCode();
            if (httpStatusCode != 200) {
                result = new ApiResponse();
                result.setStatusCode(httpStatusCode);
                return result;
            } else {
                JSONObject responseBody = response.getResultResponse();
                if (responseBody != null) {
                    result = new ApiResponse(responseBody.toString(), null);
                    // A dry run only reports what the trial server said. A real trial then runs a
                    // full subscription check so that the result code and the stored licence
                    // reflect the new trial.
                    if (dryRun) {
                        result.setStatusCode(parseTrialError(responseBody));
                    } else {
                        int status = checkSubscriptionSync(appId);
                        result.setStatusCode(status);
                    }
                } else {
                    result = new ApiResponse();
                    result.setStatusCode(ErrorCodeHelper.resolveErrorCode(response));
                }
            }
        } else {
            result = new ApiResponse();
            result.setStatusCode(-160);
        }
        return result;
    }

    /**
     * Notifies only when res differs from the cached value for appId or none is cached. For
     * example, with 2000 cached, res 2000 returns silently, while res 2002 updates the cache and
     * then calls each non-null listener. Synchronization keeps addListener and removeListener from
     * changing the set during iteration from other threads.
     */
    private synchronized void notifyStatusChanged(@NonNull String appId, int res) {
        if (lastResults != null) {
            Integer lastResult = lastResults.get(appId);
            if (lastResult != null && res == lastResult) {
                return;
            } else {
                lastResults.put(appId, res);
            }
        }
        for(StatusListener listener : listeners) {
            if(listener != null) {
                listener.onStatusChanged(res, appId);
            }
        }

    }

    /**
     * Sends a ping only when the status reason changes. performSubscriptionCheck calls it before
     * saveStatusReason, so oldRes is still the previously stored value.
     */
    private void handleStatusChange(int oldRes, int res, String appId) {
        BDUtils.logDebugDebug(PelviVo.class.getSimpleName(), "oldRes " + oldRes + " res " + res);
        // New Status different than old Status -> Send Ping
        if(oldRes == res)
            return;
        PelviVo.sendPingNoCallback(this.context, appId);
    }


    /**
     * Schedules the CHECK_SUBSCRIPTION action with 20 hours and 10 hours given in seconds. It is
     * called after every successful check response and cancelled on logout and invalid
     * credentials.
     */
    private void schedulePeriodicCheck() {
        BDTaskScheduler.getInstance(context)
                   .schedulePeriodicTask(0, "com.bd.connect.subscription.action.CHECK_SUBSCRIPTION", null,
                           TimeUnit.HOURS.toSeconds(20),
                           TimeUnit.HOURS.toSeconds(10), true, false);
    }

    /**
     * Runs performCheck immediately with forceNotification false, keeping the given deviceId.
     */
    private void queueCheck(boolean forced, String connectSource, ResultCallback callback, @NonNull String appId, String deviceId) {
        performCheck(forced, connectSource, callback, appId, deviceId, false);
    }

    /**
     * Registers appId for push first, so checking a new product adds it to the stored ids. A
     * network check runs when forced, when the last check is over 20 hours old or when the end
     * date is before now. Otherwise the cache answers: with 5 hours since the last check, a future
     * end date and a status of 30, the callback gets 2000 at once. A status of Integer.MIN_VALUE
     * instead starts CheckTask.
     */
    private void performCheck(boolean forced, String connectSource, ResultCallback callback, @NonNull String appId, String deviceId, boolean forceNotification) {
        // Register this product for push events
        registerProduct(appId);

        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        // If Not forced, check if server time is expired and the last check response is < 20h
        if(forced || isLicenseStale(appId) || getServerTime(appId) < currentTime ){
            //If it is forced or server time is expired or last check response > 20h send new request

            new CheckTask(callback, appId, connectSource,deviceId, forceNotification).execute();
        } else{
            // If server time is not expired, can send the cache result
            if (getLicenseStatus(appId) > 0) {
                // A pending forceFlag is consumed here, but a call with forceNotification true
                // leaves the flag set, so a later ordinary check still notifies once.
                boolean forceNotify = Boolean.TRUE.equals(forceFlags.get(appId)) || forceNotification;
                if(forceNotify) {
                    if(!forceNotification) {
                        forceFlags.put(appId, false);
                    }
                    notifyStatusChanged(appId, 2000);
                }
                if(callback != null) {
                    callback.onStatusCode(2000);
                }

                // Runs the device merge check only when the licence carries a device merge token.
                updateDeviceMerge(appId);
            } else {
                new CheckTask(callback, appId, connectSource, deviceId, forceNotification).execute();
            }
        }
    }

    /**
     * Same as queueCheck but without a deviceId, and with the caller's forceNotification.
     */
    private void queueCheckWithFlag(boolean forced, String connectSource, ResultCallback callback, @NonNull String appId,boolean forceNotification) {
        performCheck(forced, connectSource, callback, appId, null, forceNotification);
    }

    /**
     * Skips empty ids because registerProduct throws on them.
     */
    private void registerAllProducts() {
        for(String product : storage.getProductIds()) {
            if(!TextUtils.isEmpty(product)) {
                registerProduct(product);
            }
        }
    }

    /**
     * Adds appId to the stored ids and removes a "partner.partner.appId" entry and the empty id
     * before saving. It then registers the one receiver again with a filter covering every id.
     * Unregistering first leaves the receiver registered with only the newest filter.
     */
    private void registerProduct(@NonNull String appId){
        if(TextUtils.isEmpty(appId)){
            throw new NotInitializedException("setEventReceiver - appId cannot be null or empty");
        }

        String apiKey= ConnectLoginManager.requireInstance().getPartnerId();
        Set<String> productIds = storage.getProductIds();
        productIds.add(appId);
        String wrongId=apiKey+"."+apiKey+"."+appId;
        productIds.remove(wrongId);
        productIds.remove("");

        storage.saveProductIds(productIds);

        eventFilter = PushBroadcaster.INSTANCE.createIntentFilter(apiKey, appId, productIds);

        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, eventFilter);
    }

    private void updateDeviceMerge(String appId) {
        String deviceMergeToken= getDeviceMergeToken(appId);
        if(deviceMergeToken != null){
            DeviceMerger.getInstance().check(false);
        }
    }

    /**
     * Makes the next check of appId notify listeners once; the flag is then reset to false.
     */
    public void setForceFlag(boolean forceFlag, String appId) {
        forceFlags.put(appId, forceFlag);
    }

    /**
     * A null or empty appId checks every stored product; the same rule applies in
     * checkSubscriptionWithSource.
     */
    public void checkSubscription(boolean force, ResultCallback callback, String appId) {
        checkSubscriptionsInternal(force, null, callback,  appId, false);
    }

    /**
     * Performs a blocking network call on the caller's thread; requestTrial and resetAllLicenses
     * use it.
     */
    public int checkSubscriptionSync(@NonNull String appId) {
        return performSubscriptionCheck(appId, null, null);
    }

    public void checkSubscriptionWithSource(boolean force, String connectSource, ResultCallback callback, String appId) {
        checkSubscriptionsInternal(force, connectSource, callback, appId, false);
    }

    /**
     * Blocking. It returns -158 when PdiBuilder gives null, when no response arrives or when a 200
     * has no body, and the HTTP code when that is not 200. Otherwise it returns 2000 for status 0
     * or a code chosen from the reason.
     */
    public int performSubscriptionCheck(@NonNull String appId, String connectSource, String deviceId){

        JSONObject request = PdiBuilder.getPdi(appId);
        if (request == null) {
            return -158;
        }

        // put replaces any device_id already in the built request. A failure is only logged, and
        // the request goes ahead.
        if(deviceId != null) {
            try {
                request.put("device_id", deviceId);
            } catch (JSONException | NullPointerException e) {
                BDUtils.logDebugError("SubscriptionManager",
                        "Error replacing device_id to connectSource");
            }
        }

        int result = -158;
        BDUtils.logDebugDebug("SubscriptionManager", "ACUM FAC REQUEST DE CHECK_SUBSCRIPTION");

        // With no explicit source, the service id stored in ConnectPreferences is used instead. An
        // empty result sends no service_id.
        String serviceId = connectSource;
        if(TextUtils.isEmpty(connectSource)) {
            serviceId = ConnectPreferences.INSTANCE.getServiceId();
        }

        JSONObject data = new JSONObject();
        try {
            data.put("format", "v4");
        } catch (JSONException e) {
            if (BDUtils.DEBUG) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(serviceId)) {
            try {
                data.put("service_id", serviceId);
            } catch (JSONException e) {
                if (BDUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        BdMelnoRex communicator = new BdMelnoRex();
        BdMelnoRexResponse response = communicator
                .request("connect/subscription", "check", data, request);

        if (response != null) {
            int httpStatusCode = response.getHttpResponseCode();
            if (httpStatusCode != 200) {
                return httpStatusCode;
            } else {
                JSONObject responseBody = response.getResultResponse();
                if (responseBody != null) {
                    // The periodic check is rescheduled and the last check recorded only for a 200
                    // with a body. Failed requests therefore leave the licence stale, and the next
                    // performCheck goes online again.
                    schedulePeriodicCheck();
                    storage.saveLastCheck(appId);
                    if (!TextUtils.isEmpty(connectSource)) {
                        // An explicit source was given, drop the stored service id
                        ConnectPreferences.INSTANCE.clearServiceId();
                    }
                    // Uses the instance connectSource rather than the parameter. buildCheckBody
                    // returns null when no device id is known.
                    new PayloadParser(this.context).parse(this.connectSource, ConnectLoginManager.requireInstance().getAppId(), buildCheckBody(appId), null);
                    // Save for later checks
                    int oldRes = storage.getStatusReason(appId);
                    // A missing status reads as -1 and takes the invalid-subscription branch.
                    int status = responseBody.optInt("status", -1);

                    if (status == 0) {
                        // Subscription exists and is valid
                        storage.saveLicenseData(appId, responseBody.toString());
                        result = 2000;
                    } else {
                        // Subscription is not valid - check the reason
                        String reason = responseBody.optString("reason");
                        long serverTime = responseBody.optLong("server_time");
                        // A missing or zero server_time is not stored, and saveServerTime changes
                        // nothing when no licence is stored yet.
                        if (serverTime != 0) {
                            storage.saveServerTime(appId, serverTime);
                        }

                        // optString gives an empty string for a missing reason, so it reaches the
                        // default and yields 2001, as does any unknown reason.
                        switch (reason) {
                            case "DEVICE_QUOTA_EXCEEDED":
                            case "NO_AVAILABLE_SLOTS":
                                result =  2003;
                                break;
                            case "NO_SUBSCRIPTION":
                                result =  2002;
                                break;
                            case "DUPLICATED_CHECK_REQUEST":
                                result =  2005;
                                break;
                            default:
                                result =  2001;
                        }

                    }
                    // 2001 leaves the stored reason, the ping and the listeners untouched. Other
                    // codes ping on change, save the reason, and notify once if a forceFlag is
                    // pending. For example, stored 2000 and NO_SUBSCRIPTION gives 2002, a ping and
                    // a saved 2002.
                    if (result != 2001) {
                        handleStatusChange(oldRes, result, appId);
                        storage.saveStatusReason(appId, result);
                        if (Boolean.TRUE.equals(forceFlags.get(appId))) {
                            forceFlags.put(appId, false);
                            notifyStatusChanged(appId, result);
                        }
                    }
                }

            }
        }

        return result;
    }

    /**
     * Runs performSubscriptionCheck off the main thread and delivers the result on it.
     */
    private class CheckTask extends AsyncTask<Void, Void, Integer> {

        private final ResultCallback callback;
        private final String appId;
        private final boolean forceFlag;
        private final String deviceId;
        private final String connectSource;

        CheckTask(ResultCallback callback, @NonNull String appId, String connectSource, String deviceId, boolean forceFlag) {
            this.callback = callback;
            this.appId = appId;
            this.connectSource = connectSource;
            this.forceFlag = forceFlag;
            this.deviceId = deviceId;
        }


        @Override
        protected Integer doInBackground(Void... params) {
            return performSubscriptionCheck(appId, connectSource, deviceId);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (callback != null) {
                callback.onStatusCode(result);
            }

            // Listeners are told only when forceNotification was requested, and
            // notifyStatusChanged still skips unchanged values.
            if(forceFlag) {
                notifyStatusChanged(appId, result);
            }

            // Runs even after a failed check; the merge only starts when a token is present.
            updateDeviceMerge(appId);
        }


    }


    /**
     * Checks the status of a subscription online or returns the cached status.
     * Based on the forced flag, it might return a cached result. An online check is done when
     * forced, when no check was done in the last 20 hours or when the server time is expired.
     *
     * Status changes may also be sent to the listeners registered with
     * {@link #addListener(StatusListener)}
     *
     */
    public void checkAllSubscriptions(boolean syncNow, String connectSource, ResultCallback callback,String appId, String deviceId) {
        // An empty appId queues a check for each non-empty stored id with the same callback, so
        // the callback can fire once per product. syncNow becomes the forced flag.
        if (TextUtils.isEmpty(appId)) {
            for (String appId1 : storage.getProductIds()) {
                if (!TextUtils.isEmpty(appId1)) {
                    queueCheck(syncNow, connectSource, callback, appId1, deviceId);
                }
            }
        } else {
            queueCheck(syncNow, connectSource, callback, appId, deviceId);
        }
    }

    /**
     * Erases the license data of all product ids and checks their subscriptions again.
     */
    public void resetAllLicenses() {
        // Blocking: one network check per product on the caller's thread. saveLicenseData(null)
        // also removes the last check and the status reason, so a failed check leaves the default
        // 2004, which is then reported to listeners if it differs from the cached value.
        Set<String> productIds = storage.getProductIds();
        for (String appId : productIds) {
            if(TextUtils.isEmpty(appId)) {
                continue;
            }
            storage.saveLicenseData(appId, null);
            checkSubscriptionSync(appId);
            int res = storage.getStatusReason(appId);
            notifyStatusChanged(appId, res);
        }
    }

    /**
     * Same fan-out as checkAllSubscriptions but without a deviceId, and with the caller's
     * forceNotification passed on.
     */
    private void checkSubscriptionsInternal(boolean syncNow, String connectSource, ResultCallback callback, String appId,boolean forceNotification) {
        if (TextUtils.isEmpty(appId)) {
            for (String appId1 : storage.getProductIds()) {
                if (!TextUtils.isEmpty(appId1)) {
                    queueCheckWithFlag(syncNow, connectSource, callback, appId1, forceNotification);
                }
            }
        } else {
            queueCheckWithFlag(syncNow, connectSource, callback, appId, forceNotification);
        }
    }

    /**
     * Unregister a listener (see {@link #addListener(StatusListener)}).
     * @param listener  An implementation of {@link StatusListener}. Obviously, to be able to remove
     *                  a listener, your app should already have a member variable referencing it.
     */
    synchronized public void removeListener(StatusListener listener) {
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Iterates over a copy of the stored ids. It removes licence data, last check and reason for
     * each id but keeps the id list itself.
     */
    private void clearAllLicenses() {
        Set<String> tempIds = new HashSet<>(storage.getProductIds());
        for(String appId : tempIds) {
            storage.saveLicenseData(appId, null);
        }
    }


    /**
     * clearAll also removes the stored product ids, so only later registerProduct calls add
     * products back. Listeners must be added again after this.
     */
    private void resetState() {
        if(!listeners.isEmpty()) {
            listeners.clear();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
        storage.clearAll();
        lastResults.clear();
    }

    public int getLicenseFlags(String appID) {
        SubscriptionInfo2 subscription = storage.getLicense2(appID);
        return subscription.getActiveSlots();
    }

    /** The product ids this manager checks: the same set as getAllProductIds. */
    public Set<String> getAppIds() {
        return getAllProductIds();
    }

    /** True when the stored licence of appId carries its subscription level. */
    public boolean isSubscriptionLevelAvailable(String appId) {
        return getActivationCode(appId) != null;
    }

    /**
     * True once the manager is initialized and a product's licence carries a device merge token,
     * the same condition under which a check runs the device merge.
     */
    public static boolean isDeviceMergeSupported() {
        if (!isInitialized()) return false;
        for (String appId : getInstance().getAllProductIds()) {
            if (getInstance().getDeviceMergeToken(appId) != null) return true;
        }
        return false;
    }

    public Set<String> getAllProductIds() {
        return storage.getProductIds();
    }

    /**
     * Without metadata, Integer.MIN_VALUE is widened to long as the sentinel; getLicenseExpiry
     * does the same.
     */
    public long getLicenseStartTime(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        SubscriptionInfo2.SubscriptionMetadata metadata = subscription.getMetadata();
        return metadata == null ? Integer.MIN_VALUE : metadata.autoRenewChangeTs;
    }

    public Boolean getAutoRenew(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        SubscriptionInfo2.SubscriptionMetadata metadata = subscription.getMetadata();
        return metadata == null ? null : metadata.autoRenew;
    }

    /**
     * Without metadata this returns Integer.MIN_VALUE.
     */
    public int getLicenseType(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getMetadata() == null ? Integer.MIN_VALUE : subscription.getMetadata().billingCycle;
    }

    public long getLicenseExpiry(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getMetadata() == null ? Integer.MIN_VALUE : subscription.getMetadata().billingDate;
    }

    public String getLicenseSku(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        SubscriptionInfo2.SubscriptionMetadata metadata = subscription.getMetadata();
        return metadata == null ? null : metadata.billingPeriod;
    }

    public String getLicenseHolder(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getBundleFriendlyName();
    }

    public String getDeviceMergeToken(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getBundleId();
    }

    public String getLicenseSource(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getCommercialId();
    }

    /**
     * Returns null when no device id is known or JSON fails. putOpt skips null values, so a null
     * appId leaves app_id out.
     */
    private JSONObject buildCheckBody(@NonNull String appId) {
        String deviceId = ConnectHelper.getDeviceId();
        if (deviceId == null) {
            return null;
        }
        try {
            JSONObject body = new JSONObject();
            body.putOpt("device_id", deviceId);
            body.putOpt("app_id", appId);
            return body;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getLicenseVersion(String appId) {
        SubscriptionInfo2 subscription = storage.getLicense2(appId);
        return subscription.getCountable();
    }

    /**
     * Clears licence data and stops the periodic check and push receiver, but keeps listeners,
     * product ids and lastResults. The next performCheck registers the receiver again through
     * registerProduct.
     */
    @Subscribe()
    public void onInvalidCredentials(Events.InvalidCredentials event) {
        BDUtils.logDebugDebug("EVENTBUS", "SubscriptionManager received Invalid Credentials event with reason: " + event.getReason());

        clearAllLicenses();
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.bd.connect.subscription.action.CHECK_SUBSCRIPTION");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
    }

    /**
     * Cancels the periodic check, clears licences and the stored service id, then resetState wipes
     * all subscription preferences, listeners and cached results.
     */
    @Subscribe()
    public void onLogout(Events.Logout logout) {
        BDUtils.logDebugDebug("EVENTBUS", "SubscriptionManager received Logout event");
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.bd.connect.subscription.action.CHECK_SUBSCRIPTION");
        clearAllLicenses();
        ConnectPreferences.INSTANCE.clearServiceId();
        resetState();
    }
}
