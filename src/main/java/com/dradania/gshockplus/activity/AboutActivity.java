/*
 * Shows the About screen: the app version, the summer time (DST) data version held by the
 * application, and buttons for the licence agreement, privacy policy and licenses list. One shared
 * click listener routes each view id to a private method. Both legal documents open
 * WebViewActivity with a title, url and screen type. The reload image runs
 * FileUploader.uploadAsync behind a progress indicator, then refreshes the DST version and shows
 * one of three messages.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.azure.FileUploader;
import com.dradania.gshockplus.util.GshockplusUtil;

public class AboutActivity extends GshockplusActivityBase {

  /**
   * Dialog number passed to showDialog for all three DST result messages.
   */
  private static final int DEFAULT_DIALOG_NO = 0;

  public AboutActivity() {
    super(ScreenType.ABOUT, ActivityType.KEEP);
  }

  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);

    setContentView(R.layout.activity_about);

    findViewById(R.id.button_user_licence_agreement).setOnClickListener(mOnClickListener);
    findViewById(R.id.button_privacy_policy).setOnClickListener(mOnClickListener);
    findViewById(R.id.button_licenses).setOnClickListener(mOnClickListener);

    // バージョン
    String versionName = GshockplusUtil.getApplicationVersionName(this);
    TextView textVersion =  (TextView) findViewById(R.id.text_version);
    // A null version name is shown as empty text rather than passed to setText.
    textVersion.setText(versionName != null ? versionName : "");

    updateSummerTimeVersion();
  }

  /**
   * Called from onCreate and again after a successful DST update, so the label always reflects the
   * application's current DST version; setting the reload listener here on each call just
   * re-attaches the same listener.
   */
  private void updateSummerTimeVersion() {
    // DSTバージョン
    String summerTimeVersion = ( (GshockplusApplication) getApplication() ).getDstVersion().getDisplayVersion();
    TextView textSummerTimeVersion =  (TextView) findViewById(R.id.text_summer_time_version);
    textSummerTimeVersion.setText(summerTimeVersion != null ? summerTimeVersion : "");

    // リロードボタン
    findViewById(R.id.image_summer_time_reload).setOnClickListener(mOnClickListener);
  }

  private void startUserLicenceAgreementActivity() {

    Intent intent = new Intent(this, WebViewActivity.class);

    // Both extras are int resource ids, not resolved strings, so WebViewActivity must read them as
    // ints.
    intent.putExtra("title", R.string.user_licence_agreement);
    intent.putExtra("url", R.string.uri_user_licence_agreement);
    intent.putExtra("screen_type", ScreenType.USER_LICENCE_AGREEMENT);

    startActivityUnMultiple(intent);
  }

  private void startPrivacyPolicyActivity() {

    Intent intent = new Intent(this, WebViewActivity.class);

    intent.putExtra("title", R.string.privacy_policy);
    intent.putExtra("url", R.string.uri_privacy_policy);
    intent.putExtra("screen_type", ScreenType.PRIVACY_POLICY);
    
    startActivityUnMultiple(intent);
  }

  private void startAboutLicenseActivity() {
    
    Intent intent = new Intent(this, AboutLicensesActivity.class);
    
    startActivityUnMultiple(intent);
  }

  /**
   * Fields initialise before the constructor body runs, so this listener exists before onCreate
   * attaches it to any view.
   */
  private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View aView) {

      switch (aView.getId()) {
        case R.id.button_user_licence_agreement:
          startUserLicenceAgreementActivity();
          break;

        case R.id.button_privacy_policy:
          startPrivacyPolicyActivity();
          break;

        case R.id.button_licenses:
          startAboutLicenseActivity();
          break;
                    
        case R.id.image_summer_time_reload:
          checkDstDataUpdate();
          break;
        
        default:
          break;
      }
    }
  };
  
  private void checkDstDataUpdate() {

    // The progress indicator is cleared as the first step of the callback, so it goes away for
    // every result, including any value the switch does not list.
    showProgress(true);
    FileUploader.uploadAsync(
        this, 
        new FileUploader.IOnFileUploadedListener() {

          @Override
          public void onFileUploaded(FileUploader.Result aResult) {
            
            showProgress(false);
            
            switch (aResult) {
              // Only a real update re-reads the DST version; no update and failure just show a
              // message.
              case SUCCESS_UPDATE:
                updateSummerTimeVersion();
                showDialog(R.string.summer_time_data_update_message, false, DEFAULT_DIALOG_NO);
                break;
                
              case SUCCESS_NO_UPDATE:
                showDialog(R.string.summer_time_data_latest_message, false, DEFAULT_DIALOG_NO);
                break;
                
              case FAILED:
                showDialog(R.string.summer_time_data_failed_message, false, DEFAULT_DIALOG_NO);
                break;

              default:
                break;
            }
          }
        }
    );
  }
}
