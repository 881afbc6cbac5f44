/*
 * Help screen for failed pairing: it inflates its layout, appends an extra paragraph about
 * clearing pairing in three locations to the description, and wires a button to the re-pairing
 * help.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;

public class HelpFailPairingActivity extends GshockplusActivityBase {
    /*
     * Constructor
     */
	public HelpFailPairingActivity() {
		super(ScreenType.HELP_FAIL_PAIRING, ActivityType.KEEP);
	}
	

    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_fail_pairing);  
        
        // Set button listener
        this.findViewById(R.id.button_help_repairing).setOnClickListener(mOnClickListener);	

        // The text from the layout serves as the base, and the extra paragraph is added after a
        // blank line.
        TextView txtDescription = (TextView)findViewById(R.id.text_description);
        // String concatenation turns both CharSequences into plain strings, so any styling in
        // either text is dropped. Because setContentView inflates fresh views each time, the
        // paragraph is appended once per creation.
        String newText = txtDescription.getText()+ "\n\n" + getText(R.string.help_clear_pairing_three_locations);
        txtDescription.setText(newText);
    }
  
    /*
     * Button listener
     */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_help_repairing:
				startActivityUnMultiple(new Intent(HelpFailPairingActivity.this, HelpRepairingActivity.class));
				break;

			default:
				break;
			}
		}
	};
}
