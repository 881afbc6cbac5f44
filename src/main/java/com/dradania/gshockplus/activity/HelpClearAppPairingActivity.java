package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.view.AlertDialogFragment;

/**
 * Help for clearing the pairing held by this app. When started for a device, it also offers to
 * delete that watch's registration; without one, only the description is shown.
 */
public class HelpClearAppPairingActivity extends GshockplusActivityBase
	implements	AlertDialogFragment.ICallback {
	/*
	 *  Number of dialogs
	 */
	// Number for delete registration dialog
	private static final int DIALOG_NUMBER_DELETE = 1;

	// Target bluetooth device, null when none was passed
	private BluetoothDevice mDevice = null;

    /*
     * Constructor
     */
	public HelpClearAppPairingActivity() {
		super(ScreenType.HELP_CLEAR_APP_PAIRING, ActivityType.KEEP);
	}

    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_clear_app_pairing);

        // A missing extra gives null, which hides the delete button, so the delete dialog cannot
        // be opened without a device.
        mDevice = getIntent().getParcelableExtra(HelpRepairingActivity.EXTRA_BLUETOOTH_DEVICE);

        View buttonDelete = this.findViewById(R.id.button_delete_registration);
        buttonDelete.setVisibility((mDevice != null) ? View.VISIBLE : View.GONE);
        // Set button listener
        buttonDelete.setOnClickListener(mOnClickListener);
    }

    /*
     *  AlertDialog listener
     */
    @Override
	public void onClickPositiveButton(int dialogNumber) {
		// Only the delete dialog is shown from this screen.
		if(dialogNumber == DIALOG_NUMBER_DELETE) {
			// Nothing is deleted while the service is not bound.
			GattClientService gattClientService = getGattClientService();
			if(gattClientService != null) {
				// mDevice is non-null here, since the dialog is only reachable through the visible
				// button. getWatchInfo returns the cached entry, or a new unregistered one when
				// none is cached. Deleting removes the registration from the DB and the cache and
				// cancels the watch's reconnect.
				gattClientService.deleteWatchInfo(gattClientService.getWatchInfo(mDevice));
				// The screen is closed only after a delete; with no bound service it stays open.
				finish();
			}
		}
	}

    /*
     * Button listener
     */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_delete_registration:
				showDialog(R.string.delete_registration_message, true, DIALOG_NUMBER_DELETE);
				break;

			default:
				break;
			}
		}
	};
}
