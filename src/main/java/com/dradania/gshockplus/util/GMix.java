/*
 * Links the watch app with the separate G'MIX music app. Static helpers check whether that package
 * is installed, launch it, and send it explicit broadcasts carrying the watch's Bluetooth address
 * plus a command ID or button number. Server runs with the GATT connection: when a GBA-400 G'MIX
 * watch finishes configuration, it marks the state connected and, if the app control name
 * preference is G'MIX, sends the allow command; close sends forbid and clears the state. Provider
 * exposes the connection flag, and whether any paired watch is a G'MIX model, through a read-only
 * status URI.
 */
package com.dradania.gshockplus.util;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;

import java.util.Arrays;
import java.util.List;

/**
 * GMixに関する処理を行う
 */
public class GMix {

    /** ApplicationControlに表示される文言 */
    public static final String APP_CONTROL_NAME = "G\'MIX";
    public static final String APP_CONTROL_NAME_DISNABLE = "-----";

    /**
     * Command IDs that sendGMixBroadcast puts in EXTRA_COMMAND_ID. Server sends ALLOW on
     * configuration and FORBID on close; SEARCH is not sent anywhere in this class.
     */
    public static final int EXTRA_COMMAND_ID_FORBID = 0; //監視状態を解除
    public static final int EXTRA_COMMAND_ID_ALLOW = 1; //再生要求の許可
    public static final int EXTRA_COMMAND_ID_SEARCH = 2; //曲の検索要求
    public static final String EXTRA_TITLE = "com.dradania.gshockplus.intent.extra.TITLE";
    public static final String EXTRA_DEVICE_INFORMATION = "com.dradania.gshockplus.intent.extra.DEVICE_INFORMATION";
    public static final String TITLE_SEARCH_FAILED_MSG = "*FAILED";

    /**
     * These extra keys and actions are private, so only the send methods here build intents with
     * them.
     */
    private static final String EXTRA_COMMAND_ID  = "com.dradania.gshockplus.intent.extra.COMMAND_ID";
    private static final String EXTRA_BUTTON_NUMBER  = "com.dradania.gshockplus.intent.extra.BUTTON_NUMBER";

    private static final String ACTION_GMIX = "com.dradania.gshockplus.intent.action.GMIX";
    private static final String ACTION_GMIX_CTRL_EVENT = "com.dradania.gshockplus.intent.action.GMIX_CTRL_EVENT";
    public static final String ACTION_WRITE_MUSIC_TITLE = "com.dradania.gshockplus.intent.action.WRITE_MUSIC_TITLE";

    /**
     * Package and receiver class that every broadcast here targets explicitly by component name.
     */
    public static final String PACKAGE_NAME = "com.dradania.gmixapp";
    public static final String RECEIVER_NAME = "com.dradania.gmixapp.GshockAppCmdReceiver";

    private GMix() {
    }

