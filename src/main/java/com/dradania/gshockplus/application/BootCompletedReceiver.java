/*
 * Starts GattClientService on every broadcast this receiver gets, without checking the intent's
 * action, so each delivery issues a fresh startService call.
 */
package com.dradania.gshockplus.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.ble.client.GattClientService;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		{
			Intent it = new Intent(aContext, GattClientService.class);
			aContext.startService(it);
		}
	}
}
