/*
 * Settings screen for incoming-mail alerts. It shows switches stored through GshockplusPrefs and
 * one row per mail account read from the database. When a byte array arrives in the launching
 * intent, it also shows a four-way choice of how the watch notifies. Once GattClientService
 * connects, an SMS row and at most one carrier-mail row join the list, and the mail server's state
 * drives the title-bar renew button. Picking a notify option writes a changed copy of the byte
 * array to the watch features service under a 20-second timeout, and only a successful write
 * replaces the kept value and the activity result.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.docomo.DocomoMailServer;
import com.dradania.gshockplus.email.MailServer;
import com.dradania.gshockplus.kddi.AuMailServer;
import com.dradania.gshockplus.softbank.SoftBankMailServer;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Mail variety of settings screen
 */
public class MailActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback {

    /** request code for interval setting */
    private final static int REQUEST_CODE_INTERVAL = 1;

    /** request code for mail account setting */
    private final static int REQUEST_CODE_ACCOUNT = 2;

    /** Returns BLE value in result. */
    public static final String EXTRA_BLE_VALUE = "extra_ble_value";

    /** BLE value */
    private byte[] mBLEValue;

    /** timeout */
    private static final int REQUEST_TIMEOUT = 20000;

    /** Dialog number : default */
    private static final int DEFAULT_DIALOG_NO = 0x0000;

    /** Dialog number : Docomo account Confirmation */
    private final static int DIALOG_NUMBER_DOCOMO_MAIL = 0x0001;

    /**
     * mail server
     */
    private MailServer mMailServer = null;

    /**
     * list adapter
     */
    private AccountListAdapter mAccountListAdapter;

    /**
     * constructor
     */
    public MailActivity() {
        // The screen type goes to the base class, which decides what it does with it.
        super(ScreenType.MAIL);
    }

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // May be null when the caller passes no BLE value; the notify-option section is then
        // hidden instead of filled.
        mBLEValue = getIntent().getByteArrayExtra(EXTRA_BLE_VALUE);
        setContentView(R.layout.activity_mail);


        // With a null value the notify checkboxes are never set from the watch data, so the
        // section is removed from the layout.
        if (mBLEValue == null) {
            findViewById(R.id.layout_notify_option).setVisibility(View.GONE);
        } else {
            updateBleSettingLayout();
        }

