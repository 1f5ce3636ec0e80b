/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, one pair per
 * setting. Each public accessor passes a key to a private put or get helper. That helper fetches
 * the default preferences through the App.get() context on every call and writes with a
 * synchronous commit. Keys come either from literal "pref." strings or from resource strings. A
 * resource key is loaded into its public static PREF_KEY_ field the first time either accessor of
 * its pair runs, so the setter and getter share one cached key. Missing entries read back as null,
 * false, 0, 0L or 0.0f, depending on type.
 */
package me.openlight.shhy.common.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.openlight.shhy.App;
import me.openlight.shhy.R;

/**
 * Every member is static, and the only state the class holds is the cached key fields.
 */
public class PreferenceUtil {

    /**
     * Null until one of the datetime-suffix accessors first runs and fills it from
     * R.string.pref_key_file_name_datetime_suffix.
     */
    public static String PREF_KEY_FILE_NAME_DATETIME_SUFFIX_ENABLED;

    public static String PREF_KEY_LOCALIZATION;

    /**
     * The lookup goes through App.get(), so it happens on the first accessor call rather than when
     * the class loads.
     */
    public static String PREF_KEY_RECORDING_FORMAT;

    /**
     * Stored as an int under a literal key, so getFileNo returns 0 until a number has been saved.
     */
    public static void setFileNo(int value) { putInt("pref.file_no", value); }
    public static int getFileNo() { return getInt("pref.file_no"); }

    /**
     * Unlike the other PREF_KEY_ fields, no accessor in this class loads this one from resources.
     * setSession and getSession use whatever value the field holds when they are called.
     */
    public static String PREF_KEY_SESSION;
    public static void setSession(String value) { putString(PREF_KEY_SESSION, value); }
    public static String getSession() { return getString(PREF_KEY_SESSION); }

    public static void setRecordingFormat(String value) {
        // Every accessor pair repeats this null check, so whichever of get or set runs first fills
        // the shared field.
        if (PREF_KEY_RECORDING_FORMAT == null) { PREF_KEY_RECORDING_FORMAT = App.get().getString(R.string.pref_key_recording_format); }
        putString(PREF_KEY_RECORDING_FORMAT, value);
    }
    public static String getRecordingFormat() {
        if (PREF_KEY_RECORDING_FORMAT == null) { PREF_KEY_RECORDING_FORMAT = App.get().getString(R.string.pref_key_recording_format); }
        // Returns null if no format has been saved, because the one-argument getString defaults to
        // null.
        return getString(PREF_KEY_RECORDING_FORMAT);
    }

    public static String PREF_KEY_SAMPLING_RATE;
    /**
     * The sampling rate is kept as text, not a number, so callers parse it themselves. An unset
     * rate reads back as null.
     */
    public static void setSamplingRate(String value) {
        if (PREF_KEY_SAMPLING_RATE == null) { PREF_KEY_SAMPLING_RATE = App.get().getString(R.string.pref_key_sampling_rate); }
        putString(PREF_KEY_SAMPLING_RATE, value);
    }
    public static String getSamplingRate() {
        if (PREF_KEY_SAMPLING_RATE == null) { PREF_KEY_SAMPLING_RATE = App.get().getString(R.string.pref_key_sampling_rate); }
        return getString(PREF_KEY_SAMPLING_RATE);
    }

    public static String PREF_KEY_BIT_RATE;
    /**
     * Stored as a String like the sampling rate, under its own resource key.
     */
    public static void setBitRate(String value) {
        if (PREF_KEY_BIT_RATE == null) { PREF_KEY_BIT_RATE = App.get().getString(R.string.pref_key_bit_rate); }
        putString(PREF_KEY_BIT_RATE, value);
    }
    public static String getBitRate() {
        if (PREF_KEY_BIT_RATE == null) { PREF_KEY_BIT_RATE = App.get().getString(R.string.pref_key_bit_rate); }
        return getString(PREF_KEY_BIT_RATE);
    }

