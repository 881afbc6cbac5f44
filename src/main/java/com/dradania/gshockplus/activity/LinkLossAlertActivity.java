/*
 * Lets the user choose a link loss alert level (silent, vibration or alert) and writes it to the
 * connected watch's Link Loss service. onCreate checks the item matching the level stored in
 * preferences. Click handlers are attached only once the GATT service connects, and a GMIX_GBA_400
 * device hides the vibration choice. Picking an item marks the screen as changed; the done button,
 * or the dialog that finish() shows, sends the level, and only a successful write stores it in
 * preferences and clears the changed flag. A delayed handler message acts as a timeout, and the
 * write callback cancels it.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckedTextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteLinkLossService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * This activity sets an alert setting for Link Loss service.
 */
public final class LinkLossAlertActivity extends GshockplusActivityBase {

    /**
     * Class constructor.
     */
    public LinkLossAlertActivity() {
        super(ScreenType.LINK_LOSS_ALERT);
    }

    // ************ override methods ***********************************

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_link_loss_alert);
        // Set selected item
        mSelectedAlertLevel = GshockplusPrefs
                .getLinkLossAlertLevel(getApplicationContext());
        // Any stored value other than MILD_ALERT or HIGH_ALERT falls through to the silent item.
        if (mSelectedAlertLevel == BleConstants.AlertLevel.MILD_ALERT) {
            setCheckedTextView(R.id.checkedtext_link_loss_vibration);
            
        } else if (mSelectedAlertLevel == BleConstants.AlertLevel.HIGH_ALERT) {
            setCheckedTextView(R.id.checkedtext_link_loss_alert);
        } else {
            setCheckedTextView(R.id.checkedtext_link_loss_silent);
        }
    }

    @Override
    protected void onServiceConnected(final GattClientService aService) {
        // Listeners are attached here rather than in onCreate, so the items and the done button do
        // nothing until the service connects.
        CheckedTextView silent = (CheckedTextView) findViewById(
                R.id.checkedtext_link_loss_silent);
        silent.setOnClickListener(mOnClickListener);

        CheckedTextView vibration = (CheckedTextView) findViewById(
                R.id.checkedtext_link_loss_vibration);
        vibration.setOnClickListener(mOnClickListener);

        CheckedTextView alert = (CheckedTextView) findViewById(
                R.id.checkedtext_link_loss_alert);
        alert.setOnClickListener(mOnClickListener);

        findViewById(R.id.button_done).setOnClickListener(mOnClickListener);

        if (getConnectedDeviceType()
                == GshockplusUtil.DeviceType.GMIX_GBA_400) {
            // Hide vibration item
            findViewById(R.id.divider_link_loss_alert).setVisibility(View.GONE);
            findViewById(R.id.checkedtext_link_loss_vibration)
                    .setVisibility(View.GONE);

            // A stored MILD_ALERT cannot be shown once vibration is hidden, so it becomes NO_ALERT
            // on screen; mIsChanged stays false, so this alone does not trigger a write or the
            // leave dialog.
            if (mSelectedAlertLevel == BleConstants.AlertLevel.MILD_ALERT) {
                mSelectedAlertLevel = BleConstants.AlertLevel.NO_ALERT;
                setCheckedTextView(R.id.checkedtext_link_loss_silent);
            }
        }
    }
    
    @Override
    public void finish() {
        // With no connected service there is nothing to write, so the activity closes at once and
        // any unsent selection is dropped.
        GattClientService gattService = getGattClientService();
        if (gattService == null 
                || gattService.getConnectionState() 
                        != GattClientService.ConnectionState.CONNECTED) {
            super.finish();
            return;
        }
        
        if (mIsChanged) {
            // With an unsent selection the user is asked first: button_set starts the write and
            // keeps the screen open, while button_destruct discards the change and closes.
            showSetWatchAlertDialog(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    switch (aView.getId()) {
                    case R.id.button_set:
                        requestWriteLlsAlertLevel();
                        break;
                    case R.id.button_destruct:
                        // Calls the base finish() directly, because calling this override again
                        // would show the same dialog.
                        LinkLossAlertActivity.super.finish();
                        break;
                    default:
                        // do nothing.
                        break;
                    }
                }
            });
        } else {
            super.finish();
        }
    }
    
    // ************ private methods ************************************

    /**
     * request data to service.
     */
    private void requestWriteLlsAlertLevel() {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteLlsAlertLevel");
        final GattClientService gattClientService = getGattClientService();
        // A missing client service and a missing Link Loss service are both reported as
        // GATT_REQUEST_NOT_SUPPORTED.
        if (gattClientService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteLinkLossService service = gattClientService
                .getLinkLossService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }
        
        showProgress(true);

        // Message 1 signals that the write request timed out
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    showProgress(false);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        // If no write result arrives within REQUEST_TIMEOUT (20000 ms), message 1 fires, hides the
        // progress and shows an error.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        RemoteLinkLossService.IRemoteLinkLossServiceListener listener =
                new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
                    @Override
                    public void onWriteAlertLevel(final int aStatus,
                            boolean aFindCharacteristic) {
                        // The listener removes itself first, so each write request is handled by
                        // one callback at most.
                        service.removeListener(this);

                        // The pending timeout message shows whether this result is still wanted;
                        // if the 20 s timeout has already fired, the error was shown and this
                        // result is ignored, so even a successful late write is not saved to
                        // preferences.
                        if (handler.hasMessages(1)) {
                            handler.removeMessages(1);

                            // UI updates and the preference write are posted to the UI thread,
                            // because the callback is not assumed to run on it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                        GshockplusPrefs.setLinkLossAlertLevel(
                                                getApplicationContext(),
                                                mSelectedAlertLevel);
                                        // Clearing the flag lets a later finish() close without
                                        // asking again.
                                        mIsChanged = false;
                                        showWriteSuccessDialog();
                                    } else {
                                        showWriteErrorDialog(aStatus);
                                    }
                                }

                            });
                        }
                    }
                };

        // The listener is registered before the write is sent, so the result cannot arrive with no
        // one listening.
        service.addListener(listener);
        service.writeAlertLevel(mSelectedAlertLevel);
    }

    private void showWriteErrorDialog(int aStatus) {
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /**
     * Set checked text view.
     *
     * @param aId
     *            resource id of checkedTextView.
     */
    private void setCheckedTextView(int aId) {

        // Every item except aId is unchecked, so at most one of the three appears checked; an id
        // outside this list unchecks all three.
        final int[] id = { R.id.checkedtext_link_loss_silent,
                            R.id.checkedtext_link_loss_vibration,
                            R.id.checkedtext_link_loss_alert };

        for (int i : id) {
            CheckedTextView check = (CheckedTextView) findViewById(i);
            check.setChecked(i == aId);
        }
    }

    // ************ private constants **********************************

    private static final int REQUEST_TIMEOUT = 20000;
    private static final int DEFAULT_DIALOG_NO = 0;

    // ************ private variables **********************************

    private boolean mIsChanged = false;
    /**
     * Level currently shown as checked; it can differ from the stored preference until a write
     * succeeds.
     */
    private BleConstants.AlertLevel mSelectedAlertLevel;

    /**
     * Shared by the three items and the done button, and set on them in onServiceConnected.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View aView) {
            int viewId = aView.getId();

            // Done sends the current selection directly, without the confirmation dialog that
            // finish() uses.
            if (viewId == R.id.button_done) {
                requestWriteLlsAlertLevel();
            } else {
                setCheckedTextView(viewId);

                // Only vibration and alert are matched explicitly; any other clicked item, which
                // here can only be silent, maps to NO_ALERT.
                if (viewId == R.id.checkedtext_link_loss_vibration) {
                    mSelectedAlertLevel = BleConstants.AlertLevel.MILD_ALERT;
                } else if (viewId == R.id.checkedtext_link_loss_alert) {
                    mSelectedAlertLevel = BleConstants.AlertLevel.HIGH_ALERT;
                } else {
                    mSelectedAlertLevel = BleConstants.AlertLevel.NO_ALERT;
                }
                // Set even when the already checked item is clicked again, so leaving will still
                // ask to write.
                mIsChanged = true;
            }
        }
    };
}
