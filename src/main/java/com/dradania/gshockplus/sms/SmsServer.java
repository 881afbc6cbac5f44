/*
 * Detects incoming SMS messages and sends the watch a new alert that shows the sender's number or
 * contact name. After configuration it listens in two ways at once: an SMS_RECEIVED broadcast
 * receiver and a content observer on the SMS provider. Whichever reports a message first is kept,
 * and the other is unregistered. notifySmsNewAlert then applies the user's preferences and contact
 * filtering before writing to the Casio alert service. close unregisters whatever listener is
 * still registered.
 */
package com.dradania.gshockplus.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectType;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

/**
 * SMS終端側クラス.
 */
public class SmsServer implements IGshockplusServer {

    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * The observer watches the whole mms-sms tree, while the queries read only the SMS inbox.
     */
    private static final Uri SMS_OBSERVER_URI = Uri.parse("content://mms-sms");
    private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms/inbox");

    private static final class SmsColumns {
        private static final String ADDRESS = "address";
        private static final String DATE = "date";
        private static final String READ = "read";
    }

    /**
     * Records which detection path won. It stays UNKNOWN until the first notification and then
     * never changes for this object.
     */
    private enum UseClass {
        UNKNOWN, BROADCAST_RECEIVER, CONTENT_OBSERVER,
    }

    private UseClass mUseClass = UseClass.UNKNOWN;
    private BroadcastReceiver mBroadcastReceiver = null;
    private ContentObserver mContentObserver = null;

    private final GattClientService mGattClientService;

    /**
     * コンストラクタ
     * 
     * @param aGattClientService {@link GattClientService}
     */
    public SmsServer(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
    }

    @Override
    public void onFinishedConfiguration(ConnectType aConnectedType) {
        // Both listeners are registered here; notifySmsNewAlert drops one of them later.
        registerReceiver();
        registerContentObserver();
    }

    @Override
    public void close() {
        // Each unregister checks for null, so close still works after one path has already been
        // dropped.
        unregisterReceiver();
        unregisterContentObserver();
    }

