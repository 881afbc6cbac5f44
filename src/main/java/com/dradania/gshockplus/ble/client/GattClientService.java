/*
 * Keeps at most one GATT connection to a watch and runs everything that lives on it. A connection
 * starts in connect() or when a pending auto connection from the scan connector comes up;
 * connection and discovery callbacks are posted to the service thread, discovery builds the
 * Remote* clients and servers and runs BleConfiguration, and onFinishedConfiguration saves the
 * watch, tells every server and marks the state CONNECTED. closeConnection undoes all of it and
 * restarts scanning through updateScanMode. Connection fields are guarded by mLock, and each
 * callback is compared with mGatt so that one from an older BluetoothGatt is dropped. Named tasks
 * run on a separate schedule thread under a timed wake lock.
 */
package com.dradania.gshockplus.ble.client;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import com.dradania.gshockplus.analytics.AnalyticsServer;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.gshockplus.ble.server.GattServerService;
import com.dradania.gshockplus.calendar.CalendarServer;
import com.dradania.gshockplus.call.IncomingCallServer;
import com.dradania.gshockplus.docomo.DocomoMailServer;
import com.dradania.gshockplus.email.MailServer;
import com.dradania.gshockplus.gts.GTSClock;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.kddi.AuMailServer;
import com.dradania.gshockplus.location.LocationSettings;
import com.dradania.gshockplus.phonefinder.PhoneFinderServer;
import com.dradania.gshockplus.sms.SmsServer;
import com.dradania.gshockplus.sns.FacebookAlertServer;
import com.dradania.gshockplus.sns.TwitterAlertServer;
import com.dradania.gshockplus.softbank.SoftBankMailServer;
import com.dradania.gshockplus.speed.SpeedServer;
import com.dradania.gshockplus.timeadjustment.TimeAdjustmentServer;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 時計との接続を管理するサービス。<br>
 * Scans for watches, keeps one connection at a time through {@link BluetoothGattWrapper}, creates
 * the Remote* clients on the discovered services, runs the {@link IGshockplusServer} parts of the
 * connection and hands the intents sent to it to the part that owns them.
 */
public class GattClientService extends Service {

    /** 接続状態 */
    public enum ConnectionState {
        /**
         * The state whenever mGatt is null; closeConnection always ends in it.
         */
        DISCONNECTED,
        /**
         * Set by startConnection and kept through service discovery and the whole BleConfiguration
         * run.
         */
        CONNECTING,
        /**
         * Set only by onFinishedConfiguration, after every server has been told that the
         * configuration finished.
         */
        CONNECTED,
    }

    /**
     * 接続の種類。時計のアドバタイズで決まる: Immediate Alert Service (0x1802) を
     * アドバタイズしている時計は電話を探している (FINDME)。
     */
    public enum ConnectType {
        /**
         * Used when the WatchInfo of the device gives no connect type.
         */
        NORMAL,
        /**
         * Comes from a scan record that lists 0x1802, or from a configuration that ends with
         * SUCCESS_FINDME.
         */
        FINDME,
    }

    /** 画面がバインドするためのBinder */
    public class LocalBinder extends Binder {
        /**
         * A local binder: a screen in the same process gets this service object directly and calls
         * its methods.
         */
        public GattClientService getService() {
            return GattClientService.this;
        }
    }

    /**
     * START_SCAN and RESTART_SCAN are handled the same way in onStartCommand: both just restart
     * the scan if needed.
     */
    private static final String ACTION_START_SCAN = "com.dradania.gshockplus.intent.action.START_SCAN";
    private static final String ACTION_RESTART_SCAN = "com.dradania.gshockplus.intent.action.RESTART_SCAN";
    private static final String ACTION_REQUEST_MANUAL_MAIL_CHECK = "com.dradania.gshockplus.intent.action.REQUEST_MANUAL_MAIL_CHECK";
    private static final String ACTION_REQUEST_NOTIFICATION_DOCOMO_MAIL = "com.dradania.gshockplus.intent.action.REQUEST_NOTIFICATION_DOCOMO_MAIL";
    private static final String ACTION_REQUEST_NOTIFICATION_AU_MAIL = "com.dradania.gshockplus.intent.action.REQUEST_NOTIFICATION_AU_MAIL";
    private static final String ACTION_GTS_COMMAND = "com.dradania.gshockplus.intent.action.GTS_COMMAND";

    /** スケジュールしたタスクの実行中に保持するWake Lockの上限 [msec] */
    private static final long WAKE_LOCK_TIMEOUT = 10 * 1000;
    /** 接続中にRSSIを読む間隔 [msec] */
    private static final long READ_REMOTE_RSSI_INTERVAL = 5 * 1000;
    /** RSSIの履歴数。値がない所は -100 */
    private static final int RSSI_HISTORY_SIZE = 4;
    /**
     * Fills every history slot at the start of each connection, so slots without a reading yet
     * hold -100.
     */
    private static final int RSSI_NONE = -100;
    /** アドバタイズの16bit Service UUIDリスト (incomplete / complete) */
    private static final int AD_TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int AD_TYPE_UUID16_COMPLETE = 0x03;
    private static final int UUID16_IMMEDIATE_ALERT_SERVICE = 0x1802;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Held by every step that reads or changes the connection fields below, so that connect,
     * discovery, configuration end and close never interleave.
     */
    private final Object mLock = new Object();
    /**
     * Copy-on-write lists let a listener be added or removed while another thread is notifying.
     */
    private final List<IOnConnectionStateChangeListener> mOnConnectionStateChangeListeners =
            new CopyOnWriteArrayList<IOnConnectionStateChangeListener>();
    private final List<IOnRemoteRssiChangedListener> mOnRemoteRssiChangedListeners =
            new CopyOnWriteArrayList<IOnRemoteRssiChangedListener>();
    /**
     * Maps a task name to its current runner. A runner still queued after being replaced or
     * cancelled finds it is no longer the mapped one and does nothing. Guarded by its own monitor.
     */
    private final Map<String, Runnable> mTasks = new HashMap<String, Runnable>();
    /**
     * One WatchInfo per device, in the order devices were first cached, so screens and the
     * configuration share the same instance. Guarded by its own monitor.
     */
    private final Map<BluetoothDevice, WatchInfo> mWatchInfoMap = new LinkedHashMap<BluetoothDevice, WatchInfo>();
    /**
     * Filled by openRemoteServices and emptied in closeConnection; GATT callbacks iterate it on
     * their own thread, hence the copy-on-write list.
     */
    private final List<RemoteGattServiceBase> mRemoteServices = new CopyOnWriteArrayList<RemoteGattServiceBase>();
    /**
     * Every server of the current connection; each is closed and the list emptied in
     * closeConnection.
     */
    private final List<IGshockplusServer> mServers = new CopyOnWriteArrayList<IGshockplusServer>();
    private final RemoteValueCache mRemoteValueCache = new RemoteValueCache();
    /**
     * Newest reading first; guarded by its own monitor because readings arrive on the GATT
     * callback thread.
     */
    private final int[] mRssiHistory = new int[RSSI_HISTORY_SIZE];

