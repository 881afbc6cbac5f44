/*
 * Lets a connected watch act as a remote control by serving a primary GATT service with a
 * write-only key container characteristic and a readable name-of-application characteristic that
 * carries a CCC descriptor. Registering the service also registers a music broadcast receiver, and
 * close() unregisters it. A write to the key container is decoded into a button. That button is
 * mapped through the connected watch's settings to a function, which becomes media-button
 * broadcasts, a one-step music volume change, or a speed measurement toggle posted to the service
 * handler. The CCC descriptor value is kept in a static field shared by all instances.
 */
package com.dradania.gshockplus.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.application.WatchInfo.Button;
import com.dradania.gshockplus.application.WatchInfo.ButtonFunction;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.receiver.MusicReceiver;
import com.dradania.gshockplus.speed.SpeedServer;
import com.dradania.gshockplus.speed.SpeedServer.ClosedReason;
import com.dradania.gshockplus.speed.SpeedServer.State;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

public class KeyCommanderService extends GattServiceBase {
	/**
	 * Constants of KeyCommander
	 */
	public static final int KEY_PROFILES_CATEGORIES_MASK = 0x03;
	private static final int OFFSET_KEY_PROFILES = 0;

	private static final int OFFSET_KEY_ENUMERATION = 1;
	/**
	 * Keeps the low four bits of byte 1 as the button number, e.g. 0x23 gives 3.
	 */
	private static final int KEY_BUTTON_MASK = 0x0F;

	private final GattClientService mGattClientService;
	private final Handler mServiceHandler;

	/**
	 * Static, so every instance shares it; it is reset to the default on each registration,
	 * replaced by descriptor writes and returned by descriptor reads.
	 */
	private static byte[] sNameOfApplicationCccDescVal = {0x00, 0x00};

	/**
	 * Resolved once from the application config; compared with the app-control preference to
	 * decide whether a GBA-400 watch's keys are handled here.
	 */
	private final String mMusicNameOfApplication;
	/**
	 * Assigned by registerMusicReceiver during requestRegisterService; execButtonFunction and
	 * unregisterMusicReceiver use it afterwards.
	 */
	private MusicReceiver mMusicReceiver = null;

	public KeyCommanderService(BluetoothGattServer aBluetoothGattServer,
			GattServerService aGattServerService, Handler aServiceHandler) {
		super(aBluetoothGattServer);
		mGattClientService = aGattServerService.getGattClientService();
		mServiceHandler = aServiceHandler;
		GshockplusApplicationBase app =
			(GshockplusApplicationBase)mGattClientService.getApplication();
		mMusicNameOfApplication = mGattClientService.getString(app.getConfig().mNameOfApplicationResId);
	}

