/*
 * Reports USB device and accessory attach/detach broadcasts and USB_STATE broadcasts as three
 * event types. onSessionEnd loads a preferences file and registers UsbReceiver on a dedicated
 * HandlerThread; onSessionStart unregisters it and quits the looper. A device yields one event per
 * interface, and an accessory yields a single event. A USB state is built from the boolean extras
 * named by usbExtraFields. It is dispatched only when its hash differs from the saved hash and it
 * is not matched by lastUsbState within retryIntervalMillis.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

public class UsbSensor extends BaseFeature {
    public final ExceptionReporter errorReporter; { errorReporter = ExceptionReporter.getInstance(); }
    public final LmbLogger logger; { logger = LmbLogger.getInstance(); }
    public final String logTag = logger.getTag(this);
    /**
     * Window in milliseconds passed to isWithinWindow when suppressing repeated states.
     */
    public final long retryIntervalMillis = 2000L;
    /**
     * Keys whose extra names are read from USB_STATE broadcasts as booleans.
     */
    public final Set<EventKey> usbExtraFields;
    /**
     * Null until onSessionEnd; while null, every USB state is dispatched without deduplication.
     */
    public SharedPreferences preferences;
    /**
     * Last dispatched state with BOOLEAN_USB_CONFIGURED inverted, or null.
     */
    public AppSnapshot lastUsbState = null;
    public static UsbSensor instance;

    public Looper handlerLooper;
    public UsbReceiver usbReceiver;

    public UsbSensor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_USB_DEVICE,
                EventType.LMB_USB_ACCESSORY,
                EventType.LMB_USB_STATE)));
        usbExtraFields = new HashSet<>(
                Arrays.asList(
                        EventKey.BOOLEAN_USB_HOST_CONNECTED,
                        EventKey.BOOLEAN_USB_CONNECTED,
                        EventKey.BOOLEAN_USB_UNLOCKED,
                        EventKey.BOOLEAN_USB_CONFIGURED,
                        EventKey.BOOLEAN_USB_CONFIG_CHANGED,
                        EventKey.BOOLEAN_USB_ADB,
                        EventKey.BOOLEAN_USB_MTP,
                        EventKey.BOOLEAN_USB_CONN_GADGET,
                        EventKey.BOOLEAN_USB_ACCESSORY,
                        EventKey.BOOLEAN_USB_AUDIO_SOURCE,
                        EventKey.BOOLEAN_USB_RNDIS,
                        EventKey.BOOLEAN_USB_PTP,
                        EventKey.BOOLEAN_USB_NCM,
                        EventKey.BOOLEAN_USB_MIDI
                )
        );
    }

    @NonNull
    public static synchronized UsbSensor getInstance() {
        if (instance == null) instance = new UsbSensor();
        return instance;
    }

    @Override
    public void onSessionStart(
            AppContext appContext) {
        try {
            // A failure here is logged and reported, and teardown continues.
            appContext.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            logger.error(logTag,"Failed unregistering usbReceiver: " + e.getMessage());
            errorReporter.handleException(e);
        }
        usbReceiver = null;
        if (handlerLooper != null) handlerLooper.quit();
        handlerLooper = null;
    }

    @Override
    public synchronized void onSessionEnd(
            AppContext appContext) {
        // Holds the hash of the last dispatched USB state under "USB_STATE".
        preferences = appContext.getPreferences("LAMBADA_USB_STATE_SHARED_PREFERENCES");
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction("android.hardware.usb.action.USB_STATE");
        usbReceiver = new UsbReceiver();
        HandlerThread thread = new HandlerThread("LAMBADA_UNTRUSTED_WIFI_SENSOR_HANDLER_THREAD");
        thread.start();
        handlerLooper = thread.getLooper();
        Handler handler = new Handler(handlerLooper);
        appContext.registerCompatReceiverWithPermission(
                usbReceiver, filter,null, handler);
    }

    public class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bootstrap.start(context);
            AppContext appContext = AppContext.requireInstance();
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ||
                    UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice devices = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (devices != null) {
                    String manufacturerName = devices.getManufacturerName();
                    String productName = devices.getProductName();
                    // One event per interface of the device.
                    for (int i = 0, n = devices.getInterfaceCount(); i < n; i++) {
                        int interfaceClass = devices.getInterface(i).getInterfaceClass();
                        dispatchEvent(new AppSnapshot(EventType.LMB_USB_DEVICE, null)
                                .putValue(EventKey.INTEGER_USB_INTERFACE_CLASS,
                                        interfaceClass)
                                .putValue(EventKey.STRING_ACTION, action)
                                .putValue(EventKey.STRING_USB_MANUFACTURER, manufacturerName)
                                .putValue(EventKey.STRING_USB_MODEL, productName));
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action) ||
                    UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null) {
                    dispatchEvent(new AppSnapshot(EventType.LMB_USB_ACCESSORY, null)
                            .putValue(EventKey.STRING_ACTION, action)
                            .putValue(EventKey.STRING_USB_MANUFACTURER, accessory.getManufacturer())
                            .putValue(EventKey.STRING_USB_MODEL, accessory.getModel()));
                }
            } else if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                AppSnapshot usbState = new AppSnapshot(EventType.LMB_USB_STATE, null);
                BaseBundle extras = intent.getExtras();
                if (extras != null) {
                    for (EventKey eventKey : usbExtraFields) {
                        Boolean eventValue;
                        try {
                            // A missing extra gives null and is skipped; a non-Boolean value
                            // throws ClassCastException, which is reported before the key is
                            // skipped.
                            eventValue =
                                    (Boolean) extras.get(eventKey.getExtraName());
                        } catch (Exception e) {
                            errorReporter.handleException(e);
                            continue;
                        }
                        if (eventValue == null) continue;
                        usbState.putValue(eventKey, eventValue);
                    }
                    // The state hash is persisted so unchanged states are not reported again.
                    int hash = usbState.hashCode();
                    if (preferences == null) dispatchEvent(usbState);
                    else if (
                            hash != preferences.getInt("USB_STATE",0)) {
                        // The state is suppressed only when lastUsbState exists, isWithinWindow
                        // holds for retryIntervalMillis and isSameAs holds.
                        if (lastUsbState == null ||
                                !lastUsbState.isWithinWindow(usbState, retryIntervalMillis) ||
                                !usbState.isSameAs(appContext, lastUsbState)) {
                            dispatchEvent(usbState);
                            // The hash is saved only after a dispatch.
                            preferences.edit().putInt("USB_STATE", hash).apply();
                            String cfg = EventKey.BOOLEAN_USB_CONFIGURED.getExtraName();
                            // lastUsbState takes the putValue result, with BOOLEAN_USB_CONFIGURED
                            // set to the opposite of the extra: a broadcast with true stores
                            // false. Without that extra it is cleared, so the next new hash
                            // dispatches without the window check.
                            if (extras.keySet().contains(cfg)) {
                                lastUsbState = usbState.putValue(
                                        EventKey.BOOLEAN_USB_CONFIGURED, !extras.getBoolean(cfg));
                            } else lastUsbState = null;
                        }
                    }
                }
            }
        }
    }
}
