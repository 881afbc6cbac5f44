/*
 * Lets the user pick how many seconds (2, 5 or 10) the watch alerts for an alarm by editing a BLE
 * settings byte array passed in as an extra and writing it to the watch. onCreate needs that array
 * and finishes at once without it, then checks the item that matches the duration decoded from it.
 * Click listeners are attached only once the GATT client service connects. A tap edits a copy of
 * the array, and requestWriteWFSforBLE writes it under a 20-second timeout. Only a successful
 * write replaces mBLEValue, refreshes the checks and returns the new array as the result.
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

public final class AlertDurationActivity extends GshockplusActivityBase {

	private static final int REQUEST_TIMEOUT = 20 * 1000; // ms

	public static final String EXTRA_BLE_VALUE = "extra_ble_value";

	private static final int DEFAULT_DIALOG_NO = 0;

    /**
     * Used only as label text. The matching integers 2, 5 and 10 are repeated in the switch
     * statements below, so change them together.
     */
    public static final String ALERT_DURATION1 = "2";
    public static final String ALERT_DURATION2 = "5";
    public static final String ALERT_DURATION3 = "10";

    /**
     * Holds the value last confirmed on the watch, or the initial extra. It is never edited in
     * place; writes work on a copy.
     */
    private byte[] mBLEValue;

    public AlertDurationActivity() {
        super(ScreenType.ALERT_DURATION);
	}

	@Override
    protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);
		if (mBLEValue == null) {
			finish();
			return ;
		}

        setContentView(R.layout.activity_alert_duration);

        ((CheckedTextView) findViewById(R.id.checkedtext_alert_2_seconds))
            .setText(getString(R.string.second_s, ALERT_DURATION1));
        ((CheckedTextView) findViewById(R.id.checkedtext_alert_5_seconds))
            .setText(getString(R.string.second_s, ALERT_DURATION2));
        ((CheckedTextView) findViewById(R.id.checkedtext_alert_10_seconds))
            .setText(getString(R.string.second_s, ALERT_DURATION3));

		updateBleSettingLayout();
	}

	@Override
    protected void onServiceConnected(final GattClientService aService) {
		findViewById(R.id.checkedtext_alert_2_seconds).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_alert_5_seconds).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_alert_10_seconds).setOnClickListener(mOnClickNotifySettingListener);
	}

	private void updateBleSettingLayout() {
		int alermDuration = RemoteCasioWatchFeaturesService.
			getBLEAlertForAlarm(mBLEValue);
		int[] alermDurationIds = {
			R.id.checkedtext_alert_2_seconds,
			R.id.checkedtext_alert_5_seconds,
			R.id.checkedtext_alert_10_seconds,
		};
		// Stays -1 when the decoded duration is not 2, 5 or 10, which leaves all three items
		// unchecked.
		int checkedViewId = -1;
		switch (alermDuration) {
		case 2:
			checkedViewId = R.id.checkedtext_alert_2_seconds;
			break;
		case 5:
			checkedViewId = R.id.checkedtext_alert_5_seconds;
			break;
		case 10:
			checkedViewId = R.id.checkedtext_alert_10_seconds;
			break;
		}

		for (int id : alermDurationIds) {
			CheckedTextView displayOnlyView = (CheckedTextView) findViewById(id);
			displayOnlyView.setChecked(id == checkedViewId);
		}
	}

	private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			Log.d(Log.Tag.USER, "onClick " + aView);

			int alertDuration;
			switch (aView.getId()) {
			case R.id.checkedtext_alert_2_seconds:
				alertDuration = 2;
				break;
			case R.id.checkedtext_alert_5_seconds:
				alertDuration = 5;
				break;
			case R.id.checkedtext_alert_10_seconds:
				alertDuration = 10;
				break;
			default:
				return;
			}

			// Copying keeps mBLEValue unchanged if the write fails or times out. The returned
			// array from the setter is the one written.
			byte[] bleValue = Arrays.copyOf(mBLEValue, mBLEValue.length);
			bleValue = RemoteCasioWatchFeaturesService.setBLEAlertForAlarm(bleValue, alertDuration);
			requestWriteWFSforBLE(bleValue);
		}
	};

	private void showWriteErrorDialog(int aStatus) {
		showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
	}

	private void showWriteSuccessDialog() {
		int alarmDuration = RemoteCasioWatchFeaturesService.getBLEAlertForAlarm(mBLEValue);
		// A 10-second duration shows a different success message. It reads mBLEValue, which the
		// success path updates before calling here.
		if (alarmDuration == 10) {
			showDialog(R.string.success_to_setting_warning_battery, false, DEFAULT_DIALOG_NO);
		} else {
			showWriteSuccessDialog(DEFAULT_DIALOG_NO);
		}
	}

	/**
	 * If the service or the watch features service is missing, an error dialog shows without
	 * starting progress or a timeout.
	 */
	private void requestWriteWFSforBLE(final byte[] aBleValue) {
		Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");
		GattClientService gattClientService = getGattClientService();
		if(gattClientService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}
		final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
			showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
			return;
		}

		showProgress(true);

		// Message 1 is the timeout marker, and whichever side consumes it first decides the
		// outcome. If the reply does not arrive within 20 s, progress stops and an error is shown.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message aMsg) {
				if (aMsg.what == 1) {
					showProgress(false);
					showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
				}
			}
		};
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

		service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForBLE(final int aStatus, boolean aFindCharacteristic) {
				// Removing the listener first makes it handle exactly one write reply.
				service.removeListener(this);

				// If the timeout has already fired, the marker is gone and the late reply is
				// ignored. Otherwise the pending timeout is cancelled.
				if (handler.hasMessages(1)) {
					handler.removeMessages(1);
				} else {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(false);
						if (aStatus == BluetoothGatt.GATT_SUCCESS) {
							// The assignment must come before showWriteSuccessDialog, which
							// decodes the duration from mBLEValue to choose its message.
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
		});

		// The write is sent only after the listener and timeout are in place, so a fast reply is
		// not missed.
		service.writeCasioSettingForBLE(aBleValue);
	}

	/**
	 * Returns the array that was written, so the caller can store the watch's new settings.
	 */
	private void setResult(byte[] aBleValue) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_BLE_VALUE, aBleValue);
		setResult(RESULT_OK, intent);
	}
}
