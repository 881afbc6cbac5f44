package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.application.WakefulBroadcastReceiver;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * Receive broadcast when the device time is set.
 *
 * use to do constant subscription watch time changes in GTS operations. see {@link GattClientService}
 */
public class TimeChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {
        Log.d(Log.Tag.GTS, "TimeChangedReceiver#onReceive() action=" + aIntent.getAction());

        // Delegate processing to GTS service.
        final Intent gtsIntent = new Intent("com.dradania.gshockplus.intent.action.GTS_COMMAND");
        // The explicit class means only GattClientService receives the command.
        gtsIntent.setClass(aContext, GattClientService.class);
        // The system action travels as an extra, because the command intent has its own action.
        gtsIntent.putExtra("action", aIntent.getAction());
        // The wakeful start keeps the device awake until the service has handled the command.
        startWakefulService(aContext, gtsIntent);
    }
}