    public static String PREF_KEY_CHANNEL;
    public static void setChannel(String value) {
        if (PREF_KEY_CHANNEL == null) { PREF_KEY_CHANNEL = App.get().getString(R.string.pref_key_channel); }
        putString(PREF_KEY_CHANNEL, value);
    }
    public static String getChannel() {
        if (PREF_KEY_CHANNEL == null) { PREF_KEY_CHANNEL = App.get().getString(R.string.pref_key_channel); }
        return getString(PREF_KEY_CHANNEL);
    }

    public static String PREF_KEY_NOISE_SUPPRESSOR;
    /**
     * The Boolean argument is unboxed when passed to putBoolean, so a null value throws
     * NullPointerException instead of storing anything. The same holds for every Boolean setter
     * here.
     */
    public static void setNoiseSuppressor(Boolean value) {
        if (PREF_KEY_NOISE_SUPPRESSOR == null) { PREF_KEY_NOISE_SUPPRESSOR = App.get().getString(R.string.pref_key_noise_suppressor); }
        putBoolean(PREF_KEY_NOISE_SUPPRESSOR, value);
    }
    /**
     * The primitive result of getBoolean is boxed, so this getter never returns null and gives
     * false when the key is absent.
     */
    public static Boolean getNoiseSuppressor() {
        if (PREF_KEY_NOISE_SUPPRESSOR == null) { PREF_KEY_NOISE_SUPPRESSOR = App.get().getString(R.string.pref_key_noise_suppressor); }
        return getBoolean(PREF_KEY_NOISE_SUPPRESSOR);
    }

    public static String PREF_KEY_RECORDING_FILENAME_WRITE_DIRECTLY_ENABLED;
    /**
     * The key is resolved the same lazy way as the others; this block only spans several lines.
     */
    public static void setRecordingFilenameWriteDirectlyEnabled(Boolean value) {
        if (PREF_KEY_RECORDING_FILENAME_WRITE_DIRECTLY_ENABLED == null) {
            PREF_KEY_RECORDING_FILENAME_WRITE_DIRECTLY_ENABLED =
                    App.get().getString(R.string.pref_key_recording_filename_write_directly_enabled);
        }
        putBoolean(PREF_KEY_RECORDING_FILENAME_WRITE_DIRECTLY_ENABLED, value);
    }
    public static Boolean getRecordingFilenameWriteDirectlyEnabled() {
        if (PREF_KEY_RECORDING_FILENAME_WRITE_DIRECTLY_ENABLED == null) {
            PREF_KEY_RECORDING_FILENAME_WRITE_DIRECTLY_ENABLED =
                    App.get().getString(R.string.pref_key_recording_filename_write_directly_enabled);
        }
        return getBoolean(PREF_KEY_RECORDING_FILENAME_WRITE_DIRECTLY_ENABLED);
    }

    public static String PREF_KEY_RECORD_ON_START_ENABLED;
    public static void setRecordOnStartEnabled(Boolean value) {
        if (PREF_KEY_RECORD_ON_START_ENABLED == null) { PREF_KEY_RECORD_ON_START_ENABLED = App.get().getString(R.string.pref_key_record_on_start_enabled); }
        putBoolean(PREF_KEY_RECORD_ON_START_ENABLED, value);
    }
    public static Boolean getRecordOnStartEnabled() {
        if (PREF_KEY_RECORD_ON_START_ENABLED == null) { PREF_KEY_RECORD_ON_START_ENABLED = App.get().getString(R.string.pref_key_record_on_start_enabled); }
        return getBoolean(PREF_KEY_RECORD_ON_START_ENABLED);
    }

