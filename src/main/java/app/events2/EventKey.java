package app.events2;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;

/**
 * The keys of an event's JSON data. Each key has the JSON name it is stored under
 * ({@link #getExtraName()}) and the type of value it takes ({@link #valueMatchesType(Object)}).
 * The name is the constant's name without its type prefix, in lower case; where two constants
 * would share a name, the integer one is suffixed ("action_code", "ui_strings_count").
 * Names are stored in event caches and sent to the cloud, so renaming one breaks stored data.
 */
public enum EventKey {
    // string values
    STRING_ACCESSIBILITY_LABEL(ValueType.STRING, "accessibility_label"),
    STRING_ACTION(ValueType.STRING, "action"),
    STRING_APP(ValueType.STRING, "app"),
    STRING_APPLICATION_LABEL(ValueType.STRING, "application_label"),
    STRING_BUTTON_TEXT(ValueType.STRING, "button_text"),
    STRING_CAMERA_ID(ValueType.STRING, "camera_id"),
    STRING_CHANNEL_ID(ValueType.STRING, "channel_id"),
    STRING_CLASS_NAME(ValueType.STRING, "class_name"),
    STRING_DATE(ValueType.STRING, "date"),
    STRING_DESCRIPTION(ValueType.STRING, "description"),
    STRING_DEX_MD5(ValueType.STRING, "dex_md5"),
    STRING_EXPLANATION(ValueType.STRING, "explanation"),
    STRING_FALX_APK_PATH(ValueType.STRING, "falx_apk_path"),
    STRING_FALX_SCAN_MESSAGE(ValueType.STRING, "falx_scan_message"),
    STRING_FILE_EXTENSION(ValueType.STRING, "file_extension"),
    STRING_FILE_PATH(ValueType.STRING, "file_path"),
    STRING_FOREGROUND_PACKAGE(ValueType.STRING, "foreground_package"),
    STRING_INSTALL_SOURCE(ValueType.STRING, "install_source"),
    STRING_INSTALL_SOURCE_LEGACY(ValueType.STRING, "install_source_legacy"),
    STRING_INSTALL_SOURCE_MD5(ValueType.STRING, "install_source_md5"),
    STRING_INSTALL_SOURCE_MD5_LEGACY(ValueType.STRING, "install_source_md5_legacy"),
    STRING_LABEL(ValueType.STRING, "label"),
    STRING_MD5(ValueType.STRING, "md5"),
    STRING_MESSAGE(ValueType.STRING, "message"),
    STRING_MOUNT_POINT(ValueType.STRING, "mount_point"),
    STRING_NEW_VALUE(ValueType.STRING, "new_value"),
    STRING_OLD_VALUE(ValueType.STRING, "old_value"),
    STRING_ORIGINAL_INSTALL_SOURCE(ValueType.STRING, "original_install_source"),
    STRING_PACKAGE_NAME(ValueType.STRING, "package_name"),
    STRING_PERMISSION(ValueType.STRING, "permission"),
    STRING_PREVIOUS_FOREGROUND_PACKAGE_MD5(ValueType.STRING, "previous_foreground_package_md5"),
    STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME(ValueType.STRING, "previous_foreground_package_name"),
    STRING_PROCESS_ID(ValueType.STRING, "process_id"),
    STRING_PROCESS_NAME(ValueType.STRING, "process_name"),
    STRING_REMOTE_SESSION_ID(ValueType.STRING, "remote_session_id"),
    STRING_SMS_ADDRESS_COUNTRY_CODE(ValueType.STRING, "sms_address_country_code"),
    STRING_SMS_CARRIER_ID(ValueType.STRING, "sms_carrier_id"),
    STRING_SMS_CARRIER_NAME(ValueType.STRING, "sms_carrier_name"),
    STRING_TEXT(ValueType.STRING, "text"),
    STRING_TITLE(ValueType.STRING, "title"),
    STRING_TRANSITION_FROM(ValueType.STRING, "transition_from"),
    STRING_TYPE(ValueType.STRING, "type"),
    STRING_USB_MANUFACTURER(ValueType.STRING, "usb_manufacturer"),
    STRING_USB_MODEL(ValueType.STRING, "usb_model"),
    STRING_UUID(ValueType.STRING, "uuid"),
    STRING_VER_NAME(ValueType.STRING, "ver_name"),

