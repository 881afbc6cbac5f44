package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

/**
 * Help for moving to a different phone; offers a link to the re-pairing help.
 */
public class HelpChangedOtherPhoneActivity extends GshockplusActivityBase {
    /*
     * Constructor
     */
	public HelpChangedOtherPhoneActivity() {
		super(ScreenType.HELP_CHANGED_OTHER_PHONE, ActivityType.KEEP);
	}
	
    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_changed_other_phone);  
        
        // Set button listener
        this.findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);	
    }
  
    /*
     * Button listener
     */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the re-pairing button is wired to this listener; other ids are ignored.
			switch (v.getId()) {
			case R.id.button_help_repairing:
				// No device extra is passed here.
				startActivityUnMultiple(new Intent(HelpChangedOtherPhoneActivity.this, HelpRepairingActivity.class));
				break;

			default:
				break;
			}
		}
	};
}
