/*
 * Holds the state the app keeps for one Bluetooth watch: its names, the device type taken from the
 * name, button function slots, world time cities, auto-connect history, zone data for connection
 * records, battery readings and advertise timing. Setting the device name resets the button slots
 * and the city count from the device type. The city and history setters force fixed sizes. Battery
 * readings outside 0x11 to 0x18 are dropped, and the level comes from the latest reading, with the
 * history consulted for 0x14. Advertise calls set a window end on the elapsedRealtime clock and
 * post start and stop notices to the listener through the registered Handler, so no notice fires
 * until a handler is set. Equality and hashing follow the Bluetooth device alone.
 */
package com.dradania.gshockplus.application;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseLongArray;

import com.dradania.gshockplus.ble.client.GattClientService.ConnectType;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.gts.TimeCorrectInfo.GtsTime;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Bluetooth HCMのデバイス＋αの情報
 */
public final class WatchInfo
{
	/** ボタン */
	public enum Button
	{
		/**
		 * Each button's value is also its index into the per-watch button function array, so
		 * BUTTON1 is slot 0 and BUTTON5 is slot 4.
		 */
		BUTTON1(0x00),
		BUTTON2(0x01),
		BUTTON3(0x02),
		BUTTON4(0x03),
		BUTTON5(0x04)
		;

		private final int mValue;

		private Button(int aValue)
		{
			mValue = aValue;
		}

		/**
		 * KeyCommanderService では Button-value を +1 した値を持っているので、
		 * それを 本体用の Button-value に変換するメソッド。
		 *
		 * 変換できなかった場合は null
		 */
		public static Button getButtonFromKeyCommanderServiceButtonValue(int aKeyCommanderServiceButtonValue)
		{
			Button button = null;

			// The incoming value is one higher than mValue, so 1 gives BUTTON1 and 5 gives
			// BUTTON5; 0, 6 or any other value matches no constant and null is returned.
			int buttonValue = aKeyCommanderServiceButtonValue - 1;

			Button[] buttons = Button.values();
			for (Button aButton : buttons)
			{
				if (aButton.mValue == buttonValue)
				{
					button = aButton;
					break;
				}
			}
			return button;
		}
	}

	/** ボタンの機能 */
	public enum ButtonFunction
	{
		NONE(0x00),
		PLAY_PAUSE(0x01),
		NEXT(0x02),
		BACK(0x03),
		VOLUME_PLUS(0x04),
		VOLUME_MINUS(0x05),
		OPTIONS_DISPLAY(0x06)
		;

		private final int mValue;

		private ButtonFunction(int aValue)
		{
			mValue = aValue;
		}

		public int getValue()
		{
			return mValue;
		}

		public static ButtonFunction getButtonFunction(int aValue)
		{
			// Starting from NONE makes a value with no matching constant, such as 0x07, fall back
			// to NONE rather than null.
			ButtonFunction function = NONE;
			ButtonFunction[] functions = values();
			for (ButtonFunction aFunction : functions)
			{
				if (aFunction.getValue() == aValue)
				{
					function = aFunction;
					break;
				}
			}
			return function;
		}
	}

	/** バッテリーレベル */
	public enum BatteryLevel
	{
		/** 不明 */
		UNKNOWN {
			@Override
			public String toString()
			{
				return "Unknown";
			}
		},

		/** Level1 */
		LEVEL1 {
			@Override
			public String toString()
			{
				return "Level1";
			}
		},

		/** Level2 */
		LEVEL2 {
			@Override
			public String toString()
			{
				return "Level2";
			}
		},

		/** Level3 */
		LEVEL3 {
			@Override
			public String toString()
			{
				return "Level3";
			}
		},

		/** Level4 */
		LEVEL4 {
			@Override
			public String toString()
			{
				return "Level4";
			}
		},

		/** Level5 */
		LEVEL5 {
			@Override
			public String toString()
			{
				return "Level5";
			}
		},

		/** Level5-1 */
		LEVEL5_CHARGE_TRY {
			// The two charge variants are produced only from a latest reading of 0x14, split by
			// what the history holds in getBatteryLevel.
			@Override
			public String toString()
			{
				return "Level5-1";
			}
		},

		/** Level5-2 */
		LEVEL5_CHARGE_NOW {
			@Override
			public String toString()
			{
				return "Level5-2";
			}
		};
	}

	/** Bluetoothデバイス */
	private final BluetoothDevice				mDevice;

	/** Bluetoothデバイス名(BLEにあわせて更新) */
	private String								mDeviceName;

	/** デバイス種別 */
	private DeviceType							mDeviceType;

	/** ユーザが設定したドリーム(腕時計)の名称 */
	private String								mName;

	/** 登録IDのテーブル値 */
	private long								mId = -1;

	/** タイムゾーン(分) */
	private int									mTimeZoneInMinute = 0;

	/** DST (DaylightSavingTime) */
	private int									mDstOffsetInMinute = 0;

	/** TzProviderの情報 */
	private TzProvider							mTzProvider							= TzProvider.UNKNOWN;

	/** ログ収集用の watch-id */
	private String								mWatchIdForCollectLog = null;

