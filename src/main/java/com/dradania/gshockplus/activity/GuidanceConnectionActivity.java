/*
 * Guides the user through connecting a watch over Bluetooth LE and finishes with RESULT_START or
 * RESULT_DISCONNECTED for the caller. onCreate reads the model and connection options from the
 * intent. Once the GATT service binds, it registers a state listener and then does one of two
 * things: it adopts the service's current connection, or it drops existing connections and asks
 * the service to connect the first qualifying advertising watch. Listener callbacks run on the UI
 * thread, where they update mConnectingDevice and mConnectionState and redraw one of three layouts
 * with wave animations. A timer started on connection proceeds automatically.
 */
package com.dradania.gshockplus.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.List;

public class GuidanceConnectionActivity extends GshockplusActivityBase {
	public static final int RESULT_START = 1;
	public static final int RESULT_DISCONNECTED = 2;

	public static final String KEY_DEVICE_TYPE = "KEY_DEVICE_TYPE";
	public static final String KEY_USE_CURRENT_CONNECTION = "KEY_USE_CURRENT_CONNECTION";

	public static final String KEY_CONNECT_DEVICE = "KEY_CONNECT_DEVICE";
	/**
	 * Delay in milliseconds (30000 ms = 30 s) between reaching CONNECTED and calling start()
	 * automatically.
	 */
	private static final long CONNECTED_TIMEOUT = 30000;

	/**
	 * Model that selects the guide image and text; it starts from the intent and is replaced by
	 * the watch's own type once a device is tracked.
	 */
	private DeviceType mDeviceType;
	private boolean mUseCurrentConnection;

	/**
	 * Watch preselected through the intent; null means compatible mode, where any unpaired
	 * advertising watch is accepted.
	 */
	private BluetoothDevice mConnectDevice = null;
	/**
	 * Device this screen tracks; state events for other devices are ignored once it is set, but
	 * any CONNECTING event replaces it.
	 */
	private BluetoothDevice mConnectingDevice = null;
	/**
	 * Screen-local copy of the tracked device's state that drives updateLayout(); it is only
	 * changed from the UI thread.
	 */
	private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

