/*
 * Forwards a new-mail broadcast to GattClientService by copying the sender address, sender name,
 * subject and date extras into an explicit service intent with a notification-request action, then
 * starting the service.
 */
package com.dradania.gshockplus.kddi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * 「Eメール受信時のアラート通知設定」用のReceiver
 */
public class AuMailReceiver extends BroadcastReceiver {

    /** 送信元アドレスを格納する文字列。 */
    public static final String EXTRA_ADDRESS = "fromAddress";
    /** 送信元名を格納する文字列。 */
    public static final String EXTRA_NAME = "fromName";
    /** 件名を格納する文字列。 */
    public static final String EXTRA_SUBJECT = "subject";
    /** 受信日時を格納する文字列。 */
    public static final String EXTRA_DATE = "date";

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        // A null intent is ignored, so no service request is made.
        if (aIntent != null) {
            String action = aIntent.getAction();
            Log.d(Log.Tag.USER, "Receive intent. action=" + action);
            String fromAddress = aIntent.getStringExtra(EXTRA_ADDRESS);
            String fromName = aIntent.getStringExtra(EXTRA_NAME);
            String subject = aIntent.getStringExtra(EXTRA_SUBJECT);
            // A missing date extra becomes -1 and is forwarded as that value.
            long dateMillis = aIntent.getLongExtra(EXTRA_DATE, -1);
            // The new intent reuses the same extra keys, so the service side can read them with
            // these constants.
            Intent newIntent = new Intent("com.dradania.gshockplus.intent.action.REQUEST_NOTIFICATION_AU_MAIL", null,
                    aContext, GattClientService.class);
            newIntent.putExtra(EXTRA_ADDRESS, fromAddress);
            newIntent.putExtra(EXTRA_NAME, fromName);
            newIntent.putExtra(EXTRA_SUBJECT, subject);
            newIntent.putExtra(EXTRA_DATE, dateMillis);
            aContext.startService(newIntent);
        }
    }
}
