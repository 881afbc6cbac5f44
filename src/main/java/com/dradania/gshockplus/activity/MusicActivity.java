/*
 * Shows the music-control screen for the connected watch. Once the GATT service connects, it reads
 * the device type, picks a watch image, hides the button rows the model lacks and labels each row
 * with the function stored in WatchInfo. Tapping a row opens MusicButtonSettingsActivity for that
 * button, and the rows are re-read when that screen returns. A switch starts or stops speed
 * measurement on the SpeedServer, and a server state listener also drives that switch, so the
 * server's state and the user's input both feed mOptionsDisplay. The listener is added on service
 * connect and removed on disconnect.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.application.WatchInfo.Button;
import com.dradania.gshockplus.application.WatchInfo.ButtonFunction;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.speed.SpeedServer;
import com.dradania.gshockplus.speed.SpeedServer.ClosedReason;
import com.dradania.gshockplus.speed.SpeedServer.State;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

public class MusicActivity extends GshockplusActivityBase {

	/**
	 * Request code for the button settings screen; onActivityResult matches only on this value to
	 * refresh the rows.
	 */
	public static final int REQUEST_MUSIC_BUTTON_SETTINGS = 1;


	private BluetoothDevice mDevice = null;
	/**
	 * True while options display (speed measurement) is on. It is seeded on connect from the
	 * server state being anything but CLOSED, then kept in step by updateOptionsDisplay.
	 */
	private boolean mOptionsDisplay;

	/**
	 * コンストラクタ.
	 */
	public MusicActivity() {
		super(ScreenType.MUSIC);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_music);

		((ImageView)findViewById(R.id.image_watch)).setImageDrawable(null);
		findViewById(R.id.layout_options_display).setVisibility(View.GONE);
	}

	@Override
	protected void onServiceConnected(GattClientService aService) {
		Log.d(Log.Tag.BLUETOOTH, "onServiceConnected");

		// デバイス情報を取得
		mDevice = aService.getConnectionDevice();

		// デバイスのタイプを取得
		DeviceType deviceType = (mDevice == null ? null : aService.getWatchInfo(mDevice).getDeviceType());

		if(deviceType == null) {
			// 不明な場合は、画面を閉じる
			finish();
		} else {
			// サーバー情報を設定
			SpeedServer server = aService.getSpeedServer();
			if(server != null) {
				mOptionsDisplay = (server.getState() != SpeedServer.State.CLOSED);

				// Removing before adding keeps the listener registered once if the service
				// connects again, so state callbacks are not delivered twice.
				server.removeListener(mOnSpeedListener);
				server.addListener(mOnSpeedListener);
			}

			// レイアウトを初期化
			initLayout(deviceType);
		}
	}

	@Override
	protected void onServiceDisconnected(GattClientService aService) {
		Log.d(Log.Tag.BLUETOOTH, "onServiceDisconnected");

		// サーバーのリスナーを削除
		SpeedServer server = aService.getSpeedServer();
		if(server != null) {
			server.removeListener(mOnSpeedListener);
		}
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		// Result code and data are ignored: the settings screen writes into WatchInfo directly, so
		// re-reading it is enough.
		switch (aRequestCode) {
		case REQUEST_MUSIC_BUTTON_SETTINGS:
			updateButtonLayout();
			break;
		}
	}

	private void initLayout(DeviceType aDeviceType) {
		// aRequestServer is false here, so the switch and speed link only reflect the stored flag
		// and no measurement is started or stopped.
		updateOptionsDisplay(mOptionsDisplay, false, ClosedReason.NONE);

		// ボタンは全て押下イベントを設定
		findViewById(R.id.layout_music_button1).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_music_button2).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_music_button3).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_music_button4).setOnClickListener(mOnClickListener);
		findViewById(R.id.layout_music_button5).setOnClickListener(mOnClickListener);

		((Switch)findViewById(R.id.switch_options_display)).setOnCheckedChangeListener(mOnCheckedChangeListener);
		findViewById(R.id.button_speed).setOnClickListener(mOnClickListener);

		// The 2-key model shows rows 1–2, GMIX_GBA_400 shows all five, and every other type shows
		// rows 1–3.
		if(aDeviceType == DeviceType.GSHOCK_TYPE_B_2KEY) {
			// 2ボタンモデルの表示
			((ImageView)findViewById(R.id.image_watch)).setImageResource(R.drawable.fig_watch2btn_all);
			findViewById(R.id.layout_music_button3).setVisibility(View.GONE);
			findViewById(R.id.divider_music_button3).setVisibility(View.GONE);
			findViewById(R.id.layout_music_button4).setVisibility(View.GONE);
			findViewById(R.id.divider_music_button4).setVisibility(View.GONE);
			findViewById(R.id.layout_music_button5).setVisibility(View.GONE);
			findViewById(R.id.divider_music_button5).setVisibility(View.GONE);
		} else if(aDeviceType == DeviceType.GMIX_GBA_400) {
			((ImageView)findViewById(R.id.image_watch)).setImageResource(R.drawable.fig_watchgmix_all);
		} else {
			// 3ボタンモデルの表示
			((ImageView)findViewById(R.id.image_watch)).setImageResource(R.drawable.fig_watch3btn_all);
			findViewById(R.id.layout_music_button4).setVisibility(View.GONE);
			findViewById(R.id.divider_music_button4).setVisibility(View.GONE);
			findViewById(R.id.layout_music_button5).setVisibility(View.GONE);
			findViewById(R.id.divider_music_button5).setVisibility(View.GONE);
		}

		// The whole options section appears only for device types whose isWorkSpeedServer() is
		// true.
		findViewById(R.id.layout_options_display).setVisibility(aDeviceType.isWorkSpeedServer() ? View.VISIBLE : View.GONE);

		updateButtonLayout();
	}

	/**
	 * Does nothing if the service is not bound. Rows 1–5 are always filled from BUTTON1–BUTTON5,
	 * including rows hidden for the model.
	 */
	private void updateButtonLayout() {
		GattClientService service = getGattClientService();
		if(service != null) {
			// 各ボタンの表示を更新
			WatchInfo watchInfo = service.getWatchInfo(mDevice);
			updateButton((ImageView) findViewById(R.id.image_func1), (TextView) findViewById(R.id.text_func1), watchInfo.getButtonFunction(WatchInfo.Button.BUTTON1));
			updateButton((ImageView) findViewById(R.id.image_func2), (TextView) findViewById(R.id.text_func2), watchInfo.getButtonFunction(WatchInfo.Button.BUTTON2));
			updateButton((ImageView) findViewById(R.id.image_func3), (TextView) findViewById(R.id.text_func3), watchInfo.getButtonFunction(WatchInfo.Button.BUTTON3));
			updateButton((ImageView) findViewById(R.id.image_func4), (TextView) findViewById(R.id.text_func4), watchInfo.getButtonFunction(WatchInfo.Button.BUTTON4));
			updateButton((ImageView) findViewById(R.id.image_func5), (TextView) findViewById(R.id.text_func5), watchInfo.getButtonFunction(WatchInfo.Button.BUTTON5));
		}
	}

	private void updateButton(ImageView aImage, TextView aLabel, ButtonFunction aFunction) {
		// OPTIONS_DISPLAY, NONE and any other function hide the icon with INVISIBLE, which keeps
		// its space, and only set the label.
		switch(aFunction) {
		case PLAY_PAUSE:
			aImage.setVisibility(View.VISIBLE);
			aImage.setImageResource(R.drawable.icn_music_play);
			aLabel.setText(R.string.music_play_pause);
			break;
		case NEXT:
			aImage.setVisibility(View.VISIBLE);
			aImage.setImageResource(R.drawable.icn_music_next);
			aLabel.setText(R.string.music_next);
			break;
		case BACK:
			aImage.setVisibility(View.VISIBLE);
			aImage.setImageResource(R.drawable.icn_music_back);
			aLabel.setText(R.string.music_back);
			break;
		case VOLUME_PLUS:
			aImage.setVisibility(View.VISIBLE);
			aImage.setImageResource(R.drawable.icn_music_volup);
			aLabel.setText(R.string.volume_plus);
			break;
		case VOLUME_MINUS:
			aImage.setVisibility(View.VISIBLE);
			aImage.setImageResource(R.drawable.icn_music_voldown);
			aLabel.setText(R.string.volume_minus);
			break;
		case OPTIONS_DISPLAY:
			aImage.setVisibility(View.INVISIBLE);
			aLabel.setText(R.string.options_display);
			break;
		default:
			aImage.setVisibility(View.INVISIBLE);
			aLabel.setText(R.string.none);
			break;
		}
	}

	/**
	 * Only the switch handler passes aRequestServer true. If startSpeedMeasurement returns false,
	 * the GPS dialog is shown and aEnabled is forced to false. For example, turning the switch on
	 * with GPS off leaves it unchecked, hides the speed link and stores false. A stop passes
	 * aReason on to the server.
	 */
	private void updateOptionsDisplay(boolean aEnabled, boolean aRequestServer, ClosedReason aReason) {
		// サーバーに指示
		if(aRequestServer) {
			GattClientService service = getGattClientService();
			if(service != null) {
				SpeedServer server = service.getSpeedServer();
				if(server != null) {
					if(aEnabled) {
						// 計測開始を指示
						boolean ret = server.startSpeedMeasurement();
						if(!ret) {
							// GPS未始動のためエラーとする
							showDialog(R.string.speed_gps_off_message, false, 0);
							aEnabled = false;
						}
					} else {
						// 計測停止を指示
						server.stopSpeedMeasurement(aReason);
					}
				}
			}
		}

		Switch optionsDisplay = (Switch)findViewById(R.id.switch_options_display);

		// 重複チェック防止
		optionsDisplay.setOnCheckedChangeListener(null);
		optionsDisplay.setChecked(aEnabled);
		optionsDisplay.setOnCheckedChangeListener(mOnCheckedChangeListener);

		// 計測画面導線を表示させるか
		for (int id : new int[] {R.id.button_speed, R.id.divider_speed}) {
			View view = findViewById(id);
			view.setVisibility(aEnabled ? View.VISIBLE : View.GONE);
		}

		mOptionsDisplay = aEnabled;
	}

	private void startMusicButtonSettingsActivity(Button aButton) {
		Intent intent = new Intent(MusicActivity.this, MusicButtonSettingsActivity.class);
		intent.putExtra(MusicButtonSettingsActivity.KEY_BUTTON, aButton);

		// ボタン設定画面を開く
		startActivityForResultUnMultiple(intent, REQUEST_MUSIC_BUTTON_SETTINGS);
	}

	private void startSpeedActivity() {
		Intent intent = new Intent(MusicActivity.this, SpeedActivity.class);
		startActivityUnMultiple(intent);
	}

	/** スピードサーバーの状態リスナー */
	private final SpeedServer.IOnStateChangedListener mOnSpeedListener = new SpeedServer.IOnStateChangedListener() {
		/// 状態変更通知
		@Override
		public void onStateChanged(final State aState, final ClosedReason aReason) {
			// The handler updates views, so the work is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					if(aState == State.CLOSED) {
						// The GPS dialog appears only in the foreground and only for PROVIDER_OFF;
						// a REQUEST close from the user's own toggle shows nothing. Any state
						// other than CLOSED turns the switch on.
						if(isForeground() && (aReason == ClosedReason.PROVIDER_OFF)) {
							showDialog(R.string.speed_gps_off_message, false, 0);
						}

						// オプション表示をOFFに更新
						updateOptionsDisplay(false, false, aReason);
					} else {
						// オプション表示をONに更新
						updateOptionsDisplay(true, false, aReason);
					}
				}
			});
		}

		/// アップデート通知
		@Override
		public void onUpdate(SpeedServer aServer, String aDisplaySpeed, float aSpeed, State aState) {
			//do nothing
		}

		/// 自動停止時間変更通知
		@Override
		public void onAutoStopTimeChanged(int aTime) {
			//do nothing
		}
	};

	/** ボタン押下リスナー */
	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View aView) {
			Log.d(Log.Tag.USER, "onClick view=" + aView);

			// The five rows map one-to-one onto BUTTON1–BUTTON5, and button_speed opens the speed
			// screen; other ids are ignored.
			switch(aView.getId()) {
			case R.id.layout_music_button1:
				startMusicButtonSettingsActivity(Button.BUTTON1);
				break;
			case R.id.layout_music_button2:
				startMusicButtonSettingsActivity(Button.BUTTON2);
				break;
			case R.id.layout_music_button3:
				startMusicButtonSettingsActivity(Button.BUTTON3);
				break;
			case R.id.layout_music_button4:
				startMusicButtonSettingsActivity(Button.BUTTON4);
				break;
			case R.id.layout_music_button5:
				startMusicButtonSettingsActivity(Button.BUTTON5);
				break;
			case R.id.button_speed:
				startSpeedActivity();
				break;
			}
		}
	};

	private final OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
			Log.d(Log.Tag.USER, "onCheckedChanged view=" + aButtonView);

			switch(aButtonView.getId()) {
			case R.id.switch_options_display:
				// Set before the call, but updateOptionsDisplay overwrites it with false if
				// starting fails. REQUEST is the reason passed when this toggle stops measurement.
				mOptionsDisplay = aIsChecked;
				updateOptionsDisplay(aIsChecked, true, ClosedReason.REQUEST);
				break;
			}
		}
	};
}
