package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.application.WakefulBroadcastReceiver;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * Receive broadcast when airplane settings change.
 *
 * use to do constant subscription watch airplane settings in GTS operations. see {@link GattClientService}
 */
public class AirplaneModeChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {
        Log.d(Log.Tag.GTS, "AirplaneModeChangedReceiver#onReceive() action=" + aIntent.getAction());

        // Delegate processing to GTS service.
        final Intent gtsIntent = new Intent("com.dradania.gshockplus.intent.action.GTS_COMMAND");
        // The explicit class makes the service start only this app's GattClientService.
        gtsIntent.setClass(aContext, GattClientService.class);
        gtsIntent.putExtra("action", aIntent.getAction());
        // A missing "state" extra is passed on as false.
        gtsIntent.putExtra("state", aIntent.getBooleanExtra("state", false));
        startWakefulService(aContext, gtsIntent);
    }
}
