/*
 * Runs the home screen of the watch companion app, showing the GATT client service's Bluetooth and
 * connection state, the connected watch's signal strength, and entries for settings, help, about
 * and external sites. Service callbacks and preference changes end up in updateLayout,
 * updateAppControlName or the RSSI view, and each view update from a callback goes through
 * runOnUiThread. Each listener has a matching add and remove: the preference listener from
 * onCreate to onDestroy, the connection listener from service connect to service disconnect, and
 * the RSSI listener guarded by a flag so that resume, pause and service callbacks add and remove
 * it once. Returning from the watch list or app control screens refreshes the shown name and may
 * start a reconnect.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.dradania.gshockplus.view.AlertDialogFragment;
import com.dradania.gshockplus.view.RadioFieldStrengthView;

import java.util.List;

/**
 * TOP画面のアクティビティ.<br>
 * <br>
 */
public class TopActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

    /** 管理対象時計リストActivityからの結果通知を受け取るためのリクエストコード. */
    private static final int REQUEST_CODE_MANAGEMENT_WATCHES = 1;

    /** G'MIX連携画面Activityからの結果通知を受け取るためのリクエストコード. */
    private static final int REQUEST_CODE_APP_CONTROL = 2;

    /** その他Activityからの結果通知を受け取るためのリクエストコード. */
    private static final int REQUEST_CODE_OTHER = 99;

    /** ダイアログ番号 : ヘルプサイトへ移動. */
    private static final int DIALOG_NUMBER_HELP = 1;

    /** ダイアログ番号 : G-SHOCKのサイトへ移動. */
    private static final int DIALOG_NUMBER_GSHOCK_SITE = 2;

    /** ダイアログ番号 : G`MIXアプリ インストールサイトへ移動. */
    private static final int DIALOG_NUMBER_INSTALL_GMIX_APP = 3;

    /** 接続状態が変化したときのコールバックリスナ. */
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        // Status and connection kind are ignored; only the device and state reach updateLayout,
        // which posts its work to the UI thread itself.
        @Override
        public void onConnectionStateChange(BluetoothDevice aDevice, int aStatus, ConnectionState aConnectionState,
                int aWfsBlefKindsOfConnection) {
            // レイアウトを更新する.
            updateLayout(aDevice, aConnectionState);
        }

        // Any adapter state other than STATE_ON, such as turning off, is drawn as disconnected
        // with no device. If the service is null, updateLayout returns without touching the views.
        @Override
        public void onBluetoothStateChange(int aState) {
            // レイアウトを更新する.
            GattClientService service = getGattClientService();
            if (service != null && aState == BluetoothAdapter.STATE_ON) {
                BluetoothDevice device = service.getConnectionDevice();
                // Without a connected device the service's state is not read, so a stale
                // CONNECTING or CONNECTED value cannot show an empty device row.
                ConnectionState connectionState = (device != null) ? service.getConnectionState() : ConnectionState.DISCONNECTED;
                updateLayout(device, connectionState);
            } else {
                // Bluetooth : OFF
                updateLayout(null, ConnectionState.DISCONNECTED);
            }
        }

        @Override
        public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
            // A watch starting or stopping advertising can change whether an unpaired watch
            // exists, so the action bar icon is recomputed from a fresh watch list.
            updateWatchlistButtonOnActionBar();
        }

    };

    /** 接続している時計の無線電界強度が変化したときのリスナ. */
    private final IOnRemoteRssiChangedListener mOnRemoteRssiChangedListener = new IOnRemoteRssiChangedListener() {
        @Override
        public void onChangedRemoteRssi(final int[] aRssiArray) {
            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise, so the view is only touched from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 無線電界強度用のViewを取得する.
                    RadioFieldStrengthView view = (RadioFieldStrengthView) findViewById(R.id.radio_field_strength);
                    // The array is passed on unchanged; the view decides how to draw it.
                    view.setRssiArray(aRssiArray);
                }
            });
        }
    };

    /** 接続している時計の無線電界強度の変化イベントリスナを追加したことを覚えるためのフラグ. */
    private boolean mAddRemoteRssiChangedListener = false;

    /** 設定値が変更されたときのコールバックリスナ. */
    private final OnSharedPreferenceChangeListener mSharedPerfenceListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey) {
            // Only the linked-app name key matters here. The literal-first equals also returns
            // false for a null key instead of throwing.
            if ("app_control_name".equals(aKey)) {
                // Preference callbacks can come from any writer, so the label refresh is posted to
                // the UI thread like the other view updates.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAppControlName();
                    }
                });
            }
        }
    };

    /** View のOnClickListener. */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View aView) {
            Log.d(Tag.USER, "onClick view=" + aView);
            // One listener serves all six rows registered in onCreate, dispatched by view id.
            switch (aView.getId()) {
                case R.id.layout_app_control:
                    // G-SHOCK type B watches open the app control screen directly. Other types
                    // need the G'MIX app installed first; otherwise the install prompt is shown,
                    // and onDismiss later opens the app control screen anyway.
                    DeviceType type = getConnectedDeviceType();
                    if (type == DeviceType.GSHOCK_TYPE_B_2KEY || type == DeviceType.GSHOCK_TYPE_B_3KEY) {
                        startAppControlActivity();
                    } else if (GMix.isInstalledApplication(TopActivity.this)) {
                        startAppControlActivity();
                    } else {
                        showDialog(R.string.open_download_gmix_app_site_message, true, DIALOG_NUMBER_INSTALL_GMIX_APP);
                    }
                    break;
                case R.id.layout_watch_settings:
                    startWatchSettingsActivity();
                    break;
                case R.id.layout_service_settings:
                    startServiceSettingsActivity();
                    break;
                case R.id.layout_help_site:
                    startHelpActivity(); // ヘルプ画面へ遷移する.
                    break;
                case R.id.layout_gshock_site:
                    // The external site opens only after the user confirms, in
                    // onClickPositiveButton.
                    showDialog(R.string.open_gshock_site_message, true, DIALOG_NUMBER_GSHOCK_SITE);
                    break;
                case R.id.layout_about:
                    startAboutActivity();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * コンストラクタ.<br>
     */
    public TopActivity() {
        // Screen and activity type are passed to the base class, which uses them.
        super(ScreenType.TOP, ActivityType.KEEP);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        // ActionBarを設定する.
        ActionBar actionBar = getActionBar();
        // Home-as-up and the home button are turned off because this is the top screen; the icon
        // stays visible and a custom view replaces the title.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true); // true にすることにより、ActionBarのアイコンが表示される
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setCustomView(R.layout.actionbar_top);

        // The content view must be set before the findViewById calls below, or they would return
        // null.
        setContentView(R.layout.activity_top);

        // 項目をタップしたときのリスナーを登録する.
        findViewById(R.id.layout_app_control).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_watch_settings).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_service_settings).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_help_site).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_gshock_site).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_about).setOnClickListener(mOnClickListener);

        // リスナーを登録する.
        SharedPreferences pref = GshockplusPrefs.getSharedPreferences(this);
        // Registered here and removed in onDestroy, so linked-app name changes are tracked for the
        // whole life of the activity, even while it is stopped.
        pref.registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The saved linked-app name may have changed while the screen was hidden. This does
        // nothing when there is no service or no connected device type, and the label keeps its
        // old text.
        updateAppControlName();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 接続中の時計のRSSIを受け取るリスナを追加する.
        GattClientService service = getGattClientService();
        // The flag stops a second registration when onServiceConnected has already added the
        // listener. If the service is not bound yet, registration is left to onServiceConnected.
        if (service != null && !mAddRemoteRssiChangedListener) {
            service.addOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
            mAddRemoteRssiChangedListener = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 接続中の時計のRSSIを受け取るリスナを削除する.
        GattClientService service = getGattClientService();
        // Removing the listener while paused stops RSSI updates to a hidden screen; clearing the
        // flag lets onResume add it again.
        if (mAddRemoteRssiChangedListener && service != null) {
            service.removeOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
            mAddRemoteRssiChangedListener = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // リスナーを解除する.
        SharedPreferences pref = GshockplusPrefs.getSharedPreferences(this);
        // Matches the registration in onCreate, so the preferences object keeps no reference to a
        // destroyed activity.
        pref.unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);
    }

    @Override
    protected void onServiceConnected(GattClientService aService) {
        // 接続状態が変化したときのリスナーを登録する.
        aService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

        // 表示を現在の状態に合わせて更新する.
        BluetoothDevice device = aService.getConnectionDevice();
        // A missing device forces DISCONNECTED whatever the service reports, the same rule as in
        // onBluetoothStateChange.
        ConnectionState connectionState = (device == null) ? ConnectionState.DISCONNECTED : aService.getConnectionState();
        updateLayout(device, connectionState);

        // 接続中の時計のRSSIを受け取るリスナを追加する.
        aService.addOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
        // Setting the flag lets onPause and onServiceDisconnected remove this listener exactly
        // once.
        mAddRemoteRssiChangedListener = true;
    }

    /**
     * The connection listener is removed without a check because onServiceConnected always adds
     * it. The RSSI listener is removed only if the flag shows it is still attached.
     */
    @Override
    protected void onServiceDisconnected(GattClientService aService) {
        // 接続状態が変化したときのリスナーを解除する.
        aService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

        // 接続中の時計のRSSIを受け取るリスナを削除する.
        if (mAddRemoteRssiChangedListener) {
            aService.removeOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
            mAddRemoteRssiChangedListener = false;
        }
    }

    /**
     * ActionBarの管理対象時計ボタンを更新する.<br>
     * 未ペアリングの時計があればアイコンを変更する.<br>
     */
    private void updateWatchlistButtonOnActionBar() {
        // Stays false when there is no service or Bluetooth is off, so the plain icon is shown in
        // those cases.
        boolean hasUnpairedWatch = false; // 未ペアリングの時計が一つでもあれば true

        // 結果を取得する.
        GattClientService service = getGattClientService();
        if (service != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // 最新の情報を取得する.
            List<WatchInfo> watchInfoList = service.getAndUpdateWatchInfoList();

            // The loop stops at the first unpaired watch; one is enough to switch to the "new"
            // icon.
            for (WatchInfo watchInfo : watchInfoList) {
                if (!watchInfo.isPaired()) {
                    hasUnpairedWatch = true;
                    break;
                }
            }
        }

        // 未ペアリングの時計があれば
        setActonBarMenuIcon((hasUnpairedWatch ? R.drawable.icn_watchlist_new : R.drawable.icn_watchlist),
                R.string.management_watches);
    }

    /**
     * Tapping the custom action bar icon opens the managed watch list, expecting a result under
     * REQUEST_CODE_MANAGEMENT_WATCHES.
     */
    @Override
    protected void onClickedActionBarMenuIcon() {
        // 管理対象時計リストへ遷移する.
        startManagementWatchesActivity();
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Result code and data are ignored. Any return from the watch list, including back,
        // refreshes the name and tries to reconnect. REQUEST_CODE_OTHER gets no handling beyond
        // the base class.
        if (aRequestCode == REQUEST_CODE_MANAGEMENT_WATCHES) {
            GattClientService service = getGattClientService();
            if (service != null) {
                // デバイス名を更新する.
                BluetoothDevice device = service.getConnectionDevice();
                if (device != null) {
                    TextView deviceNameView = (TextView) findViewById(R.id.text_device_name);
                    // The name is read again from the service's WatchInfo for the connected
                    // device, so the header matches what the list screen left behind.
                    deviceNameView.setText(service.getWatchInfo(device).getName());
                }
                // 未接続なら自動で再接続する.
                connectIfNeeded(service);
            }
        } else if (aRequestCode == REQUEST_CODE_APP_CONTROL) {
            // アプリ連携設定の表示を更新する.
            updateAppControlName();
        }

    }

    /**
     * 未接続の場合は接続する.<br>
     * WatchInfo.paired==true かつ<br>
     * WatchInfo.advertising==true のときに接続する.<br>
     *
     * @param aService サービス
     */
    private void connectIfNeeded(GattClientService aService) {
        // Only a fully disconnected service starts a connection; CONNECTING and CONNECTED are left
        // alone. The list is scanned in order and the first paired and advertising watch wins: for
        // [A paired not advertising, B paired advertising, C paired advertising], B is connected
        // and C is skipped.
        if (aService.getConnectionState() == ConnectionState.DISCONNECTED) {
            List<WatchInfo> watchInfoList = aService.getAndUpdateWatchInfoList();
            for (WatchInfo watchInfo : watchInfoList) {
                if (watchInfo.isPaired() && watchInfo.isAdvertising()) {
                    aService.connect(watchInfo.getDevice());
                    break;
                }
            }
        }
    }

    /**
     * 接続状態の変化に応じて表示を更新する.
     *
     * @param aDevice 接続状態が変化した機器
     * @param aConnectionState 接続状態
     */
    private void updateLayout(final BluetoothDevice aDevice, final ConnectionState aConnectionState) {
        // All view changes run on the UI thread, which is why both parameters are final for
        // capture by the Runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                GattClientService service = getGattClientService();
                // Without a service the device name and type cannot be looked up, so the layout is
                // left as it was.
                if (service == null) {
                    Log.w(Tag.USER, "updateLayout service is null.");
                    return;
                }

                updateWatchlistButtonOnActionBar();

                boolean isBluetoothEnable = BluetoothAdapter.getDefaultAdapter().isEnabled();
                ConnectionState connectionState = aConnectionState; // ローカル変数の値渡しのためのローカル変数
                // Bluetooth off overrides the reported state, so every CONNECTED and CONNECTING
                // branch below is skipped.
                if (!isBluetoothEnable) {
                    connectionState = ConnectionState.DISCONNECTED;
                }

                // 接続状態によりViewの表示を切り替える.
                findViewById(R.id.image_bluetooth).setVisibility(connectionState == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
                findViewById(R.id.radio_field_strength).setVisibility(
                        connectionState == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);

                // 接続中の場合のみ接続中アイコンを表示する.
                boolean isConnecting = (isBluetoothEnable && connectionState == ConnectionState.CONNECTING);
                findViewById(R.id.progress_device).setVisibility((isConnecting) ? View.VISIBLE : View.GONE);

                // 接続アイコンの表示を更新する.
                ImageView linkDeviceImageView = (ImageView) findViewById(R.id.image_link_device);
                linkDeviceImageView.setVisibility(isBluetoothEnable && !isConnecting ? View.VISIBLE : View.GONE);
                // CONNECTED shows the link icon; any other visible state shows the app icon in the
                // same place.
                linkDeviceImageView.setImageResource(connectionState == ConnectionState.CONNECTED ? R.drawable.icn_link
                        : R.drawable.gshockplus_icon_0512);

                // 未接続以外ではデバイス名を表示する.
                findViewById(R.id.text_device_name).setVisibility(connectionState != ConnectionState.DISCONNECTED ? View.VISIBLE : View.GONE);

                // WATCH MENU空白エリアの表示を更新する.
                findViewById(R.id.space_watch_menu).setVisibility(connectionState == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);

                // アプリ連携ボタンUIを表示する条件を判定する.
                // WATCH MENU空DIVとアプリ連携ボタンの表示を切り替える.
                findViewById(R.id.divider_app_control).setVisibility(View.GONE);
                // Both views are hidden first and shown again only for a connected watch whose
                // type supports app control, so every other case ends hidden.
                findViewById(R.id.layout_app_control).setVisibility(View.GONE);
                if (connectionState == ConnectionState.CONNECTED) {
                    // アプリ連携機能をサポートしている機種かどうか確認する.
                    DeviceType deviceType = service.getWatchInfo(aDevice).getDeviceType();
                    // A null type, such as an unrecognised watch, leaves the app control row
                    // hidden.
                    if (deviceType != null && deviceType.isEnableAppControl()) {
                        // WATCH MENU空DIVとアプリ連携ボタンを表示する.
                        findViewById(R.id.divider_app_control).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_app_control).setVisibility(View.VISIBLE);

                        // アプリ連携ボタンの文字列を更新する.
                        TextView appControlTextView = (TextView) findViewById(R.id.text_app_control);
                        // G'MIXであればG'MIX用の文字列を表示. その他はその他用の文字列を表示.
                        appControlTextView.setText((deviceType == DeviceType.GMIX_GBA_400) ? R.string.app_control_gmix
                                : R.string.app_control_other);
                        // アプリ連携ボタンの連携先アプリ名を更新する.
                        updateAppControlName(deviceType);
                    }
                }

                // 接続状態によりWATCH MENUに関する表示/非表示を切り替える.
                findViewById(R.id.divider_watch_settings).setVisibility(connectionState == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
                // 時計設定ボタンの表示を切り替える.
                findViewById(R.id.layout_watch_settings).setVisibility(connectionState == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
                // WATCH MENUサービス設定DIVの表示を切り替える.
                findViewById(R.id.divider_service_settings).setVisibility(connectionState == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
                // サービス設定ボタンの表示を切り替える.
                findViewById(R.id.layout_service_settings).setVisibility(connectionState == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);

                // デバイス名の表示を更新する.
                if (connectionState != ConnectionState.DISCONNECTED) {
                    // Runs for CONNECTING as well as CONNECTED, matching the visibility set above.
                    TextView deviceNameTextView = (TextView) findViewById(R.id.text_device_name);
                    deviceNameTextView.setText(service.getWatchInfo(aDevice).getName());
                }

                // 接続状態の文字を更新する.
                TextView deviceStateTextView = (TextView) findViewById(R.id.text_device_state);
                // Green-style colour and bold only for CONNECTED; every other state uses the
                // normal state colour and plain weight.
                deviceStateTextView.setTextColor(getResources().getColor(
                        connectionState == ConnectionState.CONNECTED ? R.color.text_ok : R.color.text_device_state));
                deviceStateTextView.setTypeface(connectionState == ConnectionState.CONNECTED ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // The text states match the three connection states, while Bluetooth off shows a
                // prompt to switch it on instead of any of them.
                if (isBluetoothEnable) {
                    deviceStateTextView
                            .setText(connectionState == ConnectionState.CONNECTED ? R.string.connected
                                    : connectionState == ConnectionState.CONNECTING ? R.string.connecting : R.string.lib_waiting_for_connection);
                } else {
                    // Bluetooth : OFF
                    deviceStateTextView.setText(R.string.bluetooth_on);
                }
            }
        });
    }

    /**
     * アプリ連携のアプリ名の表示を更新する.
     */
    private void updateAppControlName() {
        GattClientService service = getGattClientService();
        if (service != null) {
            // The type comes from the service's current connection, not from a callback argument,
            // so this can run from onStart and preference changes.
            DeviceType deviceType = service.getConnectionDeviceType();
            if (deviceType != null) {
                updateAppControlName(deviceType);
            }
        }
    }

    /**
     * アプリ連携のアプリ名の表示を更新する.
     *
     * @param aDeviceType 機種
     */
    private void updateAppControlName(DeviceType aDeviceType) {
        String appControlName = null;
        // Type B watches always show a fixed app name; the saved preference is not read for them.
        if (aDeviceType == DeviceType.GSHOCK_TYPE_B_2KEY || aDeviceType == DeviceType.GSHOCK_TYPE_B_3KEY) {
            // G-SHOCKタイプBの場合は、固定のアプリ名を設定する.
            appControlName = getString(R.string.gatt_name_of_application);
        } else {
            // 保存済みの連携先アプリ名を取得する.
            appControlName = GshockplusPrefs.getAppControlName(this);
            // 未設定、または"G'MIX"が設定されており、かつG'MIXアプリがない場合はOFFと表示する.
            if (appControlName == null) {
                appControlName = getString(R.string.app_control_off);
            } else if ("G'MIX".equals(appControlName) && !GMix.isInstalledApplication(this)) {
                appControlName = getString(R.string.app_control_off);
            }
        }

        TextView appControlNameTextView = (TextView) findViewById(R.id.text_app_control_name);
        appControlNameTextView.setText(appControlName);
    }

    /**
     * Maps each confirmation dialog's number to its action; other numbers are ignored.
     */
    @Override
    public void onClickPositiveButton(int aDialogNumber) {
        if (aDialogNumber == DIALOG_NUMBER_HELP) {
            goToHelpSite(); // ヘルプサイトへ移動する.
        } else if (aDialogNumber == DIALOG_NUMBER_GSHOCK_SITE) {
            goToGshockSite(); // G-SHOCKのサイトへ移動する.
        } else if (aDialogNumber == DIALOG_NUMBER_INSTALL_GMIX_APP) {
            // The install prompt's positive button opens the G'MIX download site through the base
            // class helper.
            startExMusicAppDownloadSiteActivity();
        }
    }

    @Override
    public void onDismiss(int aDialogNumber) {
        // G'MIXアプリ インストールダイアログを閉じたときは、アプリ連携設定画面を表示する.
        if (aDialogNumber == DIALOG_NUMBER_INSTALL_GMIX_APP) {
            startAppControlActivity();
        }
    }

    /**
     * 管理対象時計リスト画面に遷移する.
     */
    private void startManagementWatchesActivity() {
        Log.d(Tag.USER, "startManagementWatchesActivity");
        Intent intent = new Intent(this, ManagementWatchesActivity.class);
        // The request code makes onActivityResult refresh the device name and try a reconnect on
        // return.
        startActivityForResultUnMultiple(intent, REQUEST_CODE_MANAGEMENT_WATCHES);
        // 画面遷移アニメーションを設定する.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    /**
     * アプリ連携設定画面に遷移する.
     */
    private void startAppControlActivity() {
        Log.d(Tag.USER, "startAppControlActivity");
        Intent intent = new Intent(this, AppControlActivity.class);
        // Returning under this code refreshes the linked-app name in onActivityResult.
        startActivityForResultUnMultiple(intent, REQUEST_CODE_APP_CONTROL);
    }

    /**
     * 時計設定画面に遷移する.
     */
    private void startWatchSettingsActivity() {
        Log.d(Tag.USER, "startWatchSettingsActivity");
        Intent intent = new Intent(this, WatchSettingsActivity.class);
        // No result is requested; changes from this screen are not reread here on return.
        startActivityUnMultiple(intent);
    }

    /**
     * サービス設定画面に遷移する.
     */
    private void startServiceSettingsActivity() {
        Log.d(Tag.USER, "startServiceSettingsActivity");
        Intent intent = new Intent(this, ServiceSettingsActivity.class);
        startActivityUnMultiple(intent);
    }

    /**
     * ヘルプサイトに遷移する.<br>
     */
    private void goToHelpSite() {
        Log.d(Tag.USER, "goToHelpSite");

        // リソースを読み込む.
        Uri uri = Uri.parse(getResources().getString(R.string.uri_help_site));

        // 処理結果通知を求めないためstartActivityUnMultipleを呼び出す.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The help page opens in whatever app handles ACTION_VIEW for the resource URI.
        startActivityUnMultiple(intent);

    }

    /**
     * G-SHOCKのサイトに遷移する.<br>
     */
    private void goToGshockSite() {
        Log.d(Tag.USER, "goToGshockSite");

        // リソースを読み込む.
        Uri uri = Uri.parse(getResources().getString(R.string.uri_gshock_site));

        // 処理結果通知を求めないためstartActivityUnMultipleを呼び出す.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Same pattern as goToHelpSite, with the G-SHOCK site URI resource.
        startActivityUnMultiple(intent);

    }

    /**
     * ABOUT画面に遷移する.
     */
    private void startAboutActivity() {
        Log.d(Tag.USER, "startAboutActivity");

        Intent intent = new Intent(this, AboutActivity.class);
        // No result is requested because nothing on this screen depends on the about page.
        startActivityUnMultiple(intent);
    }

    /**
     * ヘルプ画面に遷移する.
     */
    public void startHelpActivity() {
        Log.d(Tag.USER, "startHelpActivity");
        Intent intent = new Intent(this, HelpTopActivity.class);
        // REQUEST_CODE_OTHER has no branch in onActivityResult, so the return only reaches the
        // base class.
        startActivityForResultUnMultiple(intent, REQUEST_CODE_OTHER);

    }

}
