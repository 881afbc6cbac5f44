/*
 * Keeps the app's settings and bookkeeping values in one private SharedPreferences file and
 * exposes each one through static, typed getters and setters. Readers supply a per-key default
 * when nothing is stored, and that default decides first-run behaviour. Writers get a fresh
 * Editor, apply their change and call commit, so the value is on disk before the method returns.
 * Some readers do more than read: isNeedBluetoothReboot stores the current version as a side
 * effect, getNameOfApplication falls back to a resource chosen by the application's config, and
 * getScanMode ignores the stored value below Lollipop.
 */
package com.dradania.gshockplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockpluslib.R;

import java.util.Collections;
import java.util.Set;

/**
 * Static-only accessor class; nothing here caches values, so every read goes back to the
 * preferences object and sees the latest committed write.
 */
public final class GshockplusPrefs {

	/**
	 * Returned by getScanMode when no mode is stored, and always returned below Lollipop; public
	 * so callers can compare getScanMode's result against it.
	 */
	public static final int SCAN_MODE_LEGACY = -2;

	/**
	 * Public keys that callers pass to the key-taking accessors such as getFbSetting and
	 * setFbSetting. The default a caller sees before the first write comes from the getter used,
	 * not from the key.
	 */
	public static final String KEY_FACEBOOK_ALERT_SETTING = "facebook_alert_setting";
	public static final String KEY_FACEBOOK_MESSAGE_SETTING = "facebook_message_setting";
    public static final String KEY_FACEBOOK_NOTIFICATION_SETTING = "facebook_notification_setting";

	/**
	 * Read through getSnsAlertSetting (default false), getSnsMentionSetting or
	 * getSnsTimelineUpdateSetting (both default true). Reading a key through a different getter
	 * than it is meant for changes the value seen while it is still unset.
	 */
	public static final String KEY_TWITTER_TIMELINE_UPDATE_SETTING = "twitter_timeline_update_setting";
	public static final String KEY_TWITTER_MENTION_SETTING = "twitter_mention_setting";
	public static final String KEY_TWITTER_ALERT_SETTING = "twitter_alert_setting";

    /**
     * Keys for getInterval and setInterval. All three share the same fallback, the integer
     * resource default_interval.
     */
    public static final String KEY_FACEBOOK_INTERVAL = "facebook_interval";
    public static final String KEY_TWITTER_INTERVAL = "twitter_time_interval";
	public static final String KEY_MAIL_INTERVAL = "mail_interval";

	public static final String KEY_APP_CONTROL_NAME = "app_control_name";
	/**
	 * Name of the single preferences file used here. Renaming it would leave every value already
	 * stored under the old name unreachable.
	 */
	private final static String FILE_NAME = "GshockplusPrefs";
	private final static String KEY_GLOBAL_TIME_SYNC_ENABLED = "global_time_sync_enabled";
	private final static String KEY_GLOBAL_TIME_SYNC_TEST_ENABLED = "global_time_sync_test_enabled";
	private final static String KEY_UPDATE_TIMEZONE_DATA_ENABLED = "update_timezone_data_enabled";
	/**
	 * Holds a version-name string, not a boolean. isNeedBluetoothReboot compares it with the
	 * running version and rewrites it.
	 */
	private final static String KEY_IS_NEED_BLUETOOTH_REBOOT = "is_need_bluetooth_reboot";
	private final static String KEY_INCOMING_CALL_ALERT_NOTIFICATION = "incoming_call_alert_notification";
	private final static String KEY_PHONE_FINDER_VOLUME = "phone_finder_volume";
	private final static String KEY_PHONE_FINDER_SOUND_NAME = "phone_finder_sound_name";
	private final static String KEY_INCOMING_MAIL_ALERT_NOTIFICATION = "incoming_mail_alert_notification";

	private final static String KEY_MAIL_FILTERING_CONTACTS = "mail_filtering_contacts";

