package com.dradania.gshockplus.gts;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dradania.gshockplus.application.WakefulBroadcastReceiver;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * Receive broadcast when connectivity state change.
 *
 * use to do constant subscription watch connectivity state in GTS operations. see {@link GattClientService}
 */
public class ConnectivityChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {
        Log.d(Log.Tag.GTS, "ConnectivityChangedReceiver#onReceive() action=" + aIntent.getAction());

        // Only broadcasts that name a network type other than mobile are dropped here; a broadcast
        // with no type still goes on to the service.
        if (aIntent.hasExtra(ConnectivityManager.EXTRA_NETWORK_TYPE)) {
            int networkType = aIntent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY);
            if (networkType != ConnectivityManager.TYPE_MOBILE) {
                // The early return must still release the wakeful hold, or the wake lock would
                // stay held.
                completeWakefulIntent(aIntent);
                return;
            }
        }
        // Delegate processing to GTS service.
        final Intent gtsIntent = new Intent("com.dradania.gshockplus.intent.action.GTS_COMMAND");
        gtsIntent.setClass(aContext, GattClientService.class);
        gtsIntent.putExtra("action", aIntent.getAction());

        // Obtain information whether mobile network Inside area.
        // Get all networks information of device.
        final ConnectivityManager connectivityManager = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();

        // Acquire information of mobile network only.
        NetworkInfo mobileNetworkInfo = null;
        // Only the first mobile entry is used; with none found, both flags stay false.
        for (NetworkInfo networkInfo : networkInfoArray) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileNetworkInfo = networkInfo;
                break;
            }
        }
        // Determines whether inside area of mobile network.
        boolean isInside = false;
        boolean isRoaming = false;
        if (null != mobileNetworkInfo) {
            // Being inside the area needs the mobile network to be both available and connected.
            if (mobileNetworkInfo.isAvailable() && mobileNetworkInfo.isConnected()) {
                isInside = true;
            }
            // Roaming is read even when the network is not connected.
            isRoaming = mobileNetworkInfo.isRoaming();
        }

        // Passing information whether mobile network Inside area.
        gtsIntent.putExtra("isInside", isInside);
        gtsIntent.putExtra("isRoaming", isRoaming);

        startWakefulService(aContext, gtsIntent);
    }

    /**
     * Determines whether Inside area of mobile network.
     *
     * @param aContext
     * @return Inside area of mobile network
     */
    public static boolean isMobileNetworkAreaInside(Context aContext) {
        boolean isInside = false;

        // Get all networks information of device.
        final ConnectivityManager connectivityManager = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();

        // Acquire information of mobile network only.
        NetworkInfo mobileNetworkInfo = null;
        for (NetworkInfo networkInfo : networkInfoArray) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileNetworkInfo = networkInfo;
                break;
            }
        }

        if (null != mobileNetworkInfo) {
            if (mobileNetworkInfo.isAvailable() && mobileNetworkInfo.isConnected()) {
                isInside = true;
            }
        }
        return isInside;
    }

    /**
     * Determines whether the mobile network is roaming.
     *
     * @param aContext
     * @return Roaming state of mobile network
     */
    public static boolean isMobileNetworkRoaming(Context aContext) {
        boolean isRoaming = false;

        // Get all networks information of device.
        final ConnectivityManager connectivityManager = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();

        // Acquire information of mobile network only.
        NetworkInfo mobileNetworkInfo = null;
        for (NetworkInfo networkInfo : networkInfoArray) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileNetworkInfo = networkInfo;
                break;
            }
        }

        if (null != mobileNetworkInfo) {
            isRoaming = mobileNetworkInfo.isRoaming();
        }
        return isRoaming;
    }
}
