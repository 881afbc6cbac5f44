/*
 * Edits the hour and minute of the watch's Bluetooth auto-reconnect setting, held in a byte array
 * passed in through the intent. Once the GATT service connects, the device type is known and the
 * picker is filled from the array. Each picker change is written back into the array and marks the
 * screen as changed. Done, or the confirm dialog shown when leaving with unsaved changes, writes
 * the array to the watch with a 20-second timeout; on success the value is read back from the
 * remote value cache, the picker is refreshed, and a copy is returned as the result.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TimePicker;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.client.RemoteValueCache;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * Bluetooth接続自動調整画面
 */
public final class DailyTimeAdjustmentActivity extends GshockplusActivityBase {

    /**
     * Key used both for the incoming setting and for the returned result.
     */
    public static final String EXTRA_BLE_VALUE = "extra_ble_value";

    /**
     * Milliseconds before an unanswered write is reported as failed: 20000 ms is 20 seconds.
     */
    private static final int REQUEST_TIMEOUT = 20000;
    /**
     * Both success and error dialogs use this number; neither closes the screen by itself.
     */
    private static final int DEFAULT_DIALOG_NO = 0;
    private static final int MSG_VERIFY_DEVICE_TIMEOUT = 1;

    /** Bluetooth接続自動調整設定 */
    private byte[] mBLEValue;
    /**
     * The picker shows and edits the hour and minute held in mBLEValue.
     */
    private TimePicker mTimePicker;
    /** デバイスタイプ */
    private GshockplusUtil.DeviceType mDeviceType = null;
    /** 時間が変更されたかを判断する */
    private boolean mIsChanged = false;

    public DailyTimeAdjustmentActivity() {
        super(ScreenType.DAILY_TIME_ADJUSTMENT);
    }

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        Intent intent = getIntent();
        mBLEValue = intent.getByteArrayExtra(EXTRA_BLE_VALUE);

        // 設定がnullの場合、エラー
        if (mBLEValue == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_daily_time_adjustment);

        mTimePicker = (TimePicker) findViewById(R.id.timepicker);
        mTimePicker.setIs24HourView(true);
        updatePickerView(mTimePicker);