    private void registerReceiver() {

        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                if (SMS_RECEIVED_ACTION.equals(aIntent.getAction())) {

                    String sNewestNumber = null;
                    // Because this starts at 0, any positive message timestamp replaces it.
                    long lNewestTime = 0L;

                    Bundle bundle = aIntent.getExtras();
                    if (bundle != null) {
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        for (Object pdu : pdus) {
                            byte[] data = (byte[]) pdu;
                            SmsMessage message = SmsMessage.createFromPdu(data);
                            // A multipart message delivers several PDUs; the sender of the PDU
                            // with the latest timestamp is the one used.
                            if (lNewestTime < message.getTimestampMillis()) {
                                lNewestTime = message.getTimestampMillis();
                                sNewestNumber = message.getOriginatingAddress();
                            }
                        }
                        Log.d(Log.Tag.OTHER, "onReceive() SMS_RECEIVED from=" + sNewestNumber);

                        if (sNewestNumber != null) {
                            notifySmsNewAlert(sNewestNumber, UseClass.BROADCAST_RECEIVER);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(SMS_RECEIVED_ACTION);
        mGattClientService.registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterReceiver() {

        if (mBroadcastReceiver != null) {
            mGattClientService.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    private void registerContentObserver() {

        mContentObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean aSelfChange, Uri aUri) {
                Log.d(Log.Tag.OTHER, "onSmsContentChanged() aUri=" + aUri);

                String sNewestNumber = null;
                long lNewestTime = 0L;
                String[] projection = new String[] {
                        SmsColumns.ADDRESS,
                        SmsColumns.DATE
                };
                // Unread rows sorted newest first make the first row the most recent unread
                // message.
                String selection = new StringBuilder()
                        .append(SmsColumns.READ)
                        .append(" = 0")
                        .toString();
                String sortOrder = new StringBuilder()
                        .append(SmsColumns.DATE)
                        .append(" desc")
                        .toString();

                Cursor cursor = null;
                try {
                    cursor = mGattClientService.getContentResolver().query(
                            SMS_CONTENT_URI, projection, selection, null, sortOrder);

                    // Only the first row is read.
                    if (cursor.moveToFirst()) {
                        int addressColumn = cursor.getColumnIndexOrThrow(SmsColumns.ADDRESS);
                        int dateColumn = cursor.getColumnIndexOrThrow(SmsColumns.DATE);
                        long lTime = cursor.getLong(dateColumn);
                        sNewestNumber = cursor.getString(addressColumn);
                        lNewestTime = lTime;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // An alert is sent only when the date is not later than TimeCorrectInfo's current
                // device time and is newer than the last alerted date. Example: saved 1000, row
                // 1500, so an alert is sent and 1500 is saved; the same row on the next change
                // gives 1500, which is not greater than 1500, so it is skipped.
                if (sNewestNumber != null &&
                        lNewestTime <= TimeCorrectInfo.getDeviceCurrentTimeMillis() &&
                        lNewestTime > GshockplusPrefs.getSmsNewestDate(mGattClientService)) {

                    // 同じ通知を受け取らないようにメッセージの日付を保存しておく
                    GshockplusPrefs.setSmsNewestDate(mGattClientService, lNewestTime);
                    notifySmsNewAlert(sNewestNumber, UseClass.CONTENT_OBSERVER);
                }
            }
        };

        // With notifyForDescendants set to true, changes under child URIs also call onChange.
        mGattClientService.getContentResolver().registerContentObserver(
                SMS_OBSERVER_URI, true, mContentObserver);
    }

    private void unregisterContentObserver() {
        if (mContentObserver != null) {
            mGattClientService.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }

    /**
     * SMSを受け取ったことを電話帳利用を含めて通知します.
     * 
     * @param aNumber 受けとったSMSの相手先
     * @param aUseClass {@link UseClass}
     */
    private void notifySmsNewAlert(String aNumber, UseClass aUseClass) {

        // The first caller fixes the path. Example: a broadcast arrives first, so the observer is
        // unregistered and mUseClass becomes BROADCAST_RECEIVER.
        if (mUseClass == UseClass.UNKNOWN) {
            mUseClass = aUseClass;
            if (aUseClass == UseClass.BROADCAST_RECEIVER) {
                unregisterContentObserver();
            } else if (aUseClass == UseClass.CONTENT_OBSERVER) {
                unregisterReceiver();
            }
        }

        // Drops a call from the path that was not chosen, such as one still in flight when it was
        // unregistered.
        if (mUseClass != aUseClass) {
            return;
        }

        // Both the general incoming-mail alert switch and the SMS switch must be on.
        if (!GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService)) {
            return;
        }
        if (!GshockplusPrefs.isEnabledSmsAlertNotification(mGattClientService)) {
            return;
        }

        // A negative id means no contact matched; with contact filtering on, such senders get no
        // alert.
        long lContactId = GshockplusUtil.getContactIdFromPhoneNumber(mGattClientService, aNumber);
        if (lContactId < 0L && GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService)) {
            return;
        }

        // The raw number is the default text. It is replaced by the contact's display string,
        // built for the connected device type, when one is found.
        String sInformation = aNumber;
        if (lContactId >= 0L) {
            DeviceType deviceType = mGattClientService.getConnectionDeviceType();
            String sContactDisplayName = GshockplusUtil.getDisplayStringFromContactId(
                    mGattClientService,
                    lContactId,
                    18,
                    deviceType);
            if (sContactDisplayName != null) {
                sInformation = sContactDisplayName;
            }
        }

        RemoteCasioAlertNotificationService service = mGattClientService
                .getCasioAlertNotificationService();
        // Nothing is sent without the alert service.
        if (service == null) {
            return;
        }

        service.writeNewAlert(
                (byte) 5,
                (byte) 1,
                sInformation);
    }
}