    /**
     * GMIXがインストールされてるかどうか
     *
     * @param aContext
     * @return
     */
    public static boolean isInstalledApplication(Context aContext) {
        // Installation is decided only by whether getApplicationInfo throws NameNotFoundException;
        // any successful lookup counts as installed.
        boolean isInstalled = true;
        PackageManager pm = aContext.getPackageManager();
        try {
            pm.getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    public static void startGMixApp(Context aContext) {
        Log.d(Log.Tag.OTHER, "startGMixApp");
        PackageManager pm = aContext.getPackageManager();
        Intent i = null;
        // Any exception from the lookup or from starting the activity is logged as a warning and
        // not passed on, so a failed launch does not reach the caller.
        try {
            i = pm.getLaunchIntentForPackage(PACKAGE_NAME);
            aContext.startActivity(i);
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
    }

    /**
     * 音楽再生許可要求のBroadcastメッセージを送出する。
     * @param aContext
     * @param aDevice
     * @param aCommand
     */
    public static void sendGMixBroadcast(Context aContext, BluetoothDevice aDevice, int aCommand) {
        Log.d(Log.Tag.OTHER, "sendGMixBroadcast command=" + aCommand);
        Intent intent = new Intent(ACTION_GMIX);
        // The explicit component delivers the intent only to the G'MIX receiver, and the
        // permission argument further limits delivery to receivers that hold that permission.
        intent.setComponent(new ComponentName(PACKAGE_NAME, RECEIVER_NAME));
        // aDevice must be non-null; its hardware address identifies the watch to the receiving
        // app.
        intent.putExtra(EXTRA_DEVICE_INFORMATION, aDevice.getAddress());
        intent.putExtra(EXTRA_COMMAND_ID, aCommand);

        aContext.sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
    }

    /**
     * ボタン操作通知のBroadcastメッセージを送出する。
     * @param aContext
     * @param aDevice
     * @param aButtonNumber
     */
    public static void sendGMixCtrlEventBroadcast(Context aContext, BluetoothDevice aDevice, int aButtonNumber) {
        Log.d(Log.Tag.OTHER, "sendGMixCtrlEventBroadcast button=" + aButtonNumber);
        Intent intent = new Intent(ACTION_GMIX_CTRL_EVENT);
        // Uses the same targeting and permission as sendGMixBroadcast, but carries the watch
        // button number under a separate action.
        intent.setComponent(new ComponentName(PACKAGE_NAME, RECEIVER_NAME));
        intent.putExtra(EXTRA_DEVICE_INFORMATION, aDevice.getAddress());
        intent.putExtra(EXTRA_BUTTON_NUMBER, aButtonNumber);

        aContext.sendBroadcast(intent, "com.dradania.gshockplus.permission.WATCH");
    }

    /**
     * GMix状態を公開するコンテンツプロバイダ
     */
    public static class Provider extends ContentProvider {

        private static final String AUTHORITIES = "com.dradania.gshockplus.gmixprovider";
        private static final Uri CONTENT_URI_STATUS = Uri.parse("content://" + AUTHORITIES + "/status");
        private static final String SEGMENT_STATUS = "status";
        private static final String COLUMN_CONNECTED = "connected";
        private static final String COLUMN_CONNECTED_AT_ONCE = "connected_at_once";

        /**
         * Static and volatile, so a value written through updateConnected on one thread is seen by
         * query on another within the process.
         */
        private static volatile boolean sConnected = false;

        /**
         * G'MIXとの通信状態を変更する。
         *
         * @param aContext
         * @param aConnected
         */
        static void updateConnected(Context aContext, boolean aConnected) {
            sConnected = aConnected;
            // Notifying the status URI lets registered observers re-query and read the new flag.
            aContext.getContentResolver().notifyChange(CONTENT_URI_STATUS, null);
        }

        @Override
        public boolean onCreate() {
            // Needs no setup: state lives in the static flag, and the database is fetched at query
            // time.
            return true;
        }

        @Override
        public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs,
                String aSortOrder) {
            Cursor cursor = null;
            List<String> segments = aUri.getPathSegments();
            if (segments.size() > 0 && segments.get(0).equals(SEGMENT_STATUS)) {
                String lastSegment = segments.get(0);
                if (SEGMENT_STATUS.equals(lastSegment)) {
                    cursor = queryStatus(aProjection);
                }
            }
            // Unknown paths, and a status query whose projection names neither column, get an
            // empty cursor with no columns instead of null.
            if (null == cursor) {
                cursor = new MatrixCursor(new String[] {}, 0);
            }

            return cursor;
        }

        private Cursor queryStatus(String[] aProjection) {
            boolean connected = false;
            boolean connectedAtOnce = false;
            // A null projection means both columns are wanted.
            boolean needConnected = true;
            boolean needConnectedAtOnce = true;

            if (null != aProjection) {
                List<String> projection = Arrays.asList(aProjection);

                // Unrecognised column names are dropped; e.g. projection {connected, foo} yields
                // only the connected column.
                needConnected = projection.contains(COLUMN_CONNECTED);
                needConnectedAtOnce = projection.contains(COLUMN_CONNECTED_AT_ONCE);
            }

            if (needConnected) {
                connected = sConnected;
            }

            if (needConnectedAtOnce) {
                // Without a context the at-once flag stays false, but its column is still returned
                // when requested.
                Context context = getContext();
                if (null != context) {
                    GshockplusApplicationBase app = (GshockplusApplicationBase) context
                            .getApplicationContext();
                    GshockplusDBHelper dbHelper = app.getDBHelper();
                    List<WatchInfo> watchInfoList = dbHelper.getPairedWatchInfoList();
                    // Becomes true as soon as one paired watch's device name maps to the GBA-400
                    // G'MIX type; an empty list leaves it false.
                    for (WatchInfo watchInfo : watchInfoList) {
                        if (GshockplusUtil.DeviceType.getDeviceType(watchInfo.getDeviceName())
                                == GshockplusUtil.DeviceType.GMIX_GBA_400) {
                            connectedAtOnce = true;
                            break;
                        }
                    }
                }
            }

            MatrixCursor cursor = null;

            // Values come back as 1 or 0 in a single row, with only the requested columns. For
            // example, a null projection while connected and with a G'MIX paired gives
            // connected=1, connected_at_once=1.
            if (needConnected && needConnectedAtOnce) {
                cursor = new MatrixCursor(new String[] {
                        COLUMN_CONNECTED, COLUMN_CONNECTED_AT_ONCE
                }, 1);
                cursor.addRow(new Object[] {
                        connected ? 1 : 0, connectedAtOnce ? 1 : 0
                });
            } else if (needConnected) {
                cursor = new MatrixCursor(new String[] {
                    COLUMN_CONNECTED
                }, 1);
                cursor.addRow(new Object[] {
                    connected ? 1 : 0
                });
            } else if (needConnectedAtOnce) {
                cursor = new MatrixCursor(new String[] {
                    COLUMN_CONNECTED_AT_ONCE
                }, 1);
                cursor.addRow(new Object[] {
                    connectedAtOnce ? 1 : 0
                });
            }

            return cursor;
        }

        @Override
        public String getType(Uri aUri) {
            // The provider is read-only: type lookup and every write operation throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public Uri insert(Uri aUri, ContentValues aValues) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri aUri, String aSelection, String[] aSelectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aSelectionArgs) {
            throw new UnsupportedOperationException();
        }

    }

    public static class Server implements IGshockplusServer {

        private final GattClientService mGattClientService;

        /**
         * Set by onFinishedConfiguration and read by close, which uses the type to decide whether
         * to send forbid.
         */
        private BluetoothDevice mDevice = null;
        private GshockplusUtil.DeviceType mDeviceType = null;

        /**
         * コンストラクタ
         *
         * @param aGattClientService
         */
        public Server(GattClientService aGattClientService) {
            mGattClientService = aGattClientService;
        }

        @Override
        public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {

            mDevice = mGattClientService.getConnectionDevice();
            // With no connected device the type stays null, so neither this method nor close does
            // anything further.
            mDeviceType = (null == mDevice) ? null : mGattClientService.getWatchInfo(mDevice)
                    .getDeviceType();

            // デバイスがG'MIXなら
            if (mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
                Provider.updateConnected(mGattClientService, true);
                // Allow is sent only when the app control name preference equals G'MIX; the
                // connected flag is published regardless.
                if (GMix.APP_CONTROL_NAME.equals(GshockplusPrefs.getAppControlName(mGattClientService))) {
                    sendGMixBroadcast(mGattClientService, mDevice, GMix.EXTRA_COMMAND_ID_ALLOW);
                }
            }
        }

        @Override
        public void close() {
            // デバイスがG'MIXなら
            if (mDeviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
                // The preference is read again here, so forbid goes out only if it is still G'MIX
                // at close time. The flag is cleared after this check in either case.
                if (GMix.APP_CONTROL_NAME.equals(GshockplusPrefs.getAppControlName(mGattClientService))) {
                    sendGMixBroadcast(mGattClientService, mDevice, GMix.EXTRA_COMMAND_ID_FORBID);
                }
                Provider.updateConnected(mGattClientService, false);
            }
        }
    }
}
