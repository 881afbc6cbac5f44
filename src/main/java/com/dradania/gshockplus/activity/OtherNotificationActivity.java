/*
 * Shows which of four alert methods the watch uses for non-call notifications and writes a changed
 * choice back over Bluetooth. The settings byte array arrives in the launching intent and decides
 * which row is checked. Row clicks are wired only once the GATT service is connected. A click
 * changes the alert field in a copy of the array through RemoteCasioWatchFeaturesService and sends
 * it. A 20-second handler timeout and a one-shot write listener race, and only one of them ends
 * the progress display. Only a successful write replaces the held array and returns it as the
 * activity result.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * 電話着信以外の通知すべきイベントに関する設定画面
 */
public class OtherNotificationActivity extends GshockplusActivityBase {
	private final static int DEFAULT_DIALOG_NO = 0;
	public static final String EXTRA_BLE_VALUE = "extra_ble_value"; // 設定値のKey
	/**
	 * Twenty seconds in milliseconds: how long to wait for the write callback before reporting
	 * failure.
	 */
	private final static int REQUEST_TIMEOUT = 20 * 1000; // タイムアウト時間
	/**
	 * Last value known to be on the watch; it is replaced only after a successful write, so a
	 * failed write leaves the screen on the previous choice.
	 */
	private byte[] mBLEValue; // 設定値

	public OtherNotificationActivity() {
		super(ScreenType.OTHER_NOTIFICATION);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		// 設定値取得
		Intent intent = getIntent();
		mBLEValue = intent.getByteArrayExtra(EXTRA_BLE_VALUE);

		// Without the array there is nothing to show or write, so the screen closes at once.
		if (mBLEValue == null) {
			finish();
		} else {
			// 画面構築
			setContentView(R.layout.activity_other_notification);

			// 設定の表示
			updateBleSettingLayout();
			
			CheckedTextView checkedTextView = (CheckedTextView) findViewById(R.id.checkedtext_tone_and_vibration);
			checkedTextView.setText(getString(R.string.tone) + "+" + getString(R.string.vibration));
		}
	}

	@Override
	protected void onServiceConnected(GattClientService aService) {
        // Listeners are attached only here, so until the service connects, taps on the rows do
        // nothing.
        findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);
	}

	/**
	 * 通知設定のクリックリスナー
	 */
	private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			Log.d(Log.Tag.USER, "onClick " + aView);

			// Codes: display only 0, tone 1, vibration 2, tone plus vibration 3;
			// updateBleSettingLayout reads the same codes back. Any other view returns without
			// writing.
			int settingValue = -1;
			switch (aView.getId()) {
			case R.id.checkedtext_vibration:
				settingValue = 2;
				break;

			case R.id.checkedtext_display_only:
				settingValue = 0;
				break;

			case R.id.checkedtext_tone:
				settingValue = 1;
				break;

			case R.id.checkedtext_tone_and_vibration:
				settingValue = 3;
				break;

			default:
				return;
			}

			// 変更後の値を保持
			byte[] bleValue = Arrays.copyOf(mBLEValue, mBLEValue.length);
			// Works on a copy so mBLEValue still holds the watch's current value until the write
			// succeeds.
			bleValue = RemoteCasioWatchFeaturesService.setBLEAlertForOthers(bleValue, settingValue);

			// 変更後の値を書き込む
			requestWriteWFSforBLE(bleValue);
		}
	};

	/**
	 * 設定値を画面に反映する
	 */
	private void updateBleSettingLayout() {
		int notifyMethod = RemoteCasioWatchFeaturesService.getBLEAlertForOthers(mBLEValue);
		int[] ids = { R.id.checkedtext_display_only, R.id.checkedtext_vibration, R.id.checkedtext_tone, R.id.checkedtext_tone_and_vibration };
		// -1 matches none of the ids, so an unknown code leaves every row unchecked; a known code
		// checks exactly one.
		int checkedId = -1;
		switch (notifyMethod) {
		case 0:
			checkedId = R.id.checkedtext_display_only;
			break;

		case 1:
			checkedId = R.id.checkedtext_tone;
			break;

		case 2:
			checkedId = R.id.checkedtext_vibration;
			break;

		case 3:
			checkedId = R.id.checkedtext_tone_and_vibration;
			break;

		default:
			break;
		}

		for (int id : ids) {
			CheckedTextView checkedTextView = (CheckedTextView) findViewById(id);
			checkedTextView.setChecked(id == checkedId);
		}
	}

	private void showWriteErrorDialog(int aStatus) {
		// Dialog number 0 is used for every dialog on this screen.
		showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
	}
	
	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}

	/**
	 * WFSへの設定値の書き込み要求
	 *
	 * @param aBleValue
	 *            設定値
	 */
	private void requestWriteWFSforBLE(final byte[] aBleValue) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

		GattClientService gattClientService = getGattClientService();
		// A missing client or watch service is reported with the same status as a timeout.
		if (gattClientService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
			// エラーを表示
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		// WearableFeatureServiceを取得
		final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
			// エラーを表示
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		// Progress表示
		showProgress(true);

		// タイムアウト監視用のハンドラを用意
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message aMessage) {
				// 1を受取ったらタイムアウト
				if (aMessage.what == 1) {
					// Runs when the message survives 20 s. The write listener stays registered,
					// but its later callback finds no pending message and does nothing.
					showProgress(false);
					showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
		};
		// せいげん時間末尾に1を送るようセット
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

		// Write完了通知を受け取るリスナー
		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForBLE(final int aStatus, boolean aFindCharacteristic) {
				// リスナ解除し、1回限り発動するように
				service.removeListener(this);

				// 既にタイムアウトしている場合、何もしない
				if (handler.hasMessages(1)) {
					// タイムアウトと実行が競合してもどっちか片方のみ実行されるよう、メッセージ終了します。
					handler.removeMessages(1);

					// runOnUiThread runs the block at once on the UI thread, or posts it there
					// from any other thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgress(false);
							if (aStatus == BluetoothGatt.GATT_SUCCESS) {
								// Success: the written array becomes the current value, the rows
								// are redrawn, and it is handed back to the caller.
								mBLEValue = aBleValue;
								updateBleSettingLayout();
								setResult(aBleValue);
								showWriteSuccessDialog();
							} else {
								showWriteErrorDialog(aStatus);
							}
						}

					});
				}
			}

		});

		// The write starts only after the listener and timeout are in place, so an early callback
		// is not missed.
		service.writeCasioSettingForBLE(aBleValue);
	}

	/**
	 * 設定値を返す設定
	 *
	 * @param aBleValue
	 *            設定値
	 */
	private void setResult(byte[] aBleValue) {
		// The caller reads the new array under EXTRA_BLE_VALUE with RESULT_OK; if no write
		// succeeds, this screen never sets a result.
		Intent intent = new Intent();
		intent.putExtra(EXTRA_BLE_VALUE, aBleValue);
		setResult(RESULT_OK, intent);
	}

}
