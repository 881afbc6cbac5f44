/*
 * Handles every broadcast it receives, whatever the action and even with a null intent: it only
 * logs the action and asks AzureCheckService to re-evaluate when the next download is due.
 */
package com.dradania.gshockplus.azure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.util.Log;

public class TimeChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context aContext, Intent aIntent ) {
		String actionName = aIntent == null ? null : aIntent.getAction();
		Log.d( Log.Tag.OTHER, "TimeChangeReceiver#onReceive() action=" + actionName );

		AzureCheckService.checkAccessTime( aContext );
	}

}