	/**
	 * The stored key strings must keep their exact text, even where it differs from the constant
	 * name. Changing one makes values saved under it unreadable and silently returns the default.
	 */
	private static final String KEY_SMS_ALERT_ALERT_NOTIFICATION = "key_sms_alert_alert_notification";
	private static final String KEY_DOCOMO_MAIL_ALERT_ALERT_NOTIFICATION = "key_docomo_mail_alert_alert_notification";
	/**
	 * The newest-date keys are read as longs with a default of 0, so 0 means no date recorded yet.
	 */
	private static final String KEY_DOCOMO_MAIL_NEWEST_DATE = "key_docomo_mail_newest_date";
	private static final String KEY_AU_MAIL_ALERT_ALERT_NOTIFICATION = "key_au_mail_alert_alert_notification";
	private static final String KEY_SOFTBANK_MAIL_ALERT_ALERT_NOTIFICATION = "key_sofbank_mail_alert_alert_notification";
	private static final String KEY_SOFTBANK_MAIL_NEWEST_DATE = "key_softbank_mail_newest_date";
	private static final String KEY_SMS_NEWEST_DATE = "key_sms_newest_date";
	private static final String KEY_FACEBOOK_CHECKED_AT_TIME = "facebook_latest_checked_time";
	private static final String KEY_TWITTER_CHECKED_AT_TIME = "twitter_latest_checked_time";
	private static final String KEY_NAME_OF_APPLICATION = "name_of_application";
	private static final String KEY_APP_INFO_APP_ID = "app_info_app_id";
	private static final String KEY_CALENDAR_NOTIFICATION = "calendar_notification";

	private static final String KEY_CITY_SELECTED_TAB = "city_selected_tab";

	private static final String KEY_LAPTIME_SELECTED_TAB = "laptime_selected_tab";
	private static final String KEY_LAPTIME_SELECTED_DISPLAY_TYPE = "laptime_selected_display_type";

	private static final String KEY_ENABLED_GMIXAPP_GUIDE = "enabled_gmixapp_guide";
	private static final String KEY_SPEED_UNIT = "speed_unit";
	private static final String KEY_AZURE_ACCESS_TIME = "azure_access_time";
	private static final String KEY_AZURE_LAST_ACCESS_TIME = "azure_last_access_time";
	private static final String KEY_AZURE_ACCESS_FAILED_COUNT = "azure_access_failed_count";

	private static final String KEY_STOPWATCH_UNIT = "stopwatch_unit";

	/**
	 * Returned by getLinkLossAlertLevel for any stored int other than 0, 1 or 2. That includes the
	 * -1 that getInt yields when nothing is stored, so first run gives MILD_ALERT.
	 */
	private static final BleConstants.AlertLevel DEFAULT_LINK_LOSS_ALERT = BleConstants.AlertLevel.MILD_ALERT;
	private static final String KEY_LINK_LOSS_ALERT = "link_loss_alert";
	private static final String KEY_WORLD_TIME_ALPHABET_SORTING = "world_time_alphabet_sorting";
	private static final String KEY_USE_AUTO_CONNECT = "use_auto_connect";
	private static final String KEY_SCAN_MODE = "scan_mode";
	/**
	 * Stored with putStringSet and read back as a Set of strings.
	 */
	private static final String KEY_OS_PAIRING_DEVICE_SET = "os_pairing_device_set";
	private static final String KEY_CLEAR_OS_PAIRING = "clear_os_pairing";
	private static final String KEY_CLEAR_APP_PAIRING = "clear_app_pairing";

	/**
	 * Persisted by constant name through name(). Renaming a constant makes previously stored
	 * values read back as KILOMETERS_PER_HOUR, while reordering constants is harmless.
	 */
	public static enum SpeedUnit {
		KILOMETERS_PER_HOUR,
		MILES_PER_HOUR;
	}

	/**
	 * Private so the class cannot be instantiated; all members are static.
	 */
	private GshockplusPrefs() {
	}

	/**
	 * Opened with MODE_PRIVATE so the file belongs to this app. Public, so callers can reach keys
	 * that have no wrapper here.
	 */
	public static SharedPreferences getSharedPreferences(final Context aContext) {
		return aContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each call returns a new Editor whose changes stay pending until that same instance commits.
	 * A value put on one editor and committed through another would be lost.
	 */
	private static SharedPreferences.Editor getEditor(final Context aContext) {
		return getSharedPreferences(aContext).edit();
	}

	public static boolean isGlobalTimeSyncEnabled(final Context aContext) {
		// Defaults to true, so sync is on until the user turns it off.
		return getSharedPreferences(aContext).getBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, true);
	}