	private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
		@Override
		public void onConnectionStateChange(final BluetoothDevice aDevice, final int aStatus,
				final ConnectionState aConnectionState, final int aWfsBlefKindsOfConnection) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// After this screen has seen CONNECTED, a DISCONNECTED event closes it with
					// RESULT_DISCONNECTED and other events are ignored. A DISCONNECTED while
					// already disconnected is also ignored, so stale events before any attempt
					// show no failure dialog.
					if (mConnectionState == ConnectionState.CONNECTED && aConnectionState == ConnectionState.DISCONNECTED) {
						disconnectAfterConnected();
					} else if (mConnectionState == ConnectionState.CONNECTED ||
							(mConnectionState == ConnectionState.DISCONNECTED	&& aConnectionState == ConnectionState.DISCONNECTED)) {
						// NOP
					} else {
						if (aConnectionState == ConnectionState.CONNECTING) {
							// get the connecting model
							mDeviceType = getGattClientService().getWatchInfo(aDevice).getDeviceType();
							mConnectingDevice = aDevice;
						}

						if (aDevice.equals(mConnectingDevice)) {
							ConnectionState beforeConnectionState = mConnectionState;
							mConnectionState = aConnectionState;
							// Falling back to DISCONNECTED from CONNECTING shows the failure
							// dialog, whose dismissal finishes the activity. Otherwise the layout
							// is redrawn only on a real change, so a repeated CONNECTING does not
							// restart the animations.
							if (aConnectionState == ConnectionState.DISCONNECTED) {
								showFailedToConnectDialog();
							} else if (beforeConnectionState != mConnectionState) {
								updateLayout();
							}

							if (aConnectionState == ConnectionState.CONNECTED) {
								// proceed automatically about 30sec after connected.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!isFinishing()) {
											start();
										}
									}
								}, CONNECTED_TIMEOUT);
							}
						}
					}
				}
			});
		}

		@Override
		public void onChangedAdvertiseState(final WatchInfo aWatchInfo) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(Tag.OTHER, "onChangedAdvertiseState isForeground=" + isForeground()
							+ ", device=" + aWatchInfo.getDevice() + ", isAdvertising=" + aWatchInfo.isAdvertising()
							+ ", isPaired=" + aWatchInfo.isPaired());

					// If activity is in the foreground, try to connect the watch.
					if (isForeground()) {
						connectIfNeeded(aWatchInfo);
					}
				}
			});
		}

		@Override
		public void onBluetoothStateChange(int aNewState) {
			// A Bluetooth on/off change can change the progress condition computed in
			// updateProgressDialog().
			updateProgressDialog();
		}
	};

	private final WaveLeftAnimation mWaveLeftAnimation = new WaveLeftAnimation();
	private final WaveRightAnimation mWaveRightAnimation = new WaveRightAnimation();

	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View aView) {
			switch (aView.getId()) {
			case R.id.layout_start: {
				start();
				break;
			}
			default: {
				break;
			}
			}
		}
	};

	public GuidanceConnectionActivity() {
		// Registers this screen's type with the base class; the meaning of ActivityType.KEEP lives
		// there.
		super(ScreenType.GUIDANCE_CONNECTION, ActivityType.KEEP);
	}

	// ****************************
	// * instance methods
	// ****************************

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		Intent intent = getIntent();
		// Without a model there is nothing to select guide images by, and the switch in
		// updateDisconnectedLayout() would throw on null, so the screen closes before any layout
		// is set.
		mDeviceType = (DeviceType)intent.getSerializableExtra(KEY_DEVICE_TYPE);
		if (mDeviceType == null) {
			finish();
		} else {
			mUseCurrentConnection = intent.getBooleanExtra(KEY_USE_CURRENT_CONNECTION, false);
			mConnectDevice = intent.getParcelableExtra(KEY_CONNECT_DEVICE);

			setContentView(R.layout.activity_guidance_connection);
			findViewById(R.id.layout_start).setOnClickListener(mOnClickListener);
			// The state is still DISCONNECTED here, so this shows the "turn on Bluetooth" guide
			// until the service reports otherwise.
			updateLayout();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Disable auto connection while a specific watch is selected.
		GattClientService service = getGattClientService();
		// The service may not be bound yet at resume; onServiceConnected repeats this check for
		// that case, and onPause re-enables auto connection.
		if ((service != null) && (mConnectDevice != null)) {
			service.setEnabledAutoConnection(false);
		}
	}

	@Override
	protected void onPause() {
		GattClientService service = getGattClientService();
		if ((service != null) && (mConnectDevice != null)) {
			service.setEnabledAutoConnection(true);
		}
		super.onPause();
	}

	@Override
	protected void onServiceConnected(GattClientService aService) {
		Log.d(Tag.OTHER, "onServiceConnected mUseCurrentConnection=" + mUseCurrentConnection);

		// Disable auto connection while a specific watch is selected.
		if (isForeground() && (mConnectDevice != null)) {
			aService.setEnabledAutoConnection(false);
		}

		// Registered before reading the current state so no transition between the read and
		// registration is missed.
		aService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		if (mUseCurrentConnection) {
			// Reuse mode: it adopts whatever device the service holds, with its state and model.
			// If there is none, the screen stays DISCONNECTED and no connection is started here.
			mConnectingDevice = aService.getConnectionDevice();
			if (mConnectingDevice != null) {
				mConnectionState = aService.getConnectionState();
				mDeviceType = aService.getWatchInfo(mConnectingDevice).getDeviceType();
			}
		}
		updateLayout();

		if (!mUseCurrentConnection) {
			// Fresh-connection mode: existing connections are torn down first, so the DISCONNECTED
			// check inside connectIfNeeded can pass.
			updateProgressDialog();

			if (aService.getConnectionState() != ConnectionState.DISCONNECTED) {
				// disconnect BLE for the compatible mode
				aService.disconnectCompatible();
			}

			aService.disconnectAllApps();

			// Connect the first watch that qualifies.
			List<WatchInfo> watchInfos = aService.getAndUpdateWatchInfoList();
			// Stops at the first watch for which connectIfNeeded returns true. In compatible mode
			// that includes an advertising watch that is already paired, which ends the loop
			// without connecting anything.
			for (WatchInfo watchInfo : watchInfos) {
				if (connectIfNeeded(watchInfo)) {
					break;
				}
			}
		}
	}

	@Override
	protected void onServiceDisconnected(GattClientService aService) {
		aService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean result = true;
		switch (aItem.getItemId()) {
			case android.R.id.home: {
				// Up navigation returns to model selection, clearing activities above it, and
				// plays a slide-back transition; no result is set.
				startGuidanceSelectModelActivityActivity();
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			}
			default: {
				result = super.onOptionsItemSelected(aItem);
				break;
			}
		}
		return result;
	}

	private boolean connectIfNeeded(WatchInfo aWatchInfo) {
		Log.d(Tag.OTHER, "connectIfNeeded device=" + aWatchInfo.getDevice()
				+ ", isAdvertising=" + aWatchInfo.isAdvertising() + ", isPaired=" + aWatchInfo.isPaired());

		boolean ret = false;
		// Acts only while nothing is tracked, the watch advertises and the service is idle.
		// Example: with mConnectDevice null and an advertising unpaired watch, it tracks and
		// connects that watch and returns true; with mConnectDevice set to another device, it
		// returns false and the caller tries the next watch.
		if ((mConnectingDevice == null) && aWatchInfo.isAdvertising()) {
			GattClientService service = getGattClientService();
			if ((service != null) && (service.getConnectionState() == ConnectionState.DISCONNECTED)) {
				// the compatible mode
				if (mConnectDevice == null) {
					if (!aWatchInfo.isPaired()) {
						mConnectingDevice = aWatchInfo.getDevice();
						service.connect(mConnectingDevice);
					}
					ret = true; // any watch is OK, if compatible mode.

				// the selected watch
				} else if (mConnectDevice.equals(aWatchInfo.getDevice())) {
					mConnectingDevice = aWatchInfo.getDevice();
					service.connect(mConnectingDevice);
					ret = true;
				}
			}
		}

		return ret;
	}

	private void updateProgressDialog() {
		BluetoothAdapter adapter = GshockplusUtil.getBluetoothAdapter(this);
		// The progress indicator shows only while no device is tracked, the adapter reports
		// disabled, and GattClientService.isBluetoothEnabled still returns true.
		showProgress((mConnectingDevice == null) && (!adapter.isEnabled()) && (GattClientService.isBluetoothEnabled(this)));
	}

	// ****************************
	// * update layout methods
	// ****************************

	private void updateLayout() {
		// Any state other than these three leaves the current layout untouched.
		if (mConnectionState == ConnectionState.DISCONNECTED) {
			updateDisconnectedLayout();
		} else if (mConnectionState == ConnectionState.CONNECTING) {
			updateConnectingLayout();
		} else if (mConnectionState == ConnectionState.CONNECTED) {
			updateConnectedLayout();
		}
	}

	private void updateDisconnectedLayout() {
		findViewById(R.id.layout_bluetooth_on).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_connecting).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting_state_message).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_start).setVisibility(View.GONE);

		// Two-button models and the GBA-400 get their own button illustration; every other model
		// falls back to the three-button image.
		switch (mDeviceType) {
			case GSHOCK_TYPE_A_2KEY:
			case GSHOCK_TYPE_B_2KEY:
				((ImageView)findViewById(R.id.image_guide_connect_btn)).setImageResource(R.drawable.fig_guide_connect_btn_2btn);
				break;
			case GMIX_GBA_400:
				((ImageView)findViewById(R.id.image_guide_connect_btn)).setImageResource(R.drawable.fig_guide_connect_btn_gmix);
				break;
			default:
				((ImageView)findViewById(R.id.image_guide_connect_btn)).setImageResource(R.drawable.fig_guide_connect_btn_3btn);
				break;
		}

		switch (mDeviceType) {
		case GMIX_GBA_400:
			((TextView)findViewById(R.id.text_guide_connect_btn)).setText(R.string.watch_bluetooth_on_guide_gmix);
			break;
		default:
			((TextView)findViewById(R.id.text_guide_connect_btn)).setText(R.string.watch_bluetooth_on_guide);
			break;
		}
		((TextView)findViewById(R.id.text_connecting_state_message)).setText(R.string.scanning_for_watch);
	}

	private void updateConnectingLayout() {
		findViewById(R.id.layout_bluetooth_on).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_wave_left).setVisibility(View.GONE);
		findViewById(R.id.space_wave).setVisibility(View.GONE);
		findViewById(R.id.layout_wave_right).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting_state_message).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_start).setVisibility(View.GONE);

		// mConnectingDevice is non-null here, because mConnectionState becomes CONNECTING only for
		// a tracked device.
		String deviceName = mConnectingDevice.getName();
		((TextView)findViewById(R.id.text_connect_state_message)).setText(R.string.done_discover_watch);
		TextView deviceNameView = ((TextView)findViewById(R.id.text_device_name));
		deviceNameView.setText(deviceName);
		((TextView)findViewById(R.id.text_connecting_state_message)).setText(R.string.connecting);

		Animation watchAnim = AnimationUtils.loadAnimation(this, R.anim.guidance_discover_watch);
		findViewById(R.id.image_watch).startAnimation(watchAnim);

		Animation deviceNameAnim = AnimationUtils.loadAnimation(this, R.anim.guidance_device_name);
		// The left wave starts only after the device name animation ends, and only if the state is
		// still CONNECTING. It then loops until updateConnectedLayout() clears it.
		deviceNameAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation aAnimation) {}

			@Override
			public void onAnimationEnd(Animation aAnimation) {
				if (mConnectionState == ConnectionState.CONNECTING) {
					findViewById(R.id.layout_wave_left).setVisibility(View.VISIBLE);
					mWaveLeftAnimation.startAnimation(true);
				}
			}

			@Override
			public void onAnimationRepeat(Animation aAnimation) {}
		});
		deviceNameView.startAnimation(deviceNameAnim);
	}

	private void updateConnectedLayout() {
		findViewById(R.id.layout_bluetooth_on).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_wave_left).setVisibility(View.VISIBLE);
		findViewById(R.id.space_wave).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_wave_right).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_connecting_state_message).setVisibility(View.GONE);
		findViewById(R.id.layout_start).setVisibility(View.VISIBLE);

		// The looping left wave is cleared before the one-shot version starts, so the fade-out
		// listener no longer restarts it.
		mWaveLeftAnimation.clearAnimation();
		String deviceName = mConnectingDevice.getName();
		((TextView)findViewById(R.id.text_connect_state_message)).setText(R.string.done_connected);
		((TextView)findViewById(R.id.text_device_name)).setText(deviceName);

		mWaveLeftAnimation.startAnimation(false);
		mWaveRightAnimation.startAnimation();
	}

	// ****************************
	// * other methods
	// ****************************

	private void showFailedToConnectDialog() {
		// Dismissing the dialog, whether by OK or by any other means, finishes the activity
		// without setting a result.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.set_watch_alert_dialog_theme);
		builder.setTitle(R.string.failed_to_connect);
		builder.setMessage(R.string.failed_to_connect_message);
		builder.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface aDialog) {
				GuidanceConnectionActivity.this.finish();
			}
		});
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void startGuidanceSelectModelActivityActivity() {
		Log.d(Tag.USER, "startGuidanceSelectModelActivityActivity");
		Intent mainIntent = new Intent(this, GuidanceSelectModelActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityUnMultiple(mainIntent);
	}

	private void start() {
		// Success path, used both by the start button and by the timer started on CONNECTED.
		setResult(RESULT_START);
		finish();
	}

	private void disconnectAfterConnected() {
		// Reached only when a connection this screen had seen as CONNECTED is lost.
		setResult(RESULT_DISCONNECTED);
		finish();
	}

	// ****************************
	// * inner classes
	// ****************************

	private final class WaveLeftAnimation implements AnimationListener {
		/**
		 * Left wave animation. In repeat mode the layout plays its fade-out animation, whose end
		 * callback starts the whole set again; otherwise the layout animation plays once.
		 */
		private Animation mLayoutAnimation = null;
		private Animation mLayoutFadeOutAnimation = null;
		private Animation mWave1Animation = null;
		private Animation mWave2Animation = null;
		private Animation mWave3Animation = null;

		/**
		 * True while the left wave should loop; checked each time the fade-out animation ends.
		 */
		private boolean mRepeat;

		private void loadAnimation() {
			// The animations are loaded once and reused. Only the fade-out animation has the
			// listener, so only repeat mode loops.
			if (mLayoutAnimation == null) {
				mLayoutAnimation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_left);
				mLayoutFadeOutAnimation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_left_fade_out);
				mWave1Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_1);
				mWave2Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_2);
				mWave3Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_3);
				mLayoutFadeOutAnimation.setAnimationListener(this);
			}
		}

		public void startAnimation(boolean aRepeat) {
			loadAnimation();
			mRepeat = aRepeat;
			startAnimation();
		}

		private void startAnimation() {
			if (mRepeat) {
				findViewById(R.id.layout_wave_left).startAnimation(mLayoutFadeOutAnimation);
			} else {
				findViewById(R.id.layout_wave_left).startAnimation(mLayoutAnimation);
			}
			findViewById(R.id.image_wave_left_1).startAnimation(mWave1Animation);
			findViewById(R.id.image_wave_left_2).startAnimation(mWave2Animation);
			findViewById(R.id.image_wave_left_3).startAnimation(mWave3Animation);
		}

		public void clearAnimation() {
			// mRepeat is reset before the views are cleared, so any end callback that follows does
			// not restart the loop.
			mRepeat = false;
			findViewById(R.id.layout_wave_left).clearAnimation();
			findViewById(R.id.image_wave_left_1).clearAnimation();
			findViewById(R.id.image_wave_left_2).clearAnimation();
			findViewById(R.id.image_wave_left_3).clearAnimation();
		}

		@Override
		public void onAnimationStart(Animation aAnimation) {}

		@Override
		public void onAnimationEnd(Animation aAnimation) {
			// Restarts the set only in repeat mode; the flag may have been cleared while the
			// fade-out was running.
			if (mRepeat) {
				startAnimation();
			}
		}

		@Override
		public void onAnimationRepeat(Animation aAnimation) {}
	}

	/**
	 * Right wave animation, played once when connected. It has no listener, so it never loops; its
	 * animation instances are separate from the left side's, so both sides run independently.
	 */
	private final class WaveRightAnimation {
		private Animation mLayoutAnimation = null;
		private Animation mWave1Animation = null;
		private Animation mWave2Animation = null;
		private Animation mWave3Animation = null;

		private void loadAnimation() {
			// Loaded once, on the first call to startAnimation(), and reused afterwards.
			if (mLayoutAnimation == null) {
				mLayoutAnimation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_right);
				mWave1Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_1);
				mWave2Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_2);
				mWave3Animation = AnimationUtils.loadAnimation(GuidanceConnectionActivity.this, R.anim.guidance_wave_3);
			}
		}

		public void startAnimation() {
			loadAnimation();
			findViewById(R.id.layout_wave_right).startAnimation(mLayoutAnimation);
			findViewById(R.id.image_wave_right_1).startAnimation(mWave1Animation);
			findViewById(R.id.image_wave_right_2).startAnimation(mWave2Animation);
			findViewById(R.id.image_wave_right_3).startAnimation(mWave3Animation);
		}
	}
}
