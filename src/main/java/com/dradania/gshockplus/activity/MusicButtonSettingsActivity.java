/*
 * Lets the user pick the music function for one watch button, which arrives as a serializable
 * intent extra. onCreate sets the title and screen type from that button. After the GATT service
 * connects, initLayout chooses a watch image that highlights the button for the device type and
 * checks the row for its current function. Tapping a row checks it and writes the function into
 * the in-memory WatchInfo. The database is updated only when the watch is paired, and
 * MusicActivity re-reads WatchInfo when this screen returns.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.application.WatchInfo.Button;
import com.dradania.gshockplus.application.WatchInfo.ButtonFunction;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

public class MusicButtonSettingsActivity extends GshockplusActivityBase {

	/** 選択ボタンを受け渡すインテントのキー */
	public static final String KEY_BUTTON = "KEY_BUTTON";

	/**
	 * Button numbers inserted into the button_s title format.
	 */
	private static final String NO_1 = "1";
	private static final String NO_2 = "2";
	private static final String NO_3 = "3";
	private static final String NO_4 = "4";
	private static final String NO_5 = "5";

	private BluetoothDevice mDevice = null;

	/**
	 * Button being edited, read from the KEY_BUTTON extra; every later step assumes it is
	 * non-null.
	 */
	private Button mSelectButton;

	/** コンストラクタ */
	public MusicButtonSettingsActivity() {
		super(ScreenType.NO_DATA);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		mSelectButton = (Button) getIntent().getSerializableExtra(KEY_BUTTON);
		// With no button extra, the screen closes before any layout is set.
		if (mSelectButton == null) {
			finish();
		} else {
			setContentView(R.layout.activity_music_button_settings);

			((ImageView)findViewById(R.id.image_watch)).setImageDrawable(null);
			findViewById(R.id.layout_options_display).setVisibility(View.GONE);

			if (mSelectButton == Button.BUTTON2) {
				setTitle(getString(R.string.button_s, NO_2));
				setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON2);
			} else if (mSelectButton == Button.BUTTON3) {
				setTitle(getString(R.string.button_s, NO_3));
				setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON3);
			} else if (mSelectButton == Button.BUTTON4) {
				setTitle(getString(R.string.button_s, NO_4));
				setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON4);
			} else if (mSelectButton == Button.BUTTON5) {
				setTitle(getString(R.string.button_s, NO_5));
				setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON5);
			} else {
				setTitle(getString(R.string.button_s, NO_1));
				setScreenType(ScreenType.MUSIC_BUTTON_SETTINGS_BUTTON1);
			}
		}
	}

	@Override
	protected void onServiceConnected(GattClientService aService) {
		// デバイス情報を取得
		mDevice = aService.getConnectionDevice();

		// デバイスのタイプを取得
		DeviceType deviceType = (mDevice == null ? null : aService.getWatchInfo(mDevice).getDeviceType());

		// As in MusicActivity, a missing device or device type closes the screen.
		if (deviceType == null) {
			// 不明な場合は、画面を閉じる
			finish();
		} else {
			// レイアウトを初期化
			initLayout(deviceType);
		}
	}

	private void initLayout(DeviceType aDeviceType) {
		// 各ファンクションは全て押下イベントを設定
		findViewById(R.id.checkedtext_play).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_next).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_back).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_volume_plus).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_volume_minus).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_options_display).setOnClickListener(mOnClickListener);
		findViewById(R.id.checkedtext_music_cancel).setOnClickListener(mOnClickListener);

		ImageView watchImage = (ImageView)findViewById(R.id.image_watch);

		// On the 2-key model every button other than BUTTON2 shows the button-1 image. On 3-button
		// models, BUTTON4 and BUTTON5 also fall back to the button-1 image.
		if (aDeviceType == DeviceType.GSHOCK_TYPE_B_2KEY) {
			if (mSelectButton == Button.BUTTON2) {
				watchImage.setImageResource(R.drawable.fig_watch2btn_btn2);
			} else {
				watchImage.setImageResource(R.drawable.fig_watch2btn_btn1);
			}
		} else if (aDeviceType == DeviceType.GMIX_GBA_400) {
			if (mSelectButton == Button.BUTTON2) {
				watchImage.setImageResource(R.drawable.fig_watchgmix_btn2);
			} else if (mSelectButton == Button.BUTTON3) {
				watchImage.setImageResource(R.drawable.fig_watchgmix_btn3);
			} else if (mSelectButton == Button.BUTTON4) {
				watchImage.setImageResource(R.drawable.fig_watchgmix_btn4);
			} else if (mSelectButton == Button.BUTTON5) {
				watchImage.setImageResource(R.drawable.fig_watchgmix_btn5);
			} else {
				watchImage.setImageResource(R.drawable.fig_watchgmix_btn1);
			}
		} else {
			if (mSelectButton == Button.BUTTON2) {
				watchImage.setImageResource(R.drawable.fig_watch3btn_btn2);
			} else if (mSelectButton == Button.BUTTON3) {
				watchImage.setImageResource(R.drawable.fig_watch3btn_btn3);
			} else {
				watchImage.setImageResource(R.drawable.fig_watch3btn_btn1);
			}
		}

		findViewById(R.id.layout_options_display).setVisibility(aDeviceType.isWorkSpeedServer() ? View.VISIBLE : View.GONE);

		// The current selection is shown only while the service is bound; otherwise every row
		// stays unchecked.
		GattClientService service = getGattClientService();
		if(service != null) {
			// 現在のファンクションの選択状態を表示
			WatchInfo watchInfo = service.getWatchInfo(mDevice);
			updateFunctionLayout(watchInfo.getButtonFunction(mSelectButton));
		}
	}

	private void updateFunctionLayout(ButtonFunction aFunction) {
		CheckedTextView viewPlay = (CheckedTextView)findViewById(R.id.checkedtext_play);
		CheckedTextView viewNext = (CheckedTextView)findViewById(R.id.checkedtext_next);
		CheckedTextView viewBack = (CheckedTextView)findViewById(R.id.checkedtext_back);
		CheckedTextView viewVolumePlus = (CheckedTextView)findViewById(R.id.checkedtext_volume_plus);
		CheckedTextView viewVolumeMinus = (CheckedTextView)findViewById(R.id.checkedtext_volume_minus);
		CheckedTextView viewOptionsDisplay = (CheckedTextView)findViewById(R.id.checkedtext_options_display);
		CheckedTextView viewMusicCancel = (CheckedTextView)findViewById(R.id.checkedtext_music_cancel);

		// Clearing every row before checking one keeps exactly one row checked.
		viewPlay.setChecked(false);
		viewNext.setChecked(false);
		viewBack.setChecked(false);
		viewVolumePlus.setChecked(false);
		viewVolumeMinus.setChecked(false);
		viewOptionsDisplay.setChecked(false);
		viewMusicCancel.setChecked(false);

		switch(aFunction) {
		case PLAY_PAUSE:
			viewPlay.setChecked(true);
			break;
		case NEXT:
			viewNext.setChecked(true);
			break;
		case BACK:
			viewBack.setChecked(true);
			break;
		case VOLUME_PLUS:
			viewVolumePlus.setChecked(true);
			break;
		case VOLUME_MINUS:
			viewVolumeMinus.setChecked(true);
			break;
		case OPTIONS_DISPLAY:
			viewOptionsDisplay.setChecked(true);
			break;
		// NONE and any function not listed check the cancel row.
		default: //NONE
			viewMusicCancel.setChecked(true);
			break;
		}
	}

	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View aView) {
			Log.d(Log.Tag.USER, "onClick view=" + aView);

			// Without a bound service a tap is ignored completely, and even the check mark does
			// not move.
			GattClientService service = getGattClientService();
			if(service != null) {
				ButtonFunction func;
				switch(aView.getId()) {
				case R.id.checkedtext_play:
					func = ButtonFunction.PLAY_PAUSE;
					break;
				case R.id.checkedtext_next:
					func = ButtonFunction.NEXT;
					break;
				case R.id.checkedtext_back:
					func = ButtonFunction.BACK;
					break;
				case R.id.checkedtext_volume_plus:
					func = ButtonFunction.VOLUME_PLUS;
					break;
				case R.id.checkedtext_volume_minus:
					func = ButtonFunction.VOLUME_MINUS;
					break;
				case R.id.checkedtext_options_display:
					func = ButtonFunction.OPTIONS_DISPLAY;
					break;
				// The cancel row, and any other id, maps to NONE.
				default:
					func = ButtonFunction.NONE;
					break;
				}

				// The UI is updated before WatchInfo, so the check mark moves even though the
				// saved value is written only afterwards.
				updateFunctionLayout(func);

				WatchInfo watchInfo = service.getWatchInfo(mDevice);
				watchInfo.setButtonFunction(mSelectButton, func);

				// For an unpaired watch, the choice lives only in WatchInfo and is not written to
				// the database.
				if(watchInfo.isPaired()) {
					GshockplusDBHelper dbHelper = ((GshockplusApplicationBase)getApplication()).getDBHelper();
					dbHelper.insertOrUpdatePairedWatchInfo(watchInfo);
				}
			}
		}
	};
}
