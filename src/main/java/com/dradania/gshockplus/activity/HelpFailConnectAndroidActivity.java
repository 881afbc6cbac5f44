/*
 * Help screen for connection failures on Android. After inflating its layout it wires a single
 * button that opens the re-pairing help through the base class's single-launch helper.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

public class HelpFailConnectAndroidActivity extends GshockplusActivityBase {
    /*
     * Constructor
     */
	public HelpFailConnectAndroidActivity() {
		super(ScreenType.HELP_FAIL_CONNECT_ANDROID, ActivityType.KEEP);
	}
	

    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById below can locate the button.
        setContentView(R.layout.activity_help_fail_connect_android);  
        
        // Set button listener
        this.findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);	
    }
  
    /*
     * Button listener
     */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_help_repairing:
				// No extras are added, so the repairing screen shows its default content.
				startActivityUnMultiple(new Intent(HelpFailConnectAndroidActivity.this, HelpRepairingActivity.class));
				break;

			default:
				break;
			}
		}
	};
}
