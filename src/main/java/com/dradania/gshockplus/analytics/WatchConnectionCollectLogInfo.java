package com.dradania.gshockplus.analytics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.gts.UseDeviceTime;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Watch connection collect log information.
 */
public class WatchConnectionCollectLogInfo {

    /**
     * Log type: BT ON
     */
    public static final int LOG_TYPE_BT_ON = 1;

    /**
     * Log type: BT OFF
     */
    public static final int LOG_TYPE_BT_OFF = 0;

    /**
     * Log type: BLE
     */
    public static final int LOG_TYPE_BLE = 2;

    /**
     * Watch ID
     */
    public String mWatchId;

    /**
     * Collect time (yyyy/MM/dd HH:mm:ss.SSS) (UTC)
     */
    public String mCollectTime;

    /**
     * Collect time in milliseconds (to generate mCollectTime). mCollectTimeMillis is updated by setCollectTime() method.
     */
    @UseDeviceTime
    public long mCollectTimeMillis;

    /**
     * BLE connection watch model name
     */
    public String mBLEWatchModel;

    /**
     * Watch city number
     */
    public String mCityNo;

    /**
     * Device brand name
     */
    public String mDeviceBrand;

    /**
     * Device model name
     */
    public String mDeviceModel;

    /**
     * Device manufacturer
     */
    public String mDeviceManufacturer;

    /**
     * Device OS version name
     */
    public String mOSVersion;

    /**
     * App name
     */
    public String mAppName;

    /**
     * App version name
     */
    public String mAppVersion;

    /**
     * SIM operator (set only when the SIM is ready)
     */
    public String mSimOperator;

    /**
     * NetworkType (TelephonyManager)
     */
    public String mNetworkType;

    /**
     * Connection status (NetworkInfo.getType())
     */
    public String mConnectionType;

    /**
     * WiFi link speed (ConnectionInfo.getLinkSpeed(), maximum 999)
     */
    public String mWiFiLinkSpeed;

    /**
     * Fly mode (1: ON, the others)
     */
    public String mAirplaneMode;

    /**
     * WiFi status (1: ON, the others)
     */
    public String mWiFiState;

    /**
     * Battery remaining level (maximum 100) (-1 if it fails to acquire)
     */
    public String mBatteryLevel;

    /**
     * Battery charging (1: Charging, 0: otherwise) (-1 if it fails to acquire)
     */
    public String mIsBatteryCharging;

    /**
     * Log type
     * (1: OFF BT => ON BT, 0: ON BT => OFF BT, 2: automatic BLE connection)
     */
    public String mLogType;

    /**
     * OS pairing initialization flag (1: cleared, 0: otherwise)
     */
    public String mClearOSPairingFlag;

    /**
     * BLE disconnected state
     */
    public String mBLEDisconnectedState;

    /**
     * App status (0: Screen is off, 1: BG, 2: FG)
     */
    public String mAppState;

    /**
     * APP pairing initialization flag (1: cleared, 0: otherwise)
     */
    public String mClearAppPairingFlag;

    /**
     * BLE connection type
     */
    public String mBLEConnectType;

    /**
     * BLE connection time
     */
    public String mBLEConnectionTime;

    /**
     * BLE disconnection reason
     */
    public String mBLEDisconnectedReason;

    /**
     * RSSI average value before BLE connection (0)
     */
    public String mBLERssi0;

    /**
     * RSSI average value before BLE connection (1)
     */
    public String mBLERssi1;

    /**
     * RSSI average value before BLE connection (2)
     */
    public String mBLERssi2;

