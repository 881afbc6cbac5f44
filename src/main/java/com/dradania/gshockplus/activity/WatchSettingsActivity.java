/*
 * Shows the watch settings menu and opens a detail screen for each tapped entry. onCreate hides
 * both the link loss alert layout and the settings menu layout, and onServiceConnected later
 * reveals exactly one of them according to the connected watch's device type. A single click
 * listener dispatches on the view id to a start method, and each of those launches its screen
 * through startActivityUnMultiple. The world time entry also reads the device type from the bound
 * service and forwards it as an intent extra.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * 時計設定メインの画面です。<br>
 * メニューとして時計のアラーム、タイマー を表示し<br>
 * 選択によって各詳細画面へ遷移します。<br>
 * また、GattClientServiceから取得した接続デバイスの機種タイプより<br>
 * 対応機能に応じた時計メニューを設定します。<br>
 */
public class WatchSettingsActivity extends GshockplusActivityBase {

    public WatchSettingsActivity() {
        super(ScreenType.WATCH_SETTINGS);
    }

    /**
     * 画面生成時にレイアウトと各メニューのクリックリスナーを設定し、
     * メニューを非表示にします。<br>
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_watch_settings);

        // All five clickable views share mOnClickListener, which tells them apart only by view id.
        findViewById(R.id.button_link_loss_alert).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_world_time).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_alarm).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_timer).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_basic_settings).setOnClickListener(mOnClickListener);
        // Both layouts start hidden so neither is visible until onServiceConnected has a device
        // type to choose by.
        findViewById(R.id.layout_link_loss_alert).setVisibility(View.GONE);
        findViewById(R.id.layout_watch_settings_menu).setVisibility(View.GONE);
    }

    @Override
    protected void onServiceConnected(GattClientService gattClientService) {
        GshockplusUtil.DeviceType deviceType = gattClientService.getConnectionDeviceType();
        // Type A watches with two or three keys get only the link loss alert layout, and every
        // other type, including a null type, gets the full settings menu. Example:
        // GSHOCK_TYPE_A_3KEY shows the alert layout and leaves the menu hidden.
        if ((deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY)
                || (deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_3KEY)) {
            findViewById(R.id.layout_link_loss_alert).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_watch_settings_menu).setVisibility(View.VISIBLE);
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.d(Log.Tag.USER, "onClick view=" + view);
            // Ids not listed reach the default branch and do nothing.
            switch (view.getId()) {
            case R.id.button_link_loss_alert:
                startLinkLossAlertActivity();
                break;
            case R.id.layout_world_time:
                startWorldTimeActivity();
                break;
            case R.id.layout_alarm:
                startAlarmActivity();
                break;
            case R.id.layout_timer:
                startTimerActivity();
                break;
            case R.id.layout_basic_settings:
                startBasicSettingsActivity();
                break;
            default:
                break;
            }
        }
    };

    /**
     * リンクロスアラート設定画面を表示するIntentを生成し、画面を開始します。<br>
     */
    private void startLinkLossAlertActivity() {
        Intent intent = new Intent(this, LinkLossAlertActivity.class);
        startActivityUnMultiple(intent);
    }
    
    /**
     * ワールドタイム設定画面を表示するIntentを生成し、画面を開始します。<br>
     */
    private void startWorldTimeActivity() {
        // If the service is not bound or reports no device type, the tap is ignored;
        // WorldTimeActivity would finish itself at once if started without the device type extra.
        GattClientService gattClientService = getGattClientService();
        if (gattClientService != null) {
            GshockplusUtil.DeviceType deviceType = gattClientService.getConnectionDeviceType();
            if (deviceType != null) {
                Intent intent = new Intent(this, WorldTimeActivity.class);
                intent.putExtra(WorldTimeActivity.EXTRA_DEVICE_TYPE, deviceType);
                startActivityUnMultiple(intent);
            }
        }
    }

    /**
     * アラーム設定画面を表示するIntentを生成し、画面を開始します。<br>
     */
    private void startAlarmActivity() {
        Intent intent = new Intent(this, AlarmActivity.class);
        startActivityUnMultiple(intent);
    }

    /**
     * タイマ設定画面を表示するIntentを生成し、画面を開始します。<br>
     */
    private void startTimerActivity() {
        Intent intent = new Intent(this, TimerActivity.class);
        startActivityUnMultiple(intent);
    }

    /**
     * 各種設定画面を表示するIntentを生成し、画面を開始します。<br>
     */
    private void startBasicSettingsActivity() {
        Intent intent = new Intent(this, BasicSettingsActivity.class);
        startActivityUnMultiple(intent);
    }   
}
