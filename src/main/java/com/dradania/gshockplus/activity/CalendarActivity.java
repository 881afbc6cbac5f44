/*
 * Turns calendar notifications on or off in app preferences and, when a BLE settings array is
 * passed in, lets the user choose how the watch notifies: display only, tone, vibration, or tone
 * plus vibration. Without the array the options section stays hidden and only the switch does
 * anything. With it, the section shows only while the switch is on. A method tap writes an edited
 * copy of the array to the watch under a 20-second timeout and commits it only on success. A
 * switch change saves the preference and returns the current array as the result.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

public class CalendarActivity extends GshockplusActivityBase {

	private static final int REQUEST_TIMEOUT = 20 * 1000; // ms

	public static final String EXTRA_BLE_VALUE = "extra_ble_value";

	private static final int DEFAULT_DIALOG_NO = 0;

	private byte[] mBLEValue;

	public CalendarActivity() {
		super(ScreenType.CALENDAR);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		setContentView(R.layout.activity_calendar);

		mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);

		// Read once here, this value drives both the initial switch state and whether the options
		// section is visible.
		boolean notifySwitch = GshockplusPrefs.isEnabledCalendarNotification(this);
		if (mBLEValue == null) {
			findViewById(R.id.layout_option).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_option).setVisibility(
					notifySwitch ? View.VISIBLE : View.GONE);
			updateBleSettingLayout();
		}

		Switch safSwitch = (Switch)findViewById(R.id.switch_calendar_setting);
		// The switch is checked before its listener is attached, so setting up the screen does not
		// re-save the preference or set a result.
		safSwitch.setChecked(notifySwitch);
		safSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

		CheckedTextView chk = (CheckedTextView) findViewById(R.id.checkedtext_tone_and_vibration);
		chk.setText(getString(R.string.tone) + "+" + getString(R.string.vibration));
	}

	@Override
	protected void onServiceConnected(final GattClientService aService) {
		// Method listeners are attached only after the GATT client service connects. With no
		// array, their section is already hidden.
		findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
		findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);
	}

	private void updateBleSettingLayout() {
		int notifyMethod = RemoteCasioWatchFeaturesService.getBLEAlertForCalendar(mBLEValue);
		int[] notifyMethodIds = {
			R.id.checkedtext_display_only,
			R.id.checkedtext_vibration,
			R.id.checkedtext_tone,
			R.id.checkedtext_tone_and_vibration,
		};
		// The watch codes are 0 display only, 1 tone, 2 vibration and 3 both. The id array above
		// is in a different order, which matters only for the loop; the mapping lives in this
		// switch and must match onClick.
		int checkedViewId = -1;
		switch (notifyMethod) {
		case 0:
			checkedViewId = R.id.checkedtext_display_only;
			break;
		case 1:
			checkedViewId = R.id.checkedtext_tone;
			break;
		case 2:
			checkedViewId = R.id.checkedtext_vibration;
			break;
		case 3:
			checkedViewId = R.id.checkedtext_tone_and_vibration;
			break;
		}

		// Checks the one item matching the code and clears the rest; an unknown code leaves all of
		// them unchecked.
		for (int id : notifyMethodIds) {
			CheckedTextView displayOnlyView = (CheckedTextView) findViewById(id);
			displayOnlyView.setChecked(id == checkedViewId);
		}
	}

	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
			Log.d(Log.Tag.USER, "onCheckedChanged " + aButtonView + ", " + aIsChecked);
			switch(aButtonView.getId()) {
			case R.id.switch_calendar_setting:
				GshockplusPrefs.setEnabledCalendarNotification(CalendarActivity.this, aIsChecked);
				// With no array the section stays hidden whatever the switch shows.
				if (mBLEValue != null) {
					findViewById(R.id.layout_option).setVisibility(
							aIsChecked ? View.VISIBLE : View.GONE);
				}
				// The result is set even when mBLEValue is null, so the caller still sees the
				// switch change, with a null array extra in that case.
				setResult(mBLEValue);
				break;
			}
		}
	};

	private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			Log.d(Log.Tag.USER, "onClick " + aView);

			int notifyMethod;
			// Must stay the inverse of the mapping in updateBleSettingLayout; for example
			// vibration is code 2 in both.
			switch (aView.getId()) {
			case R.id.checkedtext_display_only:
				notifyMethod = 0;
				break;
			case R.id.checkedtext_vibration:
				notifyMethod = 2;
				break;
			case R.id.checkedtext_tone:
				notifyMethod = 1;
				break;
			case R.id.checkedtext_tone_and_vibration:
				notifyMethod = 3;
				break;
			default:
				return ;
			}

			// Copying keeps mBLEValue unchanged if the write fails or times out.
			byte[] bleValue = Arrays.copyOf(mBLEValue, mBLEValue.length);
			bleValue = RemoteCasioWatchFeaturesService.setBLEAlertForCalendar(bleValue, notifyMethod);

			requestWriteWFSforBLE(bleValue);
		}
	};

	private void showWriteErrorDialog(int aStatus) {
		showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
	}

	private void showWriteSuccessDialog() {
		showWriteSuccessDialog(DEFAULT_DIALOG_NO);
	}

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

		// Message 1 marks the 20 s timeout. If it fires first, progress stops and an error dialog
		// shows.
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
				service.removeListener(this);

				// A reply that arrives after the timeout is dropped. Otherwise the timeout is
				// cancelled.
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
							// Commits the written array only on GATT_SUCCESS, then refreshes the
							// checks and returns it to the caller.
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

		// Sent after the listener and timeout are registered so an immediate reply is still
		// handled.
		service.writeCasioSettingForBLE(aBleValue);
	}

	private void setResult(byte[] aBleValue) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_BLE_VALUE, aBleValue);
		setResult(RESULT_OK, intent);
	}
}
