/*
 * Forwards every received broadcast, whatever its action, to GattClientService by making that
 * service the intent's explicit target and starting it.
 */
package com.dradania.gshockplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * G-MIXからのBroadcast受信クラス.
 * G-MIXからのBroadcastを、GattClientServiceへ渡します。
 */
public class GMixReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        if (aIntent != null) {
            String sAction = aIntent.getAction();
            Log.d(Log.Tag.OTHER, "Receive intent. action=" + sAction);
            // The action and extras reach the service unchanged.
            aIntent.setClass(aContext, GattClientService.class);
            aContext.startService(aIntent);
        }
    }
}
