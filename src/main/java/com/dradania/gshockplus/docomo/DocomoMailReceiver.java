/*
 * Handles a broadcast by asking DocomoMailServer for the sender of a mail newer than any reported
 * before and, when an address comes back, starts GattClientService with the
 * REQUEST_NOTIFICATION_DOCOMO_MAIL action and that address under EXTRA_ADDRESS.
 */
package com.dradania.gshockplus.docomo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * ドコモメール受取り用レシーバ.
 */
public class DocomoMailReceiver extends BroadcastReceiver {

	/**
	 * 「fromアドレス」をIntentから取得するためのkey.
	 */
	public static final String EXTRA_ADDRESS = "fromAddress";

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		if( aIntent != null ) {
			String act = aIntent.getAction();
			Log.d(Log.Tag.USER, "Receive intent. action=" + act);

			// The lookup also stores the mail's receive date in preferences, so a repeat broadcast
			// for the same mail yields null and starts no service.
			String address = DocomoMailServer.getNewMailSenderAddress(aContext);
			if( address != null ) {
				Intent intent = new Intent("com.dradania.gshockplus.intent.action.REQUEST_NOTIFICATION_DOCOMO_MAIL", null, aContext, GattClientService.class);
				intent.putExtra(EXTRA_ADDRESS, address);
				aContext.startService(intent);
			}
		}
	}
}
