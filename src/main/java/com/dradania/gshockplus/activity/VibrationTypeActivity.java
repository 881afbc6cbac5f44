/*
 * Lets the user choose one of three vibration types for a watch alert setting that arrives as a
 * byte array in EXTRA_BLE_VALUE; the screen closes if the array is missing. A check mark shows the
 * type read from the bytes. Once the GATT service is bound, a tap writes a modified copy to the
 * watch through the watch features service. The write waits at most 20 s for a reply; on success
 * the stored bytes, the check mark and the activity result are updated together.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

public final class VibrationTypeActivity extends GshockplusActivityBase {
	/**
	 * 20000 ms = 20 s to wait for the watch to confirm a write before reporting failure.
	 */
	private static final int REQUEST_TIMEOUT = 20000;	// 20s
	private static final int DEFAULT_DIALOG_NO = 0;

	public static final String EXTRA_BLE_VALUE = "extra_ble_value";

	/**
	 * The confirmed setting bytes, replaced only after the watch reports a successful write.
	 */
	private byte[] mBLEValue;

	public VibrationTypeActivity() {
		super(ScreenType.VIBRATION_TYPE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);
		// Without the setting bytes there is nothing to show or change, so the screen closes at
		// once.
		if (mBLEValue == null) {
			finish();
		} else {
			setContentView(R.layout.activity_vibration);
			updateBleSettingLayout();
		}
	}

	@Override
	protected void onServiceConnected(GattClientService gattClientService) {
		// Click handlers are attached only after the GATT service is bound, so taps before then do
		// nothing.
		findViewById(R.id.layout_vibration_a).setOnClickListener(mOnClickVibrationSettingListener);
		findViewById(R.id.layout_vibration_b).setOnClickListener(mOnClickVibrationSettingListener);
		findViewById(R.id.layout_vibration_c).setOnClickListener(mOnClickVibrationSettingListener);
	}

	private final View.OnClickListener mOnClickVibrationSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(Log.Tag.USER, "onClick " + v);
			int vibType;
			switch (v.getId()) {
				case R.id.layout_vibration_a:
					vibType = 0;
					break;

				case R.id.layout_vibration_b:
					vibType = 1;
					break;

				case R.id.layout_vibration_c:
					vibType = 2;
					break;

				default:
					return;
			}
			// Works on a copy, so mBLEValue keeps the confirmed setting if the write fails or
			// times out.
			final byte[] bleValue = Arrays.copyOf(mBLEValue, mBLEValue.length);
			requestWriteWFSforBLE(RemoteCasioWatchFeaturesService.setBLEAlertForVibration(bleValue, vibType));
		}
	};

	private void updateBleSettingLayout() {
		final int vibType = RemoteCasioWatchFeaturesService.getBLEAlertForVibration(mBLEValue);

		// A type outside 0 to 2 leaves this at -1, which matches no row, so no check mark is
		// shown.
		int target_layout_id = -1;
		switch (vibType) {
			case 0:
				target_layout_id = R.id.layout_vibration_a;
				break;

			case 1:
				target_layout_id = R.id.layout_vibration_b;
				break;

			case 2:
				target_layout_id = R.id.layout_vibration_c;
				break;
		}

		for (int layout_id : new int[] {
			R.id.layout_vibration_a,
			R.id.layout_vibration_b,
			R.id.layout_vibration_c,
		}) {
			final View parent = findViewById(layout_id);
			parent.findViewById(R.id.image_check).setVisibility(
					(layout_id == target_layout_id) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void showWriteErrorDialog(final int statusCode) {
		showWriteErrorDialog(statusCode, DEFAULT_DIALOG_NO);
	}

	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}

	private void requestWriteWFSforBLE(final byte[] bleValue) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

		final GattClientService gattClientService = getGattClientService();
		if (gattClientService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}
		final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		showProgress(true);
		// Created on the UI thread, so the timeout runs there. A pending message 1 means the write
		// is still waiting for its reply.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == 1) {
					showProgress(false);
					showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
		};
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForBLE(final int status, final boolean found) {
				// The listener removes itself after its first call. The reply counts only if
				// message 1 is still queued, so a reply that comes after the timeout has shown its
				// error is dropped.
				service.removeListener(this);
				if (handler.hasMessages(1)) {
					handler.removeMessages(1);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgress(false);

							if (status == BluetoothGatt.GATT_SUCCESS) {
								// GUIの状態を先に更新しておく
								mBLEValue = bleValue;
								updateBleSettingLayout();

								// Returns the written bytes to the caller under EXTRA_BLE_VALUE
								// with RESULT_OK.
								setResult(bleValue);

								showWriteSuccessDialog();
							} else {
								showWriteErrorDialog(status);
							}
						}
					});
				}
			}
		});

		// The listener and timeout are registered before the write is issued, so even an immediate
		// reply is caught.
		service.writeCasioSettingForBLE(bleValue);
	}

	private void setResult(final byte[] bleValue) {
		final Intent data = new Intent();
		data.putExtra(EXTRA_BLE_VALUE, bleValue);
		setResult(RESULT_OK, data);
	}
}