    // integer values
    INTEGER_ACCESSIBILITY_WINDOW_TYPE(ValueType.INTEGER, "accessibility_window_type"),
    INTEGER_ACTION(ValueType.INTEGER, "action_code"),
    INTEGER_CAPABILITIES(ValueType.INTEGER, "capabilities"),
    INTEGER_EVENT_TYPES(ValueType.INTEGER, "event_types"),
    INTEGER_FALX_SCAN_CODE(ValueType.INTEGER, "falx_scan_code"),
    INTEGER_FEEDBACK_TYPE(ValueType.INTEGER, "feedback_type"),
    INTEGER_FILE_EVENT(ValueType.INTEGER, "file_event"),
    INTEGER_FLAGS(ValueType.INTEGER, "flags"),
    INTEGER_ID(ValueType.INTEGER, "id"),
    INTEGER_KEY(ValueType.INTEGER, "key"),
    INTEGER_POLICIES(ValueType.INTEGER, "policies"),
    INTEGER_SMS_ADDRESS_LENGTH(ValueType.INTEGER, "sms_address_length"),
    INTEGER_SMS_BODY_LENGTH(ValueType.INTEGER, "sms_body_length"),
    INTEGER_SMS_BODY_WORD_COUNT(ValueType.INTEGER, "sms_body_word_count"),
    INTEGER_SOURCE(ValueType.INTEGER, "source"),
    INTEGER_STATE(ValueType.INTEGER, "state"),
    INTEGER_STATUS(ValueType.INTEGER, "status"),
    INTEGER_TEXT_LENGTH(ValueType.INTEGER, "text_length"),
    INTEGER_TEXT_WORD_COUNT(ValueType.INTEGER, "text_word_count"),
    INTEGER_TITLE_LENGTH(ValueType.INTEGER, "title_length"),
    INTEGER_TITLE_WORD_COUNT(ValueType.INTEGER, "title_word_count"),
    INTEGER_TOGGLES_COUNT(ValueType.INTEGER, "toggles_count"),
    INTEGER_TYPE(ValueType.INTEGER, "type_code"),
    INTEGER_UI_BUTTONS(ValueType.INTEGER, "ui_buttons"),
    INTEGER_UI_CHECKBOXES(ValueType.INTEGER, "ui_checkboxes"),
    INTEGER_UI_EMAIL_FIELDS(ValueType.INTEGER, "ui_email_fields"),
    INTEGER_UI_INPUT_FIELDS(ValueType.INTEGER, "ui_input_fields"),
    INTEGER_UI_KEYWORDS(ValueType.INTEGER, "ui_keywords"),
    INTEGER_UI_LINKS(ValueType.INTEGER, "ui_links"),
    INTEGER_UI_PASSWORD_FIELDS(ValueType.INTEGER, "ui_password_fields"),
    INTEGER_UI_PHONE_FIELDS(ValueType.INTEGER, "ui_phone_fields"),
    INTEGER_UI_RESOURCES(ValueType.INTEGER, "ui_resources_count"),
    INTEGER_UI_STRINGS(ValueType.INTEGER, "ui_strings_count"),
    INTEGER_UNINSTALL_PROMPT_COUNT(ValueType.INTEGER, "uninstall_prompt_count"),
    INTEGER_USB_INTERFACE_CLASS(ValueType.INTEGER, "usb_interface_class"),
    INTEGER_USER_PROFILE_HASH(ValueType.INTEGER, "user_profile_hash"),
    INTEGER_VER_CODE(ValueType.INTEGER, "ver_code"),
    INTEGER_VIEW_HEIGHT(ValueType.INTEGER, "view_height"),
    INTEGER_VIEW_WIDTH(ValueType.INTEGER, "view_width"),
    SAMPLES_COUNT(ValueType.INTEGER, "samples_count"),