	/** デフォルトのワールドタイムの都市名一覧 */
	private static final List<String>			DEFAULT_CITY_LIST					= new ArrayList<String>();
	/**
	 * These six entries are both the default world time list and the fixed length that
	 * setWTCityList pads or trims every list to.
	 */
	static
	{
		// 都市名は国名付き固定
		DEFAULT_CITY_LIST.add("New York, United States");
		DEFAULT_CITY_LIST.add("London, UK");
		DEFAULT_CITY_LIST.add("Paris, France");
		DEFAULT_CITY_LIST.add("Hong Kong, Hong Kong");
		DEFAULT_CITY_LIST.add("Tokyo, Japan");
		DEFAULT_CITY_LIST.add("Rio de Janeiro, Brazil");
	}

	/** ボタン機能 */
	private ButtonFunction[]					mButtonFunctions;

	/** ワールドタイムの都市リスト */
	private final List<String>					mWTCityList							= new ArrayList<String>();

	/** ワールドタイムのお気に入りリスト */
	private final Set<String>					mFavoriteWTCityList					= new HashSet<String>();

	/** ワールドタイムのエキストラシティ(アプリで設定した都市名選択結果) */
	private String								mWTExtraCity						= null;

	/** 最終接続日時 ミリ秒 */
	private long								mConnectedTime						= 0;

	/**
	 * 自動接続設定時間表示用設定
	 * マイナス・・・未設定
	 */
	private int									mAutoConnectTime					= -1;

	/** 自動接続した日時リスト (yyyy/MM/dd/HH:mm) */
	private final List<String>					mAutoConnectHistory					= new ArrayList<String>();

	/** 自動接続した日時リストのサイズ */
	private static final int					AUTO_CONNECT_HISTORY_SIZE			= 4;

	/** 自動接続した日時リストのフォーマット */
	private static final String				AUTO_CONNECT_HISTORY_FORMAT			= "yyyy/MM/dd/HH:mm";


	/** 都市リストの表示個数 */
	private int	 								mCityListSize;

	/** 最後に Google Analytics に送信した日時 */
	private long								mTransGoogleAnalyticsTime			= 0;

	/** バッテリーログ履歴のサイズ */
	private static final int					BATTERY_LOG_HISTORY_SIZE			= 12;

	/** バッテリーログ履歴(Byte値の配列) */
	private final byte[]						mBatteryLogHistory					= new byte[BATTERY_LOG_HISTORY_SIZE];

	/** 最新のバッテリーログ(Byte値) */
	private byte								mBatteryLogLatest					= 0x00;

	/** 時刻情報 [ TimeDataType , 時刻 ] */
	private final SparseLongArray				mTimeData							= new SparseLongArray();


	/** 接続タイプ */
	private ConnectType		 					mConnectType						= null;

	/** アドバタイズ終了時間 (SystemClock.elapsedRealtime() の値) */
	private long								mAdvertiseTime						= 0;

	/** 初回のアドバタイズ時だけ30秒を使用する */
	private boolean								mUseAdvertiseDurationOnlyOnce		= false;

	/** Advertise の更新を通知するリスナー */
	private IOnAdvertiseStateChangedListener	mOnAdvertiseStateChangedListener	= null;

	/** mOnAdvertiseStateChangedListener のイベントを管理するハンドラー */
	private Handler								mHandler							= null;

	/** アドバタイズ通知の遅延実行時間 */
	private static final long					CALLBACK_DELAY						= 10;

