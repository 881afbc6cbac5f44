/*
 * Shows and edits a watch's incoming-call alert settings, which arrive as a byte array in the
 * launching intent's EXTRA_BLE_VALUE extra. The alert-method options appear only when that array
 * is present and the incoming-call preference is on. A tap on an alert method or the animation
 * switch edits a copy of the bytes through RemoteCasioWatchFeaturesService and sends it through
 * the GATT client's Watch Features Service. A progress dialog and a 20-second timeout cover the
 * write. Only a successful write replaces mBLEValue, refreshes the checks and returns the new
 * bytes to the caller as the activity result.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

public class CallActivity extends GshockplusActivityBase {
    private static final int DEFAULT_DIALOG_NO = 0;
    /**
     * Write timeout in milliseconds: 20000 ms, so the error dialog appears 20 seconds after a
     * write starts if no reply has come.
     */
    private static final int REQUEST_TIMEOUT = 20000;
    public static final String EXTRA_BLE_VALUE = "extra_ble_value";
    /**
     * Last settings bytes the watch confirmed, or null when the intent had no extra. It is
     * replaced only in the success branch of requestWriteWFSforBLE.
     */
    private byte[] mBLEValue;
    /**
     * True from the start of a write until its reply or timeout is handled. While it is true,
     * changes to the animation switch start no new write.
     */
    private boolean mIsWriting = false;

    // リスナークラス
    private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            Log.d(Log.Tag.USER, "onClick " + aView);
            int alertMethod;

            // 0:表示のみ 1:音 2:バイブレーション 3:音+バイブレーション
            switch (aView.getId()) {
                case R.id.checkedtext_display_only:
                    alertMethod = 0;
                    break;
                case R.id.checkedtext_tone:
                    alertMethod = 1;
                    break;
                case R.id.checkedtext_vibration:
                    alertMethod = 2;
                    break;
                case R.id.checkedtext_tone_and_vibration:
                    alertMethod = 3;
                    break;
                default:
                    return;
            }

            // Edit a copy so mBLEValue keeps the confirmed value if the write fails or times out.
            // For example, tapping the tone item passes 1, and the copy is adopted only on
            // GATT_SUCCESS.
            byte[] copy = Arrays.copyOf(mBLEValue, mBLEValue.length);
            copy = RemoteCasioWatchFeaturesService.setBLEAlertForCall(copy, alertMethod);

            requestWriteWFSforBLE(copy);
        }
    };

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
            Log.d(Log.Tag.USER, "onCheckedChanged " + aButtonView + ", " + aIsChecked);

            switch (aButtonView.getId()) {
                case R.id.switch_call_setting:
                    GshockplusPrefs.setEnabledIncomingCallAlertNotification(CallActivity.this, aIsChecked);
                    // Show the options again only when settings bytes exist, the same rule
                    // onCreate applies.
                    if (mBLEValue != null) {
                        findViewById(R.id.layout_option).setVisibility(aIsChecked ? View.VISIBLE : View.GONE);
                    }
                    // Return the current bytes whenever the switch changes, even if unchanged. The
                    // value is null when the intent had none.
                    setResult(mBLEValue);
                    break;

                case R.id.switch_animation:
                    if (!mIsWriting) {
                        // ウィンドウが出てきて
                        // 閉じるときにONOFFが戻るようにする
                        aButtonView.setChecked(aIsChecked ? false : true);
                        // As with the alert method, only a copy is changed, and mBLEValue follows
                        // only after a successful write.
                        byte[] copy = Arrays.copyOf(mBLEValue, mBLEValue.length);
                        copy = RemoteCasioWatchFeaturesService.setBLEAlertForAnimation(copy, aIsChecked);
                        requestWriteWFSforBLE(copy);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * コンストラクタ
     */
    public CallActivity() {
        super(ScreenType.CALL);
    }

    /**
     * オーバーライドメソッド
     */
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        // BLE値を保持
        mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);

        setContentView(R.layout.activity_call);

        // OFF/ONボタン
        boolean isEnabled = GshockplusPrefs.isEnabledIncomingCallAlertNotification(this);
        // BLE値がない場合はオプションを表示しない
        if (mBLEValue == null) {
            findViewById(R.id.layout_option).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_option).setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            updateBleSettingLayout();
        }

        Switch tgCall = (Switch)findViewById(R.id.switch_call_setting);
        tgCall.setChecked(isEnabled);
        tgCall.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // 着信アラートの機能を設定
        CheckedTextView checkedTextView = (CheckedTextView)findViewById(R.id.checkedtext_tone_and_vibration);
        String text = getString(R.string.tone) + "+" + getString(R.string.vibration);
        checkedTextView.setText(text);
    }

    @Override
    protected void onServiceConnected(GattClientService aService) {
        // Config.
        findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);
        Switch tgAnimation = (Switch)findViewById(R.id.switch_animation);
        tgAnimation.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    /**
     * 着信通知のUIを更新する.
     */
    private void updateBleSettingLayout() {
        // Reverses the click mapping: 0 display only, 1 tone, 2 vibration, 3 both. Any other value
        // gives -1, which matches no view, so every option is left unchecked.
        int alertMethod = RemoteCasioWatchFeaturesService.getBLEAlertForCall(mBLEValue);
        int selectedViewId;
        switch (alertMethod) {
            case 0:
                selectedViewId = R.id.checkedtext_display_only;
                break;

            case 1:
                selectedViewId = R.id.checkedtext_tone;
                break;

            case 2:
                selectedViewId = R.id.checkedtext_vibration;
                break;

            case 3:
                selectedViewId = R.id.checkedtext_tone_and_vibration;
                break;

            default:
                selectedViewId = -1;
                break;
        }

        int[] checkedIds = new int[] {
                R.id.checkedtext_display_only,
                R.id.checkedtext_vibration,
                R.id.checkedtext_tone,
                R.id.checkedtext_tone_and_vibration,
        };

        // Exactly one option, or none, ends up checked, because each view is compared with the
        // single selected id.
        for (int i = 0; i < checkedIds.length; i++) {
            int checkedId = checkedIds[i];
            CheckedTextView checkedTextView = (CheckedTextView)findViewById(checkedId);
            checkedTextView.setChecked(checkedId == selectedViewId);
        }
        // Setting the animation switch here also fires its listener once it is attached, which is
        // why mIsWriting must still be true when this runs after a write.
        boolean animation = RemoteCasioWatchFeaturesService.isBLEAlertForAnimation(mBLEValue);
        Switch tgAnimation = (Switch)findViewById(R.id.switch_animation);
        tgAnimation.setChecked(animation);
    }

    /**
     * 書込み失敗時に表示するダイアログ
     */
    private void showWriteErrorDialog(int aStatus) {
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    /**
     * 書込み成功時に表示するダイアログ
     */
    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /**
     * BLE値の書込みをWatch Features Serviceに依頼する.
     * @param aBleValue 設定したBLEの値
     */
    private void requestWriteWFSforBLE(final byte[] aBleValue) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");

        // Client、及びサービスを取得.
        GattClientService clientSvc = getGattClientService();
        // These early failures show the error at once, without the progress dialog, and leave
        // mIsWriting false.
        if (clientSvc == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = clientSvc.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // プログレスダイアログ表示.
        showProgress(true);
        mIsWriting = true;

        // Timeout Handler
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    mIsWriting = false;
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // リスナー.
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBLE(final int aStatus, boolean aFindCharacteristic) {
                // The listener is one-shot, so it unregisters itself before it handles the reply.
                service.removeListener(this);

                // If message 1 is still pending, the timeout has not fired, so it is cancelled and
                // the reply is used. If the timeout already fired, the late reply is ignored.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);

                    // View and dialog updates are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);

                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                // Adopt the written bytes before refreshing, so the checks and the
                                // switch show what the watch now holds.
                                mBLEValue = aBleValue;
                                updateBleSettingLayout();
                                setResult(aBleValue);
                                showWriteSuccessDialog();
                            } else {
                                showWriteErrorDialog(aStatus);
                            }
                            // Cleared last so the switch update inside updateBleSettingLayout is
                            // still ignored by the animation listener.
                            mIsWriting = false;
                        }
                    });
                }
            }
        });

        // Setting値を書き込む.
        service.writeCasioSettingForBLE(aBleValue);
    }

    /**
     * 結果としてBLE値を設定する
     */
    private void setResult(byte[] aBleValue) {
        // 戻り値の設定.
        Intent intent = new Intent();
        // The caller reads the settings bytes back under the same EXTRA_BLE_VALUE key it used to
        // send them.
        intent.putExtra(EXTRA_BLE_VALUE, aBleValue);
        setResult(RESULT_OK, intent);
    }
}