	@Override
	void requestRegisterService() {
		BluetoothGattService service = new BluetoothGattService(
				BleConstants.GattUuid.KEY_COMMANDER_SERVICE.getUuid(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);

		//Create KeyContainer Characteristic
		BluetoothGattCharacteristic keyContainer = new BluetoothGattCharacteristic(
				BleConstants.GattUuid.KEY_CONTAINER.getUuid(),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		// Starts empty because the watch only writes to this characteristic.
		byte[] valueKeyContainer = new byte[0];
		keyContainer.setValue(valueKeyContainer);

		//Create NameOfApplication Characteristic
		BluetoothGattCharacteristic nameOfApplication = new BluetoothGattCharacteristic(
				BleConstants.GattUuid.NAME_OF_APPLICATION.getUuid(),
				BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		// Only the initial value; each read request builds a fresh value from preferences.
		byte[] valueNameOfApplication = createNameOfApplicationValue();
		nameOfApplication.setValue(valueNameOfApplication);

		//Create Client Characteristic Configuration descriptor.
		BluetoothGattDescriptor cccDesc = new BluetoothGattDescriptor(
				BleConstants.GattUuid.CCC.getUuid(),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		// Resets the shared CCC state on every registration, so a previous client's setting does
		// not carry over.
		sNameOfApplicationCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
		cccDesc.setValue(sNameOfApplicationCccDescVal);
		nameOfApplication.addDescriptor(cccDesc);

		//Add characteristics to the Service.
		service.addCharacteristic(keyContainer);
		service.addCharacteristic(nameOfApplication);

		//Register the Service.
		addService(service);

		// Ties the receiver's lifetime to the service registration; close() removes it.
		registerMusicReceiver();
	}

	@Override
	protected void close() {
		unregisterMusicReceiver();
	}

	@Override
	boolean onCharacteristicReadRequest(GattUuid aServiceUuid, GattUuid aCharacteristicUuid,
			BluetoothDevice aDevice, int aRequestId) {
		byte[] value = null;
		// Only the name-of-application characteristic is answered; any other returns false and no
		// response is sent from here.
		if (aServiceUuid == GattUuid.KEY_COMMANDER_SERVICE
				&& aCharacteristicUuid == GattUuid.NAME_OF_APPLICATION) {
			value = createNameOfApplicationValue();
			// Tells the client service that the watch has read the name, after the value is built
			// and before the response goes out.
			mGattClientService.onReadNameOfApplication();
		}
		if (value != null) {
			sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0, value);
			return true;
		}
		return false;
	}

	@Override
	boolean onCharacteristicWriteRequest(GattUuid aServiceUuid, GattUuid aCharacteristicUuid,
			BluetoothDevice aDevice, int aRequestId, boolean aResponseNeeded, int aOffset,
			byte[] aValue) {
		boolean ret = false;
		if (aServiceUuid == GattUuid.KEY_COMMANDER_SERVICE
				&& aCharacteristicUuid == GattUuid.KEY_CONTAINER) {
			// At least two bytes are needed for the category and the button; shorter or null
			// values skip decoding but still get a response and return true.
			if (aValue != null && aValue.length > OFFSET_KEY_ENUMERATION) {
				Log.d(Tag.BLUETOOTH, "receive onCharacteristicWriteRequest - value[0] ="+aValue[0] + ", value[1] ="+aValue[1]);
				// Example: value {0x04, 0x12} gives profs = 0x04 & 0x03 = 0 and button = 0x12 &
				// 0x0F = 2.
				int profs = aValue[OFFSET_KEY_PROFILES] & KEY_PROFILES_CATEGORIES_MASK;
				if(profs == 0){
					int button = aValue[OFFSET_KEY_ENUMERATION] & KEY_BUTTON_MASK;
					Button button1 = Button.getButtonFromKeyCommanderServiceButtonValue(button);
					// A button number with no mapping comes back null and the key press is
					// ignored.
					if (button1 != null) {
						BluetoothDevice device = mGattClientService.getConnectionDevice();
						// The device type is looked up only when a device is connected; with none,
						// the key press is dropped.
						DeviceType type = device == null
								? null
									: mGattClientService.getWatchInfo(device).getDeviceType();
						if (type != null) {
							String appName = GshockplusPrefs.getAppControlName(mGattClientService);
							// Other watch types always use the local mapping; a GBA-400 does so
							// only when the control preference names this app. If the preference
							// is "G'MIX", the raw button number is forwarded instead, and any
							// other name drops the key.
							if(type != DeviceType.GMIX_GBA_400 || mMusicNameOfApplication.equals(appName)){
								WatchInfo watchInfo = mGattClientService.getWatchInfo(device);
								ButtonFunction func = watchInfo.getButtonFunction(button1);
								execButtonFunction(func);
							}else{
								if ("G'MIX".equals(appName)) {
									// Send broadcast for G'MIX
									GMix.sendGMixCtrlEventBroadcast(mGattClientService, device, button);
								}
							}
						}
					}
				}
			}
			// The response echoes the written offset and value back.
			if (aResponseNeeded) {
				sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS,
						aOffset, aValue);
			}
			ret = true;
		}
		return ret;
	}

	@Override
	boolean onDescriptorReadRequest(GattUuid aServiceUuid, GattUuid aCharacteristicUuid,
			GattUuid aDescriptorUuid, BluetoothDevice aDevice, int aRequestId) {
		byte[] value = null;
		if (aServiceUuid == GattUuid.KEY_COMMANDER_SERVICE
				&& aCharacteristicUuid == GattUuid.NAME_OF_APPLICATION
				&& aDescriptorUuid == GattUuid.CCC) {
			// Returns the shared static value, which may have been set through another instance.
			value = sNameOfApplicationCccDescVal;
		}
		if (value != null) {
			sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0, value);
			return true;
		}
		return false;
	}

	@Override
	boolean onDescriptorWriteRequest(GattUuid aServiceUuid, GattUuid aCharacteristicUuid,
			GattUuid aDescriptorUuid, BluetoothDevice aDevice, int aRequestId,
			boolean aResponseNeeded, int aOffset, byte[] aValue) {
		boolean ret = false;
		if (aServiceUuid == GattUuid.KEY_COMMANDER_SERVICE
				&& aCharacteristicUuid == GattUuid.NAME_OF_APPLICATION
				&& aDescriptorUuid == GattUuid.CCC) {
			// Replaces the shared value for every instance, not just this one.
			sNameOfApplicationCccDescVal = GshockplusUtil.getSubByteArray(aOffset, aValue);
			if (aResponseNeeded) {
				sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS,
						aOffset, aValue);
			}
			ret = true;
		}
		return ret;
	}