    public static String PREF_KEY_RECORDING_AUTO_STOP_ENABLED;
    public static void setRecordingAutoStopEnabled(Boolean value) {
        if (PREF_KEY_RECORDING_AUTO_STOP_ENABLED == null) { PREF_KEY_RECORDING_AUTO_STOP_ENABLED = App.get().getString(R.string.pref_key_recording_auto_stop_enabled); }
        putBoolean(PREF_KEY_RECORDING_AUTO_STOP_ENABLED, value);
    }
    public static Boolean getRecordingAutoStopEnabled() {
        if (PREF_KEY_RECORDING_AUTO_STOP_ENABLED == null) { PREF_KEY_RECORDING_AUTO_STOP_ENABLED = App.get().getString(R.string.pref_key_recording_auto_stop_enabled); }
        return getBoolean(PREF_KEY_RECORDING_AUTO_STOP_ENABLED);
    }

    public static String PREF_KEY_RECORDING_AUTO_STOP_MINUTES;
    /**
     * Minutes are stored as text, for example "30", and come back as that String or null;
     * converting them to a number is left to the caller.
     */
    public static void setRecordingAutoStopMinutes(String value) {
        if (PREF_KEY_RECORDING_AUTO_STOP_MINUTES == null) { PREF_KEY_RECORDING_AUTO_STOP_MINUTES = App.get().getString(R.string.pref_key_recording_auto_stop_minutes); }
        putString(PREF_KEY_RECORDING_AUTO_STOP_MINUTES, value);
    }
    public static String getRecordingAutoStopMinutes() {
        if (PREF_KEY_RECORDING_AUTO_STOP_MINUTES == null) { PREF_KEY_RECORDING_AUTO_STOP_MINUTES = App.get().getString(R.string.pref_key_recording_auto_stop_minutes); }
        return getString(PREF_KEY_RECORDING_AUTO_STOP_MINUTES);
    }

    public static String PREF_KEY_RECORDING_AUTO_STOP_ALARM;
    public static void setRecordingAutoStopAlarm(Boolean value) {
        if (PREF_KEY_RECORDING_AUTO_STOP_ALARM == null) { PREF_KEY_RECORDING_AUTO_STOP_ALARM = App.get().getString(R.string.pref_key_recording_auto_stop_alarm); }
        putBoolean(PREF_KEY_RECORDING_AUTO_STOP_ALARM, value);
    }
    public static Boolean getRecordingAutoStopAlarm() {
        if (PREF_KEY_RECORDING_AUTO_STOP_ALARM == null) { PREF_KEY_RECORDING_AUTO_STOP_ALARM = App.get().getString(R.string.pref_key_recording_auto_stop_alarm); }
        return getBoolean(PREF_KEY_RECORDING_AUTO_STOP_ALARM);
    }

    public static String PREF_KEY_KEEP_SCREEN_ON_ENABLED;
    public static void setKeepScreenOnEnabled(Boolean value) {
        if (PREF_KEY_KEEP_SCREEN_ON_ENABLED == null) { PREF_KEY_KEEP_SCREEN_ON_ENABLED = App.get().getString(R.string.pref_key_keep_screen_on_enabled); }
        putBoolean(PREF_KEY_KEEP_SCREEN_ON_ENABLED, value);
    }
    public static Boolean getKeepScreenOnEnabled() {
        if (PREF_KEY_KEEP_SCREEN_ON_ENABLED == null) { PREF_KEY_KEEP_SCREEN_ON_ENABLED = App.get().getString(R.string.pref_key_keep_screen_on_enabled); }
        return getBoolean(PREF_KEY_KEEP_SCREEN_ON_ENABLED);
    }
    /**
     * A separate literal-key flag kept beside the resource-keyed keep-screen-on value. It reads
     * false until setKeepScreenOnInitialized(true) is stored.
     */
    public static void setKeepScreenOnInitialized(boolean value) { putBoolean("pref.keep_screen_on_initialized", value); }
    public static Boolean getKeepScreenOnInitialized() { return getBoolean("pref.keep_screen_on_initialized"); }

