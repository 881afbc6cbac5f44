package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GshockplusUtil;

/**
 * This class shows the license information of each OSS.
 */
public class LicenseActivity extends GshockplusActivityBase {
    /**
     * Default Constructor.
     */
    public LicenseActivity() {
        // NO_DATA is only a placeholder. onCreate replaces it with the screen type for the chosen
        // license.
        super(ScreenType.NO_DATA, ActivityType.KEEP);
    }

    /**
     * The action to show the Apache license.
     */
    static final String ACTION_SHOW_APACHE =
            "com.dradania.gshockplus.activity.action.SHOW_APACHE";

    /**
     * The action to show the JSON license.
     */
    static final String ACTION_SHOW_JSON =
            "com.dradania.gshockplus.activity.action.SHOW_JSON";

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.activity_license);

        // The license shown depends only on the intent action. Any other action, or none, closes
        // the screen.
        String action = getIntent().getAction();

        if (ACTION_SHOW_APACHE.equals(action)) {
            setTitle(R.string.apache_license);
            setScreenType(ScreenType.LICENSE_APACHE);
            setLicenseText("Texts/APACHE_LICENSE-2.0.txt");

        } else if (ACTION_SHOW_JSON.equals(action)) {
            setTitle(R.string.json_license);
            setScreenType(ScreenType.LICENSE_JSON);
            setLicenseText("Texts/JSON_LICENSE.txt");

        } else { // unknown action
            finish();
        }
    }

    /**
     * Set text of the license to the TextView.
     *
     * @param aFile
     *            path of text file in assets folder.
     */
    private void setLicenseText(String aFile) {
        final TextView label = (TextView) findViewById(R.id.text_license);
        // The path is relative to the assets folder, for example "Texts/JSON_LICENSE.txt".
        label.setText(GshockplusUtil.getAssetsText(LicenseActivity.this, aFile));
    }
}
