package app.events2;

import app.errors.ExceptionReporter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Each id is grouped by its high byte: 0x01xx globals, 0x02xx notifications, 0x07xx permissions,
 * and so on. Ids must be unique, since intIdToString keys its map by id and a repeat would
 * overwrite the earlier name.
 */
public enum EventType {
    LMB_UNKNOWN(0x0001),

    // globals (internal & external)
    LMB_GLOBAL_APP_INSTALL(0x0100),
    /**
     * Stored init-state entries are fetched by getIntId, so renumbering a constant stops it
     * matching entries already stored under the old number.
     */
    LMB_GLOBAL_APP_UPDATE(0x0101),
    LMB_GLOBAL_APP_UNINSTALL(0x0102),
    LMB_GLOBAL_SCREEN_TOGGLE(0x0103),
    LMB_GLOBAL_CONN_CHANGE(0x0104),
    LMB_GLOBAL_DEVICE_BOOT(0x0105),
    LMB_GLOBAL_NOTIFICATION(0x0106),
    LMB_GLOBAL_TIME_CHANGED(0x0107),
    LMB_GLOBAL_LANGUAGE_CHANGED(0x0108),
    LMB_GLOBAL_LAMBADA_INIT(0x0109),

    // notifications (statusbar)
    LMB_NOTIF_CREDENTIALS_PROMPT(0x0200),
    LMB_NOTIF_URL(0x0201),
    LMB_NOTIF_QUICK_REMOVE(0x0202),
    LMB_NOTIF_FOREGROUND(0x0203),
    LMB_NOTIF_OVERLAY(0x0204),
    LMB_NOTIF_DOWNLOAD_COMPLETE(0x0205),
    LMB_NOTIF_ALERTING(0x0206),

    // usb events
    LMB_USB_DEVICE(0x0300),
    LMB_USB_ACCESSORY(0x0301),
    LMB_USB_STATE(0x0302),

    // sms split events
    LMB_SMS_RECEIVED(0x0400),
    LMB_SMS_SENT(0x0401),

    // device state changes
    LMB_DSTATE_BATTERY(0x0500),
    LMB_DSTATE_PLAYPROTECT(0x0501),
    LMB_DSTATE_ADB(0x0502),
    LMB_DSTATE_AIRPLANE_MODE(0x0503),
    LMB_DSTATE_BLUETOOTH(0x0504),
    LMB_DSTATE_USB_MSTORAGE(0x0505),
    LMB_DSTATE_CAMERA(0x0506),

    // filesystem
    LMB_FS_SDCARD(0x0600),

    // permission changes
    LMB_PERM_DEV_ADMIN(0x0700),
    LMB_PERM_ACCESSIBILITY(0x0701),
    LMB_PERM_OVERLAY(0x0702),
    LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS(0x703),
    LMB_PERM_DEFAULT_KEYBOARD(0x704),
    LMB_PERM_DEFAULT_SMS(0x705),
    LMB_PERM_DEFAULT_LAUNCHER(0x706),
    LMB_PERM_NOTIFICATION_ACCESS(0x707),
    LMB_PERM_MANAGED_PROVISIONING(0x708),
    LMB_PERM_DEVICE_OWNER(0x709),
    LMB_PERM_APP(0x70a),
    LMB_PERM_USER_PROFILE(0x70b),
    LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES(0x70c),
    LMB_PERM_MODIFY_SYSTEM_SETTINGS(0x70d),
    LMB_PERM_DEFAULT_PHONE(0x70e),
    LMB_PERM_DEFAULT_BROWSER(0x70f),
    LMB_PERM_DEV_ADMIN_TOGGLES(0x710),

    // app-specific events
    LMB_APP_PROC_STARTED(0x0800),
    LMB_APP_LABEL_CHANGED(0x0801),
    LMB_APP_ICON_CHANGED(0x0802),
    LMB_APP_HIDDEN_APP(0x0803),
    LMB_APP_REMOTE_SESSION_START(0x0804),
    LMB_APP_REMOTE_SESSION_END(0x0805),

    // general accessibility
    LMB_ACC_FOREGROUND_CHANGE(0x0900),

    // webviews
    LMB_ACC_SCREEN_RECORD_REQUEST(0x0901),
    LMB_ACC_WEBVIEW_LAUNCHED(0x0902),
    LMB_ACC_LOGIN(0x0903),
    LMB_ACC_EULA(0x0904),
    LMB_ACC_PAYMENT(0x0905),
    LMB_ACC_OVERLAY(0x0906),
    LMB_ACC_ADVERTISEMENT(0x0907),
    LMB_ACC_ALERT(0x0908),

    // alerts
    LMB_ACC_ALERT_CREDENTIALS_PROMPT(0x0909),
    LMB_ACC_ALERT_PREMIUM_SMS(0x090A),
    LMB_ACC_ACTIVITY_OBSCURE(0x090B),
    LMB_ACC_UNINSTALL_PROMPT(0x090C),
    LMB_ACC_PERMISSION_PROMPT(0x090D),
    LMB_ACC_DEVICE_ADMIN_PROMPT(0x090E),
    LMB_ACC_KEY_PRESS(0x090F),
    LMB_ACC_SETTINGS_PAGE(0x0910),
    LMB_ACC_UNINSTALL_DEVICE_ADMIN_PROMPT(0x0911),
    LMB_ACC_TOAST(0x0912),
    LMB_ACC_POSSIBLE_LOGIN(0x0913),
    LMB_ACC_SETTINGS_PAGE_KICK(0x0914),
    LMB_ACC_PERMISSION_HIJACK(0x0915),
    LMB_ACC_RESTRICTED_SETTING_DIALOG(0x0916),

    // falx scans
    LMB_FALX_INFECTED_SCAN(0xa00),
    LMB_FALX_MULTIPLE_INFECTED(0xa01),

    // gplay alerts
    LMB_GPLAY_ALERT(0xb00);

    private EventType(int instanceId) {
        this.intId = instanceId;
    }

    private int intId;
    private final static HashMap<Integer, String> eventsMap = new HashMap<>();
    private final static Object eventsMapLock = new Object();

    /**
     * The map is filled lazily on the first call, under the lock, from values(). An id with no
     * constant returns null.
     */
    public static String intIdToString(int id) {
        synchronized (eventsMapLock) {
            if (0 == eventsMap.size()) {
                for (EventType t : EventType.values()) {
                    eventsMap.put(t.getIntId(), t.name());
                }
            }
            return eventsMap.get(id);
        }
    }

    public int getIntId() {
        return intId;
    }

    /**
     * Names that match no constant are reported and skipped, so the result can be smaller than the
     * input. An empty input gives an empty set.
     */
    public static Set<EventType> stringIdSetToIdSet(Set<String> ids) {
        Set<EventType> mappedIds = new HashSet<>();
        for (String id : ids) {
            try {
                mappedIds.add(EventType.valueOf(id));
            } catch (Exception e) {
                ExceptionReporter.getInstance().handleException(e);
            }
        }

        return mappedIds;
    }
}
