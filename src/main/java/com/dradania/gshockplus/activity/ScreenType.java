/*
 * Lists the screens of the app, each paired with the English name that Analytics receives through
 * getValue. Activities pass their constant to the base class constructor, for example
 * OTHER_NOTIFICATION and PHONE_FINDER. NO_DATA and CITY carry null, so getValue returns null for
 * them. MAIL_ACCOUNT and SNS_ACCOUNT share the name "Account", so the name alone does not tell
 * them apart; the constant does.
 */
package com.dradania.gshockplus.activity;

import com.dradania.gshockplus.analytics.Analytics;

/**
 * 画面種別
 */
public enum ScreenType implements Analytics.IScreenType {
	/**
	 * Null name: callers of getValue must handle null for this constant and CITY.
	 */
	NO_DATA(null),
	TOP("Top screen"),
	GUIDANCE_SELECT_MODEL("Model select"),
	GUIDANCE_CONNECTION("Connect to watch"),
	MANAGEMENT_WATCHES("Connection settings"),
	MANAGEMENT_WATCH_DETAIL("Watch detail"),
	APP_CONTROL_GMIX("Music App settings"),
	APP_CONTROL_OTHER("Control App settings"),
	MUSIC("Music"),
	MUSIC_BUTTON_SETTINGS_BUTTON1("Button 1"),
	MUSIC_BUTTON_SETTINGS_BUTTON2("Button 2"),
	MUSIC_BUTTON_SETTINGS_BUTTON3("Button 3"),
	MUSIC_BUTTON_SETTINGS_BUTTON4("Button 4"),
	MUSIC_BUTTON_SETTINGS_BUTTON5("Button 5"),
	SPEED("Speed"),
	ABOUT("About G-SHOCK+"),
	USER_LICENCE_AGREEMENT("User Licence Agreement"),
	PRIVACY_POLICY("Privacy Policy"),
	LICENSES("Licenses"),
	LICENSE_APACHE("Apache License"),
	LICENSE_JSON("JSON License"),
	WATCH_SETTINGS("Watch settings"),
	ALARM("Alarm"),
	ALARM_SETTINGS_ALARM1("Alarm1"),
	ALARM_SETTINGS_ALARM2("Alarm2"),
	ALARM_SETTINGS_ALARM3("Alarm3"),
	ALARM_SETTINGS_ALARM4("Alarm4"),
	ALARM_SETTINGS_ALARM5("Alarm5"),
	TIMER("Timer"),
	WORLD_TIME("World time"),
	CITY(null),
	CITY_SETTING("Select city"),
	BASIC_SETTINGS("Basic settings"),
	LINK_LOSS_ALERT("Link loss alert"),
	DAILY_TIME_ADJUSTMENT("Time adjustment"),
	HAND_SET("Adjusting home positions"),
	SERVICE_SETTINGS("Alert settings"),
	CALL("Incoming call"),
	MAIL("Mail"),
	MAIL_ACCOUNT("Account"),
	INTERVAL("Interval"),
	SNS("SNS"),
	TWITTER("Twitter"),
	FACEBOOK("Facebook"),
	SNS_ACCOUNT("Account"),
	CALENDAR("Calendar"),
	/**
	 * Passed by OtherNotificationActivity's constructor.
	 */
	OTHER_NOTIFICATION("Others"),
	VIBRATION_TYPE("Vibration type"),
	ALERT_DURATION("Alert duration"),
	/**
	 * Passed by PhoneFinderActivity's constructor.
	 */
	PHONE_FINDER("Phone finder"),
	SOUND_LIST("Sound list"),
	HELP_TOP("Help"),
	HELP_CHANGED_OTHER_PHONE("If you change the model of a phone"),
	HELP_CONNECTED_OTHER_PHONE("If the watch has been connected to a different phone"),
	HELP_CONNECTED_OTHER_WATCH("If this app has been connected to a different watch"),
	HELP_REPAIRING("Clear the pairing information and then pair the devices again"),
	HELP_CLEAR_WATCH_PAIRING("Clearing Pairing Information from the Watch"),
	HELP_CLEAR_APP_PAIRING("Clearing Pairing Information from this App"),
	HELP_FAIL_PAIRING("Clearing Pairing Information from this App"),
	HELP_FAIL_CONNECT_ANDROID("When you are unable to establish a connection with the watch after updating the Android OS"),
	HELP_REINSTALL("Delete and reinstall this application"),
	;

	/** 登録名 */
	private final String mValue;

	/**
	 * コンストラクタ
	 *
	 * @param aValue
	 * 		登録名
	 */
	ScreenType(final String aValue) {
		// Fixed per constant at class load; it never changes afterwards.
		mValue = aValue;
	}

	@Override
	public String getValue() {
		// Returns the registered name unchanged, which is null for NO_DATA and CITY.
		return mValue;
	}
}
