/*
 * Lists the third-party licenses and opens LicenseActivity for the one chosen. Both buttons share
 * one click listener, which starts LicenseActivity with an action string naming the license;
 * LicenseActivity is expected to pick its text from that action.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;

public class AboutLicensesActivity extends GshockplusActivityBase {

  public AboutLicensesActivity() {
    super(ScreenType.LICENSES, ActivityType.KEEP);
  }

  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);

    setContentView(R.layout.activity_about_licenses);

    findViewById(R.id.button_show_apache_license).setOnClickListener(mOnClickListener);
    findViewById(R.id.button_show_json_license).setOnClickListener(mOnClickListener);
  }

  private void startApacheLicenseActivity() {

    Intent intent = new Intent(this, LicenseActivity.class);
    // The action string is the only data sent, so it must match exactly what LicenseActivity
    // checks for.
    intent.setAction("com.dradania.gshockplus.activity.action.SHOW_APACHE");
    startActivityUnMultiple(intent);
  }

  private void startJsonLicenseActivity() {

    Intent intent = new Intent(this, LicenseActivity.class);
    intent.setAction("com.dradania.gshockplus.activity.action.SHOW_JSON");
    startActivityUnMultiple(intent);
  }

  private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View aView) {

      // Ids other than the two buttons fall through to default and do nothing.
      switch (aView.getId()) {
        case R.id.button_show_apache_license:
          startApacheLicenseActivity();
          break;

        case R.id.button_show_json_license:
          startJsonLicenseActivity();
          break;
          
        default:
          break;
      }
    }
  };
}
