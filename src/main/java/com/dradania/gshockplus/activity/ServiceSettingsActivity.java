/*
 * Shows how the connected watch alerts for calls, mail, SNS, calendar and other notifications,
 * plus its vibration type and alert duration, and opens a sub-screen for each of these rows. Once
 * the GATT service connects, the device type picks the path: the A-type 2-key and 3-key models and
 * GBA 400 hide some rows and show ON/OFF from preferences only, while every other type reads the
 * watch features setting over BLE with a 20-second timeout. The bytes that are read are kept in
 * mBLEValue and passed to each notification sub-screen. When a sub-screen returns, the bytes it
 * sends back replace mBLEValue and updateLayout redraws every row. A read error or timeout shows a
 * dialog, and pressing OK or dismissing it closes the screen.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

/**
 * サービス設定Activity
 * 
 */
public class ServiceSettingsActivity extends GshockplusActivityBase
		implements AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

	/** リクエストコード(電話) */
	private static final int REQUEST_CODE_CALL = 1;
	/** リクエストコード(メール) */
	private static final int REQUEST_CODE_MAIL = 2;
	/** リクエストコード(SNS) */
	private static final int REQUEST_CODE_SNS = 3;
	/** リクエストコード(カレンダー) */
	private static final int REQUEST_CODE_CALENDAR = 4;
	/** リクエストコード(その他通知) */
	private static final int REQUEST_CODE_OTHER_NOTIFICATION = 5;
	/** リクエストコード(バイブレーションタイプ) */
	private static final int REQUEST_CODE_VIBRATION_TYPE = 6;
	/** リクエストコード(アラーム設定) */
	private static final int REQUEST_CODE_ALERT_DURATION = 7;

	/** 読み出し要求後のタイムアウト */
	private static final int REQUEST_TIMEOUT = 20 * 1000;

	/** ダイアログナンバー(読み取りエラー) */
	private static final int READ_ERROR_DIALOG_NO = 1;

	/** 取得したBLE設定 */
	private byte[] mBLEValue = null;

	/** デバイスタイプ */
	private GshockplusUtil.DeviceType mDeviceType;

	/**
	 * constructor
	 */
	public ServiceSettingsActivity() {
		super(ScreenType.SERVICE_SETTINGS);
	}

	/* (非 Javadoc)
	 * @see com.dradania.gshockplus.activity.GshockplusActivityBase#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_service_settings);

		// レイアウト
		findViewById(R.id.layout_call).setOnClickListener(mOnClickListener);
		// Every row shares mOnClickListener, which dispatches on the view id, so a new row needs
		// both a listener here and a case there.
		findViewById(R.id.layout_mail).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_sns).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_calendar).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_other_notification).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_vibration_type).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_alert_duration).setOnClickListener(mOnClickListener);
		// The phone finder button uses the same listener but opens its screen without the BLE
		// bytes and without waiting for a result.
		findViewById(R.id.button_phone_finder).setOnClickListener(mOnClickListener);

		// 当画面処理中プログレス表示
		showProgress(true);
	}

	/* (非 Javadoc)
	 * @see com.dradania.gshockplus.activity.GshockplusActivityBase#onServiceConnected(com.dradania.gshockplus.ble.client.GattClientService)
	 */
	@Override
	protected void onServiceConnected(GattClientService aService) {
		// デバイスタイプを取得
		mDeviceType = getConnectedDeviceType();
		// With no connected device type the screen closes before any row is touched, so
		// updateLayout never runs with a null mDeviceType.
		if (mDeviceType == null) {
			finish();
			return;
		}

		// デバイスタイプがA型の場合は「その他通知」、「バイブレーションタイプ」、「アラーム時間」レイアウトを非表示に
		if (mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY
				|| mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_3KEY) {
			// The divider and the row are hidden together for each of the three rows, so no stray
			// separators are left behind.
			findViewById(R.id.divider_other_notification).setVisibility(View.GONE);
			findViewById(R.id.layout_other_notification).setVisibility(View.GONE);
			findViewById(R.id.divider_vibration_type).setVisibility(View.GONE);
			findViewById(R.id.layout_vibration_type).setVisibility(View.GONE);
			findViewById(R.id.divider_alert_duration).setVisibility(View.GONE);
			findViewById(R.id.layout_alert_duration).setVisibility(View.GONE);

			// No BLE read happens for these models, so the progress indicator is cleared here and
			// mBLEValue stays null; updateLayout reads only preferences for them.
			showProgress(false);
			updateLayout();

		} else if (mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
			// GMix GBA 400の場合はアラート設定レイアウトを非表示に
			findViewById(R.id.layout_alert_setting).setVisibility(View.GONE);

			// As with the A types, GBA 400 skips the BLE read and shows preference values straight
			// away.
			showProgress(false);
			updateLayout();

		} else {
			// BLE通信で時計のWatchFeaturesSettingを取得
			requestReadWFSforBLE(aService);
		}
	}

	/* (非 Javadoc)
	 * @see com.dradania.gshockplus.activity.GshockplusActivityBase#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		// Only RESULT_OK results are applied, so a sub-screen closed without a result leaves the
		// current bytes and labels as they are.
		if (aResultCode == RESULT_OK) {
			// インテントから通知設定を取得する
			byte[] bleValue = null;

			// 電話
			if (aRequestCode == REQUEST_CODE_CALL) {
				// Every branch reads the same key. The SNS branch uses
				// SnsActivity.EXTRA_BLE_VALUE, which holds the same string "extra_ble_value".
				bleValue = aData.getByteArrayExtra("extra_ble_value");
			} else if (aRequestCode == REQUEST_CODE_MAIL) {
				// メール
				bleValue = aData.getByteArrayExtra("extra_ble_value");
			} else if (aRequestCode == REQUEST_CODE_SNS) {
				// SNS
				bleValue = aData.getByteArrayExtra(SnsActivity.EXTRA_BLE_VALUE);
			} else if (aRequestCode == REQUEST_CODE_CALENDAR) {
				// カレンダー
				bleValue = aData.getByteArrayExtra("extra_ble_value");
			} else if (aRequestCode == REQUEST_CODE_OTHER_NOTIFICATION) {
				// その他通知
				bleValue = aData.getByteArrayExtra("extra_ble_value");
			} else if (aRequestCode == REQUEST_CODE_VIBRATION_TYPE) {
				// バイブレーションタイプ
				bleValue = aData.getByteArrayExtra("extra_ble_value");
			} else if (aRequestCode == REQUEST_CODE_ALERT_DURATION) {
				// アラーム設定
				bleValue = aData.getByteArrayExtra("extra_ble_value");
			}

			// A missing extra keeps the previous bytes. The layout is still refreshed, so ON/OFF
			// labels pick up any preference changes made on the sub-screen.
			if (bleValue != null) {
				mBLEValue = bleValue;
			}

			// レイアウト更新
			updateLayout();
		}
	}

	/**
	 * 各レイアウトの表示を更新する
	 */
	private void updateLayout() {
		// Preferenceの設定値
		final boolean callSetting = GshockplusPrefs.isEnabledIncomingCallAlertNotification(this);
		// The preferences are read fresh on each call, so this method always reflects the latest
		// switches.
		final boolean mailSettingPref = GshockplusPrefs.isEnabledIncomingMailAlertNotification(this);
		// SNS counts as enabled when either Twitter or Facebook alerts are on; for example,
		// Twitter off and Facebook on gives true.
		final boolean snsSettingPref = GshockplusPrefs.getSnsAlertSetting(this, "twitter_alert_setting")
				|| GshockplusPrefs.getSnsAlertSetting(this, "facebook_alert_setting");
		final boolean calendarSetting = GshockplusPrefs.isEnabledCalendarNotification(this);

		// These models show plain ON/OFF from preferences for the four shared rows; mBLEValue is
		// not consulted and is null for them.
		if (mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY
				|| mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_3KEY
				|| mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
			// 電話
			((TextView) findViewById(R.id.text_notify_call)).setText(callSetting ? R.string.on : R.string.off);
			// メール
			((TextView) findViewById(R.id.text_notify_mail)).setText(mailSettingPref ? R.string.on
					: R.string.off);
			// SNS
			((TextView) findViewById(R.id.text_notify_sns)).setText(snsSettingPref ? R.string.on : R.string.off);
			// カレンダー
			((TextView) findViewById(R.id.text_notify_calendar)).setText(calendarSetting ? R.string.on
					: R.string.off);
		} else {
			// 電話
			final TextView notifyCallView = (TextView) findViewById(R.id.text_notify_call);
			// For other models each row combines its preference with the method decoded from
			// mBLEValue. A disabled preference shows OFF whatever the byte says.
			updateNotifySettingValue(notifyCallView, callSetting,
					RemoteCasioWatchFeaturesService.getBLEAlertForCall(mBLEValue));
			// メール
			final TextView notifyMailView = (TextView) findViewById(R.id.text_notify_mail);
			updateNotifySettingValue(notifyMailView, mailSettingPref,
					RemoteCasioWatchFeaturesService.getBLEAlertForMail(mBLEValue));
			// SNS
			final TextView notifySnsView = (TextView) findViewById(R.id.text_notify_sns);
			updateNotifySettingValue(notifySnsView, snsSettingPref,
					RemoteCasioWatchFeaturesService.getBLEAlertForSNS(mBLEValue));
			// カレンダー
			final TextView notifyCalendarView = (TextView) findViewById(R.id.text_notify_calendar);
			updateNotifySettingValue(notifyCalendarView, calendarSetting,
					RemoteCasioWatchFeaturesService.getBLEAlertForCalendar(mBLEValue));
			// その他通知
			final TextView notifyOtherNotificationView = (TextView) findViewById(R.id.text_notify_other_notification);
			// Other notifications have no preference switch here, so true is passed and the
			// watch's method is always shown.
			updateNotifySettingValue(notifyOtherNotificationView, true,
					RemoteCasioWatchFeaturesService.getBLEAlertForOthers(mBLEValue));
			// バイブレーション
			final TextView vibrationTypeValueView = (TextView) findViewById(R.id.text_vibration_type_value);
			// The vibration and alert duration rows come only from the bytes; no preference gates
			// them.
			updateVibrationValue(vibrationTypeValueView,
					RemoteCasioWatchFeaturesService.getBLEAlertForVibration(mBLEValue));
			// アラーム設定
			final TextView alertDurationValueView = (TextView) findViewById(R.id.text_alert_duration_value);
			updateAlermDurationValue(alertDurationValueView,
					RemoteCasioWatchFeaturesService.getBLEAlertForAlarm(mBLEValue));
		}
	}

	/**
	 * 通知方法設定の表示を更新する
	 * @param aTextView 表示更新するテキストビュー
	 * @param aEnableSetting trueの場合有効、falseの場合無効
	 * @param aValue アラート通知方法
	 */
	private void updateNotifySettingValue(TextView aTextView, boolean aEnableSetting, int aValue) {
		// 有効の場合はBLE通信で受け取ったアラート通知方法を表示する
		if (aEnableSetting) {
			// Method codes 0 to 3 map to labels. Any other value leaves the text as it was,
			// whether that is the layout default or the label from an earlier call.
			switch (aValue) {
			case 0:
				// 0：表示のみ
				aTextView.setText(R.string.display_indication_only);
				break;
			case 1:
				// 1：トーン
				aTextView.setText(R.string.tone);
				break;
			case 2:
				// 2：バイブレーション
				aTextView.setText(R.string.vibration);
				break;
			case 3:
				// 3：トーン＋バイブレーション
				final StringBuilder builder = new StringBuilder();
				// The combined label is built from the two separate strings joined by "+", for
				// example tone+vibration.
				builder.append(getString(R.string.tone)).append("+")
						.append(getString(R.string.vibration));
				aTextView.setText(builder.toString());
				break;
			default:
				break;
			}
		} else {
			// When the preference is off, the method value is ignored and OFF is shown.
			aTextView.setText(R.string.off);
		}
	}

	/**
	 * バイブレーション設定の表示を更新する
	 * @param aTextView 表示更新するテキストビュー
	 * @param aValue バイブレーション方法
	 */
	private void updateVibrationValue(TextView aTextView, int aValue) {
		// Codes 0, 1 and 2 map to types A, B and C. Any other code leaves the text unchanged.
		switch (aValue) {
			case 0:
				aTextView.setText(R.string.vibration_type_a);
				break;
			case 1:
				aTextView.setText(R.string.vibration_type_b);
				break;
			case 2:
				aTextView.setText(R.string.vibration_type_c);
				break;
			default:
				break;
		}
	}

	/**
	 * アラーム設定の表示を更新する
	 * @param aTextView 表示更新するテキストビュー
	 * @param aValue アラーム設定
	 */
	private void updateAlermDurationValue(TextView aTextView, int aValue) {
		// Only 2, 5 and 10 are recognised. The number is passed as a string into the second_s
		// format resource, so 5 gives getString(R.string.second_s, "5"). Any other value leaves
		// the text unchanged.
		switch (aValue) {
			case 2:
				aTextView.setText(getString(R.string.second_s, "2"));
				break;
			case 5:
				aTextView.setText(getString(R.string.second_s, "5"));
				break;
			case 10:
				aTextView.setText(getString(R.string.second_s, "10"));
				break;
			default:
				break;
		}
	}

	/**
	 * Watch Feature ServiceからWatchFeaturesSettingを読み込む処理を発行する
	 * 
	 * @param aGattClientService 読み込みを行う時に必要なGattClientService
	 */
	private void requestReadWFSforBLE(GattClientService aGattClientService) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

		final RemoteCasioWatchFeaturesService service = aGattClientService
				.getCasioWatchFeaturesService();
		// Without the watch features service no read can be issued, so the error dialog appears at
		// once; it also clears the progress indicator.
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
			showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
		} else {
			// レスポンスがない時用
			final Handler handler = new Handler() {
				// This Handler is built with no Looper argument, so it posts to the looper of the
				// thread that called this method.
				@Override
				public void handleMessage(Message aMessage) {
					if (aMessage.what == READ_ERROR_DIALOG_NO) {
						// 無応答時
						showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
					}
				}
			};
			// The pending message works as both the timeout and a flag. Whichever comes first, the
			// 20,000 ms timeout or the read callback, removes it, and the other side then does
			// nothing.
			handler.sendEmptyMessageDelayed(READ_ERROR_DIALOG_NO, REQUEST_TIMEOUT);

			final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
				@Override
				public void onReadSettingForBLE(final int aStatus, final byte[] aValue,
						final boolean aFindCharacteristic) {
					// The listener removes itself on its first callback, so one read request
					// drives at most one update.
					service.removeListener(this);
					// If the timeout has already fired, the message is gone and a late reply is
					// ignored, so the error dialog is not followed by a layout update.
					if (handler.hasMessages(READ_ERROR_DIALOG_NO)) {
						handler.removeMessages(READ_ERROR_DIALOG_NO);

						// UIThreadでの実行ではない為runOnUiThread利用
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 正常に読み取れた場合
								if (aStatus == BluetoothGatt.GATT_SUCCESS) {
									mBLEValue = aValue;
									showProgress(false);
									updateLayout();
								} else {
									showReadErrorDialog(aStatus);
								}
							}
						});
					}
				}
			};
			// The listener is registered before the read is requested, so a reply that arrives
			// right after the request still reaches it.
			service.addListener(listener);
			// 読み出し要求
			service.readCasioSettingForBLE();
		}
	}

	/**
	 * 読み取りエラーダイアログ表示
	 * @param aStatus 読み取りエラーステータス
	 */
	private void showReadErrorDialog(final int aStatus) {
		// Callers include the timeout handler and the BLE callback, so the dialog is always shown
		// via the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
				// The dialog is tagged READ_ERROR_DIALOG_NO so that the two callbacks below can
				// recognise it and close the screen.
				showReadErrorDialog(aStatus, READ_ERROR_DIALOG_NO);
			}
		});
	}

	/* (非 Javadoc)
	 * @see com.dradania.gshockplus.view.AlertDialogFragment.ICallback#onClickPositiveButton(int)
	 */
	@Override
	public void onClickPositiveButton(int aDialogNumber) {
		// Pressing OK on the read error closes the screen rather than leaving it open with no
		// watch values.
		if (aDialogNumber == READ_ERROR_DIALOG_NO) {
			finish();
		}
	}

	/* (非 Javadoc)
	 * @see com.dradania.gshockplus.view.AlertDialogFragment.IDismissListener#onDismiss(int)
	 */
	@Override
	public void onDismiss(int aDialogNumber) {
		// Dismissing the read error dialog also closes the screen, matching the OK button.
		if (aDialogNumber == READ_ERROR_DIALOG_NO) {
			finish();
		}
	}

	/**
	 * 着信・着信拒否アラート通知画面へ遷移
	 */
	private void startCallActivity() {
		final Intent intent = new Intent(this, CallActivity.class);
		// mBLEValue is null for the A types and GBA 400, so their sub-screens receive a null
		// extra.
		intent.putExtra("extra_ble_value", mBLEValue);
		// The request code lets onActivityResult know which screen returned and read its bytes
		// back.
		startActivityForResultUnMultiple(intent, REQUEST_CODE_CALL);
	}

	/**
	 * メールアラート通知画面へ遷移
	 */
	private void startMailActivity() {
		final Intent intent = new Intent(this, MailActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_MAIL);
	}

	/**
	 * アプリアラート通知画面へ遷移（SNS）
	 */
	private void startSnsActivity() {
		final Intent intent = new Intent(this, SnsActivity.class);
		// This uses SnsActivity's own constant as the key; its value is the same string as the
		// literal used by the other rows.
		intent.putExtra(SnsActivity.EXTRA_BLE_VALUE, mBLEValue);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_SNS);
	}

	/**
	 * カレンダーアラート通知画面へ遷移
	 */
	private void startCalendarActivity() {
		final Intent intent = new Intent(this, CalendarActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_CALENDAR);
	}

	/**
	 * アプリアラート通知画面へ遷移（その他アプリ）
	 */
	private void startOtherNotificationActivity() {
		final Intent intent = new Intent(this, OtherNotificationActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_OTHER_NOTIFICATION);
	}

	/**
	 * バイブレーションタイプ画面へ遷移
	 */
	private void startVibrationTypeActivity() {
		final Intent intent = new Intent(this, VibrationTypeActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_VIBRATION_TYPE);
	}

	/**
	 * アラーム設定画面へ遷移
	 */
	private void startAlertDurationActivity() {
		final Intent intent = new Intent(this, AlertDurationActivity.class);
		intent.putExtra("extra_ble_value", mBLEValue);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_ALERT_DURATION);
	}

	/**
	 * 携帯検索
	 */
	private void startPhoneFinderActivity() {
		final Intent intent = new Intent(this, PhoneFinderActivity.class);
		// The phone finder is started without a request code, so it never reaches
		// onActivityResult.
		startActivityUnMultiple(intent);
	}

	/**
	 * Click listener for all buttons.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aV) {
			// Rows set to GONE cannot be clicked, so for the A types the other notification,
			// vibration type and alert duration cases are never reached.
			switch (aV.getId()) {
			case R.id.layout_call:
				// 着信・着信拒否アラート通知画面へ遷移
				startCallActivity();
				break;

			case R.id.layout_mail:
				// メールアラート通知画面へ遷移
				startMailActivity();
				break;

			case R.id.layout_sns:
				// アプリアラート通知画面へ遷移（SNS）
				startSnsActivity();
				break;

			case R.id.layout_calendar:
				// カレンダーアラート通知画面へ遷移
				startCalendarActivity();
				break;

			case R.id.layout_other_notification:
				// アプリアラート通知画面へ遷移（その他アプリ）
				startOtherNotificationActivity();
				break;

			case R.id.layout_vibration_type:
				// バイブレーションタイプ画面へ遷移
				startVibrationTypeActivity();
				break;

			case R.id.layout_alert_duration:
				// アラーム設定画面へ遷移
				startAlertDurationActivity();
				break;

			case R.id.button_phone_finder:
				// 携帯検索画面へ遷移
				startPhoneFinderActivity();
				break;

			default:
				break;
			}
		}
	};
}
