/*
 * Shows whether SNS alerts are on for Twitter and for Facebook, and lets the user choose how the
 * watch signals SNS: display only, tone, vibration, or tone plus vibration. The current method is
 * decoded from the BLE bytes passed in by the caller. Picking a method copies those bytes, sets
 * the SNS field and writes them to the watch with a 20-second timeout. After a successful write
 * the new bytes replace mBLEValue and are returned as the activity result. The method choices get
 * click listeners only after the GATT service connects, and they stay hidden when no bytes were
 * passed in.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * アプリアラート通知Activity（SNS）
 * 
 */
public class SnsActivity extends GshockplusActivityBase {
	/** Intentに情報をつめて渡すときのキー(通知設定) */
	public final static String EXTRA_BLE_VALUE = "extra_ble_value";
	/** デフォルトのダイアログNo */
	private static final int DEFAULT_DIALOG_NO = 0;
	/** 書き込み要求後のタイムアウト */
	private static final int REQUEST_TIMEOUT = 20 * 1000;

	/** 取得したBLE設定 */
	private byte[] mBLEValue = null;

	/**
	 * constructor
	 */
	public SnsActivity() {
		super(ScreenType.SNS);
	}

	/* (非 Javadoc)
	 * @see com.dradania.gshockplus.activity.GshockplusActivityBase#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		// 遷移元からのデータ
		mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);
		setContentView(R.layout.activity_sns);

		// 通知設定レイアウトの初期化
		if (mBLEValue == null) {
			// No bytes means there is neither a current method to show nor a base to write from,
			// so the method block is hidden.
			findViewById(R.id.layout_option).setVisibility(View.GONE);
		} else {
			updateBleSettingLayout();
		}

		// クリックリスナー
		findViewById(R.id.layout_twitter).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_facebook).setOnClickListener(mOnClickListener);

		// The combined choice's label is set in code from the tone and vibration strings joined by
		// "+".
		final CheckedTextView vibrationAndTone = (CheckedTextView) findViewById(R.id.checkedtext_tone_and_vibration);
		final StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.tone)).append("+")
				.append(getString(R.string.vibration));
		vibrationAndTone.setText(builder.toString());
	};

	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every return to the screen, so ON/OFF changes made on the Twitter or
		// Facebook screens show up.
		updateNotifySettingValue();
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * com.dradania.gshockplus.activity.GshockplusActivityBase#
	 * onServiceConnected(com.dradania.gshockplus.ble.client.GattClientService)
	 */
	@Override
	protected void onServiceConnected(GattClientService aService) {
		// Until the service connects, a tap on a method choice starts no write.
		findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);
	}

	/**
	 * 通知設定の表示を更新する
	 */
	private void updateNotifySettingValue() {
		// These are the same preference keys that ServiceSettingsActivity ORs together for its SNS
		// row.
		final boolean twitterNotifySetting = GshockplusPrefs.getSnsAlertSetting(this, "twitter_alert_setting");
		final boolean facebookNotifySetting = GshockplusPrefs.getSnsAlertSetting(this, "facebook_alert_setting");

		// Preferenceの設定値を表示
		((TextView) findViewById(R.id.text_notify_twitter))
					.setText(twitterNotifySetting ? R.string.on
							: R.string.off);
		((TextView) findViewById(R.id.text_notify_facebook))
					.setText(facebookNotifySetting ? R.string.on
							: R.string.off);

		// Twitter,Facebook 両方 無効時にオプションレイアウト非表示にする
		if (mBLEValue == null) {
			findViewById(R.id.layout_option).setVisibility(View.GONE);
		} else {
			// The method block is visible only when bytes exist and at least one SNS is enabled;
			// for example, Twitter on and Facebook off gives VISIBLE.
			findViewById(R.id.layout_option).setVisibility(twitterNotifySetting || facebookNotifySetting ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 通知方法設定レイアウトを更新する
	 */
	private void updateBleSettingLayout() {
		// The array below lists the views in layout order (vibration before tone), so codes are
		// mapped with the switch rather than by array index.
		final int notifyMethod = RemoteCasioWatchFeaturesService.getBLEAlertForSNS(mBLEValue);

		// 有効ボタンの選択
		final int[] notifyMethodIds = { R.id.checkedtext_display_only, R.id.checkedtext_vibration,
				R.id.checkedtext_tone, R.id.checkedtext_tone_and_vibration, };
		// -1 matches no view id, so an unknown code leaves every choice unchecked.
		int checkedViewId = -1;
		switch (notifyMethod) {
			case 0:
				// 0：表示のみ
				checkedViewId = R.id.checkedtext_display_only;
				break;
			case 1:
				// 1：トーン
				checkedViewId = R.id.checkedtext_tone;
				break;
			case 2:
				// 2：バイブレーション
				checkedViewId = R.id.checkedtext_vibration;
				break;
			case 3:
				// 3：トーン＋バイブレーション
				checkedViewId = R.id.checkedtext_tone_and_vibration;
				break;
			default:
				break;
		}
		// At most one choice ends up checked: the one whose id equals checkedViewId.
		for (int id : notifyMethodIds) {
			final CheckedTextView displayOnlyView = (CheckedTextView) findViewById(id);
			displayOnlyView.setChecked(id == checkedViewId);
		}
	}

	/**
	 * 書き込みエラーダイヤログの表示.
	 * @param aStatus ステータス
	 */
	private void showWriteErrorDialog(int aStatus) {
		// The dialog number is 0; this screen has no dialog callbacks that react to it.
		showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
	}

	/**
	 * 書き込み成功ダイアログ表示.
	 */
	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}

	/**
	 * Twitter画面遷移
	 */
	private void startTwitterActivity() {
		// The current bytes are set as the result before leaving, so if this screen is later
		// closed with back, the caller still gets RESULT_OK and refreshes its labels.
		setResult(mBLEValue);
		final Intent intent = new Intent(this, TwitterActivity.class);
		startActivityUnMultiple(intent);
	}

	/**
	 * Facebook画面遷移
	 */
	private void startFacebookActivity() {
		setResult(mBLEValue);
		final Intent intent = new Intent(this, FacebookActivity.class);
		startActivityUnMultiple(intent);
	}

	/**
	 * BLE設定を設定する
	 * 
	 * @param aBleValue
	 *            BLE設定バイト配列
	 */
	private void requestWriteWFSforBLE(final byte[] aBleValue) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

		// This is null when no GATT client service is available, and the write is refused with an
		// error dialog.
		final GattClientService gattClientService = getGattClientService();
		if (gattClientService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
		} else {
			final RemoteCasioWatchFeaturesService service = gattClientService
					.getCasioWatchFeaturesService();
			if (service == null) {
				Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
				showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			} else {
				// The progress indicator is shown only after both lookups succeed, so the early
				// error paths never leave it on.
				showProgress(true);

				// レスポンスがない時用（メッセージ1でタイムアウトを検知）
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message aMessage) {
						if (aMessage.what == 1) {
							// 無応答時
							showProgress(false);
							showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
						}
					}
				};
				// Message code 1 is both the 20,000 ms timeout and the flag that the write is
				// still pending, the same scheme as the read in ServiceSettingsActivity.
				handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

				final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
					@Override
					public void onWriteSettingForBLE(final int aStatus, final boolean aFindCharacteristic) {
						// The listener removes itself on its first write callback; if the timeout
						// already consumed message 1, the late reply is ignored.
						service.removeListener(this);
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);

							// UIThreadでの実行ではない為runOnUiThread利用
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showProgress(false);
									// 状態毎に分岐させる
									if (aStatus == BluetoothGatt.GATT_SUCCESS) {
										// Only a successful write replaces mBLEValue. On failure
										// the old bytes and the old checked choice stay.
										mBLEValue = aBleValue;
										updateBleSettingLayout();
										// The written bytes become the result, so the caller's
										// onActivityResult picks up the new SNS method.
										setResult(aBleValue);
										showWriteSuccessDialog();
									} else {
										showWriteErrorDialog(aStatus);
									}
								}
							});
						}
					}
				};
				// The listener is registered before the write is issued, so an immediate reply is
				// not missed.
				service.addListener(listener);

				// BLE設定書き込み要求
				service.writeCasioSettingForBLE(aBleValue);
			}
		}
	}

	/**
	 * BLE通信設定をセットする.
	 * 
	 * @param aBleValue
	 *            BLE設定値
	 */
	private void setResult(byte[] aBleValue) {
		// The key matches what ServiceSettingsActivity reads for REQUEST_CODE_SNS.
		final Intent intent = new Intent();
		intent.putExtra(EXTRA_BLE_VALUE, aBleValue);
		setResult(RESULT_OK, intent);
	}

	/**
	 * 通知設定をクリックした際の処理
	 */
	private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View aV) {
			Log.d(Log.Tag.USER, "onClick " + aV);
			int value;
			switch (aV.getId()) {
			case R.id.checkedtext_display_only:
				// The values match the codes decoded in updateBleSettingLayout: 0 display only, 1
				// tone, 2 vibration, 3 both.
				value = 0;
				break;
			case R.id.checkedtext_tone:
				value = 1;
				break;
			case R.id.checkedtext_vibration:
				value = 2;
				break;
			case R.id.checkedtext_tone_and_vibration:
				value = 3;
				break;
			default:
				return;
			}

			// 設定
			byte[] bleValue = Arrays.copyOf(mBLEValue, mBLEValue.length);
			// mBLEValue is copied on the line above so it keeps the watch's last confirmed value
			// until a write succeeds. The choices are visible only when mBLEValue is non-null, so
			// there are always bytes to copy.
			bleValue = RemoteCasioWatchFeaturesService.setBLEAlertForSNS(bleValue, value);
			requestWriteWFSforBLE(bleValue);
		}
	};

	/**
	 * Click listener for all buttons.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aV) {
			// Both rows leave the current bytes as the result before opening their screens.
			switch (aV.getId()) {
			case R.id.layout_twitter:
				// Twitter画面へ遷移
				startTwitterActivity();
				break;

			case R.id.layout_facebook:
				// Facebook画面へ遷移
				startFacebookActivity();
				break;

			default:
				break;
			}
		}
	};
}
