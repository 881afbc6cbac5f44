/*
 * Static help screen about reinstalling; it only sets its layout.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;

import com.dradania.gshockplus.R;

public class HelpReinstallActivity extends GshockplusActivityBase {
    /*
     * Constructor
     */
	public HelpReinstallActivity() {
		super(ScreenType.HELP_REINSTALL, ActivityType.KEEP);
	}
	

    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_reinstall);  
        
    }
}