        // Progress stays visible until the service connects, because the picker cannot be filled
        // before the device type is known.
        showProgress(true /* aProgress */);
    }

    @Override
    protected void onServiceConnected(final GattClientService aService) {

        showProgress(false /* aProgress */);

        // The device type decides where the hour and minute are read and written inside the array.
        mDeviceType = getConnectedDeviceType();

        final View buttonDone = findViewById(R.id.button_done);
        buttonDone.setOnClickListener(mOnClickListener);

        // Bluetooth接続の設定時刻をピッカーに反映
        int hour = RemoteCasioWatchFeaturesService.getBLEAutoReconnectHour(mBLEValue, mDeviceType);
        int minute = RemoteCasioWatchFeaturesService.getBLEAutoReconnectMinute(mBLEValue, mDeviceType);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
        // The listener is attached after the initial values are set, so loading them does not mark
        // the screen as changed.
        mTimePicker.setOnTimeChangedListener(mOnTimeChangedListener);
    }

    /**
     * 完了ボタンのリスナー
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View aView) {
            switch (aView.getId()) {
            case R.id.button_done:
                requestWriteWFSforBle(); // Bluetooth接続の調整を送信
                break;
            }
        }
    };

    /**
     * 時刻変更のリスナー
     */
    private final TimePicker.OnTimeChangedListener mOnTimeChangedListener = new
            TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker aView, int aHourOfDay, int aMinute) {
            Log.d(Log.Tag.USER, "onTimeChanged hour=" + aHourOfDay + ", minute=" + aMinute);
            // The array is changed in place, so what is later sent always matches the picker.
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectHour(mBLEValue, aHourOfDay, mDeviceType);
            RemoteCasioWatchFeaturesService.setBLEAutoReconnectMinute(mBLEValue, aMinute, mDeviceType);
            mIsChanged = true;
        }
    };

    @Override
    public void finish() {

        // 戻る処理
        GattClientService gattClientService = getGattClientService();
        if (gattClientService != null) {
            if (gattClientService.getConnectionState() == GattClientService.ConnectionState.CONNECTED) {
                if (mIsChanged) {
                    showSetWatchAlertDialog(new View.OnClickListener() {

                        @Override
                        public void onClick(final View aView) {
                            // 各ボタンの処理
                            switch (aView.getId()) {
                            case R.id.button_set: // 設定を書き込む
                                requestWriteWFSforBle();
                                break;

                            case R.id.button_destruct: // 書き込まずに閉じる
                                DailyTimeAdjustmentActivity.super.finish();
                                break;
                            }
                        }
                    });
                } else {
                    super.finish();
                }
            } else {
                super.finish();
            }
        } else {
            super.finish();
        }
    }

    /**
     * 設定をWFSに書き込む。
     */
    private void requestWriteWFSforBle() {
        // Same pattern as the other write screens: check the service, show progress, arm the
        // timeout, register a one-shot listener, then send.
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforBle");
        // GATTサービスの取得
        final GattClientService gattService = getGattClientService();
        if (gattService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = gattService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        showProgress(true /* aProgress */);

        // 応答タイムアウトの監視
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(final Message aMessage) {
                switch (aMessage.what) {
                case MSG_VERIFY_DEVICE_TIMEOUT:
                    showProgress(false /* aProgress */);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    break;

                default:
                    break;
                }
            }
        };
        // A pending timeout message means the request is still unanswered; the callback checks and
        // removes it, so the request ends exactly once.
        handler.sendEmptyMessageDelayed(MSG_VERIFY_DEVICE_TIMEOUT, REQUEST_TIMEOUT);

        // GATT応答のコールバック受け取り
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onWriteSettingForBLE(final int aStatus, boolean aFindCharacteristic) {
                // GATT応答のコールバック受け取り停止
                service.removeListener(this);

                // A response that arrives after the timeout fired finds no message and is ignored,
                // so the error dialog is not followed by a late result.
                if (handler.hasMessages(MSG_VERIFY_DEVICE_TIMEOUT)) {

                    handler.removeMessages(MSG_VERIFY_DEVICE_TIMEOUT);

                    // The GATT callback may come from another thread, so the UI work runs on the
                    // UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showProgress(false /* aProgress */);
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                setResult(gattService);
                                // mIsChanged is cleared after setResult, so picker change
                                // callbacks caused by the refresh inside setResult do not leave
                                // the screen marked as changed.
                                mIsChanged = false;
                                // 設定成功ダイアログを表示する
                                showWriteSuccessDialog();
                            } else {
                                showWriteErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });

        // The write is sent only after the listener is registered, so its response cannot be
        // missed.
        service.writeCasioSettingForBLE(mBLEValue);
    }

    /**
     * 書き込み失敗ダイアログを表示する
     * @param aStatus GATTステータス
     */
    private void showWriteErrorDialog(final int aStatus) {
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    /**
     * 書き込み成功ダイアログを表示する
     */
    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /**
     * 設定値とIntentに設定する
     * @param aService gatt service
     */
    private void setResult(GattClientService aService) {
        final RemoteValueCache valueCache = aService.getRemoteValueCache();

        // The value cached for the setting characteristic replaces the local array when it is
        // present, and the picker is refreshed to match it; if nothing is cached, the edited array
        // is kept.
        byte[] newBleValue = valueCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_BLE);
        if (newBleValue != null) {
            mBLEValue = Arrays.copyOf(newBleValue, newBleValue.length);
            int hour = RemoteCasioWatchFeaturesService.getBLEAutoReconnectHour(mBLEValue, mDeviceType);
            int minute = RemoteCasioWatchFeaturesService.getBLEAutoReconnectMinute(mBLEValue, mDeviceType);
            mTimePicker.setCurrentHour(hour);
            mTimePicker.setCurrentMinute(minute);
        }

        // 結果にBLE値を設定する
        byte[] bleValue = Arrays.copyOf(mBLEValue, mBLEValue.length);
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_BLE_VALUE, bleValue);
        setResult(RESULT_OK, intent);
    }
}
