/*
 * Hub screen for re-pairing help. It routes to watch-side clearing help, the system Bluetooth
 * settings, or app-side clearing help. When opened from the delete-pairing flow, an intent flag
 * swaps the title, caption and description. An optional Bluetooth device extra passes on to the
 * next screen, as a device type for the watch help or as the device itself for the app help.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;

public class HelpRepairingActivity extends GshockplusActivityBase {
	/*
	 *  Define constants for Intent extra.
	 */
	// Target bluetooth device for delete pairing
	public static final String EXTRA_BLUETOOTH_DEVICE = "extra_bluetooth_device";	
	// Whether Activity is started from delete pairing or not
	public static final String EXTRA_START_FROM_DELETE_PAIRING = "extra_start_from_delete_pairing";	
    /*
     * Constructor
     */
	public HelpRepairingActivity() {
		super(ScreenType.HELP_REPAIRING, ActivityType.KEEP);
	}
	

    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_repairing);
        
        Intent intent = getIntent();
        // The flag defaults to false, so launches from the help menu keep the layout's own caption
        // and description.
        boolean startFromDeletePairing = intent.getBooleanExtra(
        		EXTRA_START_FROM_DELETE_PAIRING, false);
        
        if (startFromDeletePairing) {
			setTitle(R.string.delete_registration);
			
			TextView txtCaption = (TextView)findViewById(R.id.text_help_repairing_caption);
			txtCaption.setText(R.string.delete_registration);
			TextView txtDescription = (TextView)findViewById(R.id.text_repairing_desc);
			txtDescription.setText(R.string.clear_pairing_three_places);
		}
        
        // Set button listener
        this.findViewById(R.id.button_help_clear_watch_pairing).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_clear_phone_pairing).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_app_pairing).setOnClickListener(mOnClickListener);	
    }
	
	/*
     * Start watch pairing deletion help screen.
	 *
	 */
	private void startHelpClearWatchPairingActivity() {
		Intent intent = getIntent();
		// This is null when the caller supplied no device, which is the case for every launch from
		// HelpTopActivity.
		BluetoothDevice bluetoothDevice = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
		
		GattClientService gattClientService = getGattClientService(); 
		// If the GATT client service is unavailable, nothing is started, so tapping the button
		// does nothing.
		if(gattClientService != null) {
	        // Create intent and start HelpClearWatchPairingActivity.
			Intent nextIntent = new Intent(this, HelpClearWatchPairingActivity.class);

			// Without a device, no type extra is sent and the next screen shows all models'
			// instructions.
			if (null != bluetoothDevice) {
				WatchInfo watchInfo = gattClientService.getWatchInfo(bluetoothDevice);
				String deviceName = watchInfo.getDeviceName();
				// The type is derived from the advertised device name held in the service's
				// WatchInfo for that device.
				GshockplusUtil.DeviceType type = GshockplusUtil.DeviceType.getDeviceType(deviceName);
				
		        // Put target device type in intent.
				nextIntent.putExtra(HelpClearWatchPairingActivity.EXTRA_DEVICE_TYPE, type);				
			}
        
	        startActivityUnMultiple(nextIntent);  
		}        
    }
	
	/*
     * Start app pairing deletion help screen.
	 *
	 */
	private void startHelpClearAppPairingActivity() {
		Intent intent = getIntent();
		BluetoothDevice bluetoothDevice = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
		
        Intent nextIntent = new Intent(this, HelpClearAppPairingActivity.class);
        // The device is forwarded unchanged, even when null, so the next screen receives the same
        // extra key this screen read.
        nextIntent.putExtra(EXTRA_BLUETOOTH_DEVICE, bluetoothDevice);
        startActivityUnMultiple(nextIntent);       
    }
  
    /*
     * Button listener
     */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_help_clear_watch_pairing:
				startHelpClearWatchPairingActivity();
				break;
				
			case R.id.button_help_clear_phone_pairing:
				// go to system Bluetooth settings
				startActivityUnMultiple(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
				break;
				
			case R.id.button_help_app_pairing:
				startHelpClearAppPairingActivity();
				break;

			default:
				break;
			}
		}
	};
}
