/*
 * Shows one registered watch's detail screen, with its connection state, its connect, link-check,
 * disconnect and delete buttons, and an editable name. The device comes from the launching intent.
 * Once the GATT client service is bound, onServiceConnected loads the WatchInfo, registers a
 * connection listener and starts a 5-second polling task. The listener callbacks and the polling
 * task run on the UI thread and both call updateLayout, which picks which views to show from
 * mConnectionState and the WatchInfo paired and advertising flags. The screen closes once the
 * watch is no longer advertising, paired or connected.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.client.RemoteImmediateAlertService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.List;

/**
 * Implements the dialog callback so that the positive button of the delete confirmation dialog
 * (DIALOG_NO_DELETE) reaches deleteRegistration.
 */
public class ManagementWatchDetailActivity extends GshockplusActivityBase
		implements AlertDialogFragment.ICallback {
	
	// Intent Extras

	public static final String EXTRA_DEVICE = "device";

	// Dialog tag

	private static final int DIALOG_NO_DELETE = 1;

	// Activity for result request code
	private static final int REQUEST_CODE_GUIDANCE_CONNECTION = 1;
	/**
	 * Request codes are matched in onActivityResult; the help-repairing result re-runs the pairing
	 * check.
	 */
	private static final int REQUEST_CODE_HELP_REPAIRING = 2;

	// Interval

	private static final long UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL = 5000;

	// Send value to onServiceConnected
	private BluetoothDevice mDevice;

	// Member variable

	private Handler mUiHandler;

	/**
	 * Null until onServiceConnected fills it, and set back to null after deletion or when the
	 * watch turns out to be unpaired; updateLayout, updateDeviceName and onDeviceNameEdited return
	 * early on null.
	 */
	private WatchInfo mWatchInfo;

	/**
	 * Tracks only mDevice's connection. It is copied from the service only when the service's
	 * current device equals mDevice, so a connection to another watch leaves it DISCONNECTED.
	 */
	private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

	/**
	 * Set when checkDeviceIsPaired runs before the service is bound; onServiceConnected clears it
	 * and repeats the check.
	 */
	private boolean mCheckDeviceIsPairedOnServiceConnected = false;

	// Runnable

	private final Runnable mUpdateConnectedDevicesOnFWTask = new Runnable() {

		@Override
		public void run() {

			if (isFinishing()) {
				return;
			}

			if (mWatchInfo == null) {
				return;
			}

			// While the watch advertises, is paired or is connecting or connected, the task only
			// refreshes the layout and reschedules itself. The firmware connection list is
			// consulted only when all three are false.
			if (mWatchInfo.isAdvertising() || mWatchInfo.isPaired()
					|| mConnectionState != ConnectionState.DISCONNECTED) {

				// WatchInfo updated from onChangedAdvertiseState,
				// updateLayout, and return to a normal interval polling.

				updateLayout();

				mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask,
						UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);

				return;
			}

			GattClientService gattClientService = getGattClientService();
			// Returning here does not reschedule, so polling stops until the next
			// onServiceConnected posts it again.
			if (gattClientService == null) {
				return;
			}

			List<BluetoothDevice> devices = gattClientService.getConnectedDeicesOnFW();

			// For example, an unpaired, silent watch that has also left the firmware's connected
			// list closes the screen, and no further run is posted.
			if (!devices.contains(mDevice)) {
				finish();
				return;
			}

			updateLayout();

			mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask,
					UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);
		}
	};

	// Listener

	private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {

		@Override
		public void onConnectionStateChange(final BluetoothDevice aDevice, final int aStatus, final ConnectionState aConnectionState, final int aWfsBlefKindsOfConnection) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Events for any other device are ignored, so this screen reacts only to its
					// own watch.
					if (aDevice.equals(mDevice)) {
						// Any status other than GATT_SUCCESS forces DISCONNECTED, whatever state
						// was reported. For example, a failed connect reported as CONNECTED is
						// still shown as disconnected.
						mConnectionState = aStatus == BluetoothGatt.GATT_SUCCESS ? aConnectionState
								: ConnectionState.DISCONNECTED;
						if (mConnectionState == ConnectionState.CONNECTED) {
							// The name is reloaded on connect so that the title and edit field
							// match the WatchInfo.
							updateDeviceName();
						}
						updateLayout();
					}

				}
			});

		}

		@Override
		public void onBluetoothStateChange(int aState) {

		}

		@Override
		public void onChangedAdvertiseState(final WatchInfo aWatchInfo) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (aWatchInfo.getDevice().equals(mDevice)) {

						// The test uses the new advertise state but the old connection state.
						// finish() does not return here, so the assignment and updateLayout below
						// still run.
						if ((!aWatchInfo.isAdvertising())
								&& (!aWatchInfo.isPaired())
								&& (mConnectionState == ConnectionState.DISCONNECTED)) {
							finish();
						}

						mWatchInfo = aWatchInfo;

						updateLayout();

					}

				}
			});

		}

	};

	// Click listener

	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View aView) {

			switch (aView.getId()) {

			case R.id.button_connect:
				connect();
				break;

			case R.id.button_link_check:
				linkCheck();
				break;

			case R.id.button_disconnect:
				disconnect();
				break;

			case R.id.button_delete_registration:
				onClickDeletePairing();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Constructor.
	 */
	public ManagementWatchDetailActivity() {
		super(ScreenType.MANAGEMENT_WATCH_DETAIL,
				ActivityType.KEEP);
	}

	@Override
	protected void onCreate(final Bundle aSavedInstanceState) {

		super.onCreate(aSavedInstanceState);

		// Keeps the soft keyboard hidden when the screen opens, even though the name field is an
		// EditText.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_management_watch_detail);

		// Get selected device from previous activity.

		Intent intent = getIntent();
		mDevice = intent.getParcelableExtra(EXTRA_DEVICE);
		// finish() does not end onCreate; the listeners below are still attached even when no
		// device was passed.
		if (mDevice == null) {
			finish();
		}

		// Initialize action bar.

		setTitle("");

		// Others.

		mUiHandler = new Handler();

		// Listener.

		findViewById(R.id.button_connect).setOnClickListener(
				mOnClickListener);
		findViewById(R.id.button_link_check).setOnClickListener(
				mOnClickListener);
		findViewById(R.id.button_disconnect).setOnClickListener(
				mOnClickListener);
		findViewById(R.id.button_delete_registration).setOnClickListener(
				mOnClickListener);

		EditText editTextDeviceName = (EditText) findViewById(R.id.edittext_device_name);
		editTextDeviceName
				.setOnFocusChangeListener(mOnFocusChangeListener);
		editTextDeviceName.setOnKeyListener(mOnKeyListener);
	}

	@Override
	protected void onResume() {

		super.onResume();

		GattClientService gattClientService = getGattClientService();
		if (gattClientService != null) {
			// Automatic connection is off only while this screen is resumed and is turned back on
			// in onPause; if the service is not bound yet, onServiceConnected applies the same
			// setting.
			gattClientService.setEnabledAutoConnection(false);
		}
	}

	@Override
	protected void onPause() {

		GattClientService gattClientService = getGattClientService();
		if (gattClientService != null) {
			gattClientService.setEnabledAutoConnection(true);
		}

		// A name typed but not yet committed by focus loss or Enter is saved when the screen
		// leaves the foreground.
		onDeviceNameEdited();

		super.onPause();
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {

		if (aRequestCode == REQUEST_CODE_GUIDANCE_CONNECTION) {

			// Both results return to the top screen. They differ only in the slide direction of
			// the transition.
			if (aResultCode == GuidanceConnectionActivity.RESULT_START) {
				startTopActivity(true);
			} else if (aResultCode == GuidanceConnectionActivity.RESULT_DISCONNECTED) {
				startTopActivity(false);
			}

		} else if (aRequestCode == REQUEST_CODE_HELP_REPAIRING) {

			// After the repairing help screen returns, this closes the screen if the watch is no
			// longer paired.
			checkDeviceIsPaired();

		}

	}

	@Override
	protected void onServiceConnected(GattClientService aService) {

		// Binding may finish after onResume found no service, so the foreground check repeats
		// onResume's work only when the screen is visible.
		if (isForeground()) {
			aService.setEnabledAutoConnection(false);
		}

		mWatchInfo = aService.getWatchInfo(mDevice);
		aService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		BluetoothDevice connectedDevice = aService.getConnectionDevice();
		// equals is called on mDevice, so a null connected device simply leaves mConnectionState
		// unchanged.
		if (mDevice.equals(connectedDevice)) {
			mConnectionState = aService.getConnectionState();
		}

		// The first poll runs 5000 ms after binding; later runs are scheduled by the task itself.
		mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask, UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);

		// Picks the connect help text from the model derived from the device name. A name with no
		// match (null type) gets the same text as the default branch.
		GshockplusUtil.DeviceType type = GshockplusUtil.DeviceType.getDeviceType(mWatchInfo.getDeviceName());

		if (type == null) {
			((TextView) findViewById(R.id.text_connect_detail)).setText(R.string.watch_bluetooth_on_detail_gb6900);
		} else switch (type) {
		case GSHOCK_TYPE_A_2KEY:
		case GSHOCK_TYPE_B_2KEY:
			((TextView) findViewById(R.id.text_connect_detail)).setText(R.string.watch_bluetooth_on_detail_gb5900);
			break;
		case GMIX_GBA_400:
			((TextView) findViewById(R.id.text_connect_detail)).setText(
					R.string.watch_bluetooth_on_detail_gmix);
			break;
		default:
			((TextView) findViewById(R.id.text_connect_detail)).setText(R.string.watch_bluetooth_on_detail_gb6900);
			break;
		}

		// Completes a pairing check that was requested before the service was bound.
		if (mCheckDeviceIsPairedOnServiceConnected) {
			mCheckDeviceIsPairedOnServiceConnected = false;
			checkDeviceIsPaired();
		}
		updateDeviceName();
		updateLayout();
	}

	@Override
	protected void onServiceDisconnected(GattClientService aService) {

		// Detaching the listener and cancelling the pending poll keeps callbacks from reaching
		// this activity once the service is gone.
		aService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

		mUiHandler.removeCallbacks(mUpdateConnectedDevicesOnFWTask);
	}

	private void checkDeviceIsPaired() {

		GattClientService gattClientService = getGattClientService();
		if (gattClientService == null) {
			mCheckDeviceIsPairedOnServiceConnected = true;
			return;
		} else if (mDevice == null) {
			finish();
			return;
		}

		WatchInfo watchInfo = gattClientService.getWatchInfo(mDevice);

		// Unpaired means nothing is left to manage, so the fields are cleared before closing.
		if (!watchInfo.isPaired()) {
			mDevice = null;
			mWatchInfo = null;
			finish();
		}
	}

	private void updateDeviceName() {

		if (mWatchInfo != null) {
			String deviceName = mWatchInfo.getName();
			setTitle(deviceName);
			EditText editTextDeviceName = (EditText) findViewById(R.id.edittext_device_name);
			editTextDeviceName.setText(deviceName);
			// Places the cursor after the last character of the name.
			editTextDeviceName.setSelection(deviceName.length());
		}
	}

	private void updateLayout() {

		GattClientService gattClientService = getGattClientService();
		if (gattClientService == null || mWatchInfo == null) {
			return;
		}

		View viewDeviceState = findViewById(R.id.progress_device_state);
		ImageView imageDeviceState = (ImageView) findViewById(R.id.image_device_state);
		TextView textDeviceState = (TextView) findViewById(R.id.text_device_state);
		EditText editTextDeviceName = (EditText) findViewById(R.id.edittext_device_name);
		View layoutConnect = findViewById(R.id.layout_connect);
		View layoutLinkCheck = findViewById(R.id.layout_link_check);
		View layoutDisconnect = findViewById(R.id.layout_disconnect);
		View layoutDeleteRegistration = findViewById(R.id.layout_delete_registration);

		ConnectionState connectionState = mConnectionState;
		boolean isConnectedOnFW = gattClientService.isConnectedOnFW(mDevice);
		boolean isPaired = mWatchInfo.isPaired();
		boolean isAdvertising = mWatchInfo.isAdvertising();

		Log.d(Log.Tag.OTHER, "updateLayout() connectionState=" + mConnectionState
				+ ", isConnectedOnFW=" + isConnectedOnFW
				+ ", isPaired=" + isPaired
				+ ", isAdvertising=" + isAdvertising);

		// Initialize views.
		viewDeviceState.setVisibility(View.GONE);
		imageDeviceState.setVisibility(View.GONE);
		// Renaming is allowed only for paired watches, and not during a connection attempt.
		editTextDeviceName
				.setEnabled(isPaired && connectionState != ConnectionState.CONNECTING);
		layoutConnect.setVisibility(View.GONE);
		layoutLinkCheck.setVisibility(View.GONE);
		layoutDisconnect.setVisibility(View.GONE);
		layoutDeleteRegistration.setVisibility(View.GONE);

		// The branches are checked in order: connecting, connected, unpaired, and then paired but
		// disconnected. Only the first match sets the views, after every optional view was hidden
		// above.
		if (connectionState == ConnectionState.CONNECTING) {
			// Processing connecting.

			viewDeviceState.setVisibility(View.VISIBLE);
			textDeviceState.setText(R.string.connecting);
		} else if (connectionState == ConnectionState.CONNECTED) {
			// Processing connected my device.

			imageDeviceState.setVisibility(View.VISIBLE);
			imageDeviceState.setImageResource(R.drawable.icn_link_s);
			textDeviceState.setText(R.string.device_state_connected);
			layoutLinkCheck.setVisibility(View.VISIBLE);
			layoutDisconnect.setVisibility(View.VISIBLE);
		} else if (!isPaired) {
			// Completely unconnected.

			layoutConnect.setVisibility(View.VISIBLE);
			textDeviceState.setText(R.string.device_state_enable_connect);
		} else {
			// Disconnected.

			if (isConnectedOnFW) {
				imageDeviceState.setImageResource(R.drawable.icn_etc_s);
				textDeviceState
						.setText(R.string.device_state_connected_on_fw);
				layoutDeleteRegistration.setVisibility(View.VISIBLE);
			} else if (isAdvertising) {
				textDeviceState.setText(R.string.device_state_enable_connect);
				layoutDeleteRegistration.setVisibility(View.VISIBLE);
			} else {
				// This checks the service's overall state rather than mConnectionState. For
				// example, a paired, silent watch shows the "cannot connect" text only when the
				// service is idle and no other app is connected; otherwise the text is blank.
				if (gattClientService.getConnectionState() == GattClientService.ConnectionState.DISCONNECTED && !gattClientService.isConnectOtherApp()) {
					textDeviceState.setText(R.string.device_state_disable_connect);
				} else {
					textDeviceState.setText("");
				}
				layoutDeleteRegistration.setVisibility(View.VISIBLE);
			}
		}

	}

	private void startTopActivity(boolean rightAnim) {

		Log.d(Log.Tag.USER, "startTopActivity rightAnim=" + rightAnim);

		// Start top screen.

		Intent intent = new Intent(this, TopActivity.class);
		// CLEAR_TOP removes the screens above an existing top screen instead of stacking a new
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityUnMultiple(intent);

		// Finish this activity.

		finish();

		// Transition of the next screen.
		if (rightAnim) {
			// overridePendingTransition is called after finish() so the chosen slide applies to
			// this screen closing.
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	private void connect() {

		// Connects only from DISCONNECTED. The service's existing connection, which may belong to
		// another watch, is dropped first. CONNECTING is set at once so the progress view shows
		// until the listener reports the result.
		if (mConnectionState == ConnectionState.DISCONNECTED) {
			GattClientService gattClientService = getGattClientService();
			if (gattClientService != null) {
				if (gattClientService.getConnectionState() != ConnectionState.DISCONNECTED) {
					gattClientService.disconnectCompatible();
				}
				gattClientService.connect(mDevice);
				mConnectionState = ConnectionState.CONNECTING;
				updateLayout();
			}
		}
	}

	private void linkCheck() {

		if (mConnectionState == ConnectionState.CONNECTED) {

			GattClientService gattClientService = getGattClientService();
			if (gattClientService != null) {

				RemoteImmediateAlertService immediateAlertService = gattClientService
						.getImmediateAlertService();

				// The link check writes HIGH_ALERT to the watch's immediate alert service; without
				// that service it only logs a warning.
				if (immediateAlertService == null) {
					Log.w(Log.Tag.USER,
							"doLinkCheck Immediate Alert Service is null.");
				} else {
					// Write alert level.
					immediateAlertService
							.writeAlertLevel(BleConstants.AlertLevel.HIGH_ALERT);
				}
			}

		}
	}

	private void disconnect() {

		// The state is not changed here; the listener callback updates mConnectionState and the
		// layout when the disconnect completes.
		if (mConnectionState != ConnectionState.DISCONNECTED) {
			GattClientService gattClientService = getGattClientService();
			if (gattClientService != null) {
				gattClientService.disconnectCompatible();
			}
		}
	}

	private void onClickDeletePairing() {
		// Watches that use pairing go through the repairing help screen, whose result triggers
		// checkDeviceIsPaired; other watches get a confirmation dialog whose positive button
		// deletes the registration.
		if (isUsePairing()) {
			Intent intent = new Intent(this, HelpRepairingActivity.class);
			intent.putExtra("extra_bluetooth_device", mDevice);
			intent.putExtra("extra_start_from_delete_pairing", true);
			startActivityForResultUnMultiple(intent, REQUEST_CODE_HELP_REPAIRING);
		} else {
			showDialog(R.string.delete_registration_message, true, DIALOG_NO_DELETE);
		}
	}

	private boolean isUsePairing() {
		GattClientService gattClientService = getGattClientService();
		if (gattClientService == null || mDevice == null) {
			return false;
		}
		WatchInfo watchInfo = gattClientService.getWatchInfo(mDevice);
		GshockplusUtil.DeviceType deviceType = GshockplusUtil.DeviceType.getDeviceType(watchInfo.getDeviceName());
		// An unknown device type counts as not using pairing, as does a type flagged isNoPairing.
		return (!(deviceType == null || deviceType.isNoPairing()));
	}

	private void deleteRegistration() {

		// Deletion happens only while disconnected; otherwise the confirmed dialog has no effect.
		if (mConnectionState == ConnectionState.DISCONNECTED) {
			GattClientService gattClientService = getGattClientService();
			if (gattClientService != null) {
				// Execute deleting pairing information.
				gattClientService.deleteWatchInfo(mWatchInfo);
				mWatchInfo = null;
				finish();
			}
		}

	}

	private void onDeviceNameEdited() {

		if (mWatchInfo == null) {
			return;
		}

		if (mWatchInfo.isPaired()) {

			EditText editTextDeviceName = (EditText) findViewById(R.id.edittext_device_name);
			// A disabled field (unpaired or connecting) means the text is not user input, so
			// nothing is saved.
			if (!editTextDeviceName.isEnabled()) {
				return;
			}

			// Get edited device name.
			String deviceName = editTextDeviceName.getText().toString();

			// If device name changed, update DB / WatchInfo / Title.
			if (!mWatchInfo.getName().equals(deviceName)) {

				Log.d(Log.Tag.USER, "onDeviceNameEdited");

				// Update WatchInfo

				mWatchInfo.setName(deviceName);

				// Update DB
				GshockplusApplication application = (GshockplusApplication) getApplication();
				application.getDBHelper().insertOrUpdatePairedWatchInfo(mWatchInfo);

				// Update title
				setTitle(deviceName);

			}
		}

	}

	@Override
	public void onClickPositiveButton(int aDialogNumber) {

		// Only DIALOG_NO_DELETE has a positive action; other dialog numbers are ignored.
		switch (aDialogNumber) {
		case DIALOG_NO_DELETE:
			deleteRegistration();
			break;

		}
	}

	// Keyboard

	private final OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View aView, boolean aHasFocus) {

			// Losing focus commits the edited name, the same as pressing Enter or pausing the
			// screen.
			if (!aHasFocus) {
				onDeviceNameEdited();
			}
		}

	};

	private final OnKeyListener mOnKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent) {

			switch (aKeyCode) {
			case KeyEvent.KEYCODE_ENTER:
				// Acting only on key-up commits once per Enter press instead of on both down and
				// up.
				if (aEvent != null && aEvent.getAction() == KeyEvent.ACTION_UP) {
					onDeviceNameEdited();
				}
				break;
			}

			// Returning false leaves the key event for the EditText's own handling.
			return false;
		}
	};

}