	/** アドバタイズ中の状態が変化した場合の通知先 */
	private final Runnable						mCallOnAdvertiseStateStartListenerTask	= new Runnable()
	{
		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			Log.d(Tag.BLUETOOTH, "onChangedAdvertiseState Start - "+mDevice.toString());
			// The listener is read into a local once, so the null check and the call use the same
			// reference even if the field is replaced in between.
			IOnAdvertiseStateChangedListener onAdvertiseStateChangedListener = mOnAdvertiseStateChangedListener;
			if (onAdvertiseStateChangedListener != null)
			{
				onAdvertiseStateChangedListener.onChangedAdvertiseState(WatchInfo.this);
			}
		}
	};
	/** 30秒アドバタイズ後 の 停止時の状態が変化した場合の通知先 */
	private final Runnable						mCallOnAdvertiseStateStopListenerTask	= new Runnable()
	{
		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			// It is posted for the remaining window time plus CALLBACK_DELAY, so when it runs the
			// window has normally passed and isAdvertising reports false to the listener.
			Log.d(Tag.BLUETOOTH, "onChangedAdvertiseState Stop - "+mDevice.toString());
			IOnAdvertiseStateChangedListener onAdvertiseStateChangedListener = mOnAdvertiseStateChangedListener;
			if (onAdvertiseStateChangedListener != null)
			{
				onAdvertiseStateChangedListener.onChangedAdvertiseState(WatchInfo.this);
			}
		}
	};

	/** アドバタイズ更新を通知するリスナー */
	public interface IOnAdvertiseStateChangedListener
	{
		/**
		 * アドバタイズ更新
		 *
		 * @param aWatchInfo
		 */
		public void onChangedAdvertiseState(WatchInfo aWatchInfo);
	}

	/**
	 * 時刻の種類
	 */
	public enum TimeDataType
	{
		/** 充電OKについて */
		NOTIFY_BATTERY_CHARGE_TRY(0x01),

		/** 充電中の情報 */
		NOTIFY_BATTERY_CHARGE_NOW(0x02)
		;

		/** 値 */
		final int mValue;

		/**
		 * @param aValue 値
		 */
		private TimeDataType(int aValue)
		{
			mValue = aValue;
		}
	}

	public enum TzProvider {
		UNKNOWN(-1),
		DEVICE(0),
		TZ_LIB(1),
		;

		private TzProvider(int value) {
			mValue = value;
		}

		private final int mValue;
		public int getValue() {
			return this.mValue;
		}

		/**
		 * Any value other than -1, 0 or 1 maps to UNKNOWN rather than null.
		 */
		public static TzProvider getTzProvider(int value) {
			TzProvider provious = TzProvider.UNKNOWN;
			for (TzProvider tzProvider : TzProvider.values()) {
				if (tzProvider.getValue() == value) {
					provious = tzProvider;
					break;
				}
			}
			return provious;
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param aDevice デバイス
	 */
	public WatchInfo(BluetoothDevice aDevice)
	{
		mDevice = aDevice;

		// The advertised name seeds two things until either is updated: the device name, which
		// drives the device type, button defaults and city count, and the user-visible name.
		String deviceName = aDevice.getName();

		// デフォルトのデバイス名（後で更新されるかも）
		setDeviceName(deviceName);

		// デフォルトのユーザ名（後で更新されるかも）
		setName(deviceName);

		// デフォルトのワールドタイム
		setWTCityList(DEFAULT_CITY_LIST);

		// バッテリーログは、中身が0で良い
		Arrays.fill(mBatteryLogHistory, (byte)0);
	}

	/**
	 * BluetoothDevice を返す
	 *
	 * @return Bluetoothデバイス
	 */
	public BluetoothDevice getDevice()
	{
		return mDevice;
	}

	/**
	 * ローカルDBのIdを返す
	 *
	 * @return Id
	 */
	public long getId()
	{
		return mId;
	}

	/**
	 * ローカルDBのIdを保存する
	 *
	 * @param aId
	 */
	public void setId(long aId)
	{
		mId = aId;
	}

	/**
	 * デバイス名を保存する
	 *
	 * @param aName
	 */
	public void setDeviceName(String aName)
	{
		// Null becomes an empty string, so getDeviceName never returns null and the type lookup
		// always receives a string.
		mDeviceName = (aName == null) ? "" : aName;

		mDeviceType = DeviceType.getDeviceType(mDeviceName);

		// With no recognised type the button array is empty, so getButtonFunction returns NONE for
		// every button and setButtonFunction ignores every call.
		if (mDeviceType == null)
		{
			mButtonFunctions = new ButtonFunction[0];
		}
		else
		{
			ButtonFunction[] buttons = mDeviceType.getDefaultWatchButtonFunctions();
			// The type's defaults are copied, so edits through setButtonFunction write only to
			// this instance's array.
			mButtonFunctions = Arrays.copyOf(buttons, buttons.length);
		}
		if (mDeviceType == null)
		{
			// An unknown type shows all six default cities; a known type supplies its own count,
			// which getWTCityList uses as the end of its sub-list.
			mCityListSize = DEFAULT_CITY_LIST.size();
		}
		else
		{
			mCityListSize = mDeviceType.getCityListHistorySize();
		}
	}

	/**
	 * デバイス名を取得する
	 *
	 * @return
	 */
	public String getDeviceName()
	{
		return mDeviceName;
	}

	/**
	 * Get device-type
	 *
	 * @return device-type
	 */
	public DeviceType getDeviceType()
	{
		return mDeviceType;
	}

	/**
	 * ユーザが設定したドリーム(腕時計)の名称を保存する
	 *
	 * @param aName
	 */
	public void setName(String aName)
	{
		// Null becomes an empty string, so getName never returns null.
		mName = (aName == null) ? "" : aName;
	}

	/**
	 * ユーザが設定したドリーム(腕時計)の名称を返す
	 *
	 * @return
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * アプリ固有の情報を返す
	 *
	 * @return アプリ固有の情報
	 */
	public String getWatchIdForCollectLog()
	{
		// The id is generated lazily on first call and then kept; an id set earlier through
		// setWatchIdForCollectLog is returned unchanged.
		if (mWatchIdForCollectLog == null)
		{
			String macAddr = mDevice.getAddress();

			// Without an address nothing is generated and null is returned, so a later call tries
			// again.
			if (macAddr != null)
			{
				// ":" は除去
				macAddr = macAddr.replace(":", "");


				// UUIDが生成される度に重複する可能性の低いの８文字を取り出す。
				UUID randomUUID = UUID.randomUUID();
				String uuidStr = randomUUID.toString().replace("-", "");
				uuidStr = uuidStr.substring(uuidStr.length() - 8);

				// The id is the last 8 hex digits of a random UUID followed by the last 4
				// characters of the colon-free address. That makes 12 characters, and a fresh
				// generation differs even for the same watch.
				String watchId = uuidStr + macAddr.substring(macAddr.length() - 4);

				// 大文字化
				mWatchIdForCollectLog = GshockplusUtil.toUpperCase(watchId);

				Log.d(Tag.OTHER, "set watch-id for collect log. device="+mDevice
						+ ", watch-id=" + mWatchIdForCollectLog);
			}
		}

		return mWatchIdForCollectLog;
	}

	/**
	 * アプリ固有の情報を設定する
	 *
	 * @param aWatchIdForCollectLog
	 */
	public void setWatchIdForCollectLog(String aWatchIdForCollectLog)
	{
		// Null or empty input is ignored, leaving the current id, or the lazily generated one, in
		// place.
		if (!TextUtils.isEmpty(aWatchIdForCollectLog))
		{
			mWatchIdForCollectLog = aWatchIdForCollectLog;
		}
	}

	/**
	 * ボタン機能を設定する
	 *
	 * @param aButton ボタン
	 * @param aFunction ボタン機能
	 */
	public void setButtonFunction(Button aButton,
			ButtonFunction aFunction)
	{
		int buttonValue = aButton.mValue;
		// A button beyond the array is ignored, e.g. BUTTON5 on a type whose defaults hold four
		// entries.
		if (buttonValue < mButtonFunctions.length)
		{
			mButtonFunctions[buttonValue] = aFunction;
		}
	}

	/**
	 * ボタン機能を取得する
	 *
	 * @param aButton ボタン
	 * @return ボタン機能
	 */
	public ButtonFunction getButtonFunction(Button aButton)
	{
		int buttonValue = aButton.mValue;
		// A button beyond the array reads as NONE, matching the setter, which ignores it.
		return (buttonValue < mButtonFunctions.length) ? mButtonFunctions[buttonValue] : ButtonFunction.NONE;
	}

	/**
	 * ワールドタイムの都市リストを返す
	 *
	 * @return
	 */
	public List<String> getWTCityList()
	{
		// A copy of the first mCityListSize entries is returned, so callers cannot change the
		// stored six.
		return new ArrayList<String>(mWTCityList.subList(0, mCityListSize));
	}

	/**
	 * ワールドタイムの都市リストを設定する
	 *
	 * @param aCityList
	 */
	public void setWTCityList(List<String> aCityList)
	{
		mWTCityList.clear();
		// The stored list always ends with as many entries as DEFAULT_CITY_LIST: equal input is
		// taken whole, shorter input is padded and longer input is cut to its first six.
		int setSize = aCityList.size();
		int defaultSize = DEFAULT_CITY_LIST.size();
		if (setSize == defaultSize)
		{
			mWTCityList.addAll(aCityList);
		}
		else
		{
			if (setSize < defaultSize)
			{
				// 個数が少ない場合は、デフォルトで埋める
				mWTCityList.addAll(aCityList);

				// Padding always starts from the first default, e.g. four given cities gain New
				// York and London to reach six, whatever the four already held.
				for (String dCity : DEFAULT_CITY_LIST)
				{
					mWTCityList.add(dCity);
					if (mWTCityList.size() == defaultSize)
					{
						break;
					}
				}
			}
			else
			{
				// 多い場合は６個で削る
				mWTCityList.addAll(aCityList.subList(0, defaultSize));
			}
		}
	}

	/**
	 * ワールドタイムのエキストラ都市を取得する
	 *
	 * @return
	 */
	public String getWTExtraCity()
	{
		return mWTExtraCity;
	}

	/**
	 * ワールドタイムのエキストラ都市を設定する
	 *
	 * @param aWTExtraCity
	 */
	public void setWTExtraCity(String aWTExtraCity)
	{
		mWTExtraCity = aWTExtraCity;
	}

	/**
	 * ワールドタイムのお気に入り都市かどうかを調べる
	 *
	 * @param aCityName
	 * @return true お気に入り
	 */
	public boolean isFavoriteWTCity(String aCityName)
	{
		return mFavoriteWTCityList.contains(aCityName);
	}

	/**
	 * ワールドタイムのお気に入り都市を設定する
	 *
	 * @param aCityName
	 */
	public void setFavoriteWTCity(String aCityName,
			boolean aFavorite)
	{
		// The set makes a repeated add or a remove of an absent city a no-op.
		if (aFavorite)
		{
			mFavoriteWTCityList.add(aCityName);
		}
		else
		{
			mFavoriteWTCityList.remove(aCityName);
		}
	}

	/**
	 * 最終接続日時(ミリ秒)をセットする
	 * @param aConnectedTime 最終接続日時(ミリ秒)
	 */
	public void setConnectedTime(long aConnectedTime)
	{
		mConnectedTime = aConnectedTime;
	}

	/**
	 * 最終接続日時(ミリ秒)を取得する。
	 * @return long
	 */
	public long getConnectedTime()
	{
		return mConnectedTime;
	}

	/**
	 * Keeps the zone offset and DST offset in minutes, with their source, until cleared so
	 * saveConnectionHistory can record them; it must be called before saving, or the record gets
	 * zeros and UNKNOWN.
	 */
	public void setCtsLtiDataOnConnect(int aTimeZoneInMinute, int aDstOffsetInMinute,
										   TzProvider aTzProvider) {
		Log.d(Tag.BLUETOOTH, "setCtsLtiDataOnConnect()a tz=" + aTimeZoneInMinute + ", dst-offset=" + aDstOffsetInMinute
				+ ", provider=" + aTzProvider);
		mTimeZoneInMinute = aTimeZoneInMinute;
		mDstOffsetInMinute = aDstOffsetInMinute;
		mTzProvider = aTzProvider;
	}
	/**
	 * Restores the values these fields start with.
	 */
	public void clearCtsLtiDataOnConnect() {
		mTimeZoneInMinute = 0;
		mDstOffsetInMinute = 0;
		mTzProvider = TzProvider.UNKNOWN;
	}

	/**
	 * Takes the current time from TimeCorrectInfo rather than the system clock, pairs it with the
	 * zone data last stored here and inserts a row for this watch through the application's
	 * database helper. The application context must be of the cast class, or the cast throws.
	 */
	public void saveConnectionHistory(Context aContext, int aKinds) {
		Log.d(Tag.BLUETOOTH, "saveConnectionHistory()");

		GshockplusApplicationBase application = (GshockplusApplicationBase)aContext.getApplicationContext();

		// Android端末から時間を取得する為、CorrectInfo から現在の時刻を取得し、その時の補正情報もセットする
		GtsTime gtsTime = TimeCorrectInfo.getInstance().currentTime();

		ConnectionHistory connectionHistory = new ConnectionHistory(
				gtsTime,
				aKinds,
				mTimeZoneInMinute,
				mDstOffsetInMinute,
				mTzProvider
		);

		application.getDBHelper().insertConnectionHistory(this, connectionHistory);
	}

	/**
	 * Reads back the rows stored for this watch through the same database helper that
	 * saveConnectionHistory writes to.
	 */
	public List<ConnectionHistory> getConnectionHistory(Context aContext ) {

		GshockplusApplicationBase application = (GshockplusApplicationBase)aContext.getApplicationContext();
		return application.getDBHelper().getConnectionHistoryList(this);

	}

	/**
	 * An immutable snapshot of one connection: the corrected time, a kind code and the zone data
	 * in effect at that moment; toString renders it as a log line.
	 */
	public static class ConnectionHistory {
		private final GtsTime mGtsTime;
		private final int mKinds;
		private final int mTimeZoneInMinute;
		private final int mDstOffsetInMinute;
		private final TzProvider mTzProvider;

		public ConnectionHistory(GtsTime aGtsTime, int aKinds, int aTimeZoneInMinute, int aDstOffsetInMinute,
								 TzProvider aTzProvider) {
			mGtsTime = aGtsTime;
			mKinds = aKinds;
			mTimeZoneInMinute = aTimeZoneInMinute;
			mDstOffsetInMinute = aDstOffsetInMinute;
			mTzProvider = aTzProvider;
		}

		public GtsTime getGtsTime() {
			return mGtsTime;
		}

		public int getKinds() {
			return mKinds;
		}

		public int getTimeZoneInMinute() {
			return mTimeZoneInMinute;
		}

		public int getDstOffsetInMinute() {
			return mDstOffsetInMinute;
		}

		public TzProvider getTzProvider() {
			return mTzProvider;
		}

		private static final CharSequence FORMAT = "yyyy/MM/dd/HH:mm";

		@Override
		public String toString() {

			//displayTime
			TimeZone timeZone = TimeCorrectInfo.getInstance().getDefaultTimeZone();
			// The stored moment is shown in TimeCorrectInfo's default zone, not in the zone
			// recorded with the row.
			Calendar cal = TimeCorrectInfo.getCommonCalendar(timeZone, mGtsTime.getTime());
			GtsTime time = getGtsTime();

			String kinds;
			// An unrecognised kind code, e.g. 5 or -1, prints a dash instead of failing.
			switch (getKinds()) {
				case 0:
					kinds = "Pairing";
					break;
				case 1:
					kinds = "Reconnect";
					break;
				case 2:
					kinds = "FindMe";
					break;
				case 3:
					kinds = "AutoTimeConnection";
					break;
				case 4:
					kinds = "GetTime";
					break;
				default:
					kinds = "-";
					break;
			}

			StringBuilder sb = new StringBuilder(256);
			sb.append(DateFormat.format(FORMAT, cal).toString());
			sb.append(" ");
			sb.append(kinds);

			// Only NTP and GPS times print their correction offset; device time notes that none
			// applies, and other providers add nothing.
			switch (time.getTimeProvider()) {
				case NTP:
					sb.append(" NTP Offset:");
					sb.append(time.getOffset());
					break;
				case GPS:
					sb.append(" GPS Offset:");
					sb.append(time.getOffset());
					break;
				case DEVICE:
					sb.append(" No Offset (Device Time)");
					break;
				default:
					// 指定なし
					break;
			}

			// A second line with the zone source, GMT text and DST minutes appears only when the
			// provider is known; e.g. a DST offset of 60 prints DST Offset:60min.
			if (getTzProvider() != TzProvider.UNKNOWN) {
				sb.append("\n");
				switch (getTzProvider()) {
					case DEVICE:
						sb.append("TimeZone (Device)");
						break;
					case TZ_LIB:
						sb.append("TimeZone (Lib)");
						break;
					default:
						// UNKNOWNの場合はここに来ないので問題なし。
						break;
				}

				sb.append(" GMT");
				sb.append(GshockplusUtil.getTimeZone(getTimeZoneInMinute()));
				sb.append(" DST Offset:");
				sb.append(getDstOffsetInMinute());
				sb.append("min");
			}

			return sb.toString();
		}

	}


	/**
	 * ペアリングされているかどうかを示す
	 *
	 * @return true ペアリング済みWatchInfoである
	 */
	public boolean isPaired()
	{
		// Any database id from 0 up counts as paired; the initial -1 means the watch has not been
		// stored.
		return mId >= 0;
	}

	/**
	 * 自動接続設定時間をセットする
	 * @param aAutoConnectTime 自動接続設定時間
	 */
	public void setAutoConnectTime(int aAutoConnectTime)
	{
		mAutoConnectTime = aAutoConnectTime;
	}

	/**
	 * 自動接続設定時間を取得する
	 * @return 自動接続設定時間
	 */
	public int getAutoConnectTime()
	{
		return mAutoConnectTime;
	}

	/**
	 * 自動接続した日時を保存する
	 */
	public void addAutoConnectHistory()
	{
		Calendar calendar = TimeCorrectInfo.getInstance().currentCalendar(); // Get Time from TimeCorrect Info
		CharSequence format = DateFormat.format(AUTO_CONNECT_HISTORY_FORMAT, calendar);

		// The newest entry goes to index 0; when a fifth is added, index 4, the oldest, is
		// removed, so at most four remain.
		mAutoConnectHistory.add(0, format.toString());

		if (mAutoConnectHistory.size() > AUTO_CONNECT_HISTORY_SIZE)
		{
			mAutoConnectHistory.remove(AUTO_CONNECT_HISTORY_SIZE);
		}
	}

	/**
	 * 自動接続した日時をセットする
	 * @param aAutoConnectHistory リスト
	 */
	public void setAutoConnectHistory(List<String> aAutoConnectHistory)
	{
		mAutoConnectHistory.clear();
		// A longer list keeps only its first four entries, matching the newest-first order of
		// addAutoConnectHistory.
		if (aAutoConnectHistory.size() <= AUTO_CONNECT_HISTORY_SIZE)
		{
			mAutoConnectHistory.addAll(aAutoConnectHistory);
		}
		else
		{
			mAutoConnectHistory.addAll(aAutoConnectHistory.subList(0, AUTO_CONNECT_HISTORY_SIZE));
		}
	}

	/**
	 * 自動接続した日時を取得する
	 * @return リスト
	 */
	public List<String> getAutoConnectHistory()
	{
		return new ArrayList<String>(mAutoConnectHistory);
	}

	/**
	 * Google Analytics(GA) に送信した日時を保存する。
	 * @param aTime 送信日時
	 */
	public void setTransGoogleAnalyticsTime(long aTime)
	{
		mTransGoogleAnalyticsTime = aTime;
	}

	/**
	 * Google Analytics(GA) に送信した日時を取得する
	 * @return 送信日時
	 */
	public long getTransGoogleAnalyticsTime()
	{
		return mTransGoogleAnalyticsTime;
	}

	/**
	 * バッテリー値を有効かどうか調べる
	 *
	 * @param aBatteryLog バッテリー値
	 * @return バッテリー値を有効かどうか
	 */
	private static boolean isEnableBatteryLogData(byte aBatteryLog)
	{
		// Only 0x11 to 0x18 inclusive counts as a reading; the initial 0 and negative byte values
		// fail.
		return (0x11 <= aBatteryLog && aBatteryLog <= 0x18);
	}

	/**
	 * バッテリーログ履歴を取得する
	 *
	 * @return バッテリーログ履歴
	 */
	public byte[] getBatteryLogHistory()
	{
		return Arrays.copyOf(mBatteryLogHistory, mBatteryLogHistory.length);
	}

	/**
	 * バッテリーログ履歴をセットする
	 * @param aBatteryLogHistory
	 */
	public void setBatteryLogHistory(byte[] aBatteryLogHistory)
	{
		if (aBatteryLogHistory == null)
		{
			return;
		}

		int toIndex = 0;	// 追加するマス(0からスタート
		int targetMaxLength = BATTERY_LOG_HISTORY_SIZE;

		// 先頭に有効な値を追加する
		for (byte batteryLog : aBatteryLogHistory)
		{
			// Counts the leading run of valid readings in the input, capped at twelve; the first
			// invalid value ends the run, so later valid ones are not taken.
			if (isEnableBatteryLogData(batteryLog) &&
					(toIndex < targetMaxLength))
			{
				toIndex++;
			}
			else
			{
				break;
			}
		}

		int srcIndex = 0;
		int srcLength = toIndex;	// 追加する数
		int destIndex = toIndex;	// 追加するマスの次のマス
		int destLength = targetMaxLength - toIndex; // 次に移動する残りの数

		// Shifts the old history right by the run length, dropping its last entries, then copies
		// the run to the front. System.arraycopy handles overlap within one array as if through a
		// temporary copy. E.g. input {0x15, 0x16, 0x00} gives a run of 2: old slots 0 to 9 move to
		// 2 to 11, and slots 0 and 1 become 0x15 and 0x16; a run of 0 changes nothing.
		System.arraycopy(mBatteryLogHistory, srcIndex, mBatteryLogHistory, destIndex, destLength);
		System.arraycopy(aBatteryLogHistory, srcIndex, mBatteryLogHistory, srcIndex, srcLength);
	}


	/**
	 * 最新のバッテリーログを取得する
	 * @return
	 */
	public byte getBatteryLogLatest()
	{
		return mBatteryLogLatest;
	}

	/**
	 * 最新のバッテリーログをセットする
	 * @param aBatteryLogLatest
	 */
	public void setBatteryLogLatest(byte aBatteryLogLatest)
	{
		// An invalid value is ignored and the previous latest reading stays.
		if (isEnableBatteryLogData(aBatteryLogLatest))
		{
			mBatteryLogLatest = aBatteryLogLatest;
		}
	}

	/**
	 * 最新のバッテリーログから、バッテリーレベルを計算して返す
	 *
	 * @return バッテリーレベル
	 */
	public BatteryLevel getBatteryLevel()
	{
		Log.d(Tag.BLUETOOTH, "getBatteryLevel() latest="+mBatteryLogLatest + ", history="+Arrays.toString(mBatteryLogHistory));

		BatteryLevel result = BatteryLevel.UNKNOWN;

		// Latest readings 0x15 to 0x18 give levels 4 down to 1, and 0x14 needs the history; 0x11
		// to 0x13 and the initial 0 fall through to UNKNOWN.
		switch (mBatteryLogLatest)
		{
		case 0x14:	// 20

			byte batteryLog = 0;	// for margin
			boolean bFound = false;
			// 最新値で0x14のときは、過去に0x15-0x18が出ていればそれを選択。
			for (int i = 0 ; i < mBatteryLogHistory.length ; i++)
			{
				// Only the leading run of valid history entries is scanned; the first invalid
				// entry stops it.
				batteryLog = mBatteryLogHistory[i];
				if (!isEnableBatteryLogData(batteryLog))
				{
					break;
				}
				// 0x15 - 0x18 のどれかであればLevel5
				if (0x15 <= batteryLog && batteryLog <= 0x18)
				{
					bFound = true;
					break;
				}
			}

			// 履歴の先頭が無効な場合も Level5
			if (!bFound && isEnableBatteryLogData(mBatteryLogHistory[0]))
			{
				// 0x14の場合、 Level-5 無ければ 5-1 or 5-2
				// 0x11 - 0x13 が含まれていたら、充電中なので 5-2 , そうじゃなかったら 5-1
				bFound = false;
				// Reached when the history starts with a valid reading but its leading run holds
				// no 0x15 to 0x18. A 0x11 to 0x13 in the run gives CHARGE_NOW, otherwise
				// CHARGE_TRY; e.g. {0x14, 0x12, 0, ...} gives CHARGE_NOW and {0x14, 0x14, 0, ...}
				// gives CHARGE_TRY.
				for (int i = 0 ; i < mBatteryLogHistory.length ; i++)
				{
					batteryLog = mBatteryLogHistory[i];
					if (!isEnableBatteryLogData(batteryLog))
					{
						break;
					}
					// 0x11 - 0x13 のどれかであればLevel5_CHARGE_NOW
					if (0x11 <= batteryLog && batteryLog <= 0x13)
					{
						bFound = true;
						break;
					}
				}

				if (bFound)
				{
					result = BatteryLevel.LEVEL5_CHARGE_NOW;
				}
				else
				{
					result = BatteryLevel.LEVEL5_CHARGE_TRY;
				}
			}
			else
			{
				// Reached when the run holds 0x15 to 0x18 or the history's first entry is invalid,
				// e.g. the all-zero history of a new instance.
				result = BatteryLevel.LEVEL5;
			}
			break;

		case 0x15:	// 21
			result = BatteryLevel.LEVEL4;
			break;
		case 0x16:	// 22
			result = BatteryLevel.LEVEL3;
			break;
		case 0x17:	// 23
			result = BatteryLevel.LEVEL2;
			break;
		case 0x18:	// 24
			result = BatteryLevel.LEVEL1;
			break;
		}
		return result;
	}


	/**
	 * 時刻情報を取得する
	 *
	 * @return 時刻情報
	 */
	public SparseLongArray getTimeData()
	{
		return mTimeData.clone();
	}

	/**
	 * 時刻情報を設定する
	 *
	 * @param aTimeData
	 */
	public void setTimeData(SparseLongArray aTimeData)
	{
		// All entries are replaced by those of the argument rather than merged.
		mTimeData.clear();
		for (int i = 0; i < aTimeData.size(); i++)
		{
			mTimeData.put(aTimeData.keyAt(i), aTimeData.valueAt(i));
		}
	}

	/**
	 * 指定種別の時刻を取得する
	 *
	 * @param aDataType
	 * @return 時刻。 存在しない場合は 0
	 */
	public long getTime(TimeDataType aDataType)
	{
		// Keys are the TimeDataType values 0x01 and 0x02; an unset type reads as 0.
		return mTimeData.get(aDataType.mValue);
	}

	/**
	 * 指定種別の時刻を設定する
	 *
	 * @param aDataType 種別
	 * @param aDuration 時刻
	 */
	public void setTime(TimeDataType aDataType, long aDuration)
	{
		mTimeData.put(aDataType.mValue, aDuration);
	}


	/**
	 * アドバタイズの更新状態を通知されるリスナを設定する
	 *
	 * @param aListener リスナ
	 * @param aHandler リスナのイベントを実行するハンドラー
	 */
	public void setOnUpdateAdvertiseStateListener(
			IOnAdvertiseStateChangedListener aListener,
			Handler aHandler)
	{
		// 前のHandlerのイベントを削除
		if (mHandler != null)
		{
			// Only the pending stop notice is withdrawn from the old handler before the swap; with
			// a null handler, the advertise methods later skip all posting.
			mHandler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
		}

		mOnAdvertiseStateChangedListener = aListener;
		mHandler = aHandler;
	}

	/**
	 * コネクションタイプを設定する
	 *  アドバタイズの更新状態を更新する
	 *
	 * @param aWatchInfo WatchInfo
	 */
	public void setAdvertiseTime(WatchInfo aWatchInfo)
	{
		// Copies the connect type and window end from another instance. A stop notice is scheduled
		// here only if that window is still open, and no start notice is posted.
		mConnectType = aWatchInfo.mConnectType;

		mAdvertiseTime = aWatchInfo.mAdvertiseTime;

		long nowMSec = SystemClock.elapsedRealtime();

		Log.d(Tag.OTHER, "setAdvertiseTime now="+nowMSec+", mAdvertiseTime="+mAdvertiseTime);

		Handler handler = mHandler;
		if (nowMSec < mAdvertiseTime && handler != null)
		{
			// 停止状態をコール
			handler.postDelayed(mCallOnAdvertiseStateStopListenerTask ,
					(mAdvertiseTime - nowMSec) + CALLBACK_DELAY);
		}
	}

	/**
	 * コネクションの種別を設定する
	 * アドバタイズの更新状態を更新する
	 *
	 * @param aConnectType コネクション種別
	 */
	public void updateAdvertiseTime(ConnectType aConnectType)
	{
		mConnectType = aConnectType;

		long nowMSec = SystemClock.elapsedRealtime();

		Handler handler = mHandler;

		// 更新中コール
		Log.d(Tag.OTHER, "updateAdvertiseTime now="+nowMSec+", mAdvertiseTime="+mAdvertiseTime);

		// An expired window starts a fresh 30 s window and posts the start notice; the flag marks
		// it as the first, long window.
		if (mAdvertiseTime < nowMSec)
		{
			mAdvertiseTime = nowMSec + ADVERTISE_DURATION_ONLY_ONCE;
			mUseAdvertiseDurationOnlyOnce = true;

			// 開始状態をコール
			if (handler != null) handler.post(mCallOnAdvertiseStateStartListenerTask);
		}
		else
		{
			if (mUseAdvertiseDurationOnlyOnce)
			{
				// 前回が30秒の時。
				long prevTime = mAdvertiseTime - ADVERTISE_DURATION_ONLY_ONCE;
				// A call within 3 s of the long window's start shortens it to 3 s from now and
				// clears the flag; a later call restarts the 30 s. E.g. a start at 100000 ms ends
				// at 130000; a call at 101500 gives 1500 < 3000, so the end becomes 104500.
				if (nowMSec - prevTime < ADVERTISE_DURATION_CONSECUTIVE)
				{
					// もし3秒以内だったら連続動作
					mAdvertiseTime = nowMSec + ADVERTISE_DURATION_CONSECUTIVE;
					mUseAdvertiseDurationOnlyOnce = false;
				}
				else
				{
					mAdvertiseTime = nowMSec + ADVERTISE_DURATION_ONLY_ONCE;
				}
			}
			else
			{
				// Once shortened, each further call inside the window moves the end to 3 s from
				// now, e.g. a call at 103000 gives 106000.
				mAdvertiseTime = nowMSec + ADVERTISE_DURATION_CONSECUTIVE;
			}

			// The stop notice scheduled for the old end is dropped, so only the one posted below
			// fires.
			if (handler != null) handler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
		}

		// 最終の停止状態をコール
		if (handler != null)
		{
			// The stop notice fires CALLBACK_DELAY ms after the new end, e.g. 3010 ms after a call
			// that set a 3 s window.
			handler.postDelayed(
							mCallOnAdvertiseStateStopListenerTask,
							(mAdvertiseTime - nowMSec) + CALLBACK_DELAY);
		}
	}

	/** アドバタイズ（アニメーション）時間 */
	private static final long ADVERTISE_DURATION_ONLY_ONCE = 30000;
	/** アドバタイズ（アニメーション）時間 */
	private static final long ADVERTISE_DURATION_CONSECUTIVE = 3000;

	/**
	 * @see #updateAdvertiseTime(ConnectType)
	 * @return ConnectType
	 */
	public ConnectType getConnectType()
	{
		return mConnectType;
	}

	/**
	 * アドバタイズしているかどうか(アニメーション含む)
	 *
	 * @return if true- アドバタイズが有効
	 */
	public boolean isAdvertising()
	{
		long nowMSec = SystemClock.elapsedRealtime();
		// Uses elapsedRealtime, the same clock the window end was set from, so wall clock changes
		// do not move it.
		return (nowMSec < mAdvertiseTime);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("[")
		  .append("device=")
		    .append(mDevice)
		    .append(", ")
		  .append("isPaired=")
		    .append(isPaired())
		    .append("]");

		return sb.toString();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object aObject)
	{
		boolean result = false;
		if (aObject instanceof WatchInfo)
		{
			// DB上のエントリＩＤではなく、端末毎のグローバルユニークＩＤ
			WatchInfo info = (WatchInfo)aObject;
			// Two instances for the same device are equal whatever their database id or names,
			// consistent with hashCode.
			result = mDevice.equals(info.mDevice);
		}
		return result;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// DB上のエントリＩＤではなく、端末毎のグローバルユニークＩＤ
		return mDevice.hashCode();
	}
}
