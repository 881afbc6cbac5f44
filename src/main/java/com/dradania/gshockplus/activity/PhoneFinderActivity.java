/*
 * Lets the user pick the phone finder sound and its volume, both kept in GshockplusPrefs. The
 * volume bar spans 0 to 1000 and is saved only when a drag ends, not on every move. Tapping the
 * sound row opens SoundListActivity for a result. On return, the shown name is read again from
 * preferences rather than from the returned data.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

/**
 * スマートフォンファインダーの設定を行う画面.
 */
public final class PhoneFinderActivity extends GshockplusActivityBase {
	/** サウンドリストの表示リクエスト. */
	private static final int REQUEST_SOUND_LIST = 1;

	/**
	 * Constructor.
	 */
	public PhoneFinderActivity() {
		super(ScreenType.PHONE_FINDER);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		// ビューを構成
		setContentView(R.layout.activity_phone_finder);

		// サウンドリストのクリックリスナー
		findViewById(R.id.layout_sound_list).setOnClickListener(mOnClickListener);

		// 音量バー
		SeekBar volumeBar = (SeekBar) findViewById(R.id.seekbar_volume);
		// The same 0 to 1000 range is used to clamp the stored volume below.
		volumeBar.setMax(1000);

		// 音量バーの値を設定
		int volume = Math.min(Math.max(GshockplusPrefs.getPhoneFinderVolume(getApplicationContext()), 0), 1000);
		// The stored volume is clamped before display, for example 1500 shows as 1000 and -5 as 0.
		volumeBar.setProgress(volume);

		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar aArg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar aSeekBar) {
				// One save per drag; the progress is always within 0 to 1000 set above.
				Log.d(Log.Tag.USER, "onStopTrackingTouch seekBar=" + aSeekBar);
				// 音量を保存
				GshockplusPrefs.setPhoneFinderVolume(getApplicationContext(), aSeekBar.getProgress());
			}

			@Override
			public void onProgressChanged(SeekBar aArg0, int aArg1, boolean aArg2) {
			}
		});

		updateLayout();
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		Log.d(Log.Tag.USER, "onActivityResult " + getClass().getSimpleName());

		switch (aRequestCode) {
		case REQUEST_SOUND_LIST:
			// Refreshes for any result code, including a cancel, since the choice is read from
			// preferences.
			updateLayout();
			break;

		default:
			break;
		}
	}

	/**
	 * レイアウトを更新する.
	 */
	private void updateLayout() {
		TextView soundName = (TextView) findViewById(R.id.text_sound_name);

		// 保存されたサウンド名を取得する
		String soundFileName = GshockplusPrefs.getPhoneFinderSoundName(getApplicationContext());

		// デフォルトのサウンド名を取得する
		GshockplusApplication app = (GshockplusApplication) getApplication();
		String defaultSoundName = app.getConfig().mDefaultSoundTitle;

		// Falls back to the configured default title when no sound is stored or when getSoundName
		// yields an empty name.
		if (soundFileName != null) {
			String name = PhoneFinderSoundPlayer.getSoundName(this, soundFileName, true);
			soundName.setText(!TextUtils.isEmpty(name) ? name : defaultSoundName);
		} else {
			soundName.setText(defaultSoundName);
		}
	}

	/**
	 * サウンドリスト画面を開始する.
	 */
	private void startSoundListActivity() {
		Intent intent = new Intent(this, SoundListActivity.class);
		startActivityForResultUnMultiple(intent, REQUEST_SOUND_LIST);
	}

	/** クリックリスナー. */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			Log.d(Log.Tag.USER, "onClick view=" + aView);

			switch (aView.getId()) {
			// サウンドリストを開く
			case R.id.layout_sound_list:
				startSoundListActivity();
				break;

			default:
				break;
			}
		}
	};
}