	public static void setGlobalTimeSyncEnabled(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setGlobalTimeSyncEnabled enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, aEnabled);
		// commit writes synchronously on the calling thread and returns a success flag, which is
		// ignored here as in every setter of this class.
		editor.commit();
	}

	public static boolean isGlobalTimeSyncTestEnabled(final Context aContext) {
		// Defaults to false; only an explicit write enables it.
		return getSharedPreferences(aContext).getBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, false);
	}

	public static void setGlobalTimeSyncTestEnabled(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setGlobalTimeSyncTestEnabled enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, aEnabled);
		editor.commit();
	}

	public static boolean isUpdateTimezoneDataEnabled(final Context aContext) {
		// Defaults to true when never set.
		return getSharedPreferences(aContext).getBoolean(KEY_UPDATE_TIMEZONE_DATA_ENABLED, true);
	}

	public static void setUpdateTimezoneDataEnabled(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setUpdateTimezoneDataEnabled enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_UPDATE_TIMEZONE_DATA_ENABLED, aEnabled);
		editor.commit();
	}

	/**
	 * Returns true once per distinct version name. If the current name differs from the stored
	 * one, it saves the current name, so the next call returns false. Example: fresh install,
	 * stored null, running "2.0" gives true and saves "2.0"; the next call gives false; after an
	 * update to "2.1" it gives true once again. Calling it only to peek therefore consumes the
	 * result.
	 */
	public static boolean isNeedBluetoothReboot(final Context aContext) {
		String currentVersion = GshockplusUtil.getApplicationVersionName(aContext);
		String beforeVersion = getSharedPreferences(aContext).getString(KEY_IS_NEED_BLUETOOTH_REBOOT, null);
		// A missing stored value is null and equals(null) is false, so the first run counts as a
		// change.
		boolean isNeedBluetoothReboot = !currentVersion.equals(beforeVersion);
		if (isNeedBluetoothReboot) {
			setNeedBluetoothReboot(aContext, currentVersion);
		}
		return isNeedBluetoothReboot;
	}

	/**
	 * Private because the stored version must only change through isNeedBluetoothReboot's
	 * comparison.
	 */
	private static void setNeedBluetoothReboot(final Context aContext, final String aVersion) {
		Log.d(Log.Tag.FILE, "setNeedBluetoothReboot version=" + aVersion);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(KEY_IS_NEED_BLUETOOTH_REBOOT, aVersion);
		editor.commit();
	}

	public static boolean isEnabledIncomingCallAlertNotification(final Context aContext) {
		// Defaults to true.
		return getSharedPreferences(aContext).getBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION, true);
	}

	public static void setEnabledIncomingCallAlertNotification(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setEnabledIncomingCallAlertNotification enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION, aEnabled);
		editor.commit();
	}

	public static boolean isEnabledCalendarNotification(final Context aContext) {
		// Defaults to false, unlike the call and mail alert flags.
		return getSharedPreferences(aContext).getBoolean(KEY_CALENDAR_NOTIFICATION, false);
	}

	public static void setEnabledCalendarNotification(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setEnabledCalendarNotification enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_CALENDAR_NOTIFICATION, aEnabled);
		editor.commit();
	}

	/**
	 * Goes through getInt, so -1 means no volume has been stored yet.
	 */
	public static int getPhoneFinderVolume(final Context aContext) {
		return getInt(aContext, KEY_PHONE_FINDER_VOLUME);
	}

	public static void setPhoneFinderVolume(final Context aContext, final int aVolume) {
		Log.d(Log.Tag.FILE, "setPhoneFinderVolume volume=" + aVolume);
		putInt(aContext, KEY_PHONE_FINDER_VOLUME, aVolume);
	}

	public static String getPhoneFinderSoundName(final Context aContext) {
		// Returns null when no sound name has been stored.
		return getString(aContext, KEY_PHONE_FINDER_SOUND_NAME);
	}

	public static void setPhoneFinderSoundName(final Context aContext, final String aName) {
		Log.d(Log.Tag.FILE, "setPhoneFinderSoundName sound=" + aName);
		putString(aContext, KEY_PHONE_FINDER_SOUND_NAME, aName);
	}


	public static boolean isEnabledIncomingMailAlertNotification(final Context aContext) {
		// Defaults to true.
		return getSharedPreferences(aContext).getBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION, true);
	}

	public static void setEnabledIncomingMailAlertNotification(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setEnabledIncomingMailAlertNotification enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION, aEnabled);
		editor.commit();
	}

	public static boolean isEnabledMailFilteringContacts(final Context aContext) {
		// Defaults to false.
		return getSharedPreferences(aContext).getBoolean(KEY_MAIL_FILTERING_CONTACTS, false);
	}

	public static void setEnabledMailFilteringContacts(final Context aContext, final boolean aEnabled)  {
		Log.d(Log.Tag.FILE, "setEnabledMailFilteringContacts enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_MAIL_FILTERING_CONTACTS, aEnabled);
		editor.commit();
	}

	/**
	 * Key-driven, so one method serves all three interval keys. The resource default is read on
	 * every call, even when a value is stored, because Java evaluates the default argument before
	 * getInt runs.
	 */
	public static int getInterval(final Context aContext, final String aKey) {
		return getSharedPreferences(aContext).getInt(aKey, aContext.getResources().getInteger(R.integer.default_interval));
	}

	/**
	 * No range check: any int, including zero or a negative, is stored as given under whatever key
	 * the caller names.
	 */
	public static void setInterval(final Context aContext, final String aKey, final int aInterval) {
		Log.d(Log.Tag.FILE, "setInterval key=" + aKey + ", interval=" + aInterval);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putInt(aKey, aInterval);
		editor.commit();
	}


	public static boolean isEnabledSmsAlertNotification(final Context aContext) {
		// Defaults to true, whereas the three carrier mail flags below default to false.
		return getSharedPreferences(aContext).getBoolean(KEY_SMS_ALERT_ALERT_NOTIFICATION, true);
	}

	public static void setEnabledSmsAlertNotification(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setEnabledSmsAlertNotification enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_SMS_ALERT_ALERT_NOTIFICATION, aEnabled);
		editor.commit();
	}

	public static boolean isEnabledDocomoMailAlertNotification(final Context aContext) {
		return getSharedPreferences(aContext).getBoolean(KEY_DOCOMO_MAIL_ALERT_ALERT_NOTIFICATION, false);
	}

	public static void setEnabledDocomoMailAlertNotification(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setEnabledDocomoMailAlertNotification enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_DOCOMO_MAIL_ALERT_ALERT_NOTIFICATION, aEnabled);
		editor.commit();
	}

	public static long getDocomoMailNewestDate(final Context aContext) {
		// Returns 0 when unset. The long is stored exactly as the caller passed it, so its unit is
		// whatever the caller uses consistently.
		return getSharedPreferences(aContext).getLong(KEY_DOCOMO_MAIL_NEWEST_DATE, 0);
	}

	public static void setDocomoMailNewestDate(final Context aContext, final long aDate) {
		Log.d(Log.Tag.FILE, "setDocomoMailNewestDate date=" + aDate);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putLong(KEY_DOCOMO_MAIL_NEWEST_DATE, aDate);
		editor.commit();
	}

	public static boolean isEnabledAuMailAlertNotification(final Context aContext) {
		return getSharedPreferences(aContext).getBoolean(KEY_AU_MAIL_ALERT_ALERT_NOTIFICATION, false);
	}

	public static void setEnabledAuMailAlertNotification(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setEnabledAuMailAlertNotification enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_AU_MAIL_ALERT_ALERT_NOTIFICATION, aEnabled);
		editor.commit();
	}

	public static boolean isEnabledSoftBankMailAlertNotification(final Context aContext) {
		return getSharedPreferences(aContext).getBoolean(KEY_SOFTBANK_MAIL_ALERT_ALERT_NOTIFICATION, false);
	}

	public static void setEnabledSoftBankMailAlertNotification(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setEnabledSoftBankMailAlertNotification enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_SOFTBANK_MAIL_ALERT_ALERT_NOTIFICATION, aEnabled);
		editor.commit();
	}

	public static long getSoftBankMailNewestDate(final Context aContext) {
		return getSharedPreferences(aContext).getLong(KEY_SOFTBANK_MAIL_NEWEST_DATE, 0);
	}

	public static void setSoftBankMailNewestDate(final Context aContext, final long aDate) {
		Log.d(Log.Tag.FILE, "setSoftBankNewestDate date=" + aDate);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putLong(KEY_SOFTBANK_MAIL_NEWEST_DATE, aDate);
		editor.commit();
	}

	public static long getSmsNewestDate(final Context aContext) {
		return getSharedPreferences(aContext).getLong(KEY_SMS_NEWEST_DATE, 0);
	}

	public static void setSmsNewestDate(final Context aContext, final long aDate) {
		Log.d(Log.Tag.FILE, "setSmsNewestDate date=" + aDate);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putLong(KEY_SMS_NEWEST_DATE, aDate);
		editor.commit();
	}

	/**
	 * Maps the stored int back to an AlertLevel: 0 to NO_ALERT, 1 to MILD_ALERT, 2 to HIGH_ALERT.
	 * Anything else, including the -1 for unset, maps to DEFAULT_LINK_LOSS_ALERT.
	 */
	public static BleConstants.AlertLevel getLinkLossAlertLevel(final Context aContext) {
		BleConstants.AlertLevel ret;
		final int value = getInt(aContext, KEY_LINK_LOSS_ALERT);
		switch (value) {
		case 0:
			ret = BleConstants.AlertLevel.NO_ALERT;
			break;
		case 1:
			ret = BleConstants.AlertLevel.MILD_ALERT;
			break;
		case 2:
			ret = BleConstants.AlertLevel.HIGH_ALERT;
			break;
		default:
			ret = DEFAULT_LINK_LOSS_ALERT;
			break;
		}
		return ret;
	}

	/**
	 * Stores aLevel.getValue(). A level reads back unchanged through getLinkLossAlertLevel only if
	 * that value is 0, 1 or 2; other values read back as the default. A null level throws at
	 * getValue after the log line, before anything is written.
	 */
	public static void setLinkLossAlertLevel(final Context aContext, BleConstants.AlertLevel aLevel) {
		Log.d(Log.Tag.FILE, "setLinkLossAlertLevel level=" + aLevel);
		putInt(aContext, KEY_LINK_LOSS_ALERT, aLevel.getValue());
	}

	public static boolean isWorldTimeAlphabetSorting(final Context aContext) {
		// Defaults to false.
		return getSharedPreferences(aContext).getBoolean(KEY_WORLD_TIME_ALPHABET_SORTING, false);
	}

	public static void setWorldTimeAlphabetSorting(final Context aContext, boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setWorldTimeAlphabetSorting enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_WORLD_TIME_ALPHABET_SORTING, aEnabled);
		editor.commit();
	}

	/**
	 * Scans the constants for one whose name equals the stored string. A missing key (null) or an
	 * unknown name matches none and falls back to KILOMETERS_PER_HOUR instead of throwing as
	 * valueOf would. equals is called on the constant's name, so a null stored value is harmless.
	 */
	public static SpeedUnit getSpeedUnit(final Context aContext) {
		String name = getSharedPreferences(aContext).getString(KEY_SPEED_UNIT, null);
		for (SpeedUnit unit : SpeedUnit.values()) {
			if (unit.name().equals(name)) {
				return unit;
			}
		}
		return SpeedUnit.KILOMETERS_PER_HOUR;
	}

	/**
	 * Stores the constant's name, so a null aSpeedUnit throws at name() and nothing is written.
	 */
	public static void setSpeedUnit(final Context aContext, final SpeedUnit aSpeedUnit) {
		Log.d(Log.Tag.FILE, "setSpeedUnit unit=" + aSpeedUnit);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(KEY_SPEED_UNIT, aSpeedUnit.name());
		editor.commit();
	}

	/**
	 * Generic string reader used by several getters; null means the key is absent.
	 */
	public static String getString(final Context aContext, final String aKey) {
		return getSharedPreferences(aContext).getString(aKey, null);
	}

	/**
	 * Shared by the phone finder volume, link loss level and access time getters. A genuinely
	 * stored -1 cannot be told apart from an unset key.
	 */
	private static int getInt(final Context aContext, final String aKey) {
		return getSharedPreferences(aContext).getInt(aKey, -1);
	}

	private static void putString(final Context aContext, final String aKey, final String aValue) {
		final SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(aKey, aValue);
		editor.commit();
	}

	private static void putInt(final Context aContext, final String aKey, final int aValue) {
		final SharedPreferences.Editor editor = getEditor(aContext);
		editor.putInt(aKey, aValue);
		editor.commit();
	}

	/**
	 * Takes a boxed Boolean that is unboxed when passed to the editor. Every caller here passes a
	 * primitive boolean, so it is never null from this class.
	 */
	private static void putBoolean(final Context aContext, final String aKey, final Boolean aValue) {
		final SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(aKey, aValue);
		editor.commit();
	}


	/**
	 * The three Sns setters write identically to whatever key the caller names and differ only in
	 * log text. Only the matching getters' defaults tell them apart.
	 */
	public static void setSnsAlertSetting(Context aContext, boolean aChecked,
										  String aSnsKey) {
		Log.d(Log.Tag.FILE, "#setSnsAlertSetting sns type: "+ aSnsKey + ", setting: " + aChecked);
		putBoolean(aContext, aSnsKey, aChecked);
	}

	public static boolean getSnsAlertSetting(Context aContext,
											 String aSnsKey) {
		// Defaults to false.
		return getSharedPreferences(aContext).getBoolean(aSnsKey, false);
	}

	public static void setSnsMentionSetting(Context aContext, boolean aChecked,
										  String aSnsKey) {
		Log.d(Log.Tag.FILE, "#setSnsMentionSetting sns type: "+ aSnsKey + ", setting: " + aChecked);
		putBoolean(aContext, aSnsKey, aChecked);
	}

	public static boolean getSnsMentionSetting(Context aContext, String aSnsKey) {
		// Defaults to true.
		return getSharedPreferences(aContext).getBoolean(aSnsKey, true);
	}

	public static void setSnsTimelineUpdateSetting(Context aContext, boolean aChecked,
										  String aSnsKey) {
		Log.d(Log.Tag.FILE, "#setSnsTimelineUpdateSetting sns type: "+ aSnsKey + ", setting: " + aChecked);
		putBoolean(aContext, aSnsKey, aChecked);
	}

	public static boolean getSnsTimelineUpdateSetting(Context aContext, String aSnsKey) {
		// Defaults to true.
		return getSharedPreferences(aContext).getBoolean(aSnsKey, true);
	}

	public static long getTweetsCheckedAtTime(Context aContext){
		// Returns 0 when no check time has been recorded.
		return getSharedPreferences(aContext).getLong(KEY_TWITTER_CHECKED_AT_TIME, 0);
	}

	public static void setTweetsCheckedAtTime(Context aContext, long aTime){
		Log.d(Log.Tag.FILE, "#storeTwitterCheckedAtTime Time: " + aTime);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putLong(KEY_TWITTER_CHECKED_AT_TIME, aTime);
		editor.commit();
	}

	public static boolean getFbSetting(Context aContext, String aKey){

		// Defaults to false for any key passed in.
		return getSharedPreferences(aContext).getBoolean(aKey, false);
	}

	/**
	 * Same effect as the Sns setters: a committed boolean under the caller's key.
	 */
	public static void setFbSetting(Context aContext, String aKey, boolean aIsChecked){
		Log.d(Log.Tag.FILE, "#setFbAlertSetting key: "+ aKey + ", value: " + aIsChecked);
		putBoolean(aContext, aKey, aIsChecked);
	}

	public static long getFbCheckedAtTime(Context aContext){
		// Returns 0 when no check time has been recorded.
		return getSharedPreferences(aContext).getLong(KEY_FACEBOOK_CHECKED_AT_TIME, 0);
	}

	public static void setFbCheckedAtTime(Context aContext, long aNow){
		Log.d(Log.Tag.FILE, "#setFacebookCheckedAtTime Time: " + aNow);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putLong(KEY_FACEBOOK_CHECKED_AT_TIME, aNow);
		editor.commit();
	}

	public static String getAppControlName(Context aContext) {
		// Returns null when unset.
		return getSharedPreferences(aContext).getString(KEY_APP_CONTROL_NAME, null);
	}

	public static void setAppControlName(Context aContext, String aName) {
		Log.d(Log.Tag.FILE, "setAppControlName name=" + aName);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(KEY_APP_CONTROL_NAME, aName);
		editor.commit();
	}

	/**
	 * When nothing is stored, it falls back to the string resource named by
	 * mNameOfApplicationResId in the application's config. The fallback is not written back, so a
	 * later config change still shows. The cast requires the application context to be a
	 * GshockplusApplicationBase, otherwise it throws ClassCastException.
	 */
	public static String getNameOfApplication(Context aContext) {
		String ret = getSharedPreferences(aContext).getString(KEY_NAME_OF_APPLICATION, null);
		if (ret == null) {
			GshockplusApplicationBase app = (GshockplusApplicationBase)aContext.getApplicationContext();
			ret = aContext.getString(app.getConfig().mNameOfApplicationResId);
		}
		return ret;
	}

	public static void setNameOfApplication(Context aContext, String aValue) {
		Log.d(Log.Tag.FILE, "setNameOfApplication name=" + aValue);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(KEY_NAME_OF_APPLICATION, aValue);
		editor.commit();
	}

	/**
	 * Unlike most getters, it logs the value it read, including null when unset.
	 */
	public static String getAppInfoAppId(Context aContext) {
		String ret = getSharedPreferences(aContext).getString(KEY_APP_INFO_APP_ID, null);
		Log.d(Log.Tag.FILE, "getAppInfoAppId value=" + ret);
		return ret;
	}

	public static void setAppInfoAppId(Context aContext, String aValue) {
		Log.d(Log.Tag.FILE, "setAppInfoAppId value=" + aValue);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(KEY_APP_INFO_APP_ID, aValue);
		editor.commit();
	}

	public static String getCitySelectedTab(Context aContext) {
		// Returns null until a tab has been stored; the same holds for the lap-time tab and
		// display type below.
		return getSharedPreferences(aContext).getString(KEY_CITY_SELECTED_TAB, null);
	}

	public static void setCitySelectedTab(Context aContext, String aTab) {
		Log.d(Log.Tag.FILE, "setCitySelectedTab tab=" + aTab);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(KEY_CITY_SELECTED_TAB, aTab);
		editor.commit();
	}

	public static String getLaptimeSelectedTab(Context aContext) {
		return getSharedPreferences(aContext).getString(KEY_LAPTIME_SELECTED_TAB, null);
	}

	public static void setLaptimeSelectedTab(Context aContext, String aTab) {
		Log.d(Log.Tag.FILE, "setLaptimeSelectedTab tab=" + aTab);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(KEY_LAPTIME_SELECTED_TAB, aTab);
		editor.commit();
	}

	public static String getLaptimeSelectedDisplayType(Context aContext) {
		return getSharedPreferences(aContext).getString(KEY_LAPTIME_SELECTED_DISPLAY_TYPE, null);
	}

	public static void setLaptimeSelectedDisplayType(Context aContext, String aType) {
		Log.d(Log.Tag.FILE, "setLaptimeSelectedDisplayType tab=" + aType);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putString(KEY_LAPTIME_SELECTED_DISPLAY_TYPE, aType);
		editor.commit();
	}

	public static boolean isEnabledGMixAppGuide(Context aContext) {
		// Defaults to true, so the guide is shown until it is disabled.
		return getSharedPreferences(aContext).getBoolean(KEY_ENABLED_GMIXAPP_GUIDE, true);
	}

	public static void setEnabledGMixAppGuide(final Context aContext, final boolean aEnabled) {
		Log.d(Log.Tag.FILE, "setEnabledGMixAppGuide enabled=" + aEnabled);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_ENABLED_GMIXAPP_GUIDE, aEnabled);
		editor.commit();
	}

	/**
	 * Returns null when unset, through the shared getString.
	 */
	public static String getStopwatchUnit(final Context aContext) {
		return getString(aContext, KEY_STOPWATCH_UNIT);
	}

	public static void setStopwatchUnit(final Context aContext, String aUnit) {
		Log.d(Log.Tag.FILE, "setStopwatchUnit unit=" + aUnit);
		putString(aContext, KEY_STOPWATCH_UNIT, aUnit);
	}

	/**
	 * Goes through getInt, so -1 means no access time stored.
	 */
	public static int getAzureAccessTime(final Context aContext) {
		return getInt(aContext, KEY_AZURE_ACCESS_TIME);
	}

	public static void setAzureAccessTime(final Context aContext, int aTime) {
		Log.d(Log.Tag.FILE, "setAzureAccessTime time=" + aTime);
		putInt(aContext, KEY_AZURE_ACCESS_TIME, aTime);
	}

	/**
	 * Defaults to -1, unlike the other long time getters, which default to 0.
	 */
	public static long getAzureLastAccessTime(final Context aContext) {
		return getSharedPreferences(aContext).getLong(KEY_AZURE_LAST_ACCESS_TIME, -1);
	}

	public static void setAzureLastAccessTime(final Context aContext, long aTime) {
		Log.d(Log.Tag.FILE, "setAzureLastAccessTime time=" + aTime);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putLong(KEY_AZURE_LAST_ACCESS_TIME, aTime);
		editor.commit();
	}

	/**
	 * Reads directly with a default of 0 rather than through getInt, so an unset count starts at
	 * zero.
	 */
	public static int getAzureAccessFailedCount(final Context aContext) {
		return getSharedPreferences(aContext).getInt(KEY_AZURE_ACCESS_FAILED_COUNT, 0);
	}

	public static void setAzureAccessFailedCount(final Context aContext, int aCount) {
		Log.d(Log.Tag.FILE, "setAzureAccessFailedCount count=" + aCount);
		putInt(aContext, KEY_AZURE_ACCESS_FAILED_COUNT, aCount);
	}

	public static boolean isUseAutoConnect(final Context aContext) {
		// Defaults to false.
		return getSharedPreferences(aContext).getBoolean(KEY_USE_AUTO_CONNECT, false);
	}

	public static void setUseAutoConnect(final Context aContext, boolean aUse) {
		Log.d(Log.Tag.FILE, "setUseAutoConnect use=" + aUse);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_USE_AUTO_CONNECT, aUse);
		editor.commit();
	}

	/**
	 * Below API 21 (Lollipop) the stored value is ignored and SCAN_MODE_LEGACY is returned. From
	 * 21 up, the stored int is returned, or SCAN_MODE_LEGACY if none is stored. Example: 1 is
	 * stored; on API 19 the result is -2, and on API 23 it is 1.
	 */
	public static int getScanMode(final Context aContext) {
		int ret;
		final int sdkApi = Build.VERSION.SDK_INT;
		if (sdkApi >= Build.VERSION_CODES.LOLLIPOP) {
			ret = getSharedPreferences(aContext).getInt(KEY_SCAN_MODE, SCAN_MODE_LEGACY);
		} else {
			ret = SCAN_MODE_LEGACY;
		}
		return ret;
	}

	/**
	 * Stores the mode on every API level, though getScanMode ignores it below Lollipop.
	 */
	public static void setScanMode(final Context aContext, int aMode) {
		Log.d(Log.Tag.FILE, "setScanMode mode=" + aMode);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putInt(KEY_SCAN_MODE, aMode);
		editor.commit();
	}

	/**
	 * Removes both keys in one editor and one commit, so they revert together: isUseAutoConnect to
	 * false and getScanMode to SCAN_MODE_LEGACY.
	 */
	public static void resetBluetoothApiSettings(final Context aContext) {
		Log.d(Log.Tag.FILE, "resetBluetoothApiSettings");
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.remove(KEY_USE_AUTO_CONNECT);
		editor.remove(KEY_SCAN_MODE);
		editor.commit();
	}

	/**
	 * Returns an immutable empty set when nothing is stored. To change membership, copy the result
	 * into a new set before editing it.
	 */
	public static Set<String> getOsPairingDeviceSet(final Context aContext) {
		return getSharedPreferences(aContext).getStringSet(KEY_OS_PAIRING_DEVICE_SET, Collections.<String>emptySet());
	}

	/**
	 * Stores the set passed in. Pass a newly built set rather than the object returned by
	 * getOsPairingDeviceSet.
	 */
	public static void setOsPairingDeviceSet(final Context aContext, Set<String> aDeviceSet) {
		Log.d(Log.Tag.FILE, "setOsPairingDeviceSet devices=" + aDeviceSet);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putStringSet(KEY_OS_PAIRING_DEVICE_SET, aDeviceSet);
		editor.commit();
	}

	public static boolean isClearOsPairing(final Context aContext) {
		// Defaults to false; the app-pairing flag below does the same.
		return getSharedPreferences(aContext).getBoolean(KEY_CLEAR_OS_PAIRING, false);
	}

	public static void setClearOsPairing(final Context aContext, boolean aClear) {
		Log.d(Log.Tag.FILE, "setClearOsPairing clear=" + aClear);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_CLEAR_OS_PAIRING, aClear);
		editor.commit();
	}

	public static boolean isClearAppPairing(final Context aContext) {
		return getSharedPreferences(aContext).getBoolean(KEY_CLEAR_APP_PAIRING, false);
	}

	public static void setClearAppPairing(final Context aContext, boolean aClear) {
		Log.d(Log.Tag.FILE, "setClearAppPairing clear=" + aClear);
		SharedPreferences.Editor editor = getEditor(aContext);
		editor.putBoolean(KEY_CLEAR_APP_PAIRING, aClear);
		editor.commit();
	}
}