    public static String PREF_KEY_SHOW_NOTIFICATION_ENABLED;
    public static void setShowNotificationEnabled(Boolean value) {
        if (PREF_KEY_SHOW_NOTIFICATION_ENABLED == null) { PREF_KEY_SHOW_NOTIFICATION_ENABLED = App.get().getString(R.string.pref_key_show_notification_enabled); }
        putBoolean(PREF_KEY_SHOW_NOTIFICATION_ENABLED, value);
    }
    public static Boolean getShowNotificationEnabled() {
        if (PREF_KEY_SHOW_NOTIFICATION_ENABLED == null) { PREF_KEY_SHOW_NOTIFICATION_ENABLED = App.get().getString(R.string.pref_key_show_notification_enabled); }
        return getBoolean(PREF_KEY_SHOW_NOTIFICATION_ENABLED);
    }
    /**
     * Paired flag for the notification setting, stored under a literal key and false until set.
     */
    public static void setShowNotificationInitialized(boolean value) { putBoolean("pref.show_notification_initialized", value); }
    public static Boolean getShowNotificationInitialized() { return getBoolean("pref.show_notification_initialized"); }

    public static String PREF_KEY_LEFT_HANDER_ENABLED;
    public static void setLeftHanderEnabled(Boolean value) {
        if (PREF_KEY_LEFT_HANDER_ENABLED == null) { PREF_KEY_LEFT_HANDER_ENABLED = App.get().getString(R.string.pref_key_left_hander_enabled); }
        putBoolean(PREF_KEY_LEFT_HANDER_ENABLED, value);
    }
    public static Boolean getLeftHanderEnabled() {
        if (PREF_KEY_LEFT_HANDER_ENABLED == null) { PREF_KEY_LEFT_HANDER_ENABLED = App.get().getString(R.string.pref_key_left_hander_enabled); }
        return getBoolean(PREF_KEY_LEFT_HANDER_ENABLED);
    }

    public static String PREF_KEY_GAIN;
    /**
     * Stored as a float, so getGain returns 0.0f when no gain has been saved.
     */
    public static void setGain(float value) {
        if (PREF_KEY_GAIN == null) { PREF_KEY_GAIN = App.get().getString(R.string.pref_key_gain); }
        putFloat(PREF_KEY_GAIN, value);
    }
    public static float getGain() {
        if (PREF_KEY_GAIN == null) { PREF_KEY_GAIN = App.get().getString(R.string.pref_key_gain); }
        return getFloat(PREF_KEY_GAIN);
    }

    /**
     * toString() on a String returns the same text, but a null prefix throws NullPointerException
     * here before anything is written. setSaveStorage, setLatestVersion and setAdvertisingId
     * behave the same way.
     */
    public static void setFileNamePrefix(String value) { putString("pref.file_name_prefix", value.toString()); }
    public static String getFileNamePrefix() { return getString("pref.file_name_prefix"); }

    public static void setFileNameDatetimeSuffixEnabled(Boolean value) {
        if (PREF_KEY_FILE_NAME_DATETIME_SUFFIX_ENABLED == null) { PREF_KEY_FILE_NAME_DATETIME_SUFFIX_ENABLED = App.get().getString(R.string.pref_key_file_name_datetime_suffix); }
        putBoolean(PREF_KEY_FILE_NAME_DATETIME_SUFFIX_ENABLED, value);
    }
    public static Boolean getFileNameDatetimeSuffixEnabled() {
        if (PREF_KEY_FILE_NAME_DATETIME_SUFFIX_ENABLED == null) { PREF_KEY_FILE_NAME_DATETIME_SUFFIX_ENABLED = App.get().getString(R.string.pref_key_file_name_datetime_suffix); }
        return getBoolean(PREF_KEY_FILE_NAME_DATETIME_SUFFIX_ENABLED);
    }

    public static void setSaveStorage(String value) { putString("pref.save_storage", value.toString()); }
    public static String getSaveStorage() { return getString("pref.save_storage"); }

    public static void setSentTokenToServer(boolean value) { putBoolean("pref.sent_token_to_server", value); }
    public static boolean getSentTokenToServer() { return getBoolean("pref.sent_token_to_server"); }

    public static void setSilentMode(boolean value) { putBoolean("pref.is_silent_mode", value); }
    public static boolean isSilentMode() { return getBoolean("pref.is_silent_mode"); }

