/*
 * Top menu for the help section. Each button opens one topic screen through the base class's
 * single-launch helper, except the help-site button. That button first asks for confirmation in an
 * alert dialog, and a positive answer opens the help site URI from resources in an external
 * viewer. Dialog confirmations return through the AlertDialogFragment callback, matched by dialog
 * number.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

public class HelpTopActivity extends GshockplusActivityBase 
	implements	AlertDialogFragment.ICallback {
	/*
	 *  Number of dialogs
	 */	
	// Number for help site dialog
	private static final int DIALOG_NUMBER_HELP = 1;
	
	/*
	 *  Request code
	 */
	// Request code for help site
	private static final int REQUEST_CODE_OTHER = 99;

    /*
     * Constructor
     */
	public HelpTopActivity() {
		super(ScreenType.HELP_TOP, ActivityType.KEEP);
	}
	

    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_top);
        
        // Set button listener
        this.findViewById(R.id.button_help_changed_other_phone).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_connected_other_phone).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_connected_other_watch).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_fail_to_pairing).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_fail_to_connect_android50).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_reinstall).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_site).setOnClickListener(mOnClickListener);
    }
	
    /*
     * Request to go to help site
     */
    public void requestGoToHelpSite() {
    	/*
    	 * Show dialog 
    	 */
		showDialog(R.string.open_help_site_message, true, DIALOG_NUMBER_HELP);    	
    }	
	
    /*
     *  AlertDialog listener
     */
    @Override
	public void onClickPositiveButton(int dialogNumber) {
		// Positive clicks carrying any other dialog number are ignored.
		if(dialogNumber == DIALOG_NUMBER_HELP) {
			/*
			 * Go to help site
			 */
			goToHelpSite();
		}
	}

	/**
	 * Go to help site.
	 * 
	 */
	private void goToHelpSite() {
		Log.d(Log.Tag.USER, "goToHelpSite");
		// The site address comes from a string resource, so changing the destination means editing
		// that resource, not this code.
		Uri uri = Uri.parse(getResources().getString(R.string.uri_help_site));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		startActivityForResultUnMultiple(intent, REQUEST_CODE_OTHER);
    	
	}
  
    /*
     * Button listener
     */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every topic screen is started without extras, so each one opens in its default
			// state.
			switch (v.getId()) {
			case R.id.button_help_changed_other_phone:
				startActivityUnMultiple(new Intent(HelpTopActivity.this, HelpChangedOtherPhoneActivity.class));
				break;
				
			case R.id.button_help_connected_other_phone:
				startActivityUnMultiple(new Intent(HelpTopActivity.this, HelpConnectedOtherPhoneActivity.class));
				break;
				
			case R.id.button_help_connected_other_watch:
				startActivityUnMultiple(new Intent(HelpTopActivity.this, HelpConnectedOtherWatchActivity.class));
				break;
				
			case R.id.button_help_repairing:
				startActivityUnMultiple(new Intent(HelpTopActivity.this, HelpRepairingActivity.class));
				break;
				
			case R.id.button_help_fail_to_pairing:
				startActivityUnMultiple(new Intent(HelpTopActivity.this, HelpFailPairingActivity.class));
				break;
				
			case R.id.button_help_fail_to_connect_android50:
				startActivityUnMultiple(new Intent(HelpTopActivity.this, HelpFailConnectAndroidActivity.class));
				break;
				
			case R.id.button_help_reinstall:
				startActivityUnMultiple(new Intent(HelpTopActivity.this, HelpReinstallActivity.class));
				break;
								
			case R.id.button_help_site:
				requestGoToHelpSite();
				break;	

			default:
				break;
			}
		}
	};
}
