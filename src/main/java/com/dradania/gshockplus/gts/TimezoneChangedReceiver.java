package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dradania.gshockplus.application.WakefulBroadcastReceiver;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * Receive broadcast when the time zone changes, and the report of a change made while a watch was
 * connected.
 *
 * use to do constant subscription watch time zone in GTS operations. see {@link GattClientService}
 */
public class TimezoneChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {
        Log.d(Log.Tag.GTS, "TimezoneChangedReceiver#onReceive() action=" + aIntent.getAction());

        // Delegate processing to GTS service.
        final Intent gtsIntent = new Intent("com.dradania.gshockplus.intent.action.GTS_COMMAND");
        // Explicit target: only GattClientService receives the command.
        gtsIntent.setClass(aContext, GattClientService.class);
        gtsIntent.putExtra("action", aIntent.getAction());
        // "time-zone" comes with the system broadcast, "time-zone-before" with the report.
        if (aIntent.hasExtra("time-zone")) {
            gtsIntent.putExtra("time-zone", aIntent.getStringExtra("time-zone"));
        }
        if (aIntent.hasExtra("time-zone-before")) {
            gtsIntent.putExtra("time-zone-before", aIntent.getStringExtra("time-zone-before"));
        }
        // A missing setting counts as automatic time zone on.
        gtsIntent.putExtra("isAutoTimeZone", Settings.Global.getInt(aContext.getContentResolver(),
                Settings.Global.AUTO_TIME_ZONE, 1) != 0);
        // The time zone setting is read when the broadcast arrives, not later when the service
        // handles it.
        startWakefulService(aContext, gtsIntent);
    }
}
