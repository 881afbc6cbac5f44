/*
 * Shows live speed from a SpeedServer as digit images and a bar meter, switches the unit between
 * km/h and mph, and adjusts an auto-stop time in minutes with a seek bar. When the
 * GattClientService connects, the activity registers mOnSpeedListener on the speed server, and
 * that listener's callbacks are posted with runOnUiThread to redraw the digits and meter, move the
 * seek bar, or finish on CLOSED. The seek bar progress starts at 0 while the server's timer starts
 * at 1, so each crossing between them adds or subtracts 1. A unit choice is saved to preferences
 * and then notifyOnUpdate is called on the server when one is available.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.speed.SpeedServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusPrefs.SpeedUnit;
import com.dradania.gshockplus.util.Log;

public class SpeedActivity extends GshockplusActivityBase {

    
    /** ログ用タグ. */
    private static final Log.Tag TAG = Log.Tag.BLUETOOTH;
    
    /** 速度表示の小数点表示. */
    private static final int SPEED_VALUE_DECIMAL_POINT = 2;

    /** スピード計測メーターの閾値. */
    private static final float[] SPEEDMETER_THRESHOLD = {1f, 10f, 20f, 30f, 40f, 50f, 60f, 70f, 80f, 90f, 100f, 120f, 150f, 200f, 300f, 500f, 1000f, 1999f};

    /** スピード計測メーターの参照画像. */
    private static final int[] SPEEDMETER_IMAGE = {
        R.drawable.fig_speed_bar_1, R.drawable.fig_speed_bar_2, R.drawable.fig_speed_bar_3, R.drawable.fig_speed_bar_4, R.drawable.fig_speed_bar_5, 
        R.drawable.fig_speed_bar_6, R.drawable.fig_speed_bar_7, R.drawable.fig_speed_bar_8, R.drawable.fig_speed_bar_9, R.drawable.fig_speed_bar_10,
        R.drawable.fig_speed_bar_11, R.drawable.fig_speed_bar_12, R.drawable.fig_speed_bar_13, R.drawable.fig_speed_bar_14, R.drawable.fig_speed_bar_15,
        R.drawable.fig_speed_bar_16, R.drawable.fig_speed_bar_17, R.drawable.fig_speed_bar_18
    };

    /** スピード表示のViewID. */
    private static final int[] SPEED_VALUE_VIEW = {
        R.id.image_speed_decimal_point_value2,
        R.id.image_speed_decimal_point_value1,
        R.id.image_speed_value1,
        R.id.image_speed_value2,
        R.id.image_speed_value3,
        R.id.image_speed_value4
    };

    /** スピード表示の大き目数字の画像. */
    private static final int[] SPEED_VALUE_BIG_SEG = {
        R.drawable.fig_speed_number_large_0, 
        R.drawable.fig_speed_number_large_1, 
        R.drawable.fig_speed_number_large_2,
        R.drawable.fig_speed_number_large_3,
        R.drawable.fig_speed_number_large_4,
        R.drawable.fig_speed_number_large_5,
        R.drawable.fig_speed_number_large_6,
        R.drawable.fig_speed_number_large_7,
        R.drawable.fig_speed_number_large_8,
        R.drawable.fig_speed_number_large_9
    };
    
    /** スピード表示の小さめ数字の画像. */
    private static final int[] SPEED_VALUE_SMALL_SEG = {
        R.drawable.fig_speed_number_small_0, 
        R.drawable.fig_speed_number_small_1, 
        R.drawable.fig_speed_number_small_2,
        R.drawable.fig_speed_number_small_3,
        R.drawable.fig_speed_number_small_4,
        R.drawable.fig_speed_number_small_5,
        R.drawable.fig_speed_number_small_6,
        R.drawable.fig_speed_number_small_7,
        R.drawable.fig_speed_number_small_8,
        R.drawable.fig_speed_number_small_9
    };

    /** 測定停止時間変更中. */
    private boolean mOperatingSeekbar = false;
    
    /** コンストラクタ. */
    public SpeedActivity() {
        super(ScreenType.SPEED);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_speed);

        // "---" has no digits, so every digit view stays hidden, and its '-' selects the inactive
        // base image; WAIT keeps the meter hidden.
        setSpeedValue("---");
        setSpeedMeter(0f, SpeedServer.State.WAIT);
        // Both unit items share one listener that tells them apart by view id.
        findViewById(R.id.checkedtext_kilometers_per_hour).setOnClickListener(mOnClickListener);
        findViewById(R.id.checkedtext_miles_per_hour).setOnClickListener(mOnClickListener);
        
        // 設定をもとにView更新
        setSpeedUnit(GshockplusPrefs.getSpeedUnit(this));
        
        initSeekbar();
    }
    
    /**
     * The resource values are minutes starting at 1 and progress starts at 0, so both are reduced
     * by one; for example, a maximum of 30 minutes gives setMax(29), and the default is clamped
     * into 0..max.
     */
    private void initSeekbar() {
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar_auto_stop_time);
        int maxProgress = getResources().getInteger(R.integer.speed_auto_stop_max_time) - 1;
        seekbar.setMax(maxProgress);
        int defaultProgress = getResources().getInteger(R.integer.speed_auto_stop_default_time) - 1;
        defaultProgress = Math.max(defaultProgress, 0);
        defaultProgress = Math.min(defaultProgress, maxProgress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar aSeekbar) {
                // The new time is pushed only when the drag ends, as progress + 1 minutes; with no
                // service or server the value is only shown locally.
                Log.d(Log.Tag.USER, "onStopTrackingTouch progress=" + aSeekbar.getProgress());
                GattClientService clientService = getGattClientService();
                if (clientService != null) {
                    SpeedServer server = clientService.getSpeedServer();
                    if (server != null) {
                        server.setAutoStopTimer(aSeekbar.getProgress() + 1);
                    }
                }
                // Cleared after the push so later server updates may move the bar again.
                mOperatingSeekbar = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar aSeekbar) {
                 mOperatingSeekbar = true;
            }

            // Runs for user and programmatic changes alike, keeping the label in step with the
            // bar.
            @Override
            public void onProgressChanged(SeekBar aSeekbar, int aProgress, boolean aFromUser) {
                ((TextView) findViewById(R.id.text_auto_stop_time)).setText(getString(R.string.minute_s, String.valueOf(aProgress + 1)));
            }
        });
        // The resource default is shown until onServiceConnected replaces it with the server's
        // current time.
        setSeekbar(defaultProgress);
    }
    
    /**
     * Takes a zero-based progress; a negative value is pinned to 0 on the bar, and the label is
     * written whether or not the user is dragging.
     */
    private void setSeekbar(int aProgress) {
        if (!mOperatingSeekbar) {
            SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar_auto_stop_time);
            seekbar.setProgress(aProgress < 0 ? 0 : aProgress);
        }
        ((TextView) findViewById(R.id.text_auto_stop_time)).setText(getString(R.string.minute_s, String.valueOf(aProgress + 1)));
    }
    
    @Override
    protected void onServiceConnected(GattClientService aService) {
        Log.d(TAG, "onServiceConnected");
        // Registers for updates and syncs the bar with the server's one-based time, hence the
        // minus 1.
        SpeedServer speedServer = aService.getSpeedServer();
        if (speedServer != null) {
            speedServer.addListener(mOnSpeedListener);
            setSeekbar(speedServer.getAutoStopTimerTime() - 1);
        }
    }

    @Override
    protected void onServiceDisconnected(GattClientService aService) {
        Log.d(TAG, "onServiceDisconnected");
        // Removes the same listener instance that onServiceConnected added, which works because
        // mOnSpeedListener is a single final field.
        SpeedServer speedServer = aService.getSpeedServer();
        if (speedServer != null) {
            speedServer.removeListener(mOnSpeedListener);
        }
    }
    
    /**
     * 速度単位を変更.
     * @param aSpeedUnit 速度単位
     */
    private void setSpeedUnit(SpeedUnit aSpeedUnit) {
        // 単位を保持
        GshockplusPrefs.setSpeedUnit(this, aSpeedUnit);

        // 単位表示に反映
        ImageView imageUnit = (ImageView) findViewById(R.id.image_unit);
        // Any unit other than KILOMETERS_PER_HOUR gets the mph badge.
        imageUnit.setImageResource(aSpeedUnit == SpeedUnit.KILOMETERS_PER_HOUR ? R.drawable.badge_speed_unit_kmh : R.drawable.badge_speed_unit_mph);
        
        // チェックボックスに反映
        CheckedTextView checkedTextKilometersPerHour = (CheckedTextView) findViewById(R.id.checkedtext_kilometers_per_hour);
        CheckedTextView checkedTextMilesPerHour = (CheckedTextView) findViewById(R.id.checkedtext_miles_per_hour);
        checkedTextKilometersPerHour.setChecked(aSpeedUnit == SpeedUnit.KILOMETERS_PER_HOUR);
        checkedTextMilesPerHour.setChecked(aSpeedUnit == SpeedUnit.MILES_PER_HOUR);

        // Calls notifyOnUpdate on the server after the unit change, when a service and server are
        // available.
        GattClientService clientService = getGattClientService();
        if (clientService != null) {
            SpeedServer server = clientService.getSpeedServer();
            if (server != null) {
                server.notifyOnUpdate();
            }
        }
    }

    /**
     * スピード表示を引数の値のとおり更新.
     * @param aSpeedString スピード表示用の文字列<br>ただし小数点が含まれる場合は取り除いておくこと。
     *                     数値が1つも無い場合は"---"などとしておくこと。
     */
    private void setSpeedValue(String aSpeedString) {
        // Index of the last character; for "1234", i=0 and i=1 draw '4' and '3' small, i=2 and i=3
        // draw '2' and '1' large, and views 4 and 5 stay hidden because length - i drops below 0.
        int length = aSpeedString.length() - 1;
        char[] charArray = new char[aSpeedString.length()];
        aSpeedString.getChars(0, aSpeedString.length(), charArray, 0);
        
        // 文字列の末尾から順に、各ImageViewに対応する画像を設定している
        for (int i = 0; i < SPEED_VALUE_VIEW.length; i++) {
            ImageView imageSpeedValue = (ImageView) findViewById(SPEED_VALUE_VIEW[i]);
            // Each view is hidden first, so digits left over from a longer earlier string or
            // non-digit characters such as '-' stay hidden.
            imageSpeedValue.setVisibility(View.INVISIBLE);
            if (length - i >= 0 && charArray[length - i] >= '0' && charArray[length - i] <= '9') {
                int imageId;
                // 小数点以下に表示される数字は、サイズが異なるため個別に処理
                if (i < SPEED_VALUE_DECIMAL_POINT) {
                    imageId = SPEED_VALUE_SMALL_SEG[charArray[length - i] - '0'];
                } else {
                    imageId = SPEED_VALUE_BIG_SEG[charArray[length - i] - '0'];
                }
                imageSpeedValue.setVisibility(View.VISIBLE);
                imageSpeedValue.setImageResource(imageId);
            }
        }
        
        ImageView imageSpeedBase = (ImageView) findViewById(R.id.image_base);
        // A '-' anywhere in the string selects the inactive base image.
        imageSpeedBase.setImageResource(aSpeedString.contains("-") ? 
                R.drawable.fig_speed_base_inactive : R.drawable.fig_speed_base_active);
    }
    
    /**
     * スピード計測メーターvalueと測定状態をもとに、メーターの画像を表示.
     * @param aValue  スピード計測値
     * @param aState  現在の測定状態
     */
    private void setSpeedMeter(float aValue, SpeedServer.State aState) {
        ImageView imageMeter = (ImageView) findViewById(R.id.image_meter);
        // Hidden unless the state is MEASURING and the value reaches at least the first threshold
        // (1f).
        imageMeter.setVisibility(View.INVISIBLE);

        if (aState == SpeedServer.State.MEASURING) {
            // Scans from the top threshold down, so the first match is the largest one not above
            // the value; 2500f matches 1999f and shows the last image.
            for (int i = SPEEDMETER_THRESHOLD.length - 1; i >= 0; i--) {
                if (aValue >= SPEEDMETER_THRESHOLD[i]) {
                    int imageId = SPEEDMETER_IMAGE[i];
                    imageMeter.setVisibility(View.VISIBLE);
                    imageMeter.setImageResource(imageId);
                    break;
                }
            }   
        }
    }

    /** スピードサーバーからのイベントリスナー. */
    private final SpeedServer.IOnStateChangedListener mOnSpeedListener = new SpeedServer.IOnStateChangedListener() {

        // Touches views, so the work is posted with runOnUiThread.
        @Override
        public void onUpdate(SpeedServer aServer, final String aDisplaySpeed, final float aSpeed, final SpeedServer.State aState) {
            SpeedActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSpeedValue(aDisplaySpeed);
                    setSpeedMeter(aSpeed, aState);
                }
            });
        }

        // Only CLOSED is acted on; other states and the closed reason are ignored.
        @Override
        public void onStateChanged(final SpeedServer.State aState, SpeedServer.ClosedReason aReason) {
            SpeedActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (aState == SpeedServer.State.CLOSED) {
                        // 終了
                        finish();
                        return;
                    }
                }
            });
        }

        // The server's time counts minutes from 1, so it is shifted to a zero-based progress.
        @Override
        public void onAutoStopTimeChanged(final int aTime) {
            SpeedActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSeekbar(aTime - 1);
                }
            });
        }
    };

    /** クリック操作を受け付けるイベントリスナー. */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        // Each unit item saves its own unit; other ids are ignored.
        @Override
        public void onClick(View aView) {
            switch (aView.getId()) {
            case R.id.checkedtext_kilometers_per_hour:    // チェックボックスのイベント処理
                setSpeedUnit(SpeedUnit.KILOMETERS_PER_HOUR);
                break;
            case R.id.checkedtext_miles_per_hour:
                setSpeedUnit(SpeedUnit.MILES_PER_HOUR);
                break;
            default:
                break;
            }
        }
    };

}
