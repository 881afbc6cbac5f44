/*
 * Drives a settings screen that reads two configuration values from a connected watch over
 * Bluetooth GATT, shows them as switches and check options, and writes edits back. The basic value
 * is two bytes whose flag bits and light code are read and changed in place by small getter and
 * setter pairs. On the GMIX_GBA_400 device type a second BLE value is also read and edited, and
 * the layout shows extra options. When the service connects, the reads start; their callbacks fill
 * the arrays and refresh the views, while user edits change the arrays and set mIsChanged. Saving,
 * from the done button or the leave prompt, writes the values with a 20-second timeout each and
 * reports success once every write that was started has succeeded.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.Arrays;

/**
 * Class for controlling a "BasicSettings" screen.
 * This class is subclass of GshockplusActivityBase.
 */
public class BasicSettingsActivity extends
        GshockplusActivityBase
        implements
        AlertDialogFragment.ICallback,
        AlertDialogFragment.IDismissListener {

    /**
     * Number passed with the read-error dialog; onClickPositiveButton and onDismiss close the
     * screen for this number, while DEFAULT_DIALOG_NO dialogs just go away.
     */
    private static final int READ_ERROR_DIALOG_NO = 1;
    private static final int DEFAULT_DIALOG_NO = 0;
    /**
     * Milliseconds each read or write waits for its callback before the timeout error is shown, so
     * 20 seconds.
     */
    private static final int REQUEST_TIMEOUT = 20000;
    /**
     * Text formatted into R.string.second_s for the two light-duration option labels; the stored
     * codes behind them are 3 and 6.
     */
    private static final String TIME_OF_LIGHT1 = "1.5";
    private static final String TIME_OF_LIGHT2 = "3";

    /**
     * These are bit flags in mDoneWriteFlag, recording which of the two writes has succeeded during
     * the current save.
     */
    private static final int DONE_WRITE_BASIC_FLAG = 1;
    /**
     * Only set on the GMIX_GBA_400 path, since that is the only type that starts a BLE write.
     */
    private static final int DONE_WRITE_BLE_FLAG = 2;

    /**
     * Read from the connection in onServiceConnected; it stays null until then, so clicks made
     * earlier take the non-GMIX branches.
     */
    private GshockplusUtil.DeviceType mDeviceType = null;
    /**
     * Working copy of the BLE settings, edited in place by the auto-disconnect options; it stays
     * null unless the BLE read succeeds, and that read is only started for GMIX_GBA_400.
     */
    private byte[] mBleValue = null;
    /**
     * Copy of the BLE settings as last read from or successfully written to the watch; this is
     * what DailyTimeAdjustmentActivity receives.
     */
    private byte[] mBleValueOrigin = null;
    /**
     * Two bytes: byte 0 holds on/off flag bits and byte 1 the light-duration code; every accessor
     * below checks that the length is at least 2 before touching it.
     */
    private byte[] mBasicValue;
    /**
     * Set by any edit and cleared after a read or a fully successful write; finish() uses it to
     * decide whether to prompt before leaving.
     */
    private boolean mIsChanged = false;
    /**
     * Stays false until the first basic read has filled the views, so the programmatic switch
     * updates in updateBasicLayout don't show the battery warning.
     */
    private boolean mIsEnableShowButteryDialog = false;
    /**
     * Reset to 0 at the start of each save; bits collect here as the write callbacks report
     * success.
     */
    private int mDoneWriteFlag = 0;

    private static final int REQUEST_CODE_DAILY_TIME_ADJUSTMENT = 1;

    /**
     * SCREEN_TYPE is a static constant, so it is already set here even though it is declared below
     * the constructor.
     */
    public BasicSettingsActivity() {
        super(SCREEN_TYPE);
    }

    private static final ScreenType SCREEN_TYPE = ScreenType.BASIC_SETTINGS;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_basic_settings);

        mIsEnableShowButteryDialog = false;

        Switch switch24HourDisplay = (Switch) findViewById(R.id.switch_24_hour_display);
        switch24HourDisplay.setOnCheckedChangeListener(mOnCheckedChangeListener);
        Switch switchOperationSound = (Switch) findViewById(R.id.switch_operation_sound);
        switchOperationSound.setOnCheckedChangeListener(mOnCheckedChangeListener);
        findViewById(R.id.checkedtext_electronic_sound).setOnClickListener(mOnClickListener);
        findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickListener);

        Switch switchAutoLight = (Switch) findViewById(R.id.switch_auto_light);
        switchAutoLight.setOnCheckedChangeListener(mOnCheckedChangeListener);

        CheckedTextView timeOfLight1 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light1);
        timeOfLight1.setOnClickListener(mOnClickListener);
        timeOfLight1.setText(getString(R.string.second_s, TIME_OF_LIGHT1));
        CheckedTextView timeOfLight2 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light2);
        timeOfLight2.setOnClickListener(mOnClickListener);
        timeOfLight2.setText(getString(R.string.second_s, TIME_OF_LIGHT2));

        Switch switchPowerSaving = (Switch) findViewById(R.id.switch_power_saving);
        switchPowerSaving.setOnCheckedChangeListener(mOnCheckedChangeListener);

        CheckedTextView checkTextAutoDisconnectTimeOneHour = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_one_hour);
        checkTextAutoDisconnectTimeOneHour.setOnClickListener(mOnClickListener);
        CheckedTextView checkTextAutoDisconnectTimeOneAndHalfHours = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_one_and_half_hours);
        checkTextAutoDisconnectTimeOneAndHalfHours.setOnClickListener(mOnClickListener);
        CheckedTextView checkTextAutoDisconnectTimeTwoHours = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_two_hours);
        checkTextAutoDisconnectTimeTwoHours.setOnClickListener(mOnClickListener);

        findViewById(R.id.button_link_loss_alert).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_daily_time_adjustment).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_hand_set).setOnClickListener(mOnClickListener);

        findViewById(R.id.button_done).setOnClickListener(mOnButtonDownListener);

        // Gives the bit helpers a two-byte array to work on before the watch's value arrives; a
        // successful basic read replaces this array.
        mBasicValue = new byte[] {0x00, 0x00};
        // The progress indicator stays up until the reads started in onServiceConnected finish or
        // fail.
        showProgress(true);
    }

    @Override
    protected void onServiceConnected(GattClientService aService) {
        Log.d(Log.Tag.BLUETOOTH, "onServiceConnected");
        // The device type must be known before the layout is adjusted and before deciding whether
        // the BLE value is read as well.
        mDeviceType = getConnectedDeviceType();
        updateDeviceTypeLayout();
        // The basic and BLE reads run side by side; each read callback checks whether the other
        // value is present before hiding the progress.
        requestReadWFSforBasic(aService);
        if (mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
            requestReadWFSforBle(aService);
        }
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Any RESULT_OK refreshes the BLE options, but only the daily-time-adjustment request
        // supplies a returned value.
        if (aResultCode == RESULT_OK) {
            byte[] bleValue = null;
            if (aRequestCode == REQUEST_CODE_DAILY_TIME_ADJUSTMENT) {
                bleValue = aData.getByteArrayExtra("extra_ble_value");
            }
            if (bleValue != null) {
                // If the BLE settings were never read, the returned value is dropped; otherwise it
                // is applied to both the working copy and the snapshot, and mIsChanged is left as
                // it is.
                if (mBleValue != null && mBleValueOrigin != null) {
                    RemoteCasioWatchFeaturesService.setBLEAutoReconnectValue(bleValue, mBleValue, mDeviceType);
                    RemoteCasioWatchFeaturesService.setBLEAutoReconnectValue(bleValue, mBleValueOrigin, mDeviceType);
                }
            }
            updateBleLayout();
        }
    }

    @Override
    public void finish() {
        GattClientService gattClientService = getGattClientService();
        // Without a live connection there is nothing to write, so the screen closes at once and
        // any edits are dropped.
        if (gattClientService != null
                && gattClientService.getConnectionState() == GattClientService.ConnectionState.CONNECTED) {
            if (mIsChanged) {
                showSetWatchAlertDialog(new OnClickListener() {
                    @Override
                    public void onClick(View aView) {
                        switch (aView.getId()) {
                        case R.id.button_set:
                            // Starts the save; the screen stays open and the write callbacks show
                            // the result.
                            requestWriteWFS();
                            break;
                        case R.id.button_destruct:
                            // Calls the superclass directly because calling this finish() again
                            // would show the same prompt.
                            BasicSettingsActivity.super.finish();
                            break;
                        default:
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
    }

    /**
     * Handles the check options and the buttons that open other screens; settings options only
     * update the local arrays and mark the screen changed, and nothing is sent until a save.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View aView) {
            Log.d(Log.Tag.USER, "onClick view=" + aView);

            switch (aView.getId()) {
            // Electronic sound and vibration act as a pair of radio options: picking one unchecks
            // the other.
            case R.id.checkedtext_electronic_sound:
                {
                    CheckedTextView checkedTextElectronicSound = (CheckedTextView) findViewById(R.id.checkedtext_electronic_sound);
                    CheckedTextView checkedTextVibration = (CheckedTextView) findViewById(R.id.checkedtext_vibration);

                    checkedTextElectronicSound.setChecked(true);
                    checkedTextVibration.setChecked(false);

                    setWFTBasicBeep(true);
                    // On GMIX_GBA_400 only the beep bit is written, so vibration there means beep
                    // is off and bit 0x40 is left alone.
                    if (mDeviceType != GshockplusUtil.DeviceType.GMIX_GBA_400) {
                        setWFTBasicVibration(false);
                    }
                    mIsChanged = true;
                }
                break;
            case R.id.checkedtext_vibration:
                {
                    CheckedTextView checkedTextElectronicSound = (CheckedTextView) findViewById(R.id.checkedtext_electronic_sound);
                    CheckedTextView checkedTextVibration = (CheckedTextView) findViewById(R.id.checkedtext_vibration);

                    checkedTextElectronicSound.setChecked(false);
                    checkedTextVibration.setChecked(true);

                    setWFTBasicBeep(false);
                    if (mDeviceType != GshockplusUtil.DeviceType.GMIX_GBA_400) {
                        setWFTBasicVibration(true);
                        // This battery warning shows on every pick of vibration, unlike the switch
                        // warnings, which wait for mIsEnableShowButteryDialog.
                        showDialog(R.string.warning_battery_message, false, DEFAULT_DIALOG_NO);
                    }
                    mIsChanged = true;
                }
                break;
            case R.id.checkedtext_time_of_light1:
                {
                    CheckedTextView checkedTextTimeOfLight1 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light1);
                    CheckedTextView checkedTextTimeOfLight2 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light2);

                    checkedTextTimeOfLight1.setChecked(true);
                    checkedTextTimeOfLight2.setChecked(false);

                    // The first light option stores code 3 in byte 1 and the second stores code 6;
                    // updateBasicLayout checks the options against the same codes.
                    setWFTBasicSecondsForLight(3);
                    mIsChanged = true;
                }
                break;
            case R.id.checkedtext_time_of_light2:
                {
                    CheckedTextView checkedTextTimeOfLight1 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light1);
                    CheckedTextView checkedTextTimeOfLight2 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light2);

                    checkedTextTimeOfLight1.setChecked(false);
                    checkedTextTimeOfLight2.setChecked(true);

                    setWFTBasicSecondsForLight(6);
                    mIsChanged = true;
                }
                break;
            case R.id.checkedtext_auto_disconnect_time_one_hour:
                // Periods are given in minutes (60, 90, 120); updateBleLayout then reads the value
                // back from mBleValue to set which option is checked. These rows are hidden except
                // on GMIX_GBA_400, the only type whose mBleValue gets read.
                RemoteCasioWatchFeaturesService.setBLEConnectingPeriod(mBleValue, getConnectedDeviceType(), 60);
                updateBleLayout();
                mIsChanged = true;
                break;
            case R.id.checkedtext_auto_disconnect_time_one_and_half_hours:
                RemoteCasioWatchFeaturesService.setBLEConnectingPeriod(mBleValue, getConnectedDeviceType(), 90);
                updateBleLayout();
                mIsChanged = true;
                break;
            case R.id.checkedtext_auto_disconnect_time_two_hours:
                RemoteCasioWatchFeaturesService.setBLEConnectingPeriod(mBleValue, getConnectedDeviceType(), 120);
                updateBleLayout();
                mIsChanged = true;
                break;
            case R.id.button_link_loss_alert:
                startLinkLossAlertActivity();
                break;
            case R.id.button_daily_time_adjustment:
                startDailyTimeAdjustmentActivity();
                break;
            case R.id.button_hand_set:
                startHandSetActivity();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Each switch calls its bit setter; Switch.setChecked also fires this listener when the state
     * changes, so updateBasicLayout passes through here too.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
            switch (aButtonView.getId()) {
            case R.id.switch_24_hour_display:
                setWFTBasic24HourDisplay(aIsChecked);
                mIsChanged = true;
                break;
            case R.id.switch_operation_sound:
                setWFTBasicOperationSound(aIsChecked);
                mIsChanged = true;
                break;
            case R.id.switch_auto_light:
                setWFTBasicAutoLight(aIsChecked);
                // Turning auto light on shows the battery warning, but only after the first basic
                // read has finished.
                if (mIsEnableShowButteryDialog && aIsChecked) {
                    showDialog(R.string.warning_battery_message, false, DEFAULT_DIALOG_NO);
                }
                mIsChanged = true;
                break;
            case R.id.switch_power_saving:
                setWFTBasicPowerSaving(aIsChecked);
                // Turning power saving off gets the same warning under the same condition.
                if (mIsEnableShowButteryDialog && !aIsChecked) {
                    showDialog(R.string.warning_battery_message, false, DEFAULT_DIALOG_NO);
                }
                mIsChanged = true;
                break;
            default:
                break;
            }
        }
    };

    /**
     * The done button saves without leaving the screen.
     */
    private final OnClickListener mOnButtonDownListener = new OnClickListener() {
        @Override
        public void onClick(View aView) {
            Log.d(Log.Tag.USER, "onClick view=" + aView);
            requestWriteWFS();
        }
    };

    private void startLinkLossAlertActivity() {
        Intent intent = new Intent(this, LinkLossAlertActivity.class);
        startActivityUnMultiple(intent);
    }

    private void startDailyTimeAdjustmentActivity() {
        Intent intent = new Intent(this, DailyTimeAdjustmentActivity.class);
        // Passes the snapshot rather than the working copy, so the other screen starts from the
        // values the watch last held.
        intent.putExtra("extra_ble_value", mBleValueOrigin);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_DAILY_TIME_ADJUSTMENT);
    }

    private void startHandSetActivity() {
        Intent intent = new Intent(this, HandSetActivity.class);
        startActivityUnMultiple(intent);
    }

    /**
     * GMIX_GBA_400 has no auto light or power saving and labels the vibration option as a flash
     * alert; other types hide the auto-disconnect, daily-time-adjustment and hand-set rows.
     */
    private void updateDeviceTypeLayout() {
        if (mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
            findViewById(R.id.layout_auto_light).setVisibility(View.GONE);
            findViewById(R.id.layout_power_saving).setVisibility(View.GONE);
            ((CheckedTextView) findViewById(R.id.checkedtext_vibration)).setText(R.string.flash_alert);
        } else {
            View layoutCategoryTimeOfLight = findViewById(R.id.layout_category_time_of_light);
            // For the non-GMIX layout, removes only the top padding of the time-of-light category
            // and resets its layout params to full width and wrapped height.
            layoutCategoryTimeOfLight.setPadding(layoutCategoryTimeOfLight.getPaddingLeft(), 0,
                    layoutCategoryTimeOfLight.getPaddingRight(), layoutCategoryTimeOfLight.getPaddingBottom());
            layoutCategoryTimeOfLight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            findViewById(R.id.layout_auto_disconnect_time).setVisibility(View.GONE);
            findViewById(R.id.layout_daily_time_adjustment).setVisibility(View.GONE);
            findViewById(R.id.layout_hand_set).setVisibility(View.GONE);
        }
    }

    /**
     * Copies every flag from mBasicValue into the views; it must run before
     * mIsEnableShowButteryDialog becomes true and mIsChanged is cleared, because setChecked here
     * can fire the change listener.
     */
    private void updateBasicLayout() {
        Switch switch24HourDisplay = (Switch) findViewById(R.id.switch_24_hour_display);
        switch24HourDisplay.setChecked(isWFTBasic24HourDisplay());
        Switch switchOperationSound = (Switch) findViewById(R.id.switch_operation_sound);
        switchOperationSound.setChecked(isWFTBasicOperationSound());
        CheckedTextView checkedTextElectronicSound = (CheckedTextView) findViewById(R.id.checkedtext_electronic_sound);
        checkedTextElectronicSound.setChecked(isWFTBasicBeep());
        CheckedTextView checkedTextVibration = (CheckedTextView) findViewById(R.id.checkedtext_vibration);
        if (mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
            // On GMIX_GBA_400 vibration is shown as the inverse of beep, matching the click
            // handler, which only writes the beep bit.
            checkedTextVibration.setChecked(!isWFTBasicBeep());
        } else {
            checkedTextVibration.setChecked(isWFTBasicVibration());
        }

        Switch switchAutoLight = (Switch) findViewById(R.id.switch_auto_light);
        switchAutoLight.setChecked(isWFTBasicAutoLight());
        CheckedTextView checkedTextTimeOfLight1 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light1);
        // Any byte-1 value other than 6 reads back as 3, so for an unknown code the first option
        // is checked and the second is not.
        checkedTextTimeOfLight1.setChecked(getWFTBasicSecondsForLight() == 3);
        CheckedTextView checkedTextTimeOfLight2 = (CheckedTextView) findViewById(R.id.checkedtext_time_of_light2);
        checkedTextTimeOfLight2.setChecked(getWFTBasicSecondsForLight() == 6);

        Switch switchPowerSaving = (Switch) findViewById(R.id.switch_power_saving);
        switchPowerSaving.setChecked(isWFTBasicPowerSaving());
    }

    private void updateBleLayout() {
        // The period comes back in minutes, the same units the auto-disconnect clicks store.
        int connectingPeriod = RemoteCasioWatchFeaturesService.getBLEConnectingPeriod(mBleValue,
                getConnectedDeviceType());

        CheckedTextView checkTextAutoDisconnectTimeOneHour = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_one_hour);
        checkTextAutoDisconnectTimeOneHour.setChecked(connectingPeriod == 60);

        // After this block, any period other than 90 or 120 leaves the one-hour option checked, so
        // a value outside the three choices still shows a selection; for example, 30 checks one
        // hour and clears the other two.
        if (connectingPeriod == 60) {
            checkTextAutoDisconnectTimeOneHour.setChecked(true);
        } else {
            if (connectingPeriod == 90 || connectingPeriod == 120) {
                checkTextAutoDisconnectTimeOneHour.setChecked(false);
            } else {
                checkTextAutoDisconnectTimeOneHour.setChecked(true);
            }
        }

        CheckedTextView checkTextAutoDisconnectTimeOneAndHalfHours = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_one_and_half_hours);
        checkTextAutoDisconnectTimeOneAndHalfHours.setChecked(connectingPeriod == 90);

        CheckedTextView checkTextAutoDisconnectTimeTwoHours = (CheckedTextView) findViewById(R.id.checkedtext_auto_disconnect_time_two_hours);
        checkTextAutoDisconnectTimeTwoHours.setChecked(connectingPeriod == 120);
    }

    @Override
    public void onClickPositiveButton(int aDialogNumber) {
        if (aDialogNumber == READ_ERROR_DIALOG_NO) {
            // Closing goes through finish(), so the unsaved-changes prompt still applies while the
            // connection is up.
            finish();
        }
    }

    @Override
    public void onDismiss(int aDialogNumber) {
        if (aDialogNumber == READ_ERROR_DIALOG_NO) {
            // Dismissing the read-error dialog closes the screen the same way its positive button
            // does.
            finish();
        }
    }

    /**
     * Bit 0x01 of byte 0 set means 24-hour display is on; unlike the other flags it is not
     * inverted. For example, byte 0 of 0x21 reads as 24-hour on and beep off. If the array is
     * shorter than two bytes, this and the other flag getters return false.
     */
    private boolean isWFTBasic24HourDisplay() {
        boolean ret = false;
        if (mBasicValue.length >= 2) {
            if ((mBasicValue[0] & 0x01) != 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Turning the flag on ORs in the bit and turning it off ANDs with its complement, leaving the
     * other bits of byte 0 unchanged; a short array is left untouched.
     */
    private void setWFTBasic24HourDisplay(boolean aValue) {
        if (mBasicValue.length >= 2) {
            if (aValue) {
                mBasicValue[0] |= 0x01;
            } else {
                mBasicValue[0] &= ~0x01;
            }
        }
    }

    /**
     * Inverted flag: operation sound is on when bit 0x02 is clear, so a byte 0 of 0x02 reads as
     * sound off.
     */
    private boolean isWFTBasicOperationSound() {
        boolean ret = false;
        if (mBasicValue.length >= 2) {
            if ((mBasicValue[0] & 0x02) == 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Turning sound on clears 0x02; for example, 0x03 becomes 0x01.
     */
    private void setWFTBasicOperationSound(boolean aValue) {
        if (mBasicValue.length >= 2) {
            if (aValue) {
                mBasicValue[0] &= ~0x02;
            } else {
                mBasicValue[0] |= 0x02;
            }
        }
    }

    /**
     * Inverted flag: beep is on when bit 0x20 is clear.
     */
    private boolean isWFTBasicBeep() {
        boolean ret = false;
        if (mBasicValue.length >= 2) {
            if ((mBasicValue[0] & 0x20) == 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Clearing 0x20 turns beep on (0x20 becomes 0x00), and setting it turns beep off.
     */
    private void setWFTBasicBeep(boolean aValue) {
        if (mBasicValue.length >= 2) {
            if (aValue) {
                mBasicValue[0] &= ~0x20;
            } else {
                mBasicValue[0] |= 0x20;
            }
        }
    }

    private boolean isWFTBasicVibration() {
        boolean ret = false;
        if (mBasicValue.length >= 2) {
            // This bit is inverted: a clear 0x40 means vibration is on.
            if ((mBasicValue[0] & 0x40) == 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Turning vibration on clears 0x40, the reverse of the bit value, so 0x40 becomes 0x00.
     */
    private void setWFTBasicVibration(boolean aValue) {
        if (mBasicValue.length >= 2) {
            if (aValue) {
                mBasicValue[0] &= ~0x40;
            } else {
                mBasicValue[0] |= 0x40;
            }
        }
    }

    /**
     * Inverted flag: auto light is on when bit 0x04 is clear.
     */
    private boolean isWFTBasicAutoLight() {
        boolean ret = false;
        if (mBasicValue.length >= 2) {
            if ((mBasicValue[0] & 0x04) == 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Turning auto light on clears 0x04; for example, 0x05 becomes 0x01 and the 24-hour bit is
     * untouched.
     */
    private void setWFTBasicAutoLight(boolean aValue) {
        if (mBasicValue.length >= 2) {
            if (aValue) {
                mBasicValue[0] &= ~0x04;
            } else {
                mBasicValue[0] |= 0x04;
            }
        }
    }

    /**
     * Inverted flag: power saving is on when bit 0x10 is clear.
     */
    private boolean isWFTBasicPowerSaving() {
        boolean ret = false;
        if (mBasicValue.length >= 2) {
            if ((mBasicValue[0] & 0x10) == 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Turning power saving on clears 0x10 and turning it off sets it, so 0x00 becomes 0x10.
     */
    private void setWFTBasicPowerSaving(boolean aValue) {
        if (mBasicValue.length >= 2) {
            if (aValue) {
                mBasicValue[0] &= ~0x10;
            } else {
                mBasicValue[0] |= 0x10;
            }
        }
    }

    // 3 stands for a 1.5 second light, 6 for a 3 second light
    private int getWFTBasicSecondsForLight() {
        // Returns the default of 3 both when byte 1 holds any value other than 6 and when the
        // array is too short.
        int ret = 3;
        if (mBasicValue.length >= 2) {
            if (mBasicValue[1] == 6) {
                ret = 6;
            }
        }
        return ret;
    }

    /**
     * Byte 1 only ever receives 3 or 6: any argument other than 6 is stored as 3.
     */
    private void setWFTBasicSecondsForLight(int aValue) {
        if (mBasicValue.length >= 2) {
            if (aValue == 6) {
                mBasicValue[1] = 6;
            } else {
                mBasicValue[1] = 3;
            }
        }
    }

    /**
     * Clears the success bits from any earlier save, then starts the basic write and, for
     * GMIX_GBA_400, the BLE write; both can be in flight together.
     */
    private void requestWriteWFS() {
        mDoneWriteFlag = 0x00;
        requestWriteWFSforBasic();
        if (mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
            requestWriteWFSforBle();
        }
    }

    private void requestWriteWFSforBasic() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforBasic");
        GattClientService gattClientService = getGattClientService();
        // If the client service or the watch features service is missing, the error shows at once
        // without starting a timeout.
        if (gattClientService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        showProgress(true);

        // Handler() binds to the calling thread's looper; message 1 is the timeout, and whichever
        // comes first, the timeout or the write callback, decides the result.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        // If the watch does not answer within REQUEST_TIMEOUT, the timeout message hides the
        // progress and shows a write error.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBasic(final int aStatus) {
                // The listener removes itself on its first callback, so it handles exactly one
                // write.
                service.removeListener(this);
                // A pending timeout message means the timer has not fired yet, and removing it
                // claims the result; if the timer already fired, the late answer is ignored and no
                // second dialog appears.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    // State and views are changed on the UI thread through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                mDoneWriteFlag |= DONE_WRITE_BASIC_FLAG;
                                // The success dialog appears only once both writes have succeeded.
                                // On a GMIX_GBA_400 the basic and BLE writes both run, so
                                // whichever success comes first just sets its flag and leaves the
                                // progress indicator up.
                                if (!(mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400 && (mDoneWriteFlag & DONE_WRITE_BLE_FLAG) <= 0)) {
                                    showProgress(false);
                                    showWriteSuccessDialog();
                                    mIsChanged = false;
                                }
                            } else {
                                // Any failure status hides the progress and shows the error at
                                // once, even if the other write is still pending.
                                showProgress(false);
                                showWriteErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });

        // The listener is registered before the write is sent, so the reply can't arrive before it
        // is listening.
        service.writeCasioSettingForBasic(mBasicValue);
    }

    /**
     * Uses the same timeout and single-use listener pattern as the basic write, sending mBleValue.
     */
    private void requestWriteWFSforBle() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforBle");
        GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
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
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBLE(final int aStatus, boolean aFindCharacteristic) {
                service.removeListener(this);
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                mDoneWriteFlag |= DONE_WRITE_BLE_FLAG;
                                // Mirrors the basic check: after a basic success the flag is 1,
                                // and this success makes it 3; 3 & DONE_WRITE_BASIC_FLAG is 1, so
                                // the dialog shows. If the BLE write finishes first, the flag is 2
                                // and the dialog waits for the basic write.
                                if (!(mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400 && (mDoneWriteFlag & DONE_WRITE_BASIC_FLAG) <= 0)) {
                                    showProgress(false);
                                    showWriteSuccessDialog();
                                    mIsChanged = false;
                                }
                                // The snapshot takes on the written value once the BLE write
                                // succeeds, whether or not the basic write has finished.
                                mBleValueOrigin = Arrays.copyOf(mBleValue, mBleValue.length);
                            } else {
                                showProgress(false);
                                showWriteErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });

        service.writeCasioSettingForBLE(mBleValue);
    }

    private void showWriteErrorDialog(int aStatus) {
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /**
     * Uses the same timeout and single-use listener pattern as the writes, but failures go to the
     * read-error dialog, which closes the screen.
     */
    private void requestReadWFSforBasic(GattClientService aGattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBasic");
        final RemoteCasioWatchFeaturesService service = aGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    // On timeout the read-error dialog is shown; showReadErrorDialog also hides
                    // the progress.
                    showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBasic(final int aStatus, final byte[] aValue) {
                service.removeListener(this);
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                // The array from the callback replaces the placeholder, so the bit
                                // accessors now work on the watch's own bytes.
                                mBasicValue = aValue;
                                // On GMIX_GBA_400 the progress stays up until the BLE value has
                                // also arrived.
                                if (!(mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400 && mBleValue == null)) {
                                    showProgress(false);
                                }
                                updateBasicLayout();
                                // Order matters: the layout is updated first, then the warning is
                                // enabled and mIsChanged is cleared, so listener calls fired by
                                // setChecked neither show a warning nor leave the screen marked as
                                // changed.
                                mIsEnableShowButteryDialog = true;
                                mIsChanged = false;
                            } else {
                                showReadErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });

        service.readCasioSettingForBasic();
    }

    private void requestReadWFSforBle(GattClientService aGattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBle");
        final RemoteCasioWatchFeaturesService service = aGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(final int aStatus, final byte[] aValue, boolean aFindCharacteristic) {
                service.removeListener(this);
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                mBleValue = aValue;
                                // Keeps a separate copy as the snapshot, so later edits to
                                // mBleValue don't alter it.
                                mBleValueOrigin = Arrays.copyOf(aValue, aValue.length);
                                if (mBasicValue != null) {
                                    showProgress(false);
                                }
                                updateBleLayout();
                                mIsChanged = false;
                            } else {
                                showReadErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });

        service.readCasioSettingForBLE();
    }

    /**
     * Wraps the inherited two-argument dialog call in runOnUiThread, since the timeout handlers
     * and the missing-service checks also call it. It hides the progress first and tags the dialog
     * with READ_ERROR_DIALOG_NO, so dismissing it closes the screen.
     */
    private void showReadErrorDialog(final int aStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                showReadErrorDialog(aStatus, READ_ERROR_DIALOG_NO);
            }
        });
    }
}