    /**
     * RSSI average value before BLE connection (3)
     */
    public String mBLERssi3;

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must only be used from one
     * thread at a time, or callers of setCollectTime() must be serialized.
     */
    private static final SimpleDateFormat SDF =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH);

    static {
        // The UTC zone is set once here, so every mCollectTime string is UTC whatever the device
        // zone is.
        SDF.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    /**
     * Sets a value to mCollectTimeMillis. and mCollectTime is updated based on aCollectTimeMillis.
     *
     * @param aCollectTimeMillis The time to be set
     */
    public void setCollectTime(long aCollectTimeMillis) {
        // mCollectTimeMillis and mCollectTime must stay in step, so both are written only through
        // this method.
        mCollectTimeMillis = aCollectTimeMillis;
        Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(aCollectTimeMillis);
        // The Calendar is built in UTC and formatted with the UTC formatter, so the millis value
        // is rendered as UTC wall time.
        mCollectTime = SDF.format(cal.getTime());
    }

    /**
     * Fills in the device and app values, and saves the log in the DB
     * once the battery state has been received.
     *
     * <p>mWatchId and the BLE related values are not set here.<br>
     * mClearOSPairingFlag, mClearAppPairingFlag and mAppState are set here,
     * together with the pairing state kept in the prefs.
     *
     * @param aContext Context
     * @param aLogType Log type (LOG_TYPE_BT_OFF, LOG_TYPE_BT_ON, LOG_TYPE_BLE)
     */
    public void setFixedValueAndSave(Context aContext, int aLogType) {
        // Gets information needed to complete the device information.
        CityInfo city_info = DstWatchStateValuesCreator.getHTCityInfo(aContext,
                TimeCorrectInfo.getDeviceTimeZone());
        // App name and version are read before any field is written, so a failure here leaves the
        // log fields untouched.
        final ApplicationInfo app_info = aContext.getApplicationInfo();
        final String app_name = app_info.loadLabel(aContext.getPackageManager()).toString();
        final String app_version = GshockplusUtil.getApplicationVersionName(aContext);

        // Current time
        setCollectTime(TimeCorrectInfo.getDeviceCurrentTimeMillis());

        // Watch city number
        mCityNo = String.valueOf(city_info.getCityNo());

        // Device brand name
        mDeviceBrand = Build.BRAND;

        // Device manufacturer
        mDeviceManufacturer = Build.MANUFACTURER;

        // Device model name
        mDeviceModel = Build.MODEL;

        // Device OS version name
        mOSVersion = Build.VERSION.RELEASE;

        // App name
        mAppName = app_name;

        // App version name
        mAppVersion = app_version;

        // SIM operator, only when the SIM is ready
        final TelephonyManager tm =
                (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Both services are looked up before use; getSystemService can return null on devices
        // without telephony, which would throw in the calls below.
        final ConnectivityManager cm =
                (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When the SIM is not ready, mSimOperator keeps its earlier value, which is null on a
        // fresh instance.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            mSimOperator = tm.getSimOperator();
        }
        // NetworkType
        mNetworkType = String.valueOf(tm.getNetworkType());

        // Connection status
        final NetworkInfo nwInfo = cm.getActiveNetworkInfo();
        // With no active network, both mConnectionType and mWiFiLinkSpeed are left unset.
        if (nwInfo != null) {
            final int nwType = nwInfo.getType();
            mConnectionType = String.valueOf(nwType);
            // Link speed is only recorded when the active network is Wi-Fi; other types leave
            // mWiFiLinkSpeed as it was.
            if (nwType == ConnectivityManager.TYPE_WIFI) {
                // For Wi-Fi, link speed capped at 999
                WifiManager wm =
                        (WifiManager) aContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wnInfo = wm.getConnectionInfo();
                // Capping at 999 keeps the value to at most three digits; a 1200 Mbps link is
                // stored as 999.
                final int link_speed = Math.min(wnInfo.getLinkSpeed(), 999);
                mWiFiLinkSpeed = String.valueOf(link_speed);
            }
        }

        // Fly mode (1: ON, the others)
        mAirplaneMode = String.valueOf(
                Settings.Global.getInt(aContext.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0));
        // WiFi status (1: ON, the others)
        mWiFiState = String.valueOf(
                Settings.Global.getInt(aContext.getContentResolver(),
                        Settings.Global.WIFI_ON, 0));
        // Log type
        mLogType = String.valueOf(aLogType);


        // Previously recorded OS pairing devices and clear flag
        Set<String> connectionAddressSet = new HashSet<>(GshockplusPrefs.getOsPairingDeviceSet(aContext));
        // The flag, once persisted as true, stays true in the prefs until a BLE log resets it
        // below.
        boolean clearOsPairing = GshockplusPrefs.isClearOsPairing(aContext);

        // When Bluetooth is enabled, get the OS bonded device list
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded list is only read with Bluetooth enabled; when it is off, the recorded set
        // and flag are reported unchanged.
        if (bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> bondedDeviceSet = bluetoothAdapter.getBondedDevices();

            // If the flag is not yet set, compare with the device list recorded before
            if (!clearOsPairing) {
                // A single recorded address missing from the bonded list is enough to mark OS
                // pairing as cleared, so the loop stops at the first miss.
                for (String storedAddress : connectionAddressSet) {
                    // Whether the recorded address is still bonded
                    boolean isExistAddress = false;
                    for (BluetoothDevice device : bondedDeviceSet) {
                        if (storedAddress.equals(device.getAddress())) {
                            isExistAddress = true;
                            break;
                        }
                    }
                    if (!isExistAddress) {
                        // A recorded device is no longer bonded, so OS pairing was cleared
                        clearOsPairing = true;
                        // For a BLE log the flag is only reported, not saved, because the BLE
                        // branch below resets the stored state anyway.
                        if (aLogType != LOG_TYPE_BLE) {
                            // Persist except for BLE logs
                            GshockplusPrefs.setClearOsPairing(aContext, true);
                        }
                        break;
                    }
                }
            }

            // Add newly bonded devices to the record
            boolean modified = false;
            // Recorded addresses are only added, never removed here, so a device unbonded later is
            // still detected as missing on the next log.
            for (BluetoothDevice device : bondedDeviceSet) {
                String address = device.getAddress();
                if (address != null) {
                    modified |= connectionAddressSet.add(address);
                }
            }
            // The prefs are rewritten only when the set actually grew and the log is not a BLE
            // log.
            if (modified && aLogType != LOG_TYPE_BLE) {
                // Persist except for BLE logs
                GshockplusPrefs.setOsPairingDeviceSet(aContext, connectionAddressSet);
            }
        }

        // mClearOSPairingFlag
        mClearOSPairingFlag = String.valueOf(clearOsPairing ? 1 : 0);
        // BLE logs reset the recorded devices and the flag
        if (aLogType == LOG_TYPE_BLE) {
            // A BLE log starts a fresh tracking period: the recorded devices are emptied and the
            // flag cleared after the value has been captured.
            GshockplusPrefs.setOsPairingDeviceSet(aContext, Collections.<String>emptySet());
            GshockplusPrefs.setClearOsPairing(aContext, false);
        }

        // App status (0: Screen is off, 1: BG, 2: FG)
        final PowerManager pm =
                (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        // The screen state is checked first, so a foreground app with the screen off still reports
        // 0.
        if (pm.isScreenOn()) {
            // Screen ON obtained by the determination of foreground
            final boolean is_foreground = GshockplusApplicationBase.isApplicationInForeground();
            mAppState = String.valueOf(is_foreground ? 2 : 1);
        } else {
            mAppState = String.valueOf(0);
        }

        // mClearAppPairingFlag
        mClearAppPairingFlag = String.valueOf(GshockplusPrefs.isClearAppPairing(aContext) ? 1 : 0);
        // BLE logs reset the flag
        if (aLogType == LOG_TYPE_BLE) {
            // The app pairing flag is read into the log before being reset, so the reset never
            // hides a cleared state from this record.
            GshockplusPrefs.setClearAppPairing(aContext, false);
        }

        // Battery-related information
        BroadcastReceiver receiver = new BroadcastReceiver() {
            // The receiver unregisters itself on the first broadcast, so the log is inserted
            // exactly once per call.
            @Override
            public void onReceive(Context context, Intent intent) {
                // It uses once only
                context.unregisterReceiver(this);
                // Battery status
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level < 0 || scale < 0) {
                    // Unable to obtain
                    mBatteryLevel = String.valueOf(-1);
                } else {
                    // Level is converted to percent; for example level 150 with scale 200 gives
                    // 75. A scale of 0 would divide by zero.
                    mBatteryLevel = String.valueOf((scale == 100) ? level : (level * 100 / scale));
                }
                // The charging status
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                if (status < 0) {
                    // Unable to obtain
                    mIsBatteryCharging = String.valueOf(-1);
                } else {
                    // Only BATTERY_STATUS_CHARGING counts as charging; full, discharging and other
                    // states all give 0.
                    final boolean is_charging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
                    mIsBatteryCharging = String.valueOf(is_charging ? 1 : 0);
                }
                // Debug dump
                dumpStatus();
                // Finally, save it to the DB
                GshockplusApplicationBase app =
                        (GshockplusApplicationBase) context.getApplicationContext();
                // The DB insert runs on the broadcast, after this method has returned, so callers
                // must not change this object's fields after calling it.
                app.getDBHelper().insertWatchConnectionCollectLog(WatchConnectionCollectLogInfo.this);
            }
        };
        // Set the default values
        mBatteryLevel = String.valueOf(-1);
        // The defaults are set before registering, so -1 stands if a field is missing from the
        // broadcast.
        mIsBatteryCharging = String.valueOf(-1);
        // Receive the battery state once
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver is normally called right away with the
        // last battery state.
        aContext.registerReceiver(receiver, filter);
    }

    /**
     * Class information dump (for debugging)
     */
    private void dumpStatus() {
        // These lines print every field, including the BLE values that are set outside
        // setFixedValueAndSave.
        Log.d(Log.Tag.OTHER, "dump WatchConnectionCollectLogInfo status. WatchId=" + mWatchId);
        Log.d(Log.Tag.OTHER, "    CollectTime=" + mCollectTime + ", CityNo=" + mCityNo);
        Log.d(Log.Tag.OTHER, "    DeviceBrand=" + mDeviceBrand + ", DeviceManufacturer=" + mDeviceManufacturer
                + ", DeviceModel=" + mDeviceModel + ", OSVersion=" + mOSVersion);
        Log.d(Log.Tag.OTHER, "    AppName=" + mAppName + ", AppVersion=" + mAppVersion);
        Log.d(Log.Tag.OTHER, "    SimOperator=" + mSimOperator + ", NetworkType=" + mNetworkType
                + ", ConnectionType=" + mConnectionType + ", WiFiLinkSpeed=" + mWiFiLinkSpeed
                + ", AirplaneMode=" + mAirplaneMode + ", WiFiState=" + mWiFiState
                + ", LogType=" + mLogType);
        Log.d(Log.Tag.OTHER, "    BatteryLevel=" + mBatteryLevel + ", IsBatteryCharging=" + mIsBatteryCharging
                + ", ClearOSPairingFlag=" + mClearOSPairingFlag);
        Log.d(Log.Tag.OTHER, "    AppState=" + mAppState + ", ClearAppPairingFlag=" + mClearAppPairingFlag);
        Log.d(Log.Tag.OTHER, "    BLEWatchModel=" + mBLEWatchModel + ", BLEConnectType=" + mBLEConnectType
                + ", BLEDisconnectedState=" + mBLEDisconnectedState + ", BLEConnectionTime=" + mBLEConnectionTime
                + ", BLEDisconnectedReason=" + mBLEDisconnectedReason);
        Log.d(Log.Tag.OTHER, "    BLERssi0=" + mBLERssi0 + ", BLERssi1=" + mBLERssi1
                + ", BLERssi2=" + mBLERssi2 + ", BLERssi3=" + mBLERssi3);
    }

}
