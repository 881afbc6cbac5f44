/*
 * Static help screen for a watch connected elsewhere: it only inflates its layout and has no
 * buttons or logic.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;

import com.dradania.gshockplus.R;

public class HelpConnectedOtherWatchActivity extends GshockplusActivityBase {
    /*
     * Constructor
     */
	public HelpConnectedOtherWatchActivity() {
		// Passes its own screen type with KEEP to the shared base class.
		super(ScreenType.HELP_CONNECTED_OTHER_WATCH, ActivityType.KEEP);
	}
	

    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_connected_other_watch);  
        
    }
}