    /**
     * The short is stored as its decimal text, so 300 becomes "300". getSilentThreshold hands back
     * that String, or null if unset, and callers convert it themselves.
     */
    public static void setSilentThreshold(short value) { putString("pref.silent_threshold", String.valueOf(value)); }
    public static String getSilentThreshold() { return getString("pref.silent_threshold"); }

    public static void setPaymentTransactionId(String value) { putString("pref.payment_transaction_id", value); }
    public static String getPaymentTransactionId() { return getString("pref.payment_transaction_id"); }
    /**
     * Deletes the entry so getPaymentTransactionId returns null again. The commit result that
     * remove returns is discarded.
     */
    public static void removePaymentTransactionId() { remove("pref.payment_transaction_id"); }

    /**
     * Flag stored under the literal key "pref.x"; it reads false until set.
     */
    public static void setAdRemoved(boolean value) { putBoolean("pref.x", value); }
    public static boolean isAdRemoved() { return getBoolean("pref.x"); }

    /**
     * Stored as a long, and getPreviousNoticeShowOffTime returns 0L when nothing was saved.
     */
    public static void setPreviousNoticeShowOffTime(long value) { putLong("pref.previous_notice_show_off_time", value); }
    public static long getPreviousNoticeShowOffTime() { return getLong("pref.previous_notice_show_off_time"); }

    /**
     * Same long storage and 0L default as the notice time, under a separate key.
     */
    public static void setPreviousUpdateShowOffTime(long value) { putLong("pref.previous_update_show_off_time", value); }
    public static long getPreviousUpdateShowOffTime() { return getLong("pref.previous_update_show_off_time"); }

    public static void setLatestVersion(String value) { putString("pref.latest_version", value.toString()); }
    public static String getLatestVersion() { return getString("pref.latest_version"); }

    public static void setAdvertisingId(String value) { putString("pref.advertising_id", value.toString()); }
    /**
     * Unlike the other string getters, this one defaults to an empty string instead of null when
     * no id is stored.
     */
    public static String getAdvertisingId() { return getString("pref.advertising_id", ""); }

    public static void setRecordingSynchronized(boolean value) { putBoolean("pref.recording_synchronized", value); }
    /**
     * The explicit false matches the default that the one-argument getBoolean would supply.
     */
    public static boolean isRecordingSynchronized() { return getBoolean("pref.recording_synchronized", false); }

    /**
     * Removes every entry in the default preferences, both literal and resource keys, in one
     * synchronous commit. The cached PREF_KEY_ fields keep their values, since they hold only key
     * names.
     */
    public static void clear() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Each write opens a new editor and commits it synchronously, so the value is persisted when
     * the call returns. The boolean result of commit is ignored.
     */
    private static void putString(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Passes a null default, so any caller of this overload must handle a missing value.
     */
    private static String getString(String key) {
        return getString(key, null);
    }

    /**
     * SharedPreferences.getString throws ClassCastException if the key holds a non-String value,
     * so each key must always be written with the same type.
     */
    private static String getString(String key, String defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        return pref.getString(key, defaultValue);
    }

    private static void putInt(String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Defaults to 0 when the key is absent.
     */
    private static int getInt(String key) {
        return getInt(key, 0);
    }

    private static int getInt(String key, int defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        return pref.getInt(key, defaultValue);
    }

    private static void putLong(String key, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * It has no overload with a default parameter; 0L is the fixed fallback.
     */
    private static long getLong(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        return pref.getLong(key, 0L);
    }

    private static void putFloat(String key, float value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Defaults to 0.0f when the key is absent.
     */
    private static float getFloat(String key) {
        return getFloat(key, 0.0f);
    }

    private static float getFloat(String key, float defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        return pref.getFloat(key, defaultValue);
    }

    private static void putBoolean(String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Defaults to false, which is why unset flags read as off.
     */
    private static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * The only helper that returns commit's result: true when the removal was written.
     */
    private static boolean remove(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        return editor.commit();
    }
}
