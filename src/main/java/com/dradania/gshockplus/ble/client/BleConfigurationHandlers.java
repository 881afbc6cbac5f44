/*
 * Chooses and runs a per-model, message-driven state machine that configures a connected watch
 * over BLE GATT. createHandler maps a device type and a connect type to one
 * ConfigurationHandlerBase subclass. That handler reacts to MSG_START_CONFIGURATION by issuing a
 * first request on BleConfiguration or posting a message to itself, and each completion message
 * that comes back picks the next request, so steps run one after another on the handler's Looper.
 * Some handlers keep the current step logic in a swappable IHandlerTask field, splitting pairing
 * and reconnect checks from the later time, DST and analytics steps. Flows close through
 * finishAllSettings, finishWriteSetting or finishWriteNotifiedSetting followed by
 * notifyOnFinishIfNeeded, or through MSG_FAILED.
 */
package com.dradania.gshockplus.ble.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.gshockplus.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * ご当地機・バージョンごとの登録設定ハンドラクラスを提供します。<br>
 */
class BleConfigurationHandlers
{
    /**
     * Half-second pause used only by GshockTypeBHandler, between MSG_FINISH_NOTIFIED_SETTING and
     * its second write of the DKC app name.
     */
    private static final int WAIT_TIME_AFTER_NOTIFIED_SETTING = 500; // ミリ秒
    /**
     * 1.5 s pause used only by GshockTypeAHandler when MSG_FINISH_NOTIFIED_SETTING arrives, before
     * it marks the notified setting finished.
     */
    private static final int WAIT_TIME_ON_FINISHED = 1500; // ミリ秒
    /**
     * 2 s pause taken on MSG_START_CONFIGURATION when isWaitOnFirstWrite() is true.
     * CasioStb1000Handler, GmixGba400FindMeHandler and GshockTypeAHandler never check it and start
     * right away.
     */
    private static final int WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED = 2000; // ミリ秒
    /**
     * 100 ms pause used around IAS alert writes: before requestWriteIasAl and after
     * MSG_FINISH_WRITE_IAS_AL before the next CCC write. Despite the name, CasioStb1000Handler
     * also uses it after the CVSS request CCC write.
     */
    private static final int WAIT_TIME_WRITE_IAS_AL = 100; // ミリ秒
    /**
     * 25 s no-response timeout (25 × 1000 = 25000 ms), passed to setNoResponseFailedMessage only
     * by GshockTypeAHandler.
     */
    private static final long TIMEOUT_RESPONSE_TIME_AT_OLD = TimeUnit.SECONDS.toMillis(25);
    /**
     * 60 s (60000 ms) no-response timeout armed by most handlers once the write phase ends but the
     * notified setting has not yet finished.
     */
    private static final long TIMEOUT_RESPONSE_TIME = TimeUnit.SECONDS.toMillis(60);
    /**
     * 10 s (10000 ms) timeout for FindMe connections, armed only by the second-half FindMe tasks
     * of CasioEqb501Handler and CasioShb100Handler.
     */
    private static final long TIMEOUT_RESPONSE_TIME_AT_FIND_ME = TimeUnit.SECONDS.toMillis(10);

    /**
     * Reads the app name from the string resource id held in the application's config. The cast
     * means the application context must be a GshockplusApplicationBase; any other type throws
     * ClassCastException. GmixGba400Handler and GshockTypeBHandler use the result as the name
     * written to the watch with requestWriteCwfsCdkc.
     */
    private static String getMusicAppControlName(final Context aContext)
    {
        final GshockplusApplicationBase application = (GshockplusApplicationBase) aContext.getApplicationContext();
        return aContext.getString(application.getConfig().mNameOfApplicationResId);
    }

    /**
     * Returns the control-app name saved in preferences. GmixGba400Handler compares it with the
     * resource name and may overwrite it, while CasioStb1000Handler writes it to the watch
     * unchanged.
     */
    private static String getSettingAppControlName(final Context aContext)
    {
        return GshockplusPrefs.getAppControlName(aContext);
    }

    /**
     * このアプリのDSTバージョンを取得します。
     *
     * @param aContext Context。<br>
     * @return アプリのDSTバージョン。<br>
     */
    public static int getDstVersion(final Context aContext)
    {
        final GshockplusApplicationBase application = (GshockplusApplicationBase) aContext.getApplicationContext();
        // This is the watch-side DST version that the app holds, and it is compared with the value
        // the watch reports in message MSG_FINISH_READ_CWFS_DV.
        return application.getDstVersion().getWatchVersion();
    }

