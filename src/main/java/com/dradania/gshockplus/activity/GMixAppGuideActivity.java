/*
 * Shows one of four GMix app guide screens, chosen by an int extra, and routes the user between
 * them. The red and black buttons open another instance of this activity in a different mode, open
 * a download site, or move on through startGshockplus. Nested instances are started for a result.
 * When a child finishes with RESULT_GSHOCKPLUS, or when this screen starts again and the GMix app
 * is now installed, the parent also calls startGshockplus, so a chain begun from a Mew's screen
 * unwinds back to it. A switch stores, inverted, whether the guide should appear again.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

public class GMixAppGuideActivity extends GshockplusActivityBase {
	// モード
	private static final int MODE_MEWS             = 0;	// Mew's
	private static final int MODE_THANK_PURCHASING = 1;	// GMixアプリ購入ありがとう
	private static final int MODE_STAND_ALONE      = 2;	// スタンドアロン使い
	private static final int MODE_THANK_INTEREST   = 3;	// GMixアプリ興味ありがとう

	// 起動元からのモード受け渡し
	private static final String EXTRA_MODE = "mode";

	// ResultCode
	private static final int RESULT_GSHOCKPLUS = 1;

	// RequestCode
	private static final int REQUEST_GMIX_APP_GUIDE = 0;

	/**
	 * Mode read once in onCreate; an unknown value shows none of the texts and leaves the button
	 * labels unchanged.
	 */
	private int m_mode;

	/**
	 * Lets onStart tell the first start apart from a return from another screen, such as the
	 * download site.
	 */
	private boolean m_isFirstOnStart = true;

	public GMixAppGuideActivity() {
		super(ScreenType.NO_DATA, ActivityType.KEEP);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_gmixapp_guide);

		// A missing extra falls back to MODE_MEWS.
		m_mode = getIntent().getIntExtra(EXTRA_MODE, MODE_MEWS);
		findViewById(R.id.text_news)                 .setVisibility((m_mode == MODE_MEWS            ) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.text_thank_purchasing)     .setVisibility((m_mode == MODE_THANK_PURCHASING) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.text_stand_alone)          .setVisibility((m_mode == MODE_STAND_ALONE     ) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.text_thank_interest)       .setVisibility((m_mode == MODE_THANK_INTEREST  ) ? View.VISIBLE : View.INVISIBLE);
		// The compatible phone note appears only alongside the thank-interest text.
		findViewById(R.id.text_compatible_phone)     .setVisibility((m_mode == MODE_THANK_INTEREST  ) ? View.VISIBLE : View.INVISIBLE);
		// The next-display switch is only offered on the Mew's screen.
		findViewById(R.id.layout_next_display)       .setVisibility((m_mode == MODE_MEWS            ) ? View.VISIBLE : View.INVISIBLE);

		Button redButton = (Button)findViewById(R.id.button_red);
		Button blackButton = (Button)findViewById(R.id.button_black);

		switch (m_mode) {
		case MODE_MEWS:
			redButton.setText(R.string.gmixapp_guide_have_gmix);
			blackButton.setText(R.string.gmixapp_guide_have_no);
			break;

		case MODE_THANK_PURCHASING:
			redButton.setText(R.string.gmixapp_guide_install_gmixapp);
			blackButton.setText(R.string.cancel);
			break;

		case MODE_STAND_ALONE:
			redButton.setText(R.string.gmixapp_guide_try_gmixapp);
			blackButton.setText(R.string.cancel);
			break;

		case MODE_THANK_INTEREST:
			redButton.setText(R.string.gmixapp_guide_install_gmixapp);
			blackButton.setText(R.string.cancel);
			break;

		default:
			break;
		}
		redButton.setOnClickListener(m_onClickListener);
		blackButton.setOnClickListener(m_onClickListener);

		Switch nextDisplaySwitch = (Switch)findViewById(R.id.switch_next_display);
		// The preference holds whether the guide is enabled, while the switch shows the opposite,
		// so a disabled guide appears as checked.
		nextDisplaySwitch.setChecked(!GshockplusPrefs.isEnabledGMixAppGuide(this));
		nextDisplaySwitch.setOnCheckedChangeListener(m_onCheckedChangeListener);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (m_isFirstOnStart) {
			m_isFirstOnStart = false;
		}
		else {
			// 戻ってきたのでアプリがインストールされていれば次に進む
			if (GMix.isInstalledApplication(this)) { // GMixアプリがインストールされている
				startGshockplus();
			}
		}
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		// A child instance returns RESULT_GSHOCKPLUS from its own startGshockplus, and this parent
		// then continues the same way, passing it further up.
		if ((aRequestCode == REQUEST_GMIX_APP_GUIDE) && (aResultCode == RESULT_GSHOCKPLUS)) {
			startGshockplus();
		}
	}

	@Override
	protected void startGshockplus() {
		// The Mew's screen is the root of the chain, so it finishes and starts the main flow, and
		// overridePendingTransition follows the start call so the slide applies to it.
		if (m_mode == MODE_MEWS) { // Mew's
			finish();
			super.startGshockplus();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else {
			// Nested modes only report back, leaving the parent to continue.
			setResult(RESULT_GSHOCKPLUS);
			finish();
		}
	}

	private final View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			int id = aView.getId();
			if (id == R.id.button_red) {
				switch (m_mode) {
				// The red button moves Mew's to thank-purchasing and stand-alone to
				// thank-interest, while both thank screens open the download site.
				case MODE_MEWS:             startGMixAppGuideActivity(MODE_THANK_PURCHASING); break;
				case MODE_THANK_PURCHASING: startExMusicAppDownloadSiteActivity();            break;
				case MODE_STAND_ALONE:      startGMixAppGuideActivity(MODE_THANK_INTEREST);   break;
				case MODE_THANK_INTEREST:   startExMusicAppDownloadSiteActivity();            break;
				default:                                                                      break;
				}
			}
			else if (id == R.id.button_black) {
				switch (m_mode) {
				case MODE_MEWS:             startGMixAppGuideActivity(MODE_STAND_ALONE); break;
				// In every mode except Mew's, black acts as cancel and still continues through
				// startGshockplus, which in nested modes returns the result up the chain.
				default:                    startGshockplus();                           break;
				}
			}
		}
	};

	private final CompoundButton.OnCheckedChangeListener m_onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
			// Stored inverted, so checking the switch turns the guide off.
			GshockplusPrefs.setEnabledGMixAppGuide(GMixAppGuideActivity.this, !aIsChecked);
		}
	};

	/**
	 * The request code used here is the one onActivityResult checks before it continues.
	 */
	private void startGMixAppGuideActivity(int aMode) {
		Log.d(Log.Tag.USER, "startGMixAppGuideActivity");

		Intent intent = new Intent(GMixAppGuideActivity.this, GMixAppGuideActivity.class);
		intent.putExtra(GMixAppGuideActivity.EXTRA_MODE, aMode);
		startActivityForResultUnMultiple(intent, REQUEST_GMIX_APP_GUIDE);
	}
}