    /** メインスレッド、接続処理スレッド、スケジュール実行スレッド */
    private Handler mHandler;
    /**
     * Connection changes, discovery results, configuration end and several servers run here one at
     * a time.
     */
    private HandlerThread mServiceThread;
    private Handler mServiceHandler;
    /**
     * Runs the tasks given to schedule(), apart from the connection work.
     */
    private HandlerThread mScheduleThread;
    private Handler mScheduleHandler;
    /**
     * Not reference counted: one release frees it however many times it was acquired.
     */
    private PowerManager.WakeLock mWakeLock;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Picked once in onCreate from the auto-connect preference, so a change of that preference
     * takes effect only when the service is created again.
     */
    private ScanConnectorBase mScanConnector;
    private LocationSettings mLocationSettings;
    private GattServerService mGattServerService;
    private AnalyticsServer mAnalyticsServer;
    private SpeedServer mSpeedServer;
    private GTSClock mGTSClock;

    /**
     * While false, a pending auto connection that comes up is not taken over but cancelled in
     * onGattConnected.
     */
    private volatile boolean mEnabledAutoConnection = true;
    /** Bluetoothが有効になってから最初の接続か */
    private volatile boolean mIsFirstConnectOnBluetoothChanged = false;

    // 接続 (mLockで保護)
    private volatile ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
    /**
     * Non-null from startConnection until closeConnection; volatile so getters can read it without
     * mLock.
     */
    private volatile BluetoothDevice mConnectionDevice = null;
    private volatile BluetoothGattWrapper mBluetoothGatt = null;
    /**
     * The raw handle that callbacks are compared against; a callback for any other BluetoothGatt
     * belongs to a pending or closed connection.
     */
    private BluetoothGatt mGatt = null;
    /**
     * Copied from the WatchInfo when the connection starts and passed to BleConfiguration.
     */
    private ConnectType mConnectType = ConnectType.NORMAL;
    /**
     * Non-null only while a configuration runs; it also keeps a second discovery result from
     * starting another configuration.
     */
    private BleConfiguration mBleConfiguration = null;

    // 接続中の時計のサービス
    private volatile RemoteLinkLossService mLinkLossService;
    /**
     * Each client is null while disconnected and also when the connected watch lacks that service,
     * so callers must check.
     */
    private volatile RemoteImmediateAlertService mImmediateAlertService;
    private volatile RemoteCasioImmediateAlertService mCasioImmediateAlertService;
    private volatile RemoteCasioCurrentTimeService mCasioCurrentTimeService;
    private volatile RemoteCasioPhoneAlertStatusService mCasioPhoneAlertStatusService;
    private volatile RemoteCasioAlertNotificationService mCasioAlertNotificationService;
    private volatile RemoteCasioVirtualServerService mCasioVirtualServerService;
    private volatile RemoteMoreAlertNotificationService mMoreAlertNotificationService;
    private volatile RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    // 接続中に動作するサーバー
    private volatile BleConfigurationServer mBleConfigurationServer;
    private volatile ConvoyDataReceiveServer mConvoyDataReceiveServer;
    private volatile InhibitServiceDiscoveryServer mInhibitServiceDiscoveryServer;
    private volatile ExtendConnectingServer mExtendConnectingServer;
    private volatile AppControlServer mAppControlServer;
    private volatile MailServer mMailServer;
    private volatile CalendarServer mCalendarServer;
    private volatile DocomoMailServer mDocomoMailServer;
    private volatile AuMailServer mAuMailServer;
    private volatile SoftBankMailServer mSoftBankMailServer;