    /**
     * ハンドラを作成します。
     *
     * @param aDeviceType ご当地機の種類。<br>
     * @param aConnectType 接続タイプ。<br>
     * @param aLooper ハンドラのLooper。<br>
     * @param aConfiguration {@link BleConfiguration}。<br>
     */
    public static BleConfiguration.ConfigurationHandlerBase createHandler(GshockplusUtil.DeviceType aDeviceType, GattClientService.ConnectType aConnectType, Looper aLooper, BleConfiguration aConfiguration)
    {
        // Every switch branch, including default, assigns this variable, so the null start value
        // is never returned.
        BleConfiguration.ConfigurationHandlerBase handler = null;
        // A null device type is replaced with GSHOCK_TYPE_A_2KEY. That type is not among the case
        // labels, so it reaches default and yields a GshockTypeAHandler.
        GshockplusUtil.DeviceType deviceType = aDeviceType != null ? aDeviceType : GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY;
        Log.d(Log.Tag.BLUETOOTH, "Configuration DegviceType=" + deviceType + ", ConnectType=" + aConnectType);
        // For the models that have a FindMe variant, only ConnectType.NORMAL selects the normal
        // handler; any other connect type, null included, fails the == test and selects the FindMe
        // handler. CASIO_EQB_501, the CasioShb100Handler models, CASIO_STB_1000 and both Type B
        // keys get the same handler whatever the connect type.
        switch (deviceType) {
            case CASIO_EQB_501:
                handler = new CasioEqb501Handler(aLooper, aConfiguration);
                break;
            // Four device types share one handler class, so a change to CasioShb100Handler affects
            // all of them.
            case CASIO_EQB_600:
            case CASIO_EQB_700:
            case SHEEN_SHB_100:
            case SHEEN_SHB_200:
                handler = new CasioShb100Handler(aLooper, aConfiguration);
                break;
            // CASIO_ECB_500, CASIO_EQB_510 and CASIO_EQB_500 differ in their normal handler but
            // share CasioEqb500FindMeHandler for non-normal connections.
            case CASIO_ECB_500:
                handler = aConnectType == GattClientService.ConnectType.NORMAL ?
                        new CasioEcb500Handler(aLooper, aConfiguration) : new CasioEqb500FindMeHandler(aLooper, aConfiguration);
                break;
            case CASIO_EQB_510:
                handler = aConnectType == GattClientService.ConnectType.NORMAL ?
                        new CasioEqb510Handler(aLooper, aConfiguration) : new CasioEqb500FindMeHandler(aLooper, aConfiguration);
                break;
            case CASIO_EQB_500:
                handler = aConnectType == GattClientService.ConnectType.NORMAL ?
                        new CasioEqb500Handler(aLooper, aConfiguration) : new CasioEqb500FindMeHandler(aLooper, aConfiguration);
                break;
            case CASIO_STB_1000:
                handler = new CasioStb1000Handler(aLooper, aConfiguration);
                break;
            case GMIX_GBA_400:
                handler = aConnectType == GattClientService.ConnectType.NORMAL ?
                        new GmixGba400Handler(aLooper, aConfiguration) : new GmixGba400FindMeHandler(aLooper, aConfiguration);
                break;
            case GSHOCK_TYPE_B_2KEY:
            case GSHOCK_TYPE_B_3KEY:
                handler = new GshockTypeBHandler(aLooper, aConfiguration);
                break;
            // Reached by every device type not named above, including GSHOCK_TYPE_A_2KEY and the
            // null fallback.
            default:
                handler = new GshockTypeAHandler(aLooper, aConfiguration);
                break;
        }
        return handler;
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class CasioEqb501Handler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * Returned unchanged by getPrimaryServiceUuids; this array is shared by every instance of
         * the class.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
        };
        /**
         * Set once in the constructor. The second half compares it with the version the watch
         * reports and writes it after DST data has been sent.
         */
        private final int mAppWatchVersion;
        /**
         * Written from the BLEF read in either first-half task and read afterwards by
         * startSecondHalfTask and the second-half task to choose the FindMe path, CT write mode,
         * analytics call and final failure cause.
         */
        private int mKindsOfConnection = RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN; // 接続の種類を識別する。
        /**
         * Set to true only by FirstHalfNewConnectHandlerTask, and only for the pairing and
         * reconnect kinds. It is never cleared, so it lasts for this handler instance.
         */
        private boolean mIsNeedResetGoogleAnalyticsData = false; // Google Analyticsの情報を初期化する？
        /**
         * Current step logic. It is replaced in startSecondHalfTask while messages are being
         * handled, and the outer onHandleMessage forwards each message to whichever task the field
         * holds at that moment.
         */
        private volatile IHandlerTask mHandlerTask;

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public CasioEqb501Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            // isRegisteredWatchInfo() is checked once, here. A registered watch follows the
            // reconnect first half and an unregistered one the new-pairing first half; the choice
            // is not revisited later on this handler.
            super(aLooper, aConfiguration);
            if (isRegisteredWatchInfo()) {
                // ペアリング済み
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            }
            else {
                // 新規ペアリング
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            }
            // getGattClientService() is passed as the Context, so the DST version comes from that
            // service's application context.
            mAppWatchVersion = getDstVersion(getGattClientService());
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // Every message, MSG_START_CONFIGURATION included, is handled by the current task; a
            // message the current task has no case for is dropped.
            mHandlerTask.onHandleMessage(aWhat, aValue);
        }

        /**
         * 後半処理用のタスクを実行します。
         */
        private void startSecondHalfTask()
        {
            // The kind of connection comes from the BLEF read in the first half. 2 means FindMe. 0
            // and 1 read SBLE before the second half. Any other value, including the initial -1,
            // goes straight to message MSG_FINISH_WRITE_CWFS_SBLE, which goes on to MSG_FINISH_WRITE_CONFIG_PARAMETER.
            if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_FIND_ME) {
                // FindMe接続
                mHandlerTask = new SecondHalfFindMeHandlerTask();
                // The FindMe task reacts only to message MSG_CHANGED_IAS_AL. This timeout is what ends the
                // connection if MSG_CHANGED_IAS_AL never arrives.
                setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_FIND_ME);
            }
            else {
                // The task must be replaced before the SBLE read or the posted message. The reply
                // is handled later, on the same Looper, by the task the field holds at that point.
                mHandlerTask = new SecondHalfConnectHandlerTask();
                if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_PAIRING ||
                        mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT) {
                    // Kinds 0 and 1 read SBLE first. The reply comes back as message MSG_FINISH_READ_CWFS_SBLE to the
                    // second-half task, which was installed above before the read was requested.
                    getConfiguration().requestReadCwfsSBLE();
                }
                else {
                    sendEmptyMessage(MSG_FINISH_WRITE_CWFS_SBLE);
                }
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * ペアリング済みで接続したときのハンドラ。<br>
         */
        private class FirstHalfReconnectHandlerTask implements IHandlerTask
        {
            /**
             * Reconnect order: MSG_START_CONFIGURATION writes the AF CCC, its completion reads AI,
             * a match reads BLEF, BLEF writes the stored watch name, and the WN write completion
             * starts the second half.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_START_CONFIGURATION:
                        // SystemClock.sleep blocks the thread running this handler's messages for
                        // 2 s, so any messages posted meanwhile wait behind it.
                        if (isWaitOnFirstWrite()) {
                            SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                        }
                        configuration.requestWriteCwfsAfCcc(true);
                        break;

                    case MSG_FINISH_READ_CWFS_BLEF:
                        // A null or non-array payload fails the connection without changing
                        // mKindsOfConnection, which then stays UNKNOWN.
                        if (aValue instanceof byte[]) {
                            byte[] bleFeaturesValue = (byte[]) aValue;
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection(bleFeaturesValue);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);
                            // On a reconnect, the stored watch name is written back to the watch.
                            // Message MSG_FINISH_WRITE_CWFS_WN then starts the second half.
                            configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_WN:
                        startSecondHalfTask();
                        break;

                    // Message MSG_FINISH_READ_CWFS_AI carries the result of comparing a characteristic. Any non-Boolean
                    // payload is treated as a failure.
                    case MSG_FINISH_READ_CWFS_AI:
                        if (aValue instanceof Boolean) {
                            Boolean match = (Boolean) aValue;
                            // The payload has passed instanceof, so unboxing it here cannot hit
                            // null.
                            if (match) {
                                // Char比較一致
                                configuration.requestReadCwfsBLEF();
                            }
                            else {
                                // Char比較不一致
                                getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection();
                                // The stored watch info is deleted and MISMATCH_AI recorded before
                                // MSG_FAILED is posted, so the cause is already set when the
                                // failure message is handled.
                                configuration.deleteWatchInfo();
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                                sendEmptyMessage(MSG_FAILED);
                            }
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    // In this handler the AI read starts from message MSG_FINISH_WRITE_CWFS_AF_CCC, whereas
                    // CasioShb100Handler requests it straight from message MSG_START_CONFIGURATION.
                    case MSG_FINISH_WRITE_CWFS_AF_CCC:
                        configuration.requestReadCwfsAi();
                        break;
                }
            }
        }

        /**
         * 新規ペアリングしたときのハンドラ。<br>
         */
        private class FirstHalfNewConnectHandlerTask implements IHandlerTask
        {
            /**
             * Holds the name from the WN read until MSG_FINISH_WRITE_CWFS_AI copies it into the
             * watch info. It belongs to this task instance only.
             */
            private String mReadWatchName = null;

            /**
             * New-pairing order: MSG_START_CONFIGURATION writes the AF CCC, its completion reads
             * WN, WN reads BLEF, an accepted kind writes AI, and the AI write completion saves the
             * watch info and starts the second half.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_START_CONFIGURATION:
                        if (isWaitOnFirstWrite()) {
                            SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                        }
                        configuration.requestWriteCwfsAfCcc(true);
                        break;

                    case MSG_FINISH_READ_CWFS_BLEF:
                        if (aValue instanceof byte[]) {
                            byte[] bleFeaturesValue = (byte[]) aValue;
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection(bleFeaturesValue);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);
                            // A new pairing is accepted only for kinds 0 and 1. Any other kind,
                            // including FindMe, fails the connection with message MSG_FAILED.
                            if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_PAIRING ||
                                    mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT) {
                                // This flag is set only on a new pairing. Message MSG_FINISH_WRITE_CONFIG_PARAMETER in the second
                                // half then sends the analytics data with the END timeout type
                                // instead of ABORT.
                                mIsNeedResetGoogleAnalyticsData = true;
                                // The completion of this write arrives as
                                // MSG_FINISH_WRITE_CWFS_AI, which is where the watch name is
                                // saved.
                                configuration.requestWriteCwfsAi();
                            }
                            else {
                                Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                                sendEmptyMessage(MSG_FAILED);
                            }
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    // The watch name read here is kept until message MSG_FINISH_WRITE_CWFS_AI saves it. If no String is
                    // returned, the pairing fails.
                    case MSG_FINISH_READ_CWFS_WN:
                        if (aValue instanceof String) {
                            mReadWatchName = (String) aValue;
                            configuration.requestReadCwfsBLEF();
                        }
                        else {
                            // 機種名が読めなかったのでエラーにします
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_AI:
                        WatchInfo info = configuration.getWatchInfo();
                        // The name is null only if message MSG_FINISH_WRITE_CWFS_AI arrives without a successful MSG_FINISH_READ_CWFS_WN. In
                        // that case the watch info keeps whatever name it already had.
                        if (mReadWatchName != null) {
                            info.setName(mReadWatchName);
                        }
                        // The watch info is saved before the second half starts, so the name is
                        // already stored when the second-half steps run.
                        configuration.saveWatchInfo();
                        startSecondHalfTask();
                        break;

                    // After the AF CCC write, a new pairing reads the watch name, while a
                    // reconnect reads AI at this point.
                    case MSG_FINISH_WRITE_CWFS_AF_CCC:
                        configuration.requestReadCwfsWn();
                        break;
                }
            }
        }

        /**
         * 後半の登録設定ハンドラ。<br>
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask
        {
            /**
             * Normal second-half order: SBLE read and write, then
             * MSG_FINISH_WRITE_CONFIG_PARAMETER, then an analytics transfer or a direct DV read,
             * then a DV comparison that may write DST data and the version, then a DWS read, a
             * DWSV write, a CT write, and finally MSG_FINISH_NOTIFIED_SETTING.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_FINISH_READ_CWFS_SBLE:
                        if (aValue instanceof byte[]) {
                            byte[] sblValue = (byte[]) aValue;
                            // The same array read from the watch is passed to updateCwfsSBLE and
                            // then written back with requestWriteCwfsSBLE.
                            configuration.updateCwfsSBLE(sblValue);
                            configuration.requestWriteCwfsSBLE(sblValue);
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_SBLE:
                        sendEmptyMessage(MSG_FINISH_WRITE_CONFIG_PARAMETER);
                        break;

                    case MSG_FINISH_READ_CWFS_DWS:
                        // A missing or non-array DWS payload does not fail the connection; it is
                        // passed on as null to getDstWatchStateValuesOn5429.
                        byte[] value = null;
                        if (aValue instanceof byte[]) {
                            value = (byte[]) aValue;
                        }
                        DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator.getDstWatchStateValuesOn5429(getGattClientService(), value);
                        configuration.requestWriteCwfsDstWatchStateValues(values);
                        break;

                    case MSG_FINISH_WRITE_CWFS_DWSV:
                        // The AUTO_TIME_CONNECTION and GET_TIME kinds write CT without waiting for
                        // a response, and every other kind uses the waiting write.
                        if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION ||
                                mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        }
                        else {
                            configuration.requestWriteCctsCt();
                        }
                        break;

                    case MSG_FINISH_READ_CWFS_DV:
                        if (aValue != null && aValue instanceof Integer) {
                            Integer version = (Integer) aValue;
                            // version is an Integer and mAppWatchVersion an int, so the comparison
                            // unboxes and compares values. For example, with 3 on both sides the
                            // DST data write is skipped and DWS is read; with 3 against 2 the DST
                            // data is written first, then the version, then DWS.
                            if (version == mAppWatchVersion) {
                                configuration.requestReadCwfsDstWatchState();
                            }
                            else {
                                configuration.requestWriteDstData(false);
                            }
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_DV:
                        configuration.requestReadCwfsDstWatchState();
                        break;

                    case MSG_FINISH_WRITE_DST_DATA:
                        // The app's own version is written, not the one read from the watch, so
                        // the next DV comparison matches.
                        configuration.requestWriteCwfsDstVersion(mAppWatchVersion, true);
                        break;

                    case MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA:
                        // 電池ログ情報を保存します
                        if (aValue instanceof WatchGoogleAnalyticsInfo) {
                            WatchGoogleAnalyticsInfo analyticsInfo = (WatchGoogleAnalyticsInfo) aValue;
                            WatchInfo info = configuration.getWatchInfo();
                            byte[] batteryLogLatest = analyticsInfo.getBatteryLogLatest();
                            // Only the first byte of the latest log is stored, and a null or empty
                            // array leaves the stored value as it was. The history is stored
                            // whatever it holds, null included.
                            if (batteryLogLatest != null && batteryLogLatest.length > 0) {
                                info.setBatteryLogLatest(batteryLogLatest[0]);
                            }
                            byte[] history = analyticsInfo.getBatteryLogHistory();
                            info.setBatteryLogHistory(history);
                            configuration.saveWatchInfo();
                        }
                        configuration.requestReadCwfsDstVersion();
                        break;

                    case MSG_FINISH_WRITE_CONFIG_PARAMETER:
                        // The order of checks matters: a new pairing also has kind PAIRING or
                        // RECONNECT but takes the END branch because the flag is tested first. A
                        // reconnect with kind RECONNECT gets ABORT with true, AUTO_TIME_CONNECTION
                        // gets ABORT with false, and GET_TIME or UNKNOWN skip analytics and read
                        // DV directly.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        }
                        else if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_PAIRING ||
                                mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        }
                        else if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        }
                        else {
                            configuration.requestReadCwfsDstVersion();
                        }
                        break;

                    case MSG_FINISH_NOTIFIED_SETTING:
                        // The AUTO_TIME_CONNECTION and GET_TIME kinds finish with cause
                        // SUCCESS_AND_DISCONNECT; every other kind instead sleeps 1 s on the
                        // handler thread before finishing.
                        if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION ||
                                mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        else {
                            SystemClock.sleep(1000L);
                        }
                        configuration.sendBatteryChargeNotificationIfNeeded();
                        // Only AUTO_TIME_CONNECTION adds an auto-connect history entry and saves
                        // the watch info again.
                        if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION) {
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            watchInfo.addAutoConnectHistory();
                            configuration.saveWatchInfo();
                        }
                        // The settings are marked finished before notifyOnFinishIfNeeded runs, and
                        // that call comes last in this case.
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }

        /**
         * 後半のFindMeハンドラ。<br>
         */
        private class SecondHalfFindMeHandlerTask implements IHandlerTask
        {
            /**
             * This task has no case for any message other than MSG_CHANGED_IAS_AL, so completions
             * that arrive while waiting for the alert are dropped.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_CHANGED_IAS_AL:
                        // This removes any pending failure message MSG_FAILED so that it cannot follow the
                        // FindMe success.
                        removeMessages(MSG_FAILED);
                        // The success cause is set before finishAllSettings and
                        // notifyOnFinishIfNeeded run.
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class CasioShb100Handler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * Four primary services here, against the single watch-features service in
         * CasioEqb501Handler.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.TX_POWER_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
        };
        /**
         * mAppWatchVersion, mKindsOfConnection, mIsNeedResetGoogleAnalyticsData and mHandlerTask
         * play the same roles as the fields of the same names in CasioEqb501Handler.
         */
        private final int mAppWatchVersion;
        private int mKindsOfConnection = RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN; // 接続の種類を識別する。
        private boolean mIsNeedResetGoogleAnalyticsData = false; // Google Analyticsの情報を初期化する？
        private volatile IHandlerTask mHandlerTask;

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public CasioShb100Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            // As in CasioEqb501Handler, the first-half task is chosen once from
            // isRegisteredWatchInfo().
            super(aLooper, aConfiguration);
            if (isRegisteredWatchInfo()) {
                // ペアリング済み
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            }
            else {
                // 新規ペアリング
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            }
            mAppWatchVersion = getDstVersion(getGattClientService());
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // Every message goes to the current task; messages it has no case for are dropped.
            mHandlerTask.onHandleMessage(aWhat, aValue);
        }

        /**
         * 後半処理用のタスクを実行します。
         */
        private void startSecondHalfTask()
        {
            // The kinds are handled as in CasioEqb501Handler: FindMe switches to the FindMe task,
            // PAIRING and RECONNECT read SBLE, and other kinds post MSG_FINISH_WRITE_CWFS_SBLE.
            if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_FIND_ME) {
                // FindMe接続
                mHandlerTask = new SecondHalfFindMeHandlerTask();
                BleConfiguration configuration = getConfiguration();
                // For CasioShb100Handler, FindMe starts by enabling the CIAS alert CCC. The
                // timeout is armed only once message MSG_FINISH_WRITE_CIAS_AL_CCC arrives.
                configuration.requestWriteCiasAlCcc(true);
            }
            else {
                // The task is installed before the read or posted message, so the reply reaches
                // the second-half task.
                mHandlerTask = new SecondHalfConnectHandlerTask();
                if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_PAIRING ||
                        mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT) {
                    getConfiguration().requestReadCwfsSBLE();
                }
                else {
                    sendEmptyMessage(MSG_FINISH_WRITE_CWFS_SBLE);
                }
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * ペアリング済みで接続したときのハンドラ。<br>
         */
        private class FirstHalfReconnectHandlerTask implements IHandlerTask
        {
            /**
             * Reconnect order: AI read, BLEF read on a match, stored-name WN write, then the
             * second half. There is no AF CCC step and no case for MSG_FINISH_WRITE_CWFS_AF_CCC
             * here.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_START_CONFIGURATION:
                        if (isWaitOnFirstWrite()) {
                            SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                        }
                        // Unlike CasioEqb501Handler, a reconnect reads AI directly when message MSG_START_CONFIGURATION
                        // arrives.
                        configuration.requestReadCwfsAi();
                        break;

                    case MSG_FINISH_READ_CWFS_BLEF:
                        if (aValue instanceof byte[]) {
                            byte[] bleFeaturesValue = (byte[]) aValue;
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection(bleFeaturesValue);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);
                            // The name written is the one held in the stored watch info, so a
                            // reconnect puts that name back on the watch.
                            configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_WN:
                        startSecondHalfTask();
                        break;

                    case MSG_FINISH_READ_CWFS_AI:
                        if (aValue instanceof Boolean) {
                            Boolean match = (Boolean) aValue;
                            // Unboxing is safe here because instanceof already excluded null.
                            if (match) {
                                // Char比較一致
                                configuration.requestReadCwfsBLEF();
                            }
                            else {
                                // Char比較不一致
                                getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection();
                                // On a mismatch the same order as in CasioEqb501Handler applies:
                                // analytics are disabled, watch info is deleted and the cause is
                                // set, all before MSG_FAILED is posted.
                                configuration.deleteWatchInfo();
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                                sendEmptyMessage(MSG_FAILED);
                            }
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;
                }
            }
        }

        /**
         * 新規ペアリングしたときのハンドラ。<br>
         */
        private class FirstHalfNewConnectHandlerTask implements IHandlerTask
        {
            /**
             * Holds the name read from the watch until the AI write completes; it stays null if
             * the WN read never succeeded.
             */
            private String mReadWatchName = null;

            /**
             * New-pairing order: WN read, BLEF read, AI write for an accepted kind, then the watch
             * info is saved and the second half starts.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_START_CONFIGURATION:
                        if (isWaitOnFirstWrite()) {
                            SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                        }
                        // A new pairing reads the watch name first. Message MSG_FINISH_READ_CWFS_WN then asks for BLEF.
                        configuration.requestReadCwfsWn();
                        break;

                    case MSG_FINISH_READ_CWFS_BLEF:
                        if (aValue instanceof byte[]) {
                            byte[] bleFeaturesValue = (byte[]) aValue;
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection(bleFeaturesValue);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);
                            // Only PAIRING and RECONNECT are accepted for a new pairing, so a
                            // FindMe kind fails here before the second half can be reached.
                            if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_PAIRING ||
                                    mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT) {
                                mIsNeedResetGoogleAnalyticsData = true;
                                configuration.requestWriteCwfsAi();
                            }
                            else {
                                Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                                sendEmptyMessage(MSG_FAILED);
                            }
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_READ_CWFS_WN:
                        if (aValue instanceof String) {
                            mReadWatchName = (String) aValue;
                            configuration.requestReadCwfsBLEF();
                        }
                        else {
                            // 機種名が読めなかったのでエラーにします
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_AI:
                        WatchInfo info = configuration.getWatchInfo();
                        if (mReadWatchName != null) {
                            info.setName(mReadWatchName);
                        }
                        // Saved before startSecondHalfTask so the watch is registered by the time
                        // the second half runs.
                        configuration.saveWatchInfo();
                        startSecondHalfTask();
                        break;
                }
            }
        }

        /**
         * 後半の登録設定ハンドラ。<br>
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask
        {
            /**
             * The second half has the same steps and branches as CasioEqb501Handler's, so changes
             * there usually need to be repeated here.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_FINISH_READ_CWFS_SBLE:
                        if (aValue instanceof byte[]) {
                            byte[] sblValue = (byte[]) aValue;
                            configuration.updateCwfsSBLE(sblValue);
                            configuration.requestWriteCwfsSBLE(sblValue);
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_SBLE:
                        sendEmptyMessage(MSG_FINISH_WRITE_CONFIG_PARAMETER);
                        break;

                    case MSG_FINISH_READ_CWFS_DWS:
                        byte[] value = null;
                        if (aValue instanceof byte[]) {
                            value = (byte[]) aValue;
                        }
                        // A null DWS value is passed to the creator, as in CasioEqb501Handler,
                        // instead of failing the connection.
                        DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator.getDstWatchStateValuesOn5429(getGattClientService(), value);
                        configuration.requestWriteCwfsDstWatchStateValues(values);
                        break;

                    case MSG_FINISH_WRITE_CWFS_DWSV:
                        if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION ||
                                mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        }
                        else {
                            configuration.requestWriteCctsCt();
                        }
                        break;

                    case MSG_FINISH_READ_CWFS_DV:
                        if (aValue != null && aValue instanceof Integer) {
                            Integer version = (Integer) aValue;
                            if (version == mAppWatchVersion) {
                                configuration.requestReadCwfsDstWatchState();
                            }
                            else {
                                configuration.requestWriteDstData(false);
                            }
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_DV:
                        configuration.requestReadCwfsDstWatchState();
                        break;

                    case MSG_FINISH_WRITE_DST_DATA:
                        configuration.requestWriteCwfsDstVersion(mAppWatchVersion, true);
                        break;

                    case MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA:
                        // 電池ログ情報を保存します
                        if (aValue instanceof WatchGoogleAnalyticsInfo) {
                            WatchGoogleAnalyticsInfo analyticsInfo = (WatchGoogleAnalyticsInfo) aValue;
                            WatchInfo info = configuration.getWatchInfo();
                            byte[] batteryLogLatest = analyticsInfo.getBatteryLogLatest();
                            if (batteryLogLatest != null && batteryLogLatest.length > 0) {
                                info.setBatteryLogLatest(batteryLogLatest[0]);
                            }
                            byte[] history = analyticsInfo.getBatteryLogHistory();
                            info.setBatteryLogHistory(history);
                            configuration.saveWatchInfo();
                        }
                        configuration.requestReadCwfsDstVersion();
                        break;

                    case MSG_FINISH_WRITE_CONFIG_PARAMETER:
                        // The END branch wins for a new pairing; after that the kind decides
                        // between ABORT with true, ABORT with false, or a direct DV read.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        }
                        else if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_PAIRING ||
                                mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        }
                        else if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        }
                        else {
                            configuration.requestReadCwfsDstVersion();
                        }
                        break;

                    case MSG_FINISH_NOTIFIED_SETTING:
                        // The AUTO_TIME_CONNECTION and GET_TIME kinds end with
                        // SUCCESS_AND_DISCONNECT, and every other kind waits 1 s first.
                        if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION ||
                                mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        else {
                            SystemClock.sleep(1000L);
                        }
                        configuration.sendBatteryChargeNotificationIfNeeded();
                        if (mKindsOfConnection == RemoteCasioWatchFeaturesService.WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION) {
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            watchInfo.addAutoConnectHistory();
                            configuration.saveWatchInfo();
                        }
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }

        /**
         * 後半のFindMeハンドラ。<br>
         */
        private class SecondHalfFindMeHandlerTask implements IHandlerTask
        {
            /**
             * FindMe order: the CIAS alert CCC write was requested in startSecondHalfTask; its
             * completion arms the 10 s timeout, and an IAS alert change then finishes with
             * success.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_FINISH_WRITE_CIAS_AL_CCC:
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_FIND_ME);
                        break;

                    case MSG_CHANGED_IAS_AL:
                        // Removing queued MSG_FAILED messages keeps the armed timeout from failing
                        // a connection that has just succeeded.
                        removeMessages(MSG_FAILED);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class CasioEcb500Handler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * Only current-time and virtual-server services are listed, and this handler keeps no
         * first-half or second-half tasks.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
        };
        /**
         * The app-side DST version, compared with the watch's DV value and written after DST data
         * is sent.
         */
        private final int mAppWatchVersion;
        /**
         * This starts as true and is cleared only by message MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT. After that, messages MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC and MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC
         * take the path that disables the CCCs and writes the current time.
         */
        private boolean mWriteEnableCccInConfig = true;
        /**
         * This is set only when a pairing connect may not update the DST rules. It makes message
         * MSG_FINISH_NOTIFIED_SETTING send the reconnect notification.
         */
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public CasioEcb500Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
            mAppWatchVersion = getDstVersion(getGattClientService());
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // Write-phase order: SBLE read and optional write, LLS alert level, CIAS alert CCC,
            // CVSS request CCC, SALM read, DWS read, DWSV write, IAS alert, CVSS command-set CCC,
            // then finishWriteSetting. The DV check begins when MSG_FINISH_WRITE_CWFS_VSF arrives,
            // and MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT starts a pass that disables both CVSS
            // CCCs and writes CT.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    // The SBLE read comes first; a null result does not stop the flow.
                    configuration.requestReadCwfsSBLE();
                    break;

                case MSG_FINISH_WRITE_IAS_AL:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case MSG_FINISH_READ_CWFS_SBLE:
                    byte[] sblValue = null;
                    if (aValue instanceof byte[]) {
                        sblValue = (byte[]) aValue;
                    }
                    // Unlike the second half of CasioEqb501Handler, a missing SBLE value skips the
                    // SBLE write and goes to the LLS alert level instead of failing.
                    if (sblValue != null) {
                        configuration.updateCwfsSBLE(sblValue);
                        configuration.requestWriteCwfsSBLE(sblValue);
                    }
                    else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_SBLE:
                    configuration.requestWriteLlsAlertLevel();
                    break;

                case MSG_FINISH_WRITE_LLS_AL:
                    configuration.requestWriteCiasAlCcc(true);
                    break;

                case MSG_FINISH_WRITE_CIAS_AL_CCC:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC:
                    // While the flag is true this completion belongs to the first pass and
                    // continues to the SALM read; after it is cleared it is the disabling pass and
                    // goes on to disable the command-set CCC.
                    if (mWriteEnableCccInConfig) {
                        configuration.requestReadCwfsSALM();
                    }
                    else {
                        configuration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                    // In the first pass this ends the write phase and arms the 60 s timeout unless
                    // isFinishedNotifiedSetting() is already true. In the disabling pass it writes
                    // CT once both CCCs are off.
                    if (mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();
                        if (!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                        }
                    }
                    else {
                        configuration.requestWriteCctsCt();
                    }
                    break;

                // The SALM payload is not used; its completion only moves the flow on to the DWS
                // read.
                case MSG_FINISH_READ_CWFS_SALM:
                    configuration.requestReadCwfsDstWatchState();
                    break;

                case MSG_FINISH_READ_CWFS_DWS:
                    byte[] value = null;
                    if (aValue instanceof byte[]) {
                        value = (byte[]) aValue;
                    }
                    // This handler uses the On5427 variant of the DWS values, while
                    // CasioEqb510Handler and the watch-features handlers use On5429.
                    DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator.getDstWatchStateValuesOn5427(getGattClientService(), value);
                    configuration.requestWriteCwfsDstWatchStateValues(values);
                    break;

                case MSG_FINISH_WRITE_CWFS_DWSV:
                    // Waits 100 ms after the DWSV write before writing the IAS alert, whose
                    // completion then enables the command-set CCC.
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteIasAl();
                    break;

                case MSG_FINISH_READ_CWFS_DV:
                    // Equal versions write the same value back with false. If they differ on a
                    // pairing connect while isEnableUpdateDstOnPairing is false, the watch's own
                    // version is written back and a reconnect notification is flagged; otherwise
                    // DST data is sent. For example, app 4 and watch 3 on such a pairing writes 3
                    // and sets the flag.
                    if (aValue != null && aValue instanceof Integer) {
                        Integer version = (Integer) aValue;
                        if (version == mAppWatchVersion) {
                            configuration.requestWriteCwfsDstVersion(version, false);
                        }
                        else {
                            if (isPairingConnect() && !GshockplusUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                                mSendReconnectToUpdateDstRuleNotification = true;
                                configuration.requestWriteCwfsDstVersion(version, false);
                            }
                            else {
                                // Passes true here, whereas CasioEqb510Handler passes false for
                                // the same step.
                                configuration.requestSendDstData(true);
                            }
                        }
                    }
                    else {
                        sendEmptyMessage(MSG_FAILED);
                    }
                    break;

                case MSG_FINISH_SEND_DST_DATA:
                    // After DST data is sent, the app's version is written with true, unlike the
                    // false used when no data was sent.
                    configuration.requestWriteCwfsDstVersion(mAppWatchVersion, true);
                    break;

                case MSG_FINISH_NOTIFIED_SETTING:
                    finishWriteNotifiedSetting();
                    // The reconnect notification is sent only if notifyOnFinishIfNeeded returns
                    // true and the DV step set the flag.
                    boolean success = configuration.notifyOnFinishIfNeeded();
                    if (success && mSendReconnectToUpdateDstRuleNotification) {
                        configuration.sendReconnectToUpdateDstRuleNotification();
                    }
                    break;

                case MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT:
                    // The flag must be cleared before the CCC write, because the reply to that
                    // write arrives as message MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC or MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC and reads the flag.
                    mWriteEnableCccInConfig = false;
                    configuration.requestWriteCvssANotWReqNotCcc(false);
                    break;

                // The completion of this write starts the DV read that leads to the DST comparison
                // above.
                case MSG_FINISH_WRITE_CWFS_VSF:
                    configuration.requestReadCwfsDstVersion();
                    break;

                // This FindMe path ends with finishWriteNotifiedSetting rather than
                // finishAllSettings, and it does not remove any queued MSG_FAILED message.
                case MSG_CHANGED_IAS_AL:
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class CasioEqb510Handler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * Same services as CasioEcb500Handler.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
        };
        private final int mAppWatchVersion;
        /**
         * Same role as in CasioEcb500Handler: cleared only by
         * MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT, after which the two CVSS completions take the
         * disabling path and then write CT.
         */
        private boolean mWriteEnableCccInConfig = true;
        /**
         * Set only when a pairing connect may not update DST rules and the versions differ; it
         * triggers the reconnect notification after a successful finish.
         */
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public CasioEqb510Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
            mAppWatchVersion = getDstVersion(getGattClientService());
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // Same flow as CasioEcb500Handler except that the LLS completion goes straight to the
            // CVSS request CCC (no CIAS CCC), the first CVSS pass reads DWS directly (no SALM
            // read), DST data is sent with false, and there is no case for MSG_CHANGED_IAS_AL.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;

                case MSG_FINISH_WRITE_IAS_AL:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case MSG_FINISH_READ_CWFS_SBLE:
                    byte[] sblValue = null;
                    if (aValue instanceof byte[]) {
                        sblValue = (byte[]) aValue;
                    }
                    // A null SBLE value skips the SBLE write and continues with the LLS alert
                    // level.
                    if (sblValue != null) {
                        configuration.updateCwfsSBLE(sblValue);
                        configuration.requestWriteCwfsSBLE(sblValue);
                    }
                    else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_SBLE:
                    configuration.requestWriteLlsAlertLevel();
                    break;

                case MSG_FINISH_WRITE_LLS_AL:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC:
                    if (mWriteEnableCccInConfig) {
                        configuration.requestReadCwfsDstWatchState();
                    }
                    else {
                        configuration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                    if (mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();
                        if (!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                        }
                    }
                    else {
                        configuration.requestWriteCctsCt();
                    }
                    break;

                case MSG_FINISH_READ_CWFS_DWS:
                    byte[] value = null;
                    if (aValue instanceof byte[]) {
                        value = (byte[]) aValue;
                    }
                    // Uses the On5429 variant, unlike CasioEcb500Handler, and a null payload is
                    // passed on as null.
                    DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator.getDstWatchStateValuesOn5429(getGattClientService(), value);
                    configuration.requestWriteCwfsDstWatchStateValues(values);
                    break;

                case MSG_FINISH_WRITE_CWFS_DWSV:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteIasAl();
                    break;

                case MSG_FINISH_READ_CWFS_DV:
                    if (aValue != null && aValue instanceof Integer) {
                        Integer version = (Integer) aValue;
                        // Integer-to-int comparison unboxes, so this compares values. Equal
                        // versions write the same version back without sending DST data.
                        if (version == mAppWatchVersion) {
                            configuration.requestWriteCwfsDstVersion(version, false);
                        }
                        else {
                            // A pairing connect with DST updates on pairing turned off keeps the
                            // watch's version and sets the notification flag; any other mismatch
                            // sends DST data.
                            if (isPairingConnect() && !GshockplusUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                                mSendReconnectToUpdateDstRuleNotification = true;
                                configuration.requestWriteCwfsDstVersion(version, false);
                            }
                            else {
                                configuration.requestSendDstData(false);
                            }
                        }
                    }
                    else {
                        sendEmptyMessage(MSG_FAILED);
                    }
                    break;

                case MSG_FINISH_SEND_DST_DATA:
                    configuration.requestWriteCwfsDstVersion(mAppWatchVersion, true);
                    break;

                case MSG_FINISH_NOTIFIED_SETTING:
                    finishWriteNotifiedSetting();
                    // The reconnect notification goes out only after a successful finish with the
                    // flag set.
                    boolean success = configuration.notifyOnFinishIfNeeded();
                    if (success && mSendReconnectToUpdateDstRuleNotification) {
                        configuration.sendReconnectToUpdateDstRuleNotification();
                    }
                    break;

                case MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT:
                    // The flag is cleared before the request because the completions of this and
                    // the next CCC write read it to choose the disabling path.
                    mWriteEnableCccInConfig = false;
                    configuration.requestWriteCvssANotWReqNotCcc(false);
                    break;

                case MSG_FINISH_WRITE_CWFS_VSF:
                    configuration.requestReadCwfsDstVersion();
                    break;
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class CasioEqb500FindMeHandler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * A FindMe connection asks only for the immediate-alert service.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
        };
        /**
         * This is set when message MSG_FINISH_READ_CWFS_BLEF arrives and read when message MSG_FINISH_WRITE_CIAS_AL_CCC arrives. Until MSG_FINISH_READ_CWFS_BLEF has been
         * handled it stays false.
         */
        private boolean mIsRandomAddress = false;

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public CasioEqb500FindMeHandler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // FindMe order: optional BLEF read for a random address, then the CIAS alert CCC
            // write; a limited random address then finishes straight away, otherwise the
            // command-set CCC is written and its completion finishes.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    // For a random address, BLEF is read before going on. Otherwise message MSG_FINISH_READ_CWFS_BLEF is
                    // posted directly, so both paths meet at MSG_FINISH_READ_CWFS_BLEF.
                    if (GshockplusUtil.isRandomAddress(getGattClientService())) {
                        // Random Address対応
                        configuration.requestReadCwfsBLEF();
                    }
                    else {
                        sendEmptyMessage(MSG_FINISH_READ_CWFS_BLEF);
                    }
                    break;

                case MSG_FINISH_WRITE_CIAS_AL_CCC:
                    // With a limited random address the command-set CCC write is skipped, and a
                    // connection-priority request is made before finishing.
                    if (mIsRandomAddress) {
                        // Random Address検出時、接続パラメータ更新
                        configuration.requestConnectionPriority();
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                    }
                    else {
                        configuration.requestWriteCvssANotComSetNotCcc(true);
                    }
                    break;

                // The non-random path ends here with finishAllSettings; this handler arms no
                // no-response timeout.
                case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    break;

                case MSG_FINISH_READ_CWFS_BLEF:
                    InhibitServiceDiscoveryServer server = getGattClientService().getInhibitServiceDiscoveryServer();
                    // The BLEF payload is not used; only the discovery server decides. A null
                    // server counts as not limited-random.
                    mIsRandomAddress = server != null && server.isLimitedRandomAddress();
                    configuration.requestWriteCiasAlCcc(true);
                    break;
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class CasioEqb500Handler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * Same services as CasioEcb500Handler.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
        };
        /**
         * This stays null until message MSG_FINISH_READ_CWFS_BLEF chooses a task. Until then, messages handled by the
         * default branch are dropped.
         */
        private IHandlerTask mHandlerTask = null;

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public CasioEqb500Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // The outer switch runs the shared start: an optional BLEF read, choice of task, SBLE
            // read and optional write, LLS alert level, then an SBasic read whose completion and
            // all later messages go to the chosen task.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    // isRandomAddress decides whether BLEF is read from the watch or
                    // MSG_FINISH_READ_CWFS_BLEF is posted with a null payload; both lead to the
                    // same case.
                    if (GshockplusUtil.isRandomAddress(getGattClientService())) {
                        // Random Address対応
                        configuration.requestReadCwfsBLEF();
                    }
                    else {
                        sendEmptyMessage(MSG_FINISH_READ_CWFS_BLEF);
                    }
                    break;

                case MSG_FINISH_READ_CWFS_SBLE:
                    byte[] sblValue = null;
                    if (aValue instanceof byte[]) {
                        sblValue = (byte[]) aValue;
                    }
                    // A null SBLE value skips the SBLE write and continues with the LLS alert
                    // level.
                    if (sblValue != null) {
                        configuration.updateCwfsSBLE(sblValue);
                        configuration.requestWriteCwfsSBLE(sblValue);
                    }
                    else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_SBLE:
                    configuration.requestWriteLlsAlertLevel();
                    break;

                case MSG_FINISH_WRITE_LLS_AL:
                    // The SBasic read is requested with false; its completion arrives as
                    // MSG_FINISH_READ_CWFS_SBASIC and is handled by the chosen task.
                    configuration.requestReadCwfsSBasic(false);
                    break;

                case MSG_FINISH_READ_CWFS_BLEF:
                    InhibitServiceDiscoveryServer server = getGattClientService().getInhibitServiceDiscoveryServer();
                    // The task is chosen from the server's limited-random-address check, not from
                    // the BLEF payload, and it must be set before the SBLE read so the later steps
                    // reach it.
                    if (server != null && server.isLimitedRandomAddress()) {
                        // Random Address対応
                        mHandlerTask = new RandomAddressHandlerTask();
                    }
                    else {
                        mHandlerTask = new DefaultHandlerTask();
                    }
                    configuration.requestReadCwfsSBLE();
                    break;

                // Messages MSG_START_CONFIGURATION, MSG_FINISH_READ_CWFS_SBLE, MSG_FINISH_WRITE_CWFS_SBLE, MSG_FINISH_WRITE_LLS_AL and MSG_FINISH_READ_CWFS_BLEF are always handled by the outer switch. Every other
                // message goes to the current task.
                default:
                    if (mHandlerTask != null) {
                        mHandlerTask.onHandleMessage(aWhat, aValue);
                    }
                    break;
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * Random Address対応のハンドラ。<br>
         */
        private class RandomAddressHandlerTask implements IHandlerTask
        {
            /**
             * Random-address order: SBasic read and optional write, SBLE CCC, CVSS CVSF write,
             * CCTS LTI write, then CT. The connection finishes on MSG_FINISH_NOTIFIED_SETTING or
             * on MSG_CHANGED_CWFS_SBLE, without arming a no-response timeout.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_FINISH_WRITE_CWFS_SBLE_CCC:
                        configuration.requestWriteCvssCvsf();
                        break;

                    case MSG_FINISH_WRITE_CVSS_CVSF:
                        configuration.requestWriteCctsLti();
                        break;

                    case MSG_FINISH_WRITE_CCTS_LTI:
                        configuration.requestWriteCctsCt();
                        break;

                    case MSG_FINISH_READ_CWFS_SBASIC:
                        byte[] value = null;
                        if (aValue instanceof byte[]) {
                            value = (byte[]) aValue;
                        }
                        // A null payload is still passed to checkAndUpdateCwfsSBasic. Only when it
                        // returns true is the read value written back before the SBLE CCC step;
                        // otherwise the SBLE CCC is written directly.
                        boolean hasUpdated = configuration.checkAndUpdateCwfsSBasic(value);
                        if (hasUpdated) {
                            configuration.requestWriteCwfsSBasic(value);
                        }
                        else {
                            configuration.requestWriteCwfsSBleCcc(true);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_SBASIC:
                        configuration.requestWriteCwfsSBleCcc(true);
                        break;

                    case MSG_FINISH_NOTIFIED_SETTING:
                        // 接続パラメータ更新
                        configuration.requestConnectionPriority();
                        // This path requests a connection priority before finishAllSettings, as
                        // the FindMe handler does for a limited random address.
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;

                    case MSG_CHANGED_CWFS_SBLE:
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }

        /**
         * 通常処理のハンドラ。<br>
         */
        private class DefaultHandlerTask implements IHandlerTask
        {
            /**
             * This task's own flag, cleared only by MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT; a new
             * task instance starts with it true again.
             */
            private boolean mWriteEnableCccInConfig = true;

            /**
             * Default order: SBasic read and optional write, CVSS request CCC, SBLE CCC, a 100 ms
             * wait and IAS alert, CVSS command-set CCC, then finishWriteSetting with a 60 s
             * timeout. The UN_CCTS_CT message later disables both CVSS CCCs and writes CT.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aValue)
            {
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case MSG_FINISH_WRITE_IAS_AL:
                        SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                        configuration.requestWriteCvssANotComSetNotCcc(true);
                        break;

                    case MSG_FINISH_WRITE_CWFS_SBLE_CCC:
                        SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                        configuration.requestWriteIasAl();
                        break;

                    case MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC:
                        // While the flag is true this continues to the SBLE CCC; after it is
                        // cleared it goes on to disable the command-set CCC.
                        if (mWriteEnableCccInConfig) {
                            configuration.requestWriteCwfsSBleCcc(true);
                        }
                        else {
                            configuration.requestWriteCvssANotComSetNotCcc(false);
                        }
                        break;

                    case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                        if (mWriteEnableCccInConfig) {
                            finishWriteSetting();
                            // 完了通知します
                            configuration.notifyOnFinishIfNeeded();
                            // The timeout is armed only if the notified setting has not already
                            // finished during notifyOnFinishIfNeeded or earlier.
                            if (!isFinishedNotifiedSetting()) {
                                setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                            }
                        }
                        else {
                            configuration.requestWriteCctsCt();
                        }
                        break;

                    case MSG_FINISH_READ_CWFS_SBASIC:
                        byte[] value = null;
                        if (aValue instanceof byte[]) {
                            value = (byte[]) aValue;
                        }
                        // checkAndUpdateCwfsSBasic decides whether the SBasic value is written
                        // back before the CVSS request CCC; a false result goes straight to that
                        // CCC.
                        boolean hasUpdated = configuration.checkAndUpdateCwfsSBasic(value);
                        if (hasUpdated) {
                            configuration.requestWriteCwfsSBasic(value);
                        }
                        else {
                            configuration.requestWriteCvssANotWReqNotCcc(true);
                        }
                        break;

                    case MSG_FINISH_WRITE_CWFS_SBASIC:
                        configuration.requestWriteCvssANotWReqNotCcc(true);
                        break;

                    case MSG_FINISH_NOTIFIED_SETTING:
                        finishWriteNotifiedSetting();
                        // 完了通知します
                        configuration.notifyOnFinishIfNeeded();
                        break;

                    case MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT:
                        // Cleared before the disabling write so its completion takes the disabling
                        // branch above.
                        mWriteEnableCccInConfig = false;
                        configuration.requestWriteCvssANotWReqNotCcc(false);
                        break;

                    // An SBLE change finishes the notified setting just as
                    // MSG_FINISH_NOTIFIED_SETTING does.
                    case MSG_CHANGED_CWFS_SBLE:
                        finishWriteNotifiedSetting();
                        // 完了通知します
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class CasioStb1000Handler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * Nine services are listed, the same set as GshockTypeBHandler.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.LINK_LOSS_SERVICE,
                BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE,
        };

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public CasioStb1000Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // Order: SBLE read and optional write, LLS alert level, CDKC write of the setting
            // name, CDKC CCC, CIAS CCC, CPASS RCP CCC, CVSS request CCC, a 100 ms wait and IAS
            // alert, CVSS command-set CCC, then finishWriteSetting. A later CDKC change reads DF
            // and finishes the notified setting. This handler has no first-write wait.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    configuration.requestReadCwfsSBLE();
                    break;

                case MSG_FINISH_WRITE_IAS_AL:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case MSG_FINISH_READ_CWFS_SBLE:
                    byte[] sblValue = null;
                    if (aValue instanceof byte[]) {
                        sblValue = (byte[]) aValue;
                    }
                    if (sblValue != null) {
                        configuration.updateCwfsSBLE(sblValue);
                        configuration.requestWriteCwfsSBLE(sblValue);
                    }
                    else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_SBLE:
                    configuration.requestWriteLlsAlertLevel();
                    break;

                case MSG_FINISH_WRITE_LLS_AL:
                    // The name written is whatever getSettingAppControlName returns from
                    // preferences, passed on unchanged.
                    configuration.requestWriteCwfsCdkc(getSettingAppControlName(getGattClientService()));
                    break;

                case MSG_FINISH_WRITE_CIAS_AL_CCC:
                    configuration.requestWriteCpassRcpCcc(true);
                    break;

                case MSG_FINISH_WRITE_CPASS_RCP_CCC:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteIasAl();
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                    finishWriteSetting();
                    // Here the timeout is armed before notifyOnFinishIfNeeded, whereas most other
                    // handlers notify first and then arm it.
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                    configuration.notifyOnFinishIfNeeded();
                    break;

                case MSG_FINISH_WRITE_CWFS_CDKC:
                    configuration.requestWriteCwfsCdkcCcc(true);
                    break;

                case MSG_FINISH_WRITE_CWFS_CDKC_CCC:
                    configuration.requestWriteCiasAlCcc(true);
                    break;

                case MSG_FINISH_READ_CWFS_DF:
                    byte[] value = null;
                    if (aValue instanceof byte[]) {
                        value = (byte[]) aValue;
                    }
                    // checkAndUpdateCwfsDf is given the possibly null payload; when it returns
                    // true the value is written back and the finish waits for that write,
                    // otherwise the notified setting finishes here.
                    boolean hasUpdated = configuration.checkAndUpdateCwfsDf(value);
                    if (hasUpdated) {
                        configuration.requestWriteCwfsDf(value);
                    }
                    else {
                        finishWriteNotifiedSetting();
                        configuration.notifyOnFinishIfNeeded();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_DF:
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;

                // A CDKC change from the watch starts the DF read that closes the notified-setting
                // phase.
                case MSG_CHANGED_CWFS_CDKC:
                    configuration.requestReadCwfsDf();
                    break;
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class GmixGba400FindMeHandler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * A FindMe connection asks only for the immediate-alert service.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
        };

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public GmixGba400FindMeHandler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // Three steps with no first-write wait and no timeout: CIAS alert CCC, CVSS
            // command-set CCC, then finishAllSettings.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    configuration.requestWriteCiasAlCcc(true);
                    break;

                case MSG_FINISH_WRITE_CIAS_AL_CCC:
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * ご当地機の登録設定ハンドラ。
     */
    private static final class GmixGba400Handler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * Only the GAP service is listed; MSG_FINISH_NOTIFIED_SETTING and MSG_CHANGED_CWFS_SBLE
         * check for other services with hasService.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.GAP_SERVICE,
        };
        /**
         * Chosen once in the constructor and written to the watch with requestWriteCwfsCdkc;
         * isEnableStartGMixApp also compares it with a literal.
         */
        private final String mAppName; // G'mix起動処理をするアプリ名称
        /**
         * Read once from GshockplusUtil; it selects between the two DKC write orders traced at
         * MSG_FINISH_WRITE_CWFS_SHS_CCC and MSG_FINISH_WRITE_CWFS_DF.
         */
        private final boolean mIsWaitAfterWritingFirstDkc;
        /**
         * Tells the MSG_FINISH_WRITE_CWFS_CDKC case whether the write that just completed was the
         * first DKC write (continue with the CDKC CCC) or the second (continue with the IAS
         * alert).
         */
        private boolean mFirstWriteCwfsCdkc;

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public GmixGba400Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            // Creating this handler writes preferences: if the resource name equals the saved
            // setting name it is kept; otherwise, if the app checked by
            // GMix.isInstalledApplication is installed, its literal name is saved as the setting
            // name; if not, a dash placeholder is used and the setting name is set to null. The
            // chosen name is always stored as the application name.
            super(aLooper, aConfiguration);
            final Context context = getGattClientService();
            final String nameOfContorlApp = getMusicAppControlName(context);
            final String nameOfSettingApp = getSettingAppControlName(context);
            // equals is called on the resource name, so a null saved setting name simply fails the
            // test.
            if (nameOfContorlApp.equals(nameOfSettingApp)) {
                mAppName = nameOfContorlApp;
            }
            else if (GMix.isInstalledApplication(context)) {
                // G'MIXがインストールされているので、G'MIXに変更
                mAppName = "G'MIX";
                GshockplusPrefs.setAppControlName(context, mAppName);
            }
            else {
                // G'MIXもインストールされていないので、何も設定しない
                mAppName = "-----";
                GshockplusPrefs.setAppControlName(context, null);
            }
            GshockplusPrefs.setNameOfApplication(context, mAppName);
            // This flag decides the order of the DKC writes in messages MSG_FINISH_WRITE_CWFS_SHS_CCC, MSG_FINISH_WRITE_CWFS_SBLE_CCC, MSG_FINISH_WRITE_CWFS_CDKC and MSG_FINISH_WRITE_CWFS_DF.
            mIsWaitAfterWritingFirstDkc = GshockplusUtil.isWaitAfterWritingFirstDestinationOfKeyCommander(context);
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // The common start is SBLE read and optional write, LLS alert level, then a DF read
            // with an optional DF write. After that the wait flag decides the order of the two DKC
            // writes, the SBLE CCC and the SHS CCC before the IAS alert and command-set CCC end
            // the write phase.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;

                case MSG_FINISH_WRITE_IAS_AL:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case MSG_FINISH_READ_CWFS_SBLE:
                    byte[] sblValue = null;
                    if (aValue instanceof byte[]) {
                        sblValue = (byte[]) aValue;
                    }
                    if (sblValue != null) {
                        configuration.updateCwfsSBLE(sblValue);
                        configuration.requestWriteCwfsSBLE(sblValue);
                    }
                    else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_SBLE:
                    configuration.requestWriteLlsAlertLevel();
                    break;

                case MSG_FINISH_WRITE_LLS_AL:
                    configuration.requestReadCwfsDf();
                    break;

                // Without the wait flag this is the late step: the first DKC write, its CCC, the
                // CVSS request CCC and this SHS CCC have already run, so the SBLE CCC is written
                // next and its completion triggers the second DKC write.
                case MSG_FINISH_WRITE_CWFS_SHS_CCC:
                    if (mIsWaitAfterWritingFirstDkc) {
                        mFirstWriteCwfsCdkc = false;
                        configuration.requestWriteCwfsCdkc(mAppName);
                    }
                    else {
                        configuration.requestWriteCwfsSBleCcc(true);
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_SBLE_CCC:
                    // This marks whether the coming DKC write is the first one, which decides the
                    // branch taken when its reply arrives as message MSG_FINISH_WRITE_CWFS_CDKC.
                    if (mIsWaitAfterWritingFirstDkc) {
                        mFirstWriteCwfsCdkc = true;
                    }
                    else {
                        mFirstWriteCwfsCdkc = false;
                    }
                    // The flag is set before the request so that the completion, handled on a
                    // later message, sees the right value.
                    configuration.requestWriteCwfsCdkc(mAppName);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC:
                    configuration.requestWriteCwfsSHSCcc(true);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                    finishWriteSetting();
                    configuration.notifyOnFinishIfNeeded();
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_CDKC:
                    if (mFirstWriteCwfsCdkc) {
                        if (mIsWaitAfterWritingFirstDkc) {
                            // With the wait flag, the first DKC write is followed by a 5 s (5000
                            // ms) sleep on the handler thread before the CDKC CCC write.
                            SystemClock.sleep(5000L);
                        }
                        configuration.requestWriteCwfsCdkcCcc(true);
                    }
                    else {
                        // The second DKC write leads to the IAS alert; its completion writes the
                        // command-set CCC, which ends the write phase.
                        SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                        configuration.requestWriteIasAl();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_CDKC_CCC:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case MSG_FINISH_READ_CWFS_DF:
                    byte[] value = null;
                    if (aValue instanceof byte[]) {
                        value = (byte[]) aValue;
                    }
                    boolean hasUpdated = configuration.checkAndUpdateCwfsDf(value);
                    if (hasUpdated) {
                        configuration.requestWriteCwfsDf(value);
                    }
                    else {
                        // An unchanged DF posts message MSG_FINISH_WRITE_CWFS_DF so the flow continues as if the write
                        // had completed.
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_DF);
                    }
                    break;

                // With the wait flag: DF, SBLE CCC, first DKC write, 5 s wait, CDKC CCC, CVSS
                // request CCC, SHS CCC, second DKC write, IAS alert. Without it: DF, first DKC
                // write, CDKC CCC, CVSS request CCC, SHS CCC, SBLE CCC, second DKC write, IAS
                // alert. The DKC name is written twice either way.
                case MSG_FINISH_WRITE_CWFS_DF:
                    if (mIsWaitAfterWritingFirstDkc) {
                        configuration.requestWriteCwfsSBleCcc(true);
                    }
                    else {
                        mFirstWriteCwfsCdkc = true;
                        configuration.requestWriteCwfsCdkc(mAppName);
                    }
                    break;

                case MSG_FINISH_NOTIFIED_SETTING:
                    // The settings finish here only when the watch features service is missing.
                    // Otherwise this handler waits for message MSG_CHANGED_CWFS_CDKC or MSG_CHANGED_CWFS_SBLE.
                    if (!getGattClientService().hasService(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE)) {
                        // With no watch-features service, this ends with cause FORCE_BT_REBOOT
                        // instead of waiting for a characteristic change.
                        setFailureCause(BleConfiguration.FailureCause.FORCE_BT_REBOOT);
                        finishWriteNotifiedSetting();
                        configuration.notifyOnFinishIfNeeded();
                    }
                    break;

                case MSG_CHANGED_CWFS_CDKC:
                    // The other app is started before the finish calls, and only when
                    // isEnableStartGMixApp allows it.
                    if (isEnableStartGMixApp()) {
                        GMix.startGMixApp(getGattClientService());
                    }
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;

                case MSG_CHANGED_CWFS_SBLE:
                    // A missing virtual-server service records FORCE_BT_REBOOT_ON_DISCONNECT, but
                    // the notified setting still finishes as usual.
                    if (!getGattClientService().hasService(BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)) {
                        setFailureCause(BleConfiguration.FailureCause.FORCE_BT_REBOOT_ON_DISCONNECT);
                    }
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }

        /**
         * True only if three things hold: the chosen name is the literal installed-app name,
         * isTopMyApplication reports this app on top, and the activity named by the package string
         * is not running. Any other app name, such as the dash placeholder, returns false without
         * checking the rest.
         */
        private boolean isEnableStartGMixApp()
        {
            final Context context = getGattClientService();
            return "G'MIX".equals(mAppName) && GshockplusUtil.isTopMyApplication(context)
                    && !GshockplusUtil.isRunningActivity(context, "com.dradania.gmixapp");
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * G-ショック-Type BのBLE設定ハンドラ。<br>
     */
    private static final class GshockTypeBHandler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * 4 s pause before reading DF, taken only after the second DKC write.
         */
        private static final int WAIT_TIME_ON_READ_CWFS_DF = 4000; // ミリ秒
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.LINK_LOSS_SERVICE,
                BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE,
        };
        /**
         * Taken from the resource name at construction; unlike GmixGba400Handler, preferences are
         * neither read nor changed.
         */
        private final String mAppName;
        /**
         * True for the DKC write started from the CVSS request CCC completion, false for the
         * rewrite started by MSG_FINISH_NOTIFIED_SETTING; the MSG_FINISH_WRITE_CWFS_CDKC case
         * branches on it.
         */
        private boolean mFirstWriteCwfsCdkc;

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public GshockTypeBHandler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
            mAppName = getMusicAppControlName(getGattClientService());
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // Write phase: SBLE read and optional write, LLS, CIAS CCC, CANS ANCP CCC, CPASS RCP
            // CCC, CVSS request CCC, first DKC write, IAS alert, CVSS command-set CCC, then
            // finishWriteSetting with a 60 s timeout. After MSG_FINISH_NOTIFIED_SETTING it waits
            // 0.5 s, rewrites DKC, waits 4 s, reads DF and finishes the notified setting.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;

                case MSG_FINISH_WRITE_IAS_AL:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case MSG_FINISH_READ_CWFS_SBLE:
                    byte[] sblValue = null;
                    if (aValue instanceof byte[]) {
                        sblValue = (byte[]) aValue;
                    }
                    // A null SBLE value skips the SBLE write and continues with the LLS alert
                    // level.
                    if (sblValue != null) {
                        configuration.updateCwfsSBLE(sblValue);
                        configuration.requestWriteCwfsSBLE(sblValue);
                    }
                    else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_SBLE:
                    configuration.requestWriteLlsAlertLevel();
                    break;

                case MSG_FINISH_WRITE_LLS_AL:
                    configuration.requestWriteCiasAlCcc(true);
                    break;

                case MSG_FINISH_WRITE_CIAS_AL_CCC:
                    configuration.requestWriteCansAncpCcc(true);
                    break;

                case MSG_FINISH_WRITE_CANS_ANCP_CCC:
                    configuration.requestWriteCpassRcpCcc(true);
                    break;

                case MSG_FINISH_WRITE_CPASS_RCP_CCC:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC:
                    // Set before the request so that the completion handled later takes the IAS
                    // alert branch.
                    mFirstWriteCwfsCdkc = true;
                    configuration.requestWriteCwfsCdkc(mAppName);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                    // 完了通知します
                    finishWriteSetting();
                    configuration.notifyOnFinishIfNeeded();
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_CDKC:
                    // After the first DKC write the flow goes to the IAS alert. After the rewrite
                    // started from message MSG_FINISH_NOTIFIED_SETTING, it waits 4000 ms and reads DF.
                    if (mFirstWriteCwfsCdkc) {
                        SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                        configuration.requestWriteIasAl();
                    }
                    else {
                        SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
                        configuration.requestReadCwfsDf();
                    }
                    break;

                case MSG_FINISH_READ_CWFS_DF:
                    byte[] value = null;
                    if (aValue instanceof byte[]) {
                        value = (byte[]) aValue;
                    }
                    // checkAndUpdateCwfsDf is given the possibly null payload; a true result
                    // writes the value back and the finish waits for that write, otherwise it
                    // finishes here.
                    boolean hasUpdated = configuration.checkAndUpdateCwfsDf(value);
                    if (hasUpdated) {
                        configuration.requestWriteCwfsDf(value);
                    }
                    else {
                        // 完了通知します
                        finishWriteNotifiedSetting();
                        configuration.notifyOnFinishIfNeeded();
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_DF:
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;

                case MSG_FINISH_NOTIFIED_SETTING:
                    SystemClock.sleep(WAIT_TIME_AFTER_NOTIFIED_SETTING);
                    // Cleared before the rewrite so that its completion waits 4 s and reads DF
                    // instead of writing the IAS alert again.
                    mFirstWriteCwfsCdkc = false;
                    configuration.requestWriteCwfsCdkc(mAppName);
                    break;
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * G-ショック-Type AのBLE設定ハンドラ。<br>
     */
    @SuppressLint("HandlerLeak")
    private static final class GshockTypeAHandler extends BleConfiguration.ConfigurationHandlerBase
    {
        /**
         * Seven services and no watch-features service, so this flow never touches SBLE, DF or
         * DKC.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
                BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.LINK_LOSS_SERVICE,
        };

        /**
         * コンストラクタ。<br>
         *
         * @param aLooper ハンドラのLooper。<br>
         * @param aConfiguration {@link BleConfiguration}。<br>
         */
        public GshockTypeAHandler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        /**
         * Bluetoothのイベントを処理します。<br>
         */
        @Override
        protected void onHandleMessage(int aWhat, Object aValue)
        {
            // Order with no first-write wait: LLS alert level, CIAS CCC, CANS ANCP CCC, CPASS RCP
            // CCC, CVSS request CCC, CVSS command-set CCC, then finishWriteSetting with the 25 s
            // timeout. MSG_FINISH_NOTIFIED_SETTING then waits 1.5 s and finishes.
            BleConfiguration configuration = getConfiguration();
            switch (aWhat) {
                case MSG_START_CONFIGURATION:
                    configuration.requestWriteLlsAlertLevel();
                    break;

                case MSG_FINISH_WRITE_LLS_AL:
                    configuration.requestWriteCiasAlCcc(true);
                    break;

                case MSG_FINISH_WRITE_CIAS_AL_CCC:
                    configuration.requestWriteCansAncpCcc(true);
                    break;

                case MSG_FINISH_WRITE_CANS_ANCP_CCC:
                    configuration.requestWriteCpassRcpCcc(true);
                    break;

                case MSG_FINISH_WRITE_CPASS_RCP_CCC:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC:
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC:
                    finishWriteSetting();
                    // 完了通知します
                    configuration.notifyOnFinishIfNeeded();
                    // This is the only handler that arms the 25 s timeout; the other non-FindMe
                    // handlers use 60 s.
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_OLD);
                    }
                    break;

                case MSG_FINISH_NOTIFIED_SETTING:
                    // The 1.5 s sleep blocks the handler thread before the notified setting is
                    // marked finished, so queued messages wait until it ends.
                    SystemClock.sleep(WAIT_TIME_ON_FINISHED);
                    finishWriteNotifiedSetting();
                    // 完了通知します
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }

        /**
         * 接続時のプライマリーサービスのUUIDリストを取得します。<br>
         *
         * @return 接続時のプライマリーサービスのUUIDリスト。<br>
         */
        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids()
        {
            return PRIMARY_SERVICE_UUIDS;
        }
    }

    /**
     * タスク切り替え用のハンドラーインターフェース。
     */
    private interface IHandlerTask
    {
        /**
         * Has the same signature as the outer onHandleMessage. Outer handlers forward messages to
         * the task they hold, and swapping that field changes which messages are acted on without
         * changing the outer switch.
         */
        void onHandleMessage(int aWhat, Object aValue);
    }
}