        Switch mailSwitch = (Switch) findViewById(R.id.switch_mail_setting);
        boolean mailSetting = GshockplusPrefs.isEnabledIncomingMailAlertNotification(MailActivity.this);
        mailSwitch.setChecked(mailSetting);
        mailSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);


        Switch filteringContactsSwitch = (Switch) findViewById(R.id.switch_filtering_contacts);
        filteringContactsSwitch.setChecked(GshockplusPrefs.isEnabledMailFilteringContacts(MailActivity.this));
        filteringContactsSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);


        findViewById(R.id.layout_interval).setOnClickListener(mOnClickListener);
        setIntervalText();

        // Options are shown only while mail alerts are on; the switch listener toggles the same
        // view later.
        findViewById(R.id.layout_option).setVisibility(mailSetting ? View.VISIBLE : View.GONE);


        LinearLayout accountsView = (LinearLayout) findViewById(R.id.layout_accounts);
        mAccountListAdapter = new AccountListAdapter(accountsView);
        // The first build happens before the service connects, so no SMS or carrier row exists yet
        // and the renew button is removed because mMailServer is still null.
        mAccountListAdapter.notifyDataSetChanged();

        CheckedTextView vibrationAndTone = (CheckedTextView)findViewById(R.id.checkedtext_tone_and_vibration);
        vibrationAndTone.setText(getString(R.string.tone) + "+" + getString(R.string.vibration));
    }


    @Override
    protected void onServiceConnected(final GattClientService aService) {
        // Notify-option clicks are wired only after the service connects, because each click
        // writes to the watch through that service.
        findViewById(R.id.checkedtext_display_only).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_vibration).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone).setOnClickListener(mOnClickNotifySettingListener);
        findViewById(R.id.checkedtext_tone_and_vibration).setOnClickListener(mOnClickNotifySettingListener);

        // The listener is registered here and removed in onServiceDisconnected, so state changes
        // reach this screen only while it is bound.
        mMailServer = aService.getMailServer();
        mMailServer.addListener(mOnStateChangedListener);
        updateRenewButtonOnTitlebar();

        // SMS is enabled before the carrier is chosen, so the carrier row lands at position 1,
        // right after SMS at position 0.
        mAccountListAdapter.setEnabledSms(true);
        DocomoMailServer docomoMailServer = aService.getDocomoMailServer();
        AuMailServer auMailServer = aService.getAuMailServer();
        SoftBankMailServer softBankMailServer = aService.getSoftBankMailServer();
        // The checks run in this order and stop at the first enabled server, so at most one
        // carrier row is ever added; if none is enabled, no carrier row appears.
        if (docomoMailServer != null && docomoMailServer.isEnabled()) {
            mAccountListAdapter.setSupportedCarrierMail(CarrierMail.DOCOMO);
        } else if (auMailServer != null && auMailServer.isEnabled()) {
            mAccountListAdapter.setSupportedCarrierMail(CarrierMail.AU);
        } else if (softBankMailServer != null && softBankMailServer.isEnabled()) {
            mAccountListAdapter.setSupportedCarrierMail(CarrierMail.SOFTBANK);
        }
        // Rebuilds the list with the new SMS and carrier rows, which also raises the row limit by
        // one for each.
        mAccountListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onServiceDisconnected(final GattClientService aService) {
        // Detaches from the mail server; with mMailServer null, later renew-button updates remove
        // the icon.
        mMailServer.removeListener(mOnStateChangedListener);
        mMailServer = null;
    }

    /**
     * set interval text
     *
     */
    private void setIntervalText() {
        TextView textView = (TextView) findViewById(R.id.text_interval_value);
        // Reads the same "mail_interval" key that startMailIntervalActivity hands to
        // IntervalActivity, so the text matches what that screen saved.
        int interval = GshockplusPrefs.getInterval(MailActivity.this, "mail_interval");
        textView.setText(IntervalActivity.getIntervalStr(MailActivity.this, interval));
    }


    /**
     * update ble setting view
     */
    private void updateBleSettingLayout() {
        // Decodes the mail alert setting from the byte array kept in mBLEValue.
        int notifyMethod = RemoteCasioWatchFeaturesService.getBLEAlertForMail(mBLEValue);

        // The order of this array only drives the loop below; it does not match the numeric codes,
        // where 1 is tone and 2 is vibration.
        int[] notifyMethodIds = new int[]{R.id.checkedtext_display_only, R.id.checkedtext_vibration, R.id.checkedtext_tone, R.id.checkedtext_tone_and_vibration};
        int checkedViewId = -1;

        // Codes 0 to 3 map to the four options; any other code leaves checkedViewId at -1, so
        // every option ends up unchecked.
        switch (notifyMethod) {
            case 0: // display only
                checkedViewId = R.id.checkedtext_display_only;
                break;
            case 1: // tone
                checkedViewId = R.id.checkedtext_tone;
                break;
            case 2: // vibration
                checkedViewId = R.id.checkedtext_vibration;
                break;
            case 3: // tone and vibration
                checkedViewId = R.id.checkedtext_tone_and_vibration;
                break;
            default:
                break;
        }

        // Checks exactly the option that matches and clears the rest, giving radio-button
        // behaviour without a RadioGroup.
        for (int id : notifyMethodIds) {
            CheckedTextView displayOnlyView = (CheckedTextView) findViewById(id);
            displayOnlyView.setChecked(id == checkedViewId);
        }
    }


    /**
     * Mail server state listener
     */
    private final MailServer.IOnStateChangedListener mOnStateChangedListener = new MailServer.IOnStateChangedListener() {
        @Override
        public void onStateChanged(final MailServer.State aState) {
            // State changes may be reported off the UI thread, so the title-bar update is posted
            // to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRenewButtonOnTitlebar();
                }
            });
        }
    };

    /**
     * update renew button
     */
    private void updateRenewButtonOnTitlebar() {

        Switch mailSwitch = (Switch) findViewById(R.id.switch_mail_setting);

        // The button appears only when alerts are on, at least one account is enabled, and the
        // service is bound; any of these failing removes it.
        if (mailSwitch.isChecked() && mAccountListAdapter.hasEnabledAccount() && mMailServer != null) {
            // WAIT shows a reload icon, CHECKING shows a progress icon, and any other state
            // removes the icon.
            switch (mMailServer.getState()) {
                case WAIT:
                    setActonBarMenuIcon(R.drawable.icn_reload_stated, R.string.receive_mail);
                    break;
                case CHECKING:
                    setActionBarProgressMenuIcon();
                    break;
                default:
                    removeActonBarMenuIcon();
                    break;
            }
        } else {
            removeActonBarMenuIcon();
        }
    }

    @Override
    protected void onClickedActionBarMenuIcon() {
        // Sends the manual-check action to GattClientService through startService instead of
        // calling the bound instance.
        Intent intent = new Intent("com.dradania.gshockplus.intent.action.REQUEST_MANUAL_MAIL_CHECK", null, MailActivity.this, GattClientService.class);
        startService(intent);
    }

    /**
     * onActivityResult
     */
    @Override
    protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
        // The result code and data are ignored; each returning screen just triggers a refresh of
        // what it may have changed.
        if (aRequestCode == REQUEST_CODE_INTERVAL) {
            setIntervalText();
        } else if (aRequestCode == REQUEST_CODE_ACCOUNT) {
            mAccountListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * on clicked listener
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View aView) {
            Log.d(Log.Tag.USER, "onClick view=" + aView);
            switch (aView.getId()) {
                case R.id.layout_interval:
                    startMailIntervalActivity();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * on clicked notify setting listener
     * @see RemoteCasioWatchFeaturesService
     * @see RemoteCasioWatchFeaturesService#setBLEAlertForMail(byte[], int)
     */
    private final View.OnClickListener mOnClickNotifySettingListener = new View.OnClickListener() {
        @Override
        public void onClick(final View aView) {
            Log.d(Log.Tag.USER, "onClick " + aView);
            int value;
            // Codes match updateBleSettingLayout: 0 display only, 1 tone, 2 vibration, 3 tone and
            // vibration. Any other view returns without writing.
            switch (aView.getId()) {
                case R.id.checkedtext_display_only:
                    value = 0;
                    break;
                case R.id.checkedtext_tone:
                    value = 1;
                    break;
                case R.id.checkedtext_vibration:
                    value = 2;
                    break;
                case R.id.checkedtext_tone_and_vibration:
                    value = 3;
                    break;
                default:
                    return;
            }

            // Works on a copy so mBLEValue keeps the value the watch last confirmed until a write
            // succeeds.
            byte[] bleValue = Arrays.copyOf(mBLEValue, mBLEValue.length);
            bleValue = RemoteCasioWatchFeaturesService.setBLEAlertForMail(bleValue, value);

            // The UI does not change here; the checkmarks move only in the write callback after a
            // successful status.
            requestWriteWFSforBLE(bleValue);
        }
    };

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton aButtonView, final boolean aIsChecked) {
            Log.d(Log.Tag.USER, "onCheckedChanged " + aButtonView + ", " + aIsChecked);
            switch (aButtonView.getId()) {
                case R.id.switch_mail_setting:
                    // Saves the preference, shows or hides the options area, and refreshes the
                    // renew button, since the button depends on this switch.
                    GshockplusPrefs.setEnabledIncomingMailAlertNotification(MailActivity.this, aIsChecked);
                    findViewById(R.id.layout_option).setVisibility(aIsChecked ? View.VISIBLE : View.GONE);
                    updateRenewButtonOnTitlebar();
                    // Returns the current BLE value as the result whenever the main switch
                    // changes, so the caller gets RESULT_OK even without a watch write.
                    setResult(mBLEValue);
                    break;

                case R.id.switch_filtering_contacts:
                    GshockplusPrefs.setEnabledMailFilteringContacts(MailActivity.this, aIsChecked);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * mail interval activity
     */
    private void startMailIntervalActivity() {
        Intent intent = new Intent(MailActivity.this, IntervalActivity.class);
        intent.putExtra("extra_interval_pref_key", "mail_interval");
        // The interval screen learns which preference key to edit from this extra; its result
        // comes back as REQUEST_CODE_INTERVAL.
        startActivityForResultUnMultiple(intent, REQUEST_CODE_INTERVAL);
    }

    /**
     * start mail account add
     */
    private void startMailAccountAddActivity() {
        Intent intent = new Intent(MailActivity.this, MailAccountActivity.class);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_ACCOUNT);
    }

    /**
     * start mail account edit
     *
     * @param aAddress : mail address of the account
     */
    private void startMailAccountEditActivity(final String aAddress) {
        Intent intent = new Intent(MailActivity.this, MailAccountActivity.class);
        // The address tells MailAccountActivity which account to edit; without this extra the same
        // screen is opened by startMailAccountAddActivity for a new account.
        intent.putExtra("extra_address", aAddress);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_ACCOUNT);
    }

    /**
     * Shows Writing error dialog.
     *
     * @param aStatus
     */
    private void showWriteErrorDialog(final int aStatus) {
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    /**
     * Shows Writing success dialog.
     */
    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /**
     * BLE setting send
     */
    private void requestWriteWFSforBLE(final byte[] aBleValue) {

        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforBLE");
        // Without a bound service or watch features service, a GATT_REQUEST_NOT_SUPPORTED error
        // dialog is shown and nothing is written.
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
        } else {

            // Progress is shown before the timeout is armed; both the timeout and the write
            // callback are the only paths that hide it.
            showProgress(true);

            final Handler handler;
            // Created on the thread that handled the click, so handleMessage runs there; message 1
            // is the timeout, which hides progress and reports GATT_REQUEST_NOT_SUPPORTED.
            handler = new Handler() {
                @Override
                public void handleMessage(final Message aMessage) {
                    if (aMessage.what == 1) {
                        MailActivity.this.showProgress(false);
                        showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    }
                }
            };
            // Arms the timeout for REQUEST_TIMEOUT milliseconds, that is 20 seconds, before the
            // write is issued.
            handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

            // The listener is added before writeCasioSettingForBLE so a callback arriving quickly
            // is not missed.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteSettingForBLE(final int aStatus, final boolean aFindCharacteristic) {
                    // One-shot listener: it removes itself on the first write callback so later
                    // writes from other screens do not reach it.
                    service.removeListener(this);
                    // A pending message 1 means the timeout has not fired yet; removing it decides
                    // that the callback, not the timeout, handles the result. A callback after the
                    // timeout is dropped.
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MailActivity.this.showProgress(false);
                                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                    // Only a GATT_SUCCESS status commits the new bytes, refreshes
                                    // the checkmarks from them, and sets them as the activity
                                    // result; any other status shows that status in an error
                                    // dialog.
                                    mBLEValue = aBleValue;
                                    updateBleSettingLayout();
                                    setResult(aBleValue);

                                    showWriteSuccessDialog();
                                } else {
                                    showWriteErrorDialog(aStatus);
                                }
                            }
                        });
                    }
                }
            });
            service.writeCasioSettingForBLE(aBleValue);
        }

    }

    @Override
    public void onClickPositiveButton(final int aDialogNumber) {
        // Confirming the carrier-mail dialog is the only place the Docomo preference is switched
        // on; rebuilding the list then shows that switch as checked.
        if (aDialogNumber == DIALOG_NUMBER_DOCOMO_MAIL) {
            GshockplusPrefs.setEnabledDocomoMailAlertNotification(MailActivity.this, true);
            mAccountListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set BLE value to Intent
     * @param aBleValue BLE value
     */
    private void setResult(final byte[] aBleValue) {
        Intent intent = new Intent();
        // Callers read the bytes back under EXTRA_BLE_VALUE, the same key used to pass them in.
        intent.putExtra(EXTRA_BLE_VALUE, aBleValue);
        setResult(RESULT_OK, intent);
    }

    /**
     * account list adapter
     */
    private class AccountListAdapter {

        /**
         * max account count
         */
        private int mMaxCount = 0;

        /**
         * SMS position
         */
        private int mSmsPosition = -1;

        /**
         * carrier mail position
         */
        private int mCarrierMailPosition = -1;
        /**
         * Chosen carrier; null until onServiceConnected finds an enabled carrier server, and it
         * selects which switch row is built at mCarrierMailPosition.
         */
        private CarrierMail mSupportedCarrierMail = null;


        /**
         * DB helper
         */
        private final GshockplusDBHelper mDbHelper;

        /**
         * Mail account information
         */
        private List<MailAccountInfo> mAccounts;

        /**
         * mail account view
         */
        private final LinearLayout mAccountsView;

        /**
         * layout inflater
         */
        private final LayoutInflater mInflater;

        /**
         * Builds rows straight into the given LinearLayout instead of backing a ListView; accounts
         * are read once here and again on each notifyDataSetChanged.
         */
        public AccountListAdapter(final LinearLayout aAccountsView) {
            mAccountsView = aAccountsView;
            mInflater = LayoutInflater.from(MailActivity.this);
            GshockplusApplication application = (GshockplusApplication) getApplication();
            mDbHelper = application.getDBHelper();
            mAccounts = mDbHelper.getMailAccountDescriptionList();
        }

        /**
         * has enable account.
         *
         * @return true:exist / false:not exists
         */
        public boolean hasEnabledAccount() {
            for (MailAccountInfo account : mAccounts) {
                if (account.isEnabled()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * set SMS
         *
         * @param aEnabled : SMS presence judgment
         */
        public void setEnabledSms(final boolean aEnabled) {
            // Positions are fixed: SMS is first when enabled, and the carrier row follows it.
            if (aEnabled) {
                mSmsPosition = 0;
            } else {
                mSmsPosition = -1;
            }
            // Keeps the carrier row just after SMS if a carrier was already chosen; with SMS off
            // the carrier moves to position 0.
            if (mSupportedCarrierMail != null) {
                mCarrierMailPosition = mSmsPosition + 1;
            }
        }

        public void setSupportedCarrierMail(CarrierMail aCarrierMail) {
            mSupportedCarrierMail = aCarrierMail;
            if (aCarrierMail == null) {
                mCarrierMailPosition = -1;
            } else {
                mCarrierMailPosition = mSmsPosition + 1;
            }
        }

        public void notifyDataSetChanged() {
            // The row limit is the resource value plus one for each of the SMS and carrier rows,
            // so those special rows never take space from accounts.
            mMaxCount = getResources().getInteger(R.integer.max_mail_account_size);
            if (mSmsPosition >= 0) {
                mMaxCount += 1;
            }
            if (mCarrierMailPosition >= 0) {
                mMaxCount += 1;
            }

            // Reloads accounts so rows added or edited in MailAccountActivity appear when it
            // returns.
            mAccounts = mDbHelper.getMailAccountDescriptionList();

            // Every row is rebuilt from scratch, each followed by a divider; old views and their
            // listeners are discarded.
            mAccountsView.removeAllViews();
            for (int i = 0; i < getCount(); i++) {
                mAccountsView.addView(getView(i));
                mAccountsView.addView(getBorderView());
            }
            // Forces a relayout of the whole content, since rows were added to a plain
            // LinearLayout.
            findViewById(android.R.id.content).requestLayout();

            // Account enabled states may have changed, so the renew button is re-evaluated after
            // each rebuild.
            updateRenewButtonOnTitlebar();
        }

        public int getCount() {

            // The extra one is the add-account row. For example, with a resource limit of 5, SMS
            // and carrier on and 2 accounts: mMaxCount is 7 and count is 2+1+1+1 = 5.
            int count = mAccounts.size() + 1;
            if (mSmsPosition >= 0) {
                count += 1;
            }
            if (mCarrierMailPosition >= 0) {
                count += 1;
            }

            // Capping drops the trailing add-account row once accounts fill the limit. With 5
            // accounts in that same case, count would be 8, so it is cut to 7 and no add row is
            // built.
            if (count > mMaxCount) {
                count = mMaxCount;
            }
            return count;
        }

        public MailAccountInfo getItem(final int aPosition) {
            MailAccountInfo info = null;
            // Special rows have no account. Other positions are shifted back by each special row
            // present, so with SMS at 0 and carrier at 1, position 2 maps to account index 0.
            if ((aPosition != mSmsPosition) && (aPosition != mCarrierMailPosition)) {
                int index = aPosition;
                if (mSmsPosition >= 0) {
                    index -= 1;
                }
                if (mCarrierMailPosition >= 0) {
                    index -= 1;
                }
                // An index past the last account yields null, which getView turns into the
                // add-account row.
                if (index >= 0 && index < mAccounts.size()) {
                    info = mAccounts.get(index);
                }
            }
            return info;
        }

        public View getView(final int aPosition) {
            ViewGroup root;
            final MailAccountInfo info = getItem(aPosition);
            // Special rows are checked before info, since getItem returns null for them just as it
            // does for the add row.
            if (aPosition == mSmsPosition) {

                root = (ViewGroup) mInflater.inflate(R.layout.mail_non_account_list_item, null);
                Switch switchView = (Switch) root.findViewById(R.id.switch_non_mail_account);
                switchView.setText(R.string.sms);
                boolean smsSetting = GshockplusPrefs.isEnabledSmsAlertNotification(MailActivity.this);
                switchView.setChecked(smsSetting);
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton aButtonView, final boolean aIsChecked) {
                        GshockplusPrefs.setEnabledSmsAlertNotification(MailActivity.this, aIsChecked);
                    }
                });
            } else if (mSupportedCarrierMail == CarrierMail.DOCOMO && aPosition == mCarrierMailPosition) {
                root = (ViewGroup) mInflater.inflate(R.layout.mail_non_account_list_item, null);
                Switch switchView = (Switch) root.findViewById(R.id.switch_non_mail_account);
                switchView.setText(R.string.docomo_mail);
                boolean docomoSetting = GshockplusPrefs.isEnabledDocomoMailAlertNotification(MailActivity.this);
                switchView.setChecked(docomoSetting);
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton aButtonView, final boolean aIsChecked) {
                        // Turning the switch on while the preference is still off reverts it and
                        // asks for confirmation; the preference is saved only from
                        // onClickPositiveButton. Turning it off saves at once.
                        if (aIsChecked) {
                            boolean settingEnable = GshockplusPrefs.isEnabledDocomoMailAlertNotification(MailActivity.this);
                            if (!settingEnable) {
                                aButtonView.setChecked(false);
                                showDialog(R.string.docomo_mail_message, true, DIALOG_NUMBER_DOCOMO_MAIL);
                            }
                        } else {
                            GshockplusPrefs.setEnabledDocomoMailAlertNotification(MailActivity.this, false);
                        }
                    }
                });
            } else if (mSupportedCarrierMail == CarrierMail.AU && aPosition == mCarrierMailPosition) {
                root = (ViewGroup) mInflater.inflate(R.layout.mail_non_account_list_item, null);
                Switch switchView = (Switch) root.findViewById(R.id.switch_non_mail_account);
                switchView.setText(R.string.kddi_mail);
                boolean enabledSetting = GshockplusPrefs.isEnabledAuMailAlertNotification(MailActivity.this);
                switchView.setChecked(enabledSetting);
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton aButtonView, final boolean aIsChecked) {
                        GshockplusPrefs.setEnabledAuMailAlertNotification(MailActivity.this, aIsChecked);
                    }
                });
            } else if (mSupportedCarrierMail == CarrierMail.SOFTBANK && aPosition == mCarrierMailPosition) {
                root = (ViewGroup) mInflater.inflate(R.layout.mail_non_account_list_item, null);
                Switch switchView = (Switch) root.findViewById(R.id.switch_non_mail_account);
                switchView.setText(R.string.softbank_mail);
                boolean enabledSetting = GshockplusPrefs.isEnabledSoftBankMailAlertNotification(MailActivity.this);
                switchView.setChecked(enabledSetting);
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton aButtonView, final boolean aIsChecked) {
                        GshockplusPrefs.setEnabledSoftBankMailAlertNotification(MailActivity.this, aIsChecked);
                    }
                });
            } else if (info == null) {
                // Reached only for a position past the last account, which is the single slot
                // count leaves for adding.
                root = (ViewGroup) mInflater.inflate(R.layout.mail_add_account_list_item, null);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View aView) {
                        startMailAccountAddActivity();
                    }
                });
            } else {
                root = (ViewGroup) mInflater.inflate(R.layout.mail_account_list_item, null);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View aView) {
                        startMailAccountEditActivity(info.getAddress());
                    }
                });
                TextView accountText = (TextView) root.findViewById(R.id.text_mail_account);
                Switch enabledSwitch = (Switch) root.findViewById(R.id.switch_mail_enabled);
                // The description is shown when present; an empty or null description falls back
                // to the address.
                accountText.setText(TextUtils.isEmpty(info.getDescription()) ? info.getAddress() : info.getDescription());
                enabledSwitch.setChecked(info.isEnabled());
                enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton aButtonView, final boolean aIsChecked) {
                        info.setIsEnabled(aIsChecked);
                        // Updates both the cached item and the database, keyed by address, so the
                        // renew button check at the next line sees the new state without a reload.
                        mDbHelper.updateIsEnabledMailAccount(info.getAddress(), aIsChecked);
                        updateRenewButtonOnTitlebar();
                    }
                });
            }
            return root;
        }

        public View getBorderView() {
            return mInflater.inflate(R.layout.divider, null);
        }
    }

    /**
     * Carriers that can get their own alert row; onServiceConnected picks at most one of them.
     */
    private enum CarrierMail {
        DOCOMO,
        AU,
        SOFTBANK
    }
}