    // long values
    LONG_BOOT(ValueType.LONG, "boot"),
    LONG_DELAY(ValueType.LONG, "delay"),
    LONG_FILE_OPEN_TIME(ValueType.LONG, "file_open_time"),
    LONG_FIRST_RUN_TIME(ValueType.LONG, "first_run_time"),
    LONG_HASH_DISTANCE(ValueType.LONG, "hash_distance"),
    LONG_INSTALL_AGE(ValueType.LONG, "install_age"),
    LONG_INSTALL_TIME(ValueType.LONG, "install_time"),
    LONG_LAST_CHANGE_REAL_TIME(ValueType.LONG, "last_change_real_time"),
    LONG_ORIGINAL_INSTALL_BOOT_COUNT(ValueType.LONG, "original_install_boot_count"),
    LONG_ORIGINAL_INSTALL_REAL_TIME(ValueType.LONG, "original_install_real_time"),
    LONG_PREVIOUS_FOREGROUND_PACKAGE_REAL_TIME(ValueType.LONG, "previous_foreground_package_real_time"),
    LONG_REAL_TIME(ValueType.LONG, "real_time"),
    LONG_SMS_BODY_MINHASH_CRC(ValueType.LONG, "sms_body_minhash_crc"),
    LONG_TEXT_CRC(ValueType.LONG, "text_crc"),
    LONG_TIME(ValueType.LONG, "time"),
    LONG_TIMESTAMP(ValueType.LONG, "timestamp"),
    LONG_TIME_AFTER(ValueType.LONG, "time_after"),
    LONG_TIME_BEFORE(ValueType.LONG, "time_before"),
    LONG_TIME_IN_CLEAN_STATE(ValueType.LONG, "time_in_clean_state"),
    LONG_TIME_SINCE_CURRENT_APP_ENTERED_FOREGROUND(ValueType.LONG, "time_since_current_app_entered_foreground"),
    LONG_TIME_SINCE_LAST_FOREGROUND(ValueType.LONG, "time_since_last_foreground"),
    LONG_TIME_SINCE_LAST_INSTALL_FROM_UNKNOWN_SOURCES_PROMPT(ValueType.LONG, "time_since_last_install_from_unknown_sources_prompt"),
    LONG_TIME_SINCE_NOTIF_DISMISS(ValueType.LONG, "time_since_notif_dismiss"),
    LONG_TIME_SINCE_SCREEN_OFF(ValueType.LONG, "time_since_screen_off"),
    LONG_TIME_SINCE_UNLOCK(ValueType.LONG, "time_since_unlock"),
    LONG_TITLE_CRC(ValueType.LONG, "title_crc"),
    LONG_UPDATE_AGE(ValueType.LONG, "update_age"),
    LONG_UPDATE_TIME(ValueType.LONG, "update_time"),
    TIME_DIFF(ValueType.LONG, "time_diff"),

    // boolean values
    BOOLEAN_APP_PKN_CONFLICT(ValueType.BOOLEAN, "app_pkn_conflict"),
    BOOLEAN_APP_WHITELISTED(ValueType.BOOLEAN, "app_whitelisted"),
    BOOLEAN_HAS_ACCESSIBILITY_ENABLED(ValueType.BOOLEAN, "has_accessibility_enabled"),
    BOOLEAN_HAS_DEVICE_ADMIN_ENABLED(ValueType.BOOLEAN, "has_device_admin_enabled"),
    BOOLEAN_HAS_LAUNCHER_ACTIVITY(ValueType.BOOLEAN, "has_launcher_activity"),
    BOOLEAN_HAS_OVERLAY_PERM_ENABLED(ValueType.BOOLEAN, "has_overlay_perm_enabled"),
    BOOLEAN_INIT_STATE(ValueType.BOOLEAN, "init_state"),
    BOOLEAN_IS_APP_INSTALLED(ValueType.BOOLEAN, "is_app_installed"),
    BOOLEAN_IS_DEFAULT_LAUNCHER(ValueType.BOOLEAN, "is_default_launcher"),
    BOOLEAN_IS_DEFAULT_SMS_APP(ValueType.BOOLEAN, "is_default_sms_app"),
    BOOLEAN_IS_OVERLAY(ValueType.BOOLEAN, "is_overlay"),
    BOOLEAN_IS_SCREEN_ON(ValueType.BOOLEAN, "is_screen_on"),
    BOOLEAN_IS_UPDATE(ValueType.BOOLEAN, "is_update"),
    BOOLEAN_MISSING_INFO(ValueType.BOOLEAN, "missing_info"),
    BOOLEAN_PACKAGE_DISABLED(ValueType.BOOLEAN, "package_disabled"),
    BOOLEAN_PERMISSION_GRANTED(ValueType.BOOLEAN, "permission_granted"),
    BOOLEAN_PREVIOUS_APP_DEFAULT_LAUNCHER(ValueType.BOOLEAN, "previous_app_default_launcher"),
    BOOLEAN_QUICKLY_DISAPPEARED(ValueType.BOOLEAN, "quickly_disappeared"),
    BOOLEAN_SMS_ADDRESS_HAS_ALPHA(ValueType.BOOLEAN, "sms_address_has_alpha"),
    BOOLEAN_STRANDHOGG_OCCURED(ValueType.BOOLEAN, "strandhogg_occured"),
    BOOLEAN_SYSTEM_APP(ValueType.BOOLEAN, "system_app"),
    BOOLEAN_TIME_AUTO(ValueType.BOOLEAN, "time_auto"),
    BOOLEAN_USB_ACCESSORY(ValueType.BOOLEAN, "usb_accessory"),
    BOOLEAN_USB_ADB(ValueType.BOOLEAN, "usb_adb"),
    BOOLEAN_USB_AUDIO_SOURCE(ValueType.BOOLEAN, "usb_audio_source"),
    BOOLEAN_USB_CONFIGURED(ValueType.BOOLEAN, "usb_configured"),
    BOOLEAN_USB_CONFIG_CHANGED(ValueType.BOOLEAN, "usb_config_changed"),
    BOOLEAN_USB_CONNECTED(ValueType.BOOLEAN, "usb_connected"),
    BOOLEAN_USB_CONN_GADGET(ValueType.BOOLEAN, "usb_conn_gadget"),
    BOOLEAN_USB_HOST_CONNECTED(ValueType.BOOLEAN, "usb_host_connected"),
    BOOLEAN_USB_MIDI(ValueType.BOOLEAN, "usb_midi"),
    BOOLEAN_USB_MTP(ValueType.BOOLEAN, "usb_mtp"),
    BOOLEAN_USB_NCM(ValueType.BOOLEAN, "usb_ncm"),
    BOOLEAN_USB_PTP(ValueType.BOOLEAN, "usb_ptp"),
    BOOLEAN_USB_RNDIS(ValueType.BOOLEAN, "usb_rndis"),
    BOOLEAN_USB_UNLOCKED(ValueType.BOOLEAN, "usb_unlocked"),