    /** カレンダー通知の設定の変更を、接続中のカレンダーのサーバーに接続処理スレッドで渡す */
    private final SharedPreferences.OnSharedPreferenceChangeListener mCalendarSettingListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Only the calendar notification key matters; other preference changes are ignored.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences aPreferences, String aKey) {
            if ("calendar_notification".equals(aKey)) {
                // Posted to the service thread and checked under mLock because closeConnection may
                // null mCalendarServer at the same time.
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mLock) {
                            if (mCalendarServer != null) {
                                mCalendarServer.onCalendarNotificationChanged();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * サービスを開始してバインドする。画面が閉じてもサービスは時計との接続を保つ。
     */
    public static boolean bindService(Context aContext, ServiceConnection aConnection) {
        // Started before binding so the service keeps running after every screen unbinds.
        final Intent intent = new Intent(aContext, GattClientService.class);
        aContext.startService(intent);
        return aContext.bindService(intent, aConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Bluetoothが有効、または有効になる途中ならtrue。
     */
    public static boolean isBluetoothEnabled(Context aContext) {
        final BluetoothAdapter adapter = GshockplusUtil.getBluetoothAdapter(aContext);
        // A missing adapter counts as off.
        final int state = (adapter == null) ? BluetoothAdapter.STATE_OFF : adapter.getState();
        // TURNING_ON counts as enabled, so a caller does not wait for the switch to finish.
        return state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Log.Tag.BLUETOOTH, "onCreate() GattClientService");

        // Main-thread handler, used for the delayed GATT server opening and WatchInfo advertise
        // updates.
        mHandler = new Handler(getMainLooper());
        mServiceThread = new HandlerThread("gatt-client-service");
        mServiceThread.start();
        mServiceHandler = new Handler(mServiceThread.getLooper());
        mScheduleThread = new HandlerThread("gatt-client-schedule");
        mScheduleThread.start();
        mScheduleHandler = new Handler(mScheduleThread.getLooper());
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // One partial wake lock shared by all scheduled task runs; see schedule().
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GattClientService.class.getSimpleName());
        mWakeLock.setReferenceCounted(false);
        mBluetoothAdapter = GshockplusUtil.getBluetoothAdapter(this);

        // 接続に依らず動作する部品
        mAnalyticsServer = new AnalyticsServer(this);
        mSpeedServer = new SpeedServer(this);
        mGTSClock = new GTSClock(this);
        // Registered like any screen listener, so the clock sees every connection change until
        // onDestroy removes it.
        addOnConnectionStateChangeListener(mGTSClock);
        if (GshockplusPrefs.isGlobalTimeSyncEnabled(this)) {
            mGTSClock.setGlobalTimeSyncEnabled(true);
        }
        // The app's own GATT server is opened after the configured delay.
        mGattServerService = new GattServerService(this);
        // The GATT server is opened on the main thread after the configured delay; onDestroy
        // removes the task if it has not run.
        mHandler.postDelayed(mOpenGattServerTask, getConfig().mOpenGattServerDelay);

        // The pending auto connections of AutoScanConnector report to the same callback.
        if (GshockplusPrefs.isUseAutoConnect(this)) {
            // The auto connector gets mGattCallback too, so its connections report through the
            // same callback and reach onGattConnected with a gatt other than mGatt.
            mScanConnector = new AutoScanConnector(this, mScanCallback, mServiceHandler, mGattCallback);
        } else {
            mScanConnector = new ManualScanConnector(this, mScanCallback, mServiceHandler);
        }
        // Only on platforms where a BLE scan needs location settings is the location state
        // watched.
        if (GshockplusUtil.isNeedLocationSettingsForScan()) {
            mLocationSettings = new LocationSettings(this);
            mLocationSettings.addListener(new LocationSettings.IOnStateChangeListener() {
                @Override
                public void onSettingsStateChange(boolean aIsEnabled) {
                    // スキャンは位置情報が有効な時だけ結果を返すので、有効になったら再開する
                    if (aIsEnabled) {
                        mScanConnector.restartScanIfNeeded();
                    }
                }
            });
        }
        // Both receivers live as long as the service and are unregistered first in onDestroy.
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mBondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // Loads the registered watches into the cache before scanning starts, so scan results
        // update those same instances.
        getAndUpdateWatchInfoList();
        // Starts scanning and reconnecting right away when Bluetooth is already on.
        updateScanMode();
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        // A null intent is treated as having no action.
        final String action = (aIntent == null) ? null : aIntent.getAction();
        Log.d(Log.Tag.USER, "onStartCommand() action=" + action);

        if (ACTION_START_SCAN.equals(action) || ACTION_RESTART_SCAN.equals(action)) {
            mScanConnector.restartScanIfNeeded();
        } else if (ACTION_REQUEST_MANUAL_MAIL_CHECK.equals(action)) {
            // Read once into a local because closeConnection may null the field between the check
            // and the call; mail actions are dropped while disconnected.
            final MailServer server = mMailServer;
            if (server != null) {
                server.requestManualMailCheck();
            }
        } else if (ACTION_REQUEST_NOTIFICATION_DOCOMO_MAIL.equals(action)) {
            final DocomoMailServer server = mDocomoMailServer;
            if (server != null) {
                server.onNewMailReceive(aIntent);
            }
        } else if (ACTION_REQUEST_NOTIFICATION_AU_MAIL.equals(action)) {
            final AuMailServer server = mAuMailServer;
            if (server != null) {
                server.onNewMailReceive(aIntent);
            }
        } else if (GMix.ACTION_WRITE_MUSIC_TITLE.equals(action)) {
            writeMusicTitle(aIntent);
        } else if (ACTION_GTS_COMMAND.equals(action)) {
            // The clock gets the current state and decides itself what to do while disconnected.
            mGTSClock.onCommand(aIntent, mConnectionState);
        } else if (AppControlServer.getActionRegisterAppControl(this).equals(action)) {
            AppControlServer.onReceiveActionRegisterAppControl(this, aIntent);
        }
        // STOP_SCAN, GMIX and GMIX_CTRL_EVENT are this app's own outgoing broadcasts; no part
        // here acts on them.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(Log.Tag.BLUETOOTH, "onDestroy() GattClientService");
        // Receivers go first so no Bluetooth or bond broadcast arrives while the rest is torn
        // down.
        unregisterReceiver(mBluetoothStateReceiver);
        unregisterReceiver(mBondStateReceiver);
        mHandler.removeCallbacks(mOpenGattServerTask);
        mGattServerService.onDestroy();
        // Closed before the scan is stopped: closeConnection calls updateScanMode, which could
        // turn scanning back on if Bluetooth is enabled.
        closeConnection(BluetoothGatt.GATT_SUCCESS);
        mScanConnector.setMode(ScanConnectorBase.Mode.STOP);
        if (mLocationSettings != null) {
            mLocationSettings.close();
        }
        mGTSClock.setGlobalTimeSyncEnabled(false);
        removeOnConnectionStateChangeListener(mGTSClock);
        mSpeedServer.close();
        mAnalyticsServer.close();
        // Cleared under the task lock, so a runner about to re-post itself finds its name gone and
        // stops.
        synchronized (mTasks) {
            mTasks.clear();
            mScheduleHandler.removeCallbacksAndMessages(null);
        }
        // quitSafely lets messages already due finish before the threads end.
        mServiceThread.quitSafely();
        mScheduleThread.quitSafely();
        releaseWakeLock();
        super.onDestroy();
    }

    /*
     * 接続
     */

    /**
     * 時計に接続する。切断中でなければ何もしない。
     */
    public void connect(BluetoothDevice aDevice) {
        // Ignored unless fully disconnected with an enabled adapter, so a second call during
        // CONNECTING does nothing.
        synchronized (mLock) {
            if (mConnectionState != ConnectionState.DISCONNECTED
                    || !isBluetoothAdapterEnabled(mBluetoothAdapter)) {
                Log.d(Log.Tag.BLUETOOTH, "connect() ignored. state=" + mConnectionState);
                return;
            }
            Log.d(Log.Tag.BLUETOOTH, "connect() device=" + aDevice);
            // A pending auto connection for this device is reused; only without one is a direct
            // connection (autoConnect false) opened.
            BluetoothGatt gatt = mScanConnector.getNewConnection(aDevice);
            if (gatt == null) {
                gatt = aDevice.connectGatt(this, false, mGattCallback);
            }
            // connectGatt can return null, in which case nothing changes and the state stays
            // DISCONNECTED.
            if (gatt != null) {
                startConnection(gatt);
            }
        }
    }

    /**
     * ユーザー操作で切断する。コールバックを待たずに切断状態になる。
     */
    public void disconnectCompatible() {
        synchronized (mLock) {
            if (mGatt != null) {
                // Set before closeConnection, so the flag is in place when the disconnect is
                // recorded.
                mAnalyticsServer.setDisconnectedFromUser();
                closeConnection(BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * フレームワークで接続中の時計から、このアプリの接続と自動接続の待ちをすべて外す。
     * Android has no call that drops another app's GATT client.
     */
    public void disconnectAllApps() {
        // Each watch held by the platform loses its pending auto reconnect here, so it is not
        // picked up again after this app's own connection closes.
        for (BluetoothDevice device : getConnectedDeicesOnFW()) {
            mScanConnector.cancelReconnect(device);
        }
        disconnectCompatible();
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * @return 接続中または接続処理中のデバイス。切断中はnull
     */
    public BluetoothDevice getConnectionDevice() {
        return mConnectionDevice;
    }

    public DeviceType getConnectionDeviceType() {
        // Read once so a concurrent close cannot null it between check and use; getWatchInfo never
        // returns null, but the device type may be.
        final BluetoothDevice device = mConnectionDevice;
        return (device == null) ? null : getWatchInfo(device).getDeviceType();
    }

    public BluetoothGattWrapper getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public boolean hasService(GattUuid aServiceUuid) {
        final BluetoothGattWrapper gatt = mBluetoothGatt;
        // False while disconnected or when discovery did not report the service.
        return gatt != null && gatt.getService(aServiceUuid.getUuid()) != null;
    }

    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }

    public boolean isEnabledAutoConnection() {
        return mEnabledAutoConnection;
    }

    /**
     * 自動接続の有効・無効を設定する。有効に戻した時は再接続を仕掛け直す。
     */
    public void setEnabledAutoConnection(boolean aEnabled) {
        // True only on a change from disabled to enabled.
        final boolean changed = !mEnabledAutoConnection && aEnabled;
        mEnabledAutoConnection = aEnabled;
        // Setting the current mode again re-arms the reconnect; nothing is done while connected or
        // with the scan stopped.
        if (changed && mConnectionState == ConnectionState.DISCONNECTED
                && mScanConnector.getMode() != ScanConnectorBase.Mode.STOP) {
            mScanConnector.setMode(mScanConnector.getMode());
        }
    }

    public boolean isEnabledDeviceName(String aDeviceName) {
        if (aDeviceName != null) {
            // Only the name is lowercased, so filter entries match only if they are lower case
            // themselves; a null name never matches.
            final String name = GshockplusUtil.toLowerCase(aDeviceName);
            for (String filter : getConfig().mEnableDeviceNameFilter) {
                if (name.startsWith(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isBluetoothAdapterEnabled(BluetoothAdapter aAdapter) {
        return aAdapter != null && aAdapter.isEnabled();
    }

    /**
     * @return フレームワークでGATT接続している時計(デバイス名がフィルタを通るもの)
     */
    public List<BluetoothDevice> getConnectedDeicesOnFW() {
        final List<BluetoothDevice> ret = new ArrayList<BluetoothDevice>();
        // Empty while the adapter is off.
        if (isBluetoothAdapterEnabled(mBluetoothAdapter)) {
            final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // Lists GATT connections of the whole platform, not just this app's, filtered to watch
            // names.
            for (BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT)) {
                if (isEnabledDeviceName(device.getName())) {
                    ret.add(device);
                }
            }
        }
        return ret;
    }

    public boolean isConnectedOnFW(BluetoothDevice aDevice) {
        return getConnectedDeicesOnFW().contains(aDevice);
    }

    /**
     * このアプリ以外の接続で時計がつながっているか。
     */
    public boolean isConnectOtherApp() {
        final BluetoothDevice connectionDevice = mConnectionDevice;
        for (BluetoothDevice device : getConnectedDeicesOnFW()) {
            // Any filtered connection other than this app's device counts; while disconnected the
            // device is null, so every connected watch counts.
            if (!device.equals(connectionDevice)) {
                return true;
            }
        }
        return false;
    }

    public LocationSettings getLocationSettings() {
        return mLocationSettings;
    }

    /**
     * 時計がKey CommanderのName of Applicationを読んだ。時計が操作されているので接続を延ばす。
     */
    public void onReadNameOfApplication() {
        // Does nothing unless connected to a device type that enables the extend-connecting
        // server.
        final ExtendConnectingServer server = mExtendConnectingServer;
        if (server != null) {
            server.requestExtention();
        }
    }

    /*
     * 時計情報
     */

    /**
     * @return キャッシュしている時計情報。なければ未登録の時計情報を作る
     */
    public WatchInfo getWatchInfo(BluetoothDevice aDevice) {
        synchronized (mWatchInfoMap) {
            WatchInfo info = mWatchInfoMap.get(aDevice);
            // An unknown device gets an unregistered WatchInfo that stays cached, so later calls
            // return the same instance and advertise updates reach the listener.
            if (info == null) {
                info = new WatchInfo(aDevice);
                info.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mHandler);
                mWatchInfoMap.put(aDevice, info);
            }
            return info;
        }
    }

    /**
     * DBの登録済み時計を読み込み直し、登録済み・アドバタイズ中・接続中の時計情報を返す。
     */
    public List<WatchInfo> getAndUpdateWatchInfoList() {
        // The DB is read outside the cache lock.
        final List<WatchInfo> pairedList = getDBHelper().getPairedWatchInfoList();
        final List<WatchInfo> ret = new ArrayList<WatchInfo>();
        synchronized (mWatchInfoMap) {
            for (WatchInfo paired : pairedList) {
                final WatchInfo before = mWatchInfoMap.get(paired.getDevice());
                // A cached paired instance is kept, since screens and the configuration hold it.
                if (before == null || !before.isPaired()) {
                    paired.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mHandler);
                    if (before != null) {
                        before.setOnUpdateAdvertiseStateListener(null, null);
                        paired.setAdvertiseTime(before);
                    }
                    mWatchInfoMap.put(paired.getDevice(), paired);
                }
            }
            final BluetoothDevice connectionDevice = mConnectionDevice;
            for (WatchInfo info : mWatchInfoMap.values()) {
                // Unregistered watches that stopped advertising stay cached but are left out,
                // unless they are the current connection.
                if (info.isPaired() || info.isAdvertising() || info.getDevice().equals(connectionDevice)) {
                    ret.add(info);
                }
            }
        }
        return ret;
    }

    /**
     * 時計情報をDBに保存する(未登録ならここで登録される)。
     */
    public void saveWatchInfo(WatchInfo aWatchInfo) {
        // Written to the DB first, then cached under the device, replacing any other instance for
        // it.
        getDBHelper().insertOrUpdatePairedWatchInfo(aWatchInfo);
        synchronized (mWatchInfoMap) {
            mWatchInfoMap.put(aWatchInfo.getDevice(), aWatchInfo);
        }
    }

    /**
     * 時計の登録を削除する。次の取得では未登録の時計情報になる。
     */
    public void deleteWatchInfo(WatchInfo aWatchInfo) {
        getDBHelper().deletePairedWatch(aWatchInfo);
        // Detached so the old instance no longer reports advertise changes if a screen still holds
        // it.
        aWatchInfo.setOnUpdateAdvertiseStateListener(null, null);
        synchronized (mWatchInfoMap) {
            mWatchInfoMap.remove(aWatchInfo.getDevice());
        }
        // Any pending auto reconnect to the deleted watch is dropped as well.
        mScanConnector.cancelReconnect(aWatchInfo.getDevice());
    }

    /*
     * リスナー
     */

    public void addOnConnectionStateChangeListener(IOnConnectionStateChangeListener aListener) {
        mOnConnectionStateChangeListeners.add(aListener);
    }

    public void removeOnConnectionStateChangeListener(IOnConnectionStateChangeListener aListener) {
        mOnConnectionStateChangeListeners.remove(aListener);
    }

    public void addOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener aListener) {
        mOnRemoteRssiChangedListeners.add(aListener);
    }

    public void removeOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener aListener) {
        mOnRemoteRssiChangedListeners.remove(aListener);
    }

    /*
     * スケジュール
     */

    /**
     * 名前付きで一度だけ実行する。同じ名前のタスクは置き換える。
     */
    public void schedule(String aName, Runnable aTask, long aDelay) {
        schedule(aName, aTask, aDelay, 0);
    }

    /**
     * 名前付きで繰り返し実行する (aPeriod が0以下なら一度だけ)。同じ名前のタスクは置き換える。
     * Each run holds the wake lock until releaseWakeLock() or the timeout.
     */
    public void schedule(final String aName, final Runnable aTask, long aDelay, final long aPeriod) {
        // For example schedule("x", t, 5000, 5000) runs t at 5 s, 10 s, 15 s until cancelled; with
        // a period of 0 the name is removed before the single run.
        final Runnable runner = new Runnable() {
            @Override
            public void run() {
                synchronized (mTasks) {
                    // A runner dequeued after cancel or replacement is no longer the mapped one
                    // and returns without running the task.
                    if (mTasks.get(aName) != this) {
                        return;
                    }
                    if (aPeriod > 0) {
                        // Re-posted before the task runs, so the period counts from the start of
                        // each run and a slow task does not shift the next one.
                        mScheduleHandler.postDelayed(this, aPeriod);
                    } else {
                        mTasks.remove(aName);
                    }
                }
                // Acquired outside the task lock; the task or a later releaseWakeLock() frees it,
                // otherwise the 10 s timeout does.
                mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
                aTask.run();
            }
        };
        synchronized (mTasks) {
            // An older task of the same name is removed first, so at most one runner per name is
            // queued.
            cancel(aName);
            mTasks.put(aName, runner);
            mScheduleHandler.postDelayed(runner, aDelay);
        }
    }

    public void cancel(String aName) {
        synchronized (mTasks) {
            final Runnable runner = mTasks.remove(aName);
            if (runner != null) {
                // Only the queued runner is removed; a run already in progress finishes.
                mScheduleHandler.removeCallbacks(runner);
            }
        }
    }

    public boolean hasTask(String aName) {
        synchronized (mTasks) {
            return mTasks.containsKey(aName);
        }
    }

    public void releaseWakeLock() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /*
     * 部品の取得 (接続していない時はnull)
     */

    public RemoteLinkLossService getLinkLossService() {
        return mLinkLossService;
    }

    public RemoteImmediateAlertService getImmediateAlertService() {
        return mImmediateAlertService;
    }

    public RemoteCasioImmediateAlertService getCasioImmediateAlertService() {
        return mCasioImmediateAlertService;
    }

    public RemoteCasioCurrentTimeService getCasioCurrentTimeService() {
        return mCasioCurrentTimeService;
    }

    public RemoteCasioPhoneAlertStatusService getCasioPhoneAlertStatusService() {
        return mCasioPhoneAlertStatusService;
    }

    public RemoteCasioAlertNotificationService getCasioAlertNotificationService() {
        return mCasioAlertNotificationService;
    }

    public RemoteCasioVirtualServerService getCasioVirtualServerService() {
        return mCasioVirtualServerService;
    }

    public RemoteMoreAlertNotificationService getMoreAlertNotificationService() {
        return mMoreAlertNotificationService;
    }

    public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
        return mCasioWatchFeaturesService;
    }

    public BleConfigurationServer getBleConfigurationServer() {
        return mBleConfigurationServer;
    }

    public ConvoyDataReceiveServer getConvoyDataReceiveServer() {
        return mConvoyDataReceiveServer;
    }

    public InhibitServiceDiscoveryServer getInhibitServiceDiscoveryServer() {
        return mInhibitServiceDiscoveryServer;
    }

    public AppControlServer getAppControlServer() {
        return mAppControlServer;
    }

    public MailServer getMailServer() {
        return mMailServer;
    }

    public DocomoMailServer getDocomoMailServer() {
        return mDocomoMailServer;
    }

    public AuMailServer getAuMailServer() {
        return mAuMailServer;
    }

    public SoftBankMailServer getSoftBankMailServer() {
        return mSoftBankMailServer;
    }

    /** 接続に依らず存在する */
    public AnalyticsServer getAnalyticsServer() {
        return mAnalyticsServer;
    }

    /** 接続に依らず存在する */
    public SpeedServer getSpeedServer() {
        return mSpeedServer;
    }

    public GattServerService getGattServerService() {
        return mGattServerService;
    }

    /*
     * 内部処理
     */

    private GshockplusDBHelper getDBHelper() {
        return ((GshockplusApplicationBase) getApplication()).getDBHelper();
    }

    private GshockplusConfig getConfig() {
        return ((GshockplusApplicationBase) getApplication()).getConfig();
    }

    /**
     * 切断中でBluetoothが有効ならスキャンと再接続、それ以外は停止。
     */
    private void updateScanMode() {
        // Scanning and reconnecting happen only while disconnected with Bluetooth on; any
        // connection or a disabled adapter stops it.
        final ScanConnectorBase.Mode mode =
                (mConnectionState == ConnectionState.DISCONNECTED && isBluetoothAdapterEnabled(mBluetoothAdapter))
                        ? ScanConnectorBase.Mode.SCAN_AND_RECONNECT : ScanConnectorBase.Mode.STOP;
        // The mode is set only when it changes, so repeated calls do not restart a running scan.
        if (mScanConnector.getMode() != mode) {
            mScanConnector.setMode(mode);
        }
    }

    private void notifyOnConnectionStateChange(BluetoothDevice aDevice, int aStatus,
            ConnectionState aState, int aWfsBlefKindsOfConnection) {
        Log.d(Log.Tag.BLUETOOTH, "connection state=" + aState + ", device=" + aDevice + ", status=" + aStatus);
        // Listeners run on the calling thread, which can be the service thread, the main thread of
        // a receiver or a screen calling disconnectCompatible.
        for (IOnConnectionStateChangeListener listener : mOnConnectionStateChangeListeners) {
            listener.onConnectionStateChange(aDevice, aStatus, aState, aWfsBlefKindsOfConnection);
        }
    }

    /**
     * 接続を開始する (mLock保持)。
     */
    private void startConnection(BluetoothGatt aGatt) {
        final BluetoothDevice device = aGatt.getDevice();
        // Must be called with mLock held; all fields are set before updateScanMode so the state is
        // no longer DISCONNECTED and the scan stops.
        final ConnectType connectType = getWatchInfo(device).getConnectType();
        mGatt = aGatt;
        mBluetoothGatt = BluetoothGattWrapper.newInstance(aGatt);
        mConnectionDevice = device;
        mConnectType = (connectType == null) ? ConnectType.NORMAL : connectType;
        mConnectionState = ConnectionState.CONNECTING;
        updateScanMode();
        // CONNECTING is reported with an unknown kind, since the kind is known only after
        // configuration.
        notifyOnConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, ConnectionState.CONNECTING,
                RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN);
    }

    private void onGattConnected(BluetoothGatt aGatt, int aStatus) {
        synchronized (mLock) {
            final BluetoothDevice device = aGatt.getDevice();
            // A gatt that is not mGatt is a pending auto connection that has just come up.
            if (aGatt != mGatt) {
                // A pending auto connection came up: it is taken over only while idle.
                if (mConnectionState == ConnectionState.DISCONNECTED && mEnabledAutoConnection
                        && mScanConnector.getNewConnection(device) == aGatt) {
                    startConnection(aGatt);
                } else {
                    mScanConnector.cancelReconnect(device);
                    return;
                }
            }
            // A failed connect goes through closeConnection with its status, so listeners see
            // DISCONNECTED with the cause.
            if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                closeConnection(aStatus);
                return;
            }
            mAnalyticsServer.onConnected(device);
            // High connection priority is asked only when the utility allows it for this device
            // type and bond state.
            if (GshockplusUtil.isCallConnectionPriorityOnConnect(this, getConnectionDeviceType(),
                    device.getBondState(), false)) {
                mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
            // The result arrives through onServicesDiscovered, posted back to this thread.
            mBluetoothGatt.discoverServices();
        }
    }

    /**
     * サービスを見つけたら、その上にクライアントとサーバーを作り、設定を始める。
     */
    private void onGattServicesDiscovered(final BluetoothGatt aGatt, int aStatus) {
        synchronized (mLock) {
            // A result for an older gatt, or a second result while a configuration runs, is
            // ignored.
            if (aGatt != mGatt || mBleConfiguration != null) {
                return;
            }
            if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                closeConnection(aStatus);
                return;
            }
            final WatchInfo watchInfo = getWatchInfo(mConnectionDevice);
            final DeviceType deviceType = watchInfo.getDeviceType();
            // Clients are created before servers, so the client getters are already set while the
            // servers are being constructed.
            openRemoteServices(deviceType);
            openServers(deviceType);

            // A watch not yet registered is configured as new; waiting for the first write applies
            // only to the first connection after Bluetooth came on, and only where the platform
            // needs it.
            mBleConfiguration = new BleConfiguration(this, !watchInfo.isPaired(),
                    mIsFirstConnectOnBluetoothChanged && GshockplusUtil.isWaitFirstWriteOnBluetoothChanged(),
                    mConnectType, watchInfo, new BleConfiguration.IOnBleConfigurationListener() {
                        @Override
                        public void onFinish(final boolean aIsConnectedOnFinish,
                                final BleConfiguration.FailureCause aCause, final int aKinds) {
                            // The configuration thread ends after this call, so the servers are
                            // started on the service thread.
                            mServiceHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onFinishedConfiguration(aGatt, aIsConnectedOnFinish, aCause, aKinds);
                                }
                            });
                        }
                    });
            // Cleared here so only that first connection waits.
            mIsFirstConnectOnBluetoothChanged = false;
            // Runs on its own thread; onFinish comes back from there and is posted to the service
            // thread.
            mBleConfiguration.runAsync();
        }
    }

    /**
     * 時計のサービスのクライアントを作る。全項目対応の時計は全項目サービス経由で全クライアントを使う。
     */
    private void openRemoteServices(DeviceType aDeviceType) {
        // An all-features device type gets every client even if discovery did not list its
        // service, except the watch features client, which always needs the service.
        final boolean all = aDeviceType != null && aDeviceType.isUseAllFeatures();
        final BluetoothGattWrapper gatt = mBluetoothGatt;
        mLinkLossService = (all || hasService(GattUuid.LINK_LOSS_SERVICE))
                ? addRemoteService(new RemoteLinkLossService(gatt, aDeviceType)) : null;
        mImmediateAlertService = (all || hasService(GattUuid.IMMEDIATE_ALERT_SERVICE))
                ? addRemoteService(new RemoteImmediateAlertService(gatt, aDeviceType)) : null;
        mCasioImmediateAlertService = (all || hasService(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE))
                ? addRemoteService(new RemoteCasioImmediateAlertService(gatt, aDeviceType)) : null;
        mCasioCurrentTimeService = (all || hasService(GattUuid.CASIO_CURRENT_TIME_SERVICE))
                ? addRemoteService(new RemoteCasioCurrentTimeService(gatt, aDeviceType, this)) : null;
        mCasioPhoneAlertStatusService = (all || hasService(GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE))
                ? addRemoteService(new RemoteCasioPhoneAlertStatusService(gatt, aDeviceType)) : null;
        mCasioAlertNotificationService = (all || hasService(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE))
                ? addRemoteService(new RemoteCasioAlertNotificationService(gatt, aDeviceType)) : null;
        mCasioVirtualServerService = (all || hasService(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE))
                ? addRemoteService(new RemoteCasioVirtualServerService(gatt, aDeviceType)) : null;
        mMoreAlertNotificationService = (all || hasService(GattUuid.MORE_ALERT_NOTIFICATION_SERVICE))
                ? addRemoteService(new RemoteMoreAlertNotificationService(gatt, aDeviceType)) : null;
        mCasioWatchFeaturesService = hasService(GattUuid.CASIO_WATCH_FEATURES_SERVICE)
                ? addRemoteService(new RemoteCasioWatchFeaturesService(gatt, aDeviceType, this, mServiceHandler)) : null;

        // The all-features server is added to mServers and handed to every client created above.
        if (all) {
            final RemoteCasioAllFeaturesServer allFeaturesServer = addServer(new RemoteCasioAllFeaturesServer(this));
            for (RemoteGattServiceBase service : mRemoteServices) {
                service.setAllFeaturesServer(allFeaturesServer);
            }
        }
    }

    /**
     * 接続中に動くサーバーを作る。どれが動くかはデバイスタイプと各サーバーの create() が決める。
     */
    private void openServers(DeviceType aDeviceType) {
        mBleConfigurationServer = addServer(new BleConfigurationServer(this));
        mConvoyDataReceiveServer = addServer(new ConvoyDataReceiveServer(this, aDeviceType, mServiceHandler));
        mInhibitServiceDiscoveryServer = addServer(new InhibitServiceDiscoveryServer(this));
        // The extend-connecting and app-control servers exist only for device types that enable
        // them and stay null otherwise.
        mExtendConnectingServer = (aDeviceType != null && aDeviceType.enableExtendConnectingServer())
                ? addServer(new ExtendConnectingServer(this, aDeviceType)) : null;
        mAppControlServer = (aDeviceType != null && aDeviceType.isEnableAppControl())
                ? addServer(new AppControlServer(this, mBluetoothGatt, mServiceHandler)) : null;
        addServer(new TimeAdjustmentServer(this, aDeviceType));
        // A null from a create() factory is skipped by addServer and no server is added.
        addServer(IncomingCallServer.create(this, mServiceHandler));
        addServer(new SmsServer(this));
        // Exactly one of the two mail check flags is true: checks start either from the phone or
        // from the watch.
        final boolean triggerFromWatch = aDeviceType != null && aDeviceType.isTriggerEmailCheckFromWatch();
        mMailServer = addServer(new MailServer(this, !triggerFromWatch, triggerFromWatch, mServiceHandler));
        mCalendarServer = addServer(new CalendarServer(this, mServiceHandler));
        // Registered on each connection and unregistered in closeConnection whenever a calendar
        // server was set.
        GshockplusPrefs.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(mCalendarSettingListener);
        mDocomoMailServer = addServer(new DocomoMailServer(this));
        mAuMailServer = addServer(new AuMailServer(this));
        mSoftBankMailServer = addServer(new SoftBankMailServer(this));
        addServer(new FacebookAlertServer(this));
        addServer(new TwitterAlertServer(this));
        addServer(PhoneFinderServer.create(this, mServiceHandler));
        addServer(new GMix.Server(this));
        // The analytics server lives for the whole service, but its connection part is closed with
        // the other servers.
        addServer(mAnalyticsServer.getGshockplusServer());
    }

    private <T extends RemoteGattServiceBase> T addRemoteService(T aService) {
        mRemoteServices.add(aService);
        return aService;
    }

    private <T extends IGshockplusServer> T addServer(T aServer) {
        if (aServer != null) {
            mServers.add(aServer);
        }
        return aServer;
    }

    private void onFinishedConfiguration(BluetoothGatt aGatt, boolean aIsConnectedOnFinish,
            BleConfiguration.FailureCause aCause, int aKinds) {
        synchronized (mLock) {
            // The result of a configuration for an older gatt is dropped.
            if (aGatt != mGatt) {
                return;
            }
            // Cleared first so a closeConnection below does not cancel a configuration that has
            // already ended.
            mBleConfiguration = null;
            Log.d(Log.Tag.BLUETOOTH, "finished configuration. connected=" + aIsConnectedOnFinish
                    + ", cause=" + aCause + ", kinds=" + aKinds);
            // A configuration that ends disconnected is closed with GATT_FAILURE.
            if (!aIsConnectedOnFinish) {
                closeConnection(BluetoothGatt.GATT_FAILURE);
                return;
            }
            final BluetoothDevice device = mConnectionDevice;
            final WatchInfo watchInfo = getWatchInfo(device);
            // The connected time uses the corrected clock of TimeCorrectInfo, not the raw system
            // time.
            watchInfo.setConnectedTime(TimeCorrectInfo.getInstance().currentTimeMillis());
            // A new watch is registered (paired) by its first completed configuration.
            saveWatchInfo(watchInfo);
            watchInfo.saveConnectionHistory(this, aKinds);
            // A SUCCESS_FINDME result turns the connection into FINDME even if it started as
            // NORMAL.
            final ConnectType connectType =
                    (aCause == BleConfiguration.FailureCause.SUCCESS_FINDME) ? ConnectType.FINDME : mConnectType;
            // Servers start before the state becomes CONNECTED, so listeners told about CONNECTED
            // find them running.
            for (IGshockplusServer server : mServers) {
                server.onFinishedConfiguration(connectType);
            }
            mSpeedServer.onFinishedConfiguration();

            mConnectionState = ConnectionState.CONNECTED;
            // A fresh history per connection, so readings from an earlier watch never show.
            synchronized (mRssiHistory) {
                Arrays.fill(mRssiHistory, RSSI_NONE);
            }
            // The first read comes 5 s after connecting, then every 5 s; closeConnection cancels
            // it.
            schedule("private/read_remote_rssi", mReadRemoteRssiTask, READ_REMOTE_RSSI_INTERVAL, READ_REMOTE_RSSI_INTERVAL);
            notifyOnConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, ConnectionState.CONNECTED, aKinds);

            // SUCCESS_AND_DISCONNECT still runs the full CONNECTED sequence, so listeners see
            // CONNECTED and then DISCONNECTED at once.
            if (aCause == BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT) {
                closeConnection(BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * 接続を閉じ、サーバーとクライアントを片付けて切断を通知する。
     */
    private void closeConnection(int aStatus) {
        synchronized (mLock) {
            // Repeated calls do nothing once the connection is closed.
            if (mGatt == null) {
                return;
            }
            final BluetoothDevice device = mConnectionDevice;
            final BluetoothGattWrapper gatt = mBluetoothGatt;
            // A configuration still running is cancelled before its servers and clients go away.
            if (mBleConfiguration != null) {
                mBleConfiguration.cancel();
                mBleConfiguration = null;
            }
            cancel("private/read_remote_rssi");
            // Servers are closed before the clients they use are dropped.
            for (IGshockplusServer server : mServers) {
                server.close();
            }
            mServers.clear();
            if (mCalendarServer != null) {
                GshockplusPrefs.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mCalendarSettingListener);
                mCalendarServer = null;
            }
            mRemoteServices.clear();
            mLinkLossService = null;
            mImmediateAlertService = null;
            mCasioImmediateAlertService = null;
            mCasioCurrentTimeService = null;
            mCasioPhoneAlertStatusService = null;
            mCasioAlertNotificationService = null;
            mCasioVirtualServerService = null;
            mMoreAlertNotificationService = null;
            mCasioWatchFeaturesService = null;
            mBleConfigurationServer = null;
            mConvoyDataReceiveServer = null;
            mInhibitServiceDiscoveryServer = null;
            mExtendConnectingServer = null;
            mAppControlServer = null;
            mMailServer = null;
            mDocomoMailServer = null;
            mAuMailServer = null;
            mSoftBankMailServer = null;

            // disconnect, the optional cache refresh where the platform needs it, then close,
            // which frees the handle.
            gatt.disconnect();
            if (GshockplusUtil.isCallRefreshOnDisconnect(this)) {
                gatt.refresh();
            }
            gatt.close();
            mGatt = null;
            mBluetoothGatt = null;
            // Cached values belong to the closed connection only.
            mRemoteValueCache.clear();
            mConnectionDevice = null;
            // The state is set before notifying and before updateScanMode, so listeners see
            // DISCONNECTED and scanning restarts.
            mConnectionState = ConnectionState.DISCONNECTED;
            mSpeedServer.onDeviceDisconnected();
            notifyOnConnectionStateChange(device, aStatus, ConnectionState.DISCONNECTED,
                    RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN);
            updateScanMode();
        }
    }

    /**
     * G'MIXから届いた曲名を接続中の時計に書く。
     */
    private void writeMusicTitle(Intent aIntent) {
        final BluetoothDevice device = mConnectionDevice;
        final RemoteMoreAlertNotificationService service = mMoreAlertNotificationService;
        // Written only when fully connected with that client and when the intent names the
        // connected device's address.
        if (device != null && service != null && mConnectionState == ConnectionState.CONNECTED
                && device.getAddress().equals(aIntent.getStringExtra(GMix.EXTRA_DEVICE_INFORMATION))) {
            service.writeMoreAlertForLong(RemoteMoreAlertNotificationService.MORE_ALERT_FOR_LONG_CATEGORY_ID_NAME_OF_A_SONG,
                    (byte) 1, aIntent.getStringExtra(GMix.EXTRA_TITLE));
        }
    }

    /**
     * アドバタイズデータから接続の種類を判定する。
     */
    private static ConnectType getConnectType(byte[] aScanRecord) {
        // Walks the AD structures, each one length byte, one type byte and length-1 data bytes; a
        // zero length ends the walk.
        int index = 0;
        while (index + 1 < aScanRecord.length) {
            final int length = aScanRecord[index] & 0xff;
            if (length == 0) {
                break;
            }
            final int type = aScanRecord[index + 1] & 0xff;
            if (type == AD_TYPE_UUID16_INCOMPLETE || type == AD_TYPE_UUID16_COMPLETE) {
                // 16bit UUIDはリトルエンディアン
                for (int i = index + 2; i + 1 <= index + length && i + 1 < aScanRecord.length; i += 2) {
                    final int uuid = (aScanRecord[i] & 0xff) | ((aScanRecord[i + 1] & 0xff) << 8);
                    if (uuid == UUID16_IMMEDIATE_ALERT_SERVICE) {
                        return ConnectType.FINDME;
                    }
                }
            }
            // The next structure starts after the length byte and the length bytes it counts.
            index += length + 1;
        }
        return ConnectType.NORMAL;
    }

    private void dispatchCharacteristicRead(BluetoothGattCharacteristic aCharacteristic, byte[] aValue, int aStatus) {
        final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getService().getUuid());
        final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
        // Only successful reads with known UUIDs are cached, but every read is still offered to
        // the clients, with null for unknown UUIDs.
        if (aStatus == BluetoothGatt.GATT_SUCCESS && serviceUuid != null && characteristicUuid != null) {
            mRemoteValueCache.put(serviceUuid, characteristicUuid, aValue);
        }
        for (RemoteGattServiceBase service : mRemoteServices) {
            // The first client that claims the read ends the dispatch.
            if (service.onCharacteristicRead(serviceUuid, characteristicUuid, aStatus, aValue)) {
                break;
            }
        }
        final BluetoothGattWrapper gatt = mBluetoothGatt;
        // The wrapper hears of the read after the clients and only while a connection is open.
        if (gatt != null) {
            gatt.onCharacteristicRead(aCharacteristic);
        }
    }

    private void dispatchCharacteristicChanged(BluetoothGattCharacteristic aCharacteristic, byte[] aValue) {
        final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getService().getUuid());
        final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
        Log.d(Log.Tag.BLUETOOTH, "onCharacteristicChanged() UUID=" + characteristicUuid + ", value=" + Arrays.toString(aValue));
        // Notifications carry no status, so each one with known UUIDs replaces the cached value.
        if (serviceUuid != null && characteristicUuid != null) {
            mRemoteValueCache.put(serviceUuid, characteristicUuid, aValue);
        }
        for (RemoteGattServiceBase service : mRemoteServices) {
            if (service.onCharacteristicChanged(serviceUuid, characteristicUuid, aValue)) {
                break;
            }
        }
    }

    private void updateRemoteRssi(int aRssi) {
        final int[] rssiArray;
        synchronized (mRssiHistory) {
            // 新しい値が先頭
            System.arraycopy(mRssiHistory, 0, mRssiHistory, 1, mRssiHistory.length - 1);
            mRssiHistory[0] = aRssi;
            // A copy is handed to listeners outside the lock, so they never see the array change.
            rssiArray = Arrays.copyOf(mRssiHistory, mRssiHistory.length);
        }
        for (IOnRemoteRssiChangedListener listener : mOnRemoteRssiChangedListeners) {
            listener.onChangedRemoteRssi(rssiArray);
        }
    }

    private final Runnable mOpenGattServerTask = new Runnable() {
        @Override
        public void run() {
            // Runs once on the main thread after the delay set in onCreate.
            mGattServerService.onCreate();
        }
    };

    private final Runnable mReadRemoteRssiTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the connection has closed.
            final BluetoothGattWrapper gatt = mBluetoothGatt;
            if (gatt != null) {
                gatt.readRemoteRssi();
            }
        }
    };

    /**
     * GATTのコールバック。接続状態は接続処理スレッドで、読み書きと通知は届いたスレッドで処理する。
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt aGatt, final int aStatus, final int aNewState) {
            Log.d(Log.Tag.BLUETOOTH, "onConnectionStateChange() device=" + aGatt.getDevice()
                    + ", status=" + aStatus + ", newState=" + aNewState);
            // Posted so connection changes run on the service thread, in order with discovery and
            // configuration end.
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (aNewState == BluetoothProfile.STATE_CONNECTED) {
                        onGattConnected(aGatt, aStatus);
                    } else if (aNewState == BluetoothProfile.STATE_DISCONNECTED) {
                        synchronized (mLock) {
                            // A disconnect closes only the current connection; states other than
                            // connected and disconnected are ignored.
                            if (aGatt == mGatt) {
                                closeConnection(aStatus);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt aGatt, final int aStatus) {
            Log.d(Log.Tag.BLUETOOTH, "onServicesDiscovered() status=" + aStatus);
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    onGattServicesDiscovered(aGatt, aStatus);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic, int aStatus) {
            dispatchCharacteristicRead(aCharacteristic, aCharacteristic.getValue(), aStatus);
        }

        // Newer platforms call this overload with the value; both overloads end in the same
        // dispatch.
        @Override
        public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic,
                byte[] aValue, int aStatus) {
            dispatchCharacteristicRead(aCharacteristic, aValue, aStatus);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic, int aStatus) {
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getService().getUuid());
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
            // On success the written value is cached as if it had been read.
            if (aStatus == BluetoothGatt.GATT_SUCCESS && serviceUuid != null && characteristicUuid != null) {
                mRemoteValueCache.put(serviceUuid, characteristicUuid, aCharacteristic.getValue());
            }
            for (RemoteGattServiceBase service : mRemoteServices) {
                if (service.onCharacteristicWrite(serviceUuid, characteristicUuid, aStatus)) {
                    break;
                }
            }
            final BluetoothGattWrapper gatt = mBluetoothGatt;
            if (gatt != null) {
                gatt.onCharacteristicWrite(aCharacteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic) {
            dispatchCharacteristicChanged(aCharacteristic, aCharacteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic,
                byte[] aValue) {
            dispatchCharacteristicChanged(aCharacteristic, aValue);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt aGatt, BluetoothGattDescriptor aDescriptor, int aStatus) {
            final BluetoothGattCharacteristic characteristic = aDescriptor.getCharacteristic();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            final GattUuid descriptorUuid = GattUuid.getGattUuidFromUuid(aDescriptor.getUuid());
            // Descriptor writes are not cached; they only go to the clients and the wrapper.
            for (RemoteGattServiceBase service : mRemoteServices) {
                if (service.onDescriptorWrite(serviceUuid, characteristicUuid, descriptorUuid, aStatus)) {
                    break;
                }
            }
            final BluetoothGattWrapper gatt = mBluetoothGatt;
            if (gatt != null) {
                gatt.onDescriptorWrite(aDescriptor);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt aGatt, int aRssi, int aStatus) {
            final BluetoothGattWrapper gatt = mBluetoothGatt;
            if (gatt != null) {
                gatt.onReadRemoteRssi();
            }
            // The wrapper is told of every RSSI result, but only successful readings enter the
            // history.
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                updateRemoteRssi(aRssi);
            }
        }
    };

    /**
     * スキャン結果。有効な時計のアドバタイズ状態と接続の種類を更新する。
     */
    private final ScanConnectorBase.IScanCallback mScanCallback = new ScanConnectorBase.IScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice aDevice, int aRssi, byte[] aScanRecord, boolean aEnableDevice) {
            // Only devices the scan connector accepts get a WatchInfo, created here if new, with
            // its advertise time and connect type updated.
            if (aEnableDevice) {
                getWatchInfo(aDevice).updateAdvertiseTime(getConnectType(aScanRecord));
            }
        }
    };

    private final WatchInfo.IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener =
            new WatchInfo.IOnAdvertiseStateChangedListener() {
        @Override
        public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
            // Advertise changes reach the connection listeners, so screens can show watches that
            // start or stop advertising.
            for (IOnConnectionStateChangeListener listener : mOnConnectionStateChangeListeners) {
                listener.onChangedAdvertiseState(aWatchInfo);
            }
        }
    };

    /**
     * ペアリング中はアプリのオーバーレイ（残り秒数）を表示し、1秒毎に更新する。ペアリングが終われば閉じる。
     */
    private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            final BluetoothDevice device = aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Any other bond state, including a missing extra, counts as the end of bonding.
            final boolean bonding = aIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDING;
            // Bonding of a device other than the current connection is ignored, and so is the end
            // of bonding while no overlay task is running.
            if (device == null || (bonding ? !device.equals(mConnectionDevice) : !hasTask("private/overlay"))) {
                return;
            }
            final GshockplusApplicationBase app = (GshockplusApplicationBase) getApplication();
            if (bonding) {
                app.showOverlay();
                schedule("private/overlay", new Runnable() {
                    @Override
                    public void run() {
                        app.updateOverlayCloseTime();
                    }
                }, 1000L, 1000L);
            } else {
                cancel("private/overlay");
                app.closeOverlay();
            }
        }
    };

    /**
     * Bluetoothの状態変化。無効になる時は接続を閉じ、有効になったらスキャンを始める。
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            final int state = aIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.d(Log.Tag.BLUETOOTH, "bluetooth state=" + state);
            if (state == BluetoothAdapter.STATE_ON) {
                // The next configuration then waits for the first write, see
                // onGattServicesDiscovered.
                mIsFirstConnectOnBluetoothChanged = true;
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                // The connection is closed as soon as Bluetooth starts turning off, not only once
                // it is off.
                closeConnection(BluetoothGatt.GATT_SUCCESS);
            }
            // Run for every state, so scanning stops when the adapter is off and resumes when it
            // is on again.
            updateScanMode();
            for (IOnConnectionStateChangeListener listener : mOnConnectionStateChangeListeners) {
                listener.onBluetoothStateChange(state);
            }
        }
    };
}
