/*
 * Edits the watch's countdown timer setting (hours, minutes, seconds) over BLE. When the service
 * connects, the activity reads the Setting for TMR bytes, clears the low two bits of the state
 * byte and loads the three pickers. Done copies the pickers back into that same buffer and writes
 * it. Each request arms a 20-second timeout message on a Handler, and the result listener and the
 * timeout race through hasMessages(1), so only one of them produces a dialog. Leaving with unsaved
 * changes while connected asks whether to set or discard them.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.NumberPicker;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.Locale;

/**
 * タイマー画面のアクティビティクラス.
 *
 */
public class TimerActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback,
        AlertDialogFragment.IDismissListener {

    /** Taimerの状態表示(Setting for TMR)のオフセット値. */
    private static final int STATE_OFFSET_SETTING_FOR_TIMER_VALUE = 6;
    /** Taimerの時間(Setting for TMR)のオフセット値. */
    private static final int HOUR_OFFSET_SETTING_FOR_TIMER_VALUE = 0;
    /** Taimerの分(Setting for TMR)のオフセット値. */
    private static final int MINUTE_OFFSET_SETTING_FOR_TIMER_VALUE = 1;
    /** Taimerの秒(Setting for TMR)のオフセット値. */
    private static final int SECOND_OFFSET_SETTING_FOR_TIMER_VALUE = 2;
    /** Taimerの時間最小値. */
    private static final int HOUR_MIN_VALUE = 0;
    /** Taimerの時間最大値. */
    private static final int HOUR_MAX_VALUE = 99;
    /** Taimerの分最小値. */
    private static final int MINUTE_MIN_VALUE = 0;
    /** Taimerの分最大値. */
    private static final int MINUTE_MAX_VALUE = 59;
    /** Taimerの秒最小値. */
    private static final int SECOND_MIN_VALUE = 0;
    /** Taimerの秒最大値. */
    private static final int SECOND_MAX_VALUE = 59;
    /** Taimerのリセット状態(Setting for TMR)値. */
    private static final byte RESET_TMR1_ON_STATE  = (byte)0xFC;
    /** タイムアウト時間. */
    private static final int REQUEST_TIMEOUT = 20000;
    
    /** デフォルトダイアログ番号. */
    private static final int DEFAULT_DIALOG_NO = 0;
    /** READ ERRORダイアログ番号. */
    private static final int READ_ERROR_DIALOG_NO = 1;
    
    /** Taimer設定値(Setting for TMR).
     * [0]時間 [1]分 [2]秒
     */
    private byte[] mSettingForTimerValue = null;

    /** 設定を変更しているか *. */
    private boolean mIsChanged = false;
    
    /**　Timer設定画面の時間設定ピッカー. */
    private NumberPicker mHourPicker = null;
    /**　Timer設定画面の分設定ピッカー. */
    private NumberPicker mMinutePicker = null;
    /** Timer設定画面の秒設定ピッカー. */
    private NumberPicker mSecondPicker = null;
    
    /** 完了ボタンのクリックイベントリスナ. */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View aView) {
            switch (aView.getId()) {
            case R.id.button_done:
                onClickDone();
                break;
            default:
                break;
            }
        }
    };
    
    /** NumberPickerの表示フォーマッタ. */
    private final NumberPicker.Formatter mFormatter  = new NumberPicker.Formatter() {
        // Zero-pads to two digits, so 5 shows as "05"; the hour picker gets no formatter.
        private static final String FORMAT = "%02d";
        
        @Override
        public String format(int aValue) {
            return String.format(Locale.getDefault(), FORMAT, aValue);
        }
    };
    
    /** NumberPickerの変更イベントリスナ. */
    private final NumberPicker.OnValueChangeListener mOnValueChangeListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker aPicker, int aOldVal, int aNewVal) {
            // Any picker change marks the screen dirty; a successful read or write clears the flag
            // again.
            mIsChanged = true;
        }
    };

    /**
     * コンストラクタ.
     */
    public TimerActivity() {
        super(ScreenType.TIMER);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_timer);
        
        // タイマー初期設定の表示
        // 時間設定ピッカー初期化
        mHourPicker = (NumberPicker) findViewById(R.id.numberpicker_hour);
        mHourPicker.setMinValue(HOUR_MIN_VALUE);
        mHourPicker.setMaxValue(HOUR_MAX_VALUE);
        mHourPicker.setOnValueChangedListener(mOnValueChangeListener);
        updatePickerView(mHourPicker);
        
        // 分設定ピッカー初期化
        mMinutePicker = (NumberPicker) findViewById(R.id.numberpicker_minute);
        mMinutePicker.setMinValue(MINUTE_MIN_VALUE);
        mMinutePicker.setMaxValue(MINUTE_MAX_VALUE);
        mMinutePicker.setOnValueChangedListener(mOnValueChangeListener);
        updatePickerView(mMinutePicker);
        // データ表記を0で補完
        mMinutePicker.setFormatter(mFormatter);
        
        mSecondPicker = (NumberPicker) findViewById(R.id.numberpicker_second);
        mSecondPicker.setMinValue(SECOND_MIN_VALUE);
        mSecondPicker.setMaxValue(SECOND_MAX_VALUE);
        mSecondPicker.setOnValueChangedListener(mOnValueChangeListener);
        updatePickerView(mSecondPicker);
        mSecondPicker.setFormatter(mFormatter);
        findViewById(R.id.button_done).setOnClickListener(mOnClickListener);
        
        // The spinner stays up until the read result, a read error or the timeout.
        showProgress(true);
    }

    @Override
    protected void onServiceConnected(GattClientService aService) {
        // The read starts as soon as the service is available.
        requestReadWFSforTMR(aService);
    }
    
    @Override
    public void onClickPositiveButton(int aDialogNumber) {
        switch (aDialogNumber) {
        // A read failure leaves nothing to edit, so both the positive button and dismissal close
        // the screen.
        case READ_ERROR_DIALOG_NO:
            finish();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onDismiss(int aDialogNumber) {
        switch (aDialogNumber) {
        case READ_ERROR_DIALOG_NO:
            finish();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void finish() {
        // Without a connected service a write is impossible, so the screen closes without asking.
        GattClientService clientService = getGattClientService();
        if (clientService == null || clientService.getConnectionState() != GattClientService.ConnectionState.CONNECTED) {
            super.finish();
            return;
        }
        
        if (mIsChanged) {
            showSetWatchAlertDialog(new View.OnClickListener() {
                
                @Override
                public void onClick(View aView) {
                    switch (aView.getId()) {
                    case R.id.button_set:
                        // Set writes the values and keeps the screen open; discard calls the base
                        // finish directly, bypassing this override so the prompt does not repeat.
                        onClickDone();
                        break;
                    case R.id.button_destruct:
                        TimerActivity.super.finish();
                        break;
                    default:
                        break;
                    }
                }
            });
        } else {
            super.finish();
        }
    }
    
    /** Timer設定の値(mSettingForTimerValue)に設定値(NumberPickerの内容)を格納. */
    private void updateSettingForTimerValue() {
        // Does nothing until a successful read has supplied the buffer; the picker ranges (at most
        // 99) fit in a signed byte.
        if (mSettingForTimerValue != null) {
            // タイマー設定値の時間を設定する
            mSettingForTimerValue[HOUR_OFFSET_SETTING_FOR_TIMER_VALUE] = (byte)mHourPicker.getValue();
            // タイマー設定値の分を設定する
            mSettingForTimerValue[MINUTE_OFFSET_SETTING_FOR_TIMER_VALUE] = (byte)mMinutePicker.getValue();
            // タイマー設定値の秒を設定する
            mSettingForTimerValue[SECOND_OFFSET_SETTING_FOR_TIMER_VALUE] = (byte)mSecondPicker.getValue();
        }
    }
    
    /** 設定完了時処理 */
    private void onClickDone() {
        // The buffer must be refreshed from the pickers before the write sends it.
        updateSettingForTimerValue();
        requestWriteWFSforTMR();
    }
    
    /**
     * Timer設定値の読み込み. <br>
     * 接続済みデバイスのTimer設定値を読み込み設定画面にセットする。 <br>
     * @param aGattClientService GattClientService
     */
    private void requestReadWFSforTMR(final GattClientService aGattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforTMR");
        // Service取得
        final RemoteCasioWatchFeaturesService service = aGattClientService.getCasioWatchFeaturesService();
        
        // Serviceが無い場合は、更新しない
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }
        
        // Message what=1 is the timeout token; if it fires first, the listener later finds no
        // pending message and ignores the result.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
        
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            
            @Override
            public void onReadSettingForTMR(final int aStatus, final byte[] aValue) {
                // The listener removes itself on its first callback, so each request handles
                // exactly one response.
                service.removeListener(this);
                // Removing the pending timeout here means the timeout dialog cannot also appear.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    TimerActivity.this.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                showProgress(false);
                                // Keeps the array received from the service; later writes change
                                // only the time and state bytes and send the rest back as read.
                                mSettingForTimerValue = aValue;
                                // 状態の下位2ビットをクリア
                                mSettingForTimerValue[STATE_OFFSET_SETTING_FOR_TIMER_VALUE] &= ~0x03;
                                byte hour = mSettingForTimerValue[HOUR_OFFSET_SETTING_FOR_TIMER_VALUE];
                                byte minute = mSettingForTimerValue[MINUTE_OFFSET_SETTING_FOR_TIMER_VALUE];
                                byte second = mSettingForTimerValue[SECOND_OFFSET_SETTING_FOR_TIMER_VALUE];
                                // Bytes are signed, so out-of-range values, including negatives,
                                // fall back to the minimum of 0.
                                mHourPicker.setValue((hour < HOUR_MIN_VALUE || hour > HOUR_MAX_VALUE) ? HOUR_MIN_VALUE : hour);
                                mMinutePicker.setValue((minute < MINUTE_MIN_VALUE || minute > MINUTE_MAX_VALUE) ? MINUTE_MIN_VALUE : minute);
                                mSecondPicker.setValue((second < SECOND_MIN_VALUE || second > SECOND_MAX_VALUE) ? SECOND_MIN_VALUE : second);
                                // Writes the clamped picker values back so the buffer matches what
                                // is shown.
                                updateSettingForTimerValue();
                                // 変更終了
                                mIsChanged = false;
                            } else {
                                showReadErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });
        
        // Issued after the listener is registered so the response cannot be missed.
        service.readCasioSettingForTMR();
    }
    
    /**
     * Timer設定Read結果ダイアログ表示.
     * @param aStatus ステータス
     */
    private void showReadErrorDialog(final int aStatus) {
        // Called from the timeout Handler and from listener callbacks, so the dialog is posted to
        // the UI thread; the two-argument overload comes from the base class.
        runOnUiThread(new Runnable() {
            public void run() {
                showProgress(false);
                showReadErrorDialog(aStatus, READ_ERROR_DIALOG_NO);
            }
        });
    }

    /**
     * Timer設定値の書込み. <br>
     * 設定値(NumberPickerの内容)を腕時計に設定する。 <br>
     * 
     */
    private void requestWriteWFSforTMR() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforTMR");
        // GattClientService取得
        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            // Serviceが無い場合は、更新しない
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            // Reports the missing service as an unsupported request, like a missing features
            // service.
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        } else {
            // Service取得
            final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
            // Serviceが無い場合は、更新しない
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
                showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                return;
            }
            showProgress(true);
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message aMessage) {
                    if (aMessage.what == 1) {
                        showProgress(false);
                        showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    }
                }
            };
            // Uses the same timeout race as the read: whichever of the callback or the timeout
            // runs first removes or consumes message 1.
            handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
            
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteSettingForTMR(final int aStatus) {
                    service.removeListener(this);
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                        TimerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                    // Only a confirmed write clears the dirty flag, so a failed
                                    // write still triggers the prompt in finish.
                                    mIsChanged = false;
                                    showWriteSuccessDialog();
                                } else {
                                    showWriteErrorDialog(aStatus);
                                }
                            }
                        });
                    }
                }
            });
            // Sends the whole buffer from the read, with the picker values merged in by
            // onClickDone.
            service.writeCasioSettingForTMR(mSettingForTimerValue);
        }
    }
    
    /**
     * Timer設定Write結果ダイアログ表示.
     * @param aStatus ステータス
     */
    private void showWriteErrorDialog(final int aStatus) {
        // DEFAULT_DIALOG_NO falls to the default branch of the dialog callbacks, so the screen
        // stays open.
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }
    
    /** Timer設定Write成功ダイアログ表示. */
    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }
}