    // array values
    ARRAY_ACTIVITIES(ValueType.ARRAY, "activities"),
    ARRAY_ACTIVITY_ALIASES(ValueType.ARRAY, "activity_aliases"),
    ARRAY_ADDED_COMPONENTS(ValueType.ARRAY, "added_components"),
    ARRAY_APP_DISABLED_ACTIVITIES(ValueType.ARRAY, "app_disabled_activities"),
    ARRAY_APP_DISABLED_ALIASES(ValueType.ARRAY, "app_disabled_aliases"),
    ARRAY_APP_DISABLED_COMPONENTS(ValueType.ARRAY, "app_disabled_components"),
    ARRAY_CERTIFICATES(ValueType.ARRAY, "certificates"),
    ARRAY_KEYWORDS(ValueType.ARRAY, "keywords"),
    ARRAY_LAST_FOREGROUND_PACKAGES(ValueType.ARRAY, "last_foreground_packages"),
    ARRAY_MD5S(ValueType.ARRAY, "md5s"),
    ARRAY_OTHER_ACCESSIBILITY_SERVICES(ValueType.ARRAY, "other_accessibility_services"),
    ARRAY_PERMISSIONS(ValueType.ARRAY, "permissions"),
    ARRAY_POSSIBLE_PACKAGE_NAMES(ValueType.ARRAY, "possible_package_names"),
    ARRAY_PREVIOUS_FOREGROUND_PACKAGE_CERT(ValueType.ARRAY, "previous_foreground_package_cert"),
    ARRAY_REMOVED_COMPONENTS(ValueType.ARRAY, "removed_components"),
    ARRAY_SERVICES(ValueType.ARRAY, "services"),
    ARRAY_SMS_BODY_MINHASH(ValueType.ARRAY, "sms_body_minhash"),
    ARRAY_SMS_SENDER_APPS(ValueType.ARRAY, "sms_sender_apps"),
    ARRAY_STRANDHOGG_PERMISSIONS(ValueType.ARRAY, "strandhogg_permissions"),
    ARRAY_UI_BUTTONS_TEXT(ValueType.ARRAY, "ui_buttons_text"),
    ARRAY_UI_RESOURCES(ValueType.ARRAY, "ui_resources"),
    ARRAY_UI_STRINGS(ValueType.ARRAY, "ui_strings"),
    ARRAY_URLS(ValueType.ARRAY, "urls"),

    // json values
    JSON_EXTRAS(ValueType.JSON, "extras");

    /** The Java type a key's value must have. */
    enum ValueType {
        STRING, INTEGER, LONG, BOOLEAN, ARRAY, JSON
    }

    private final ValueType valueType;
    private final String extraName;

    EventKey(ValueType valueType, String extraName) {
        this.valueType = valueType;
        this.extraName = extraName;
    }

    /** The name this key is stored under in the event JSON. */
    @NonNull
    public String getExtraName() {
        return extraName;
    }

    /**
     * True when value has this key's type. Null never matches. A LONG key also takes an Integer
     * (an int passed for a long value); an ARRAY key takes a JSONArray, a Collection or a Java
     * array.
     */
    public boolean valueMatchesType(Object value) {
        if (value == null) {
            return false;
        }
        switch (valueType) {
            case STRING:
                return value instanceof CharSequence;
            case INTEGER:
                return value instanceof Integer || value instanceof Short || value instanceof Byte;
            case LONG:
                return value instanceof Long || value instanceof Integer;
            case BOOLEAN:
                return value instanceof Boolean;
            case ARRAY:
                return value instanceof JSONArray || value instanceof Collection
                        || value.getClass().isArray();
            case JSON:
                return value instanceof JSONObject;
            default:
                return false;
        }
    }
}