	/**
	 * Create NameOfApplication data from the stored application name.
	 */
	private byte[] createNameOfApplicationValue() {
		// Read from preferences on each call, so reads reflect changes made after registration.
		String value = GshockplusPrefs.getNameOfApplication(mGattClientService);

		Log.d(Tag.BLUETOOTH, "createNameOfApplicationValue() value="+value);
		return GshockplusUtil.getBytes(value);
	}

	/**
	 * Executes the function assigned to a watch button.
	 * @param aFunction the function to execute
	 */
	private void execButtonFunction(ButtonFunction aFunction) {
		Log.d(Tag.OTHER, "execButtonFunction ="+aFunction);
		// Media keys are sent as a down/up pair. Volume changes and any unlisted function call
		// notifyLastReceivedTrack. OPTIONS_DISPLAY only toggles speed measurement.
		switch (aFunction) {
		case PLAY_PAUSE:
			// Both ACTION_DOWN and ACTION_UP are sent so that receivers see a complete key press.
			sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			break;
		case NEXT:	//SKIP_NEXT
			sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
			sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
			break;
		case BACK:		//SKIP_PREVIOUS
			sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			break;
		case VOLUME_PLUS:		//VOLUME_PLUS
			changeVolume(VolumeEvent.PLUS);
			mMusicReceiver.notifyLastReceivedTrack();
			break;
		case VOLUME_MINUS:		//VOLUME_MINUS
			changeVolume(VolumeEvent.MINUS);
			mMusicReceiver.notifyLastReceivedTrack();
			break;
		case OPTIONS_DISPLAY:
			changeOptionsDisplay();
			break;
		default:
			mMusicReceiver.notifyLastReceivedTrack();
			break;
		}
	}

	private void sendMusicIntent(int aAction, int aKeycode) {
		KeyEvent ke = new KeyEvent(aAction, aKeycode);
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, ke);
		// Sent as an ordered broadcast with no receiver permission required.
		mGattClientService.sendOrderedBroadcast(intent, null);
	}

	private void changeVolume(VolumeEvent aEvent) {
		AudioManager audioManager = (AudioManager)mGattClientService.getSystemService(Context.AUDIO_SERVICE);
		// Steps by one and then clamps to [0, max]. For example, 15 at a max of 15 with PLUS gives
		// 16, which clamps to 15; 0 with MINUS gives -1, which clamps to 0.
		int targetVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				+ (aEvent == VolumeEvent.PLUS ? 1 : -1);
		if (targetVolume < 0) {
			targetVolume = 0;
		} else {
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (targetVolume > max) {
				targetVolume = max;
			}
		}
		//Changes the volume without showing the volume panel
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
	}

	private void changeOptionsDisplay() {
		// Runs later on the service handler's thread, not within the GATT write callback.
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				SpeedServer speedServer = mGattClientService.getSpeedServer();
				if (speedServer == null) {
					Log.d(Tag.OTHER,
							KeyCommanderService.class.getSimpleName()
							+ "#changeOptionsDisplay() - SpeedServer is null.");
				} else {
					// Any state other than CLOSED counts as active, so the toggle stops
					// measurement; only CLOSED starts it.
					boolean connecting = speedServer.getState() != State.CLOSED;
					if (connecting) {
						speedServer.stopSpeedMeasurement(ClosedReason.REQUEST);
					} else {
						speedServer.startSpeedMeasurement();
					}
				}
			}
		});
	}

	private enum VolumeEvent {
		PLUS,
		MINUS
	}

	private void registerMusicReceiver() {
    	IntentFilter intentFilter = new IntentFilter();
    	// Listens for the stock Android music player's play-state and metadata broadcasts.
    	intentFilter.addAction("com.android.music.playstatechanged");
    	intentFilter.addAction("com.android.music.metachanged");
    	mMusicReceiver = new MusicReceiver(mGattClientService);
    	mGattClientService.registerReceiver(mMusicReceiver, intentFilter);
	}

	private void unregisterMusicReceiver() {
    	// Expects mMusicReceiver to have been set by registerMusicReceiver.
    	mGattClientService.unregisterReceiver(mMusicReceiver);
	}

}
