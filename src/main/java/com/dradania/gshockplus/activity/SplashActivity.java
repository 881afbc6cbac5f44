/*
 * Shows the splash layout, or ends at once with a toast when no Bluetooth adapter is found.
 * Otherwise, after the splash_time delay, it opens either the G mix app guide or the main screen,
 * then finishes itself with a fade transition. The guide is chosen only when no device is
 * connected, the guide preference is enabled and the G mix app is not installed.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/** スプラッシュ画面.
 */
public class SplashActivity extends GshockplusActivityBase {

    
    /** コンストラクタ. */
    public SplashActivity() {
        super(ScreenType.NO_DATA, ActivityType.KEEP);
    }
    
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_splash);

        // Bluetoothが利用できない場合のチェック
        if (GshockplusUtil.getBluetoothAdapter(this) == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Finishing inside onCreate means onStart does not run, so the delayed navigation is
            // never scheduled.
            finish();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // 一定時間表示後、次画面へ移動
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Skips navigation if the activity was finished during the delay, for example when
                // the user backed out.
                if (isFinishing()) {
                    return;
                }
                
                if (isNeedGMixAppGuide()) {
                    startGMixAppGuideActivity();
                } else {
                    startGshockplus();
                }
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, getResources().getInteger(R.integer.splash_time));
    }
    
    /** GMixアプリ関連の案内画面へ. */
    private void startGMixAppGuideActivity() {
        Log.d(Log.Tag.USER, "startGMixAppGuideActivity");
        
        Intent intent = new Intent(this, GMixAppGuideActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityUnMultiple(intent);
    }
    
    /**
     * All three conditions must hold; a missing service counts as not connected.
     */
    private boolean isNeedGMixAppGuide() {
        // G mix アプリチェック
        // 1. 初めて起動もしくは未接続時、2. G mixアプリがインストールされていない、の場合にのみ案内を表示させたい。
        GattClientService clientService = getGattClientService();
        if ((clientService == null || clientService.getConnectionDevice() == null)
                && GshockplusPrefs.isEnabledGMixAppGuide(this)
                && !GMix.isInstalledApplication(this)) {
            return true;
        }
        return false;
    }
    
}
