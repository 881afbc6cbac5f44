/*
 * Forwards an app-control registration broadcast to GattClientService by pointing the same intent
 * at that service and starting it; any other action is only logged.
 */
package com.dradania.gshockplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.ble.client.AppControlServer;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.Log;

/**
 * アプリケーションコントロールBroadcast受信クラス.
 * 主に各アプリとの連携開始などの通知を、GattClientServiceへ渡します。
 */

public class AppControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context aContext, Intent aIntent) {

        // A null intent is ignored.
        if (aIntent != null) {

            String sAction = aIntent.getAction();
            Log.d(Log.Tag.USER, "Receive intent. action=" + sAction);

            // アプリケーションコントロール登録要求受信
            if (AppControlServer.getActionRegisterAppControl(aContext).equals(sAction)) {
                // 各アプリとの連携開始などの通知が送信されてくるので、GattClientServiceへ渡す
                aIntent.setClass(aContext, GattClientService.class);
                // Only the target component changes, so the service receives the original action
                // and extras.
                aContext.startService(aIntent);
            }
        }
    }
}
