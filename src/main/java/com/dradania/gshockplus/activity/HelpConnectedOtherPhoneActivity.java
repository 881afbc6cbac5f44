/*
 * Help screen for a phone that is connected to another phone; it inflates its layout and offers
 * one button. The button opens the re-pairing help through the base class's single-launch helper.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

public class HelpConnectedOtherPhoneActivity extends GshockplusActivityBase {
    /*
     * Constructor
     */
	public HelpConnectedOtherPhoneActivity() {
		super(ScreenType.HELP_CONNECTED_OTHER_PHONE, ActivityType.KEEP);
	}
	
    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The button listener must be attached after this inflation, or findViewById would return
        // null.
        setContentView(R.layout.activity_help_connected_other_phone);  
        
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
				// HelpRepairingActivity is started without extras, so it keeps its default title
				// and text.
				startActivityUnMultiple(new Intent(HelpConnectedOtherPhoneActivity.this, HelpRepairingActivity.class));
				break;

			default:
				break;
			}
		}
	};
}
