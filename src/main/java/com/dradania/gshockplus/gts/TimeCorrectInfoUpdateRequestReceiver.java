package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.application.WakefulBroadcastReceiver;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * Receive the time correction update requests (start, interval timer, demo mode, SIM change) that
 * GTSClock broadcasts with a "reason" extra.
 *
 * see {@link GattClientService}
 */
public class TimeCorrectInfoUpdateRequestReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {
        Log.d(Log.Tag.GTS, "TimeCorrectInfoUpdateRequestReceiver#onReceive() action=" + aIntent.getAction()
                + " reason=" + aIntent.getStringExtra("reason"));

        // Delegate processing to GTS service.
        final Intent gtsIntent = new Intent("com.dradania.gshockplus.intent.action.GTS_COMMAND");
        // Explicit target: the command goes only to GattClientService.
        gtsIntent.setClass(aContext, GattClientService.class);
        gtsIntent.putExtra("action", aIntent.getAction());
        // Copied as is; if the broadcast lacks "reason", the command carries null for it.
        gtsIntent.putExtra("reason", aIntent.getStringExtra("reason"));
        // Wakeful start, so the device cannot sleep before the service handles the request.
        startWakefulService(aContext, gtsIntent);
    }
}
