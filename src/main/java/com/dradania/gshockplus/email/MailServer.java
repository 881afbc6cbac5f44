/*
 * Runs mail checks against every enabled account on a polling schedule, on a manual request, or
 * when the watch's BLE setting asks for one. It reports the newest new mail either as an alert to
 * the watch or as flags written back into the watch's BLE setting. A state machine of WAIT,
 * CHECKING and CLOSED, guarded by mStateLock, keeps checks from overlapping: executeCheckNewMail
 * moves WAIT to CHECKING, and OnFinishedMailCheckListener moves it back once every account's
 * client has called back. onFinishedConfiguration must run after construction to register the
 * preference listener and start polling, and close ends in CLOSED, which no transition leaves.
 * When the server is built for watch triggers, each BLE path first reads the setting through
 * RemoteWatchFeatureServiceListener and only then starts the check.
 */
package com.dradania.gshockplus.email;

import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * メール受信サーバ.
 */
public class MailServer implements IGshockplusServer {

    /** SharedPreerences OnSharedPreferenceChangeListener(メール受信間隔). */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPerfenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Only the polling-interval key matters; the reschedule is posted to the service handler,
        // and passing false makes the next poll wait one full new interval instead of running at
        // once.
        public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey)
        {
            if ("mail_interval".equals(aKey)) {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetPollingSchedule(false);
                    }
                });
            }
        }
    };

    /** CasioWatchFeaturesService(WatchのSettingからのトリガー実行時のみ). */
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;

    /** RemoteWatchFeatureServiceListener. */
    private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener =
            new RemoteWatchFeatureServiceListener();

    /** GshockplusDBHelper. */
    private final GshockplusDBHelper mDBHelper;

    /** GattClientService. */
    private final GattClientService mGattClientService;

    /** Is enable polling. */
    private final boolean mEnablePolling;

    /** WatchのSettingからのトリガー実行か. */
    private final boolean mTriggerFromWatch;

    /** ImapMailClient. */
    private final ImapMailClient mImapMailClient;

    /** PopMailClient. */
    private final PopMailClient mPopMailClient;

    /** Listener List. */
    private final List<IOnStateChangedListener> mListeners;

    /** Service Handler. */
    private final Handler mServiceHandler;

    /** State. */
    private State mState = State.WAIT;

    /** STATEがCheckingになるときっかけで、BLEのSettingからメールチェック実行したか？. */
    private boolean mIsReadWfsBleOnStateChecking = false;

    /** StateのSync用Object. */
    private final Object mStateLock = new Object();

    /**
     * コンストラクタ.
     *
     * @param aGattClientService GattClientService
     * @param aEnablePolling        定期ポーリングフラグ
     * @param aTriggerFromWatch     WatchのSettingからトリガー実行か
     * @param aHandler              Handler
     */
    public MailServer(GattClientService aGattClientService,
                      boolean aEnablePolling,
                      boolean aTriggerFromWatch,
                      Handler aHandler) {

        mGattClientService = aGattClientService;

        // The service's Application must be a GshockplusApplicationBase or this cast fails; its DB
        // helper is where every check reads the mail accounts from.
        GshockplusApplicationBase application =
                (GshockplusApplicationBase) aGattClientService.getApplication();
        mDBHelper = application.getDBHelper();

        mEnablePolling = aEnablePolling;
        mTriggerFromWatch = aTriggerFromWatch;
        mServiceHandler = aHandler;

        mImapMailClient = new ImapMailClient(aGattClientService);
        mPopMailClient = new PopMailClient(aGattClientService);
        mListeners = new CopyOnWriteArrayList<IOnStateChangedListener>();

        // Only a server built for watch triggers holds a features service; every BLE-driven path
        // below checks mWatchFeaturesService for null, and without it manual checks fall back to a
        // directly scheduled task.
        if (aTriggerFromWatch) {
            mWatchFeaturesService = aGattClientService.getCasioWatchFeaturesService();
            if (mWatchFeaturesService != null) {
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
            }
        }
    }

    /**
     * デストラクタ.
     */
    @Override
    public void close() {

        // CLOSED is set first so client callbacks still in flight see a state other than CHECKING
        // and stop; changeState has no transition out of CLOSED.
        synchronized (mStateLock) {
            mState = State.CLOSED;
        }

        SharedPreferences pref = GshockplusPrefs.getSharedPreferences(mGattClientService);
        pref.unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);

        mImapMailClient.close();
        mPopMailClient.close();
        mGattClientService.cancel("private/mail_polling");

        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            mWatchFeaturesService = null;
        }
    }

    /**
     * Configuration完了後.
     */
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {

        // SharedPreferencesのListener登録
        SharedPreferences pref = GshockplusPrefs.getSharedPreferences(mGattClientService);
        // Registered here rather than in the constructor; close unregisters it.
        pref.registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);

        // ポーリング スケジュールリセット(直ぐはじめる)
        resetPollingSchedule(true);

        // WatchのSettingで、メール受信している場合は初回チェック実行
        if ((mWatchFeaturesService != null)
                && isEnabledIncomingMailAlert()
                && (getEnableMailAccountInfoList().size() > 0)) {

            // ＢＬＥでの、メールチェック設定を読取り、その後、メールサーバへチェック実行
            mWatchFeatureServiceListener.setExeCheckNextReadType(ExeCheckNextReadType.IN_CONNECT);
            // The mail check itself starts in onReadSettingForBLE once this read completes;
            // IN_CONNECT means a disabled-alert result is not written back to the watch.
            mWatchFeaturesService.readCasioSettingForBLE();
        }
    }

    /**
     * Listener 登録.
     */
    public void addListener(IOnStateChangedListener aListener) {

        // The copy-on-write list lets listeners be added or removed while a notification is
        // iterating.
        mListeners.add(aListener);
    }

    /**
     * Listener 削除.
     */
    public void removeListener(IOnStateChangedListener aListener) {

        mListeners.remove(aListener);
    }

    /**
     * Stateセット(より厳粛に状態を管理する).
     */
    private void changeState(State aState, boolean aIsReadWfsBleOnStateChecking) {

        // Only WAIT to CHECKING and CHECKING to WAIT are accepted; any other request, including
        // every request once CLOSED, is ignored without notifying. The flag is recorded on
        // entering CHECKING and cleared on leaving it. Every caller in this class holds
        // mStateLock.
        if ((mState == State.WAIT) && (aState == State.CHECKING)) {
            mState = State.CHECKING;
            mIsReadWfsBleOnStateChecking = aIsReadWfsBleOnStateChecking;
            notifyOnStateChanged();
        } else if (mState == State.CHECKING && aState == State.WAIT) {
            mState = State.WAIT;
            mIsReadWfsBleOnStateChecking = false;
            notifyOnStateChanged();
        }
    }

    /**
     * 状態変化通知(Listenerへ).
     */
    private void notifyOnStateChanged() {
        // Listeners receive the state as it is when the posted runnable runs on the handler, which
        // may be later than the change that queued it.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                State state = null;
                synchronized (mStateLock) {
                    state = mState;
                }
                List<IOnStateChangedListener> listeners = new ArrayList<IOnStateChangedListener>(
                        mListeners);
                for (IOnStateChangedListener listener : listeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * State取得.
     *
     * @return State
     */
    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    /**
     * 定期ポーリング有効か.
     *
     * @return 定期ポーリング有効フラグ
     */
    public boolean isEnabledPolling() {
        return mEnablePolling;
    }

    /**
     * 手動メールチェック実行リクエスト.
     */
    public void requestManualMailCheck() {

        // 処理中はリクエストは無視
        synchronized (mStateLock) {
            // Requests made while a check runs or after close are dropped, not queued.
            if (mState != State.WAIT) {
                return;
            }
        }

        if (mWatchFeaturesService == null) {
            // WatchFeaturesServiceが使えない場合は、直に、チェック実行
            mGattClientService.schedule("private/mail_manual", new PollingTimerTask(), 0);
        } else {

            // ステート変更
            synchronized (mStateLock) {
                // Entering CHECKING with the flag set marks the state as owned by the BLE read
                // below, so executeCheckNewMail later continues instead of reporting
                // BEFORE_RUNNING.
                changeState(State.CHECKING, true);
            }

            // ＢＬＥでの、メールチェック設定を読取り、その後、メールサーバへチェック実行
            mWatchFeatureServiceListener.setExeCheckNextReadType(ExeCheckNextReadType.IN_MANUAL);
            // If this read fails, onReadSettingForBLE returns the state to WAIT.
            mWatchFeaturesService.readCasioSettingForBLE();
        }
    }

    /**
     * 定期ポーリングスケジュール設定.
     *
     * @param aJustNow すぐに定期ポーリングのタイミングとするか
     */
    private void resetPollingSchedule(boolean aJustNow) {

        // With polling disabled, neither this method nor the preference listener schedules
        // anything.
        if (mEnablePolling) {
            // Cancelling first keeps a single polling task alive when the interval changes.
            mGattClientService.cancel("private/mail_polling");

            // The preference is in minutes, so 15 becomes 900000 ms; values above about 35791
            // minutes do not fit the int cast.
            int interval = (int) TimeUnit.MINUTES.toMillis(
                    GshockplusPrefs.getInterval(mGattClientService, "mail_interval"));

            // The first run is immediate when aJustNow is true and otherwise one interval later;
            // the same interval is also passed as the final argument.
            mGattClientService.schedule("private/mail_polling",
                    new PollingTimerTask(),
                    aJustNow ? 0 : interval,
                    interval);
        }
    }

    /**
     * メール着信アラート有効か.
     *
     * @return メール着信アラート有効フラグ
     */
    private boolean isEnabledIncomingMailAlert() {

        // WatchのSettingからの実行の場合は、チェック有効とする
        if (mTriggerFromWatch) {
            // In watch-trigger mode the preference is not consulted, so the alert preference never
            // turns a check off there.
            return true;
        } else {
            // Preferenceのチェック状態を確認する
            return GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService);
        }
    }

    /**
     * メールアカウント情報リスト取得.<br>
     * (有効フラグONのみ)
     */
    private List<MailAccountInfo> getEnableMailAccountInfoList() {
        // The list from the DB helper is filtered in place and must therefore support
        // Iterator.remove; an empty result means no account is enabled.
        List<MailAccountInfo> accountList = mDBHelper.getMailAccountInfoList();
        Iterator<MailAccountInfo> it = accountList.iterator();
        while (it.hasNext()) {
            MailAccountInfo info = it.next();
            if (!info.isEnabled()) {
                it.remove();
            }
        }
        return accountList;
    }

    /**
     * メールチェック実行.
     *
     * @param aListener 完了通知Listener(nullの場合は、G-Shockへ通知)
     */
    private void executeCheckNewMail(IOnFinishedMailCheckListener aListener) {

        // Both early exits reply DISABLE_ALERT and return to WAIT, which undoes a CHECKING set by
        // requestManualMailCheck; starting from WAIT the change does nothing.
        if (!isEnabledIncomingMailAlert()) {
            // イベント有効チェック(メール受信のみOFF)
            if (aListener != null) {
                aListener.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
            }
            // 実行前はChekingだが、状態はWAITに戻す
            synchronized (mStateLock) {
                changeState(State.WAIT, false);
            }
            return;
        }

        List<MailAccountInfo> accountList = getEnableMailAccountInfoList();
        final int size = accountList.size();
        if (size == 0) {
            // イベント有効チェック(アカウント登録無し)
            if (aListener != null) {
                aListener.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
            }
            // 実行前はChekingだが、状態はWAITに戻す
            synchronized (mStateLock) {
                changeState(State.WAIT, false);
            }
            return;
        }

        synchronized (mStateLock) {
            // WAIT starts a new check, and CHECKING with the flag set is the manual request's own
            // check and proceeds; with the flag clear, any other state, a running check or CLOSED,
            // is refused with BEFORE_RUNNING.
            if (mState == State.WAIT) {
                // ステート変更
                changeState(State.CHECKING, false);
            } else if (!mIsReadWfsBleOnStateChecking) {
                // 直前にBLE設定を変更したことによるイベントで稼動しているのか、その他のきっかけかをチェック
                // (直前にBLE設定を変更したイベントだったら処理を継続する)
                Log.d(Log.Tag.MAIL, "don't run mail check schedule because before task is running.");
                if (aListener != null) {
                    aListener.onFinishedMailCheck(null, ResultCode.BEFORE_RUNNING);
                }
                return;
            }
            // 暫定(変数初期化させておく)
            mIsReadWfsBleOnStateChecking = false;
        }

        // フィルタリング設定
        boolean filteringContacts = GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService);
        // ポーリング間隔
        long interval = TimeUnit.MINUTES.toMillis(
                GshockplusPrefs.getInterval(mGattClientService, "mail_interval"));
        // pollingTime is the corrected clock plus one polling interval, so a 5-minute interval
        // gives now plus 300000 ms; it is handed to each client together with the account.
        long pollingTime = TimeCorrectInfo.getInstance().currentTimeMillis() + interval;

        // メール確認終了リスナー(アカウント全て揃ったかを処理)
        OnFinishedMailCheckListener listener = new OnFinishedMailCheckListener(size, aListener);

        GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();

        // Each enabled account goes to either the IMAP or the POP client with the same listener,
        // whose countdown was started at size, one callback per account dispatched.
        for (MailAccountInfo account: accountList) {
            if (account.isImap()) {
                mImapMailClient.checkNewMail(
                        deviceType,
                        account, filteringContacts, pollingTime, mTriggerFromWatch, listener);
            } else {
                mPopMailClient.checkNewMail(
                        deviceType,
                        account, filteringContacts, pollingTime, mTriggerFromWatch, listener);
            }
        }
    }

    /**
     * 新着メール通知(G-Shock).
     *
     * @param aNewestMailInfo 新着メール情報
     */
    private void notifyNewMailToGshock(NewMailInfo aNewestMailInfo) {

        RemoteCasioAlertNotificationService service =
                mGattClientService.getCasioAlertNotificationService();
        // When the alert service is absent, no alert is written for the new mail.
        if (service != null) {
            service.writeNewAlert(
                    (byte) 1, (byte) 1, aNewestMailInfo.getDisplayString());
        }
    }

    /**
     * メールチェック実行種別.
     */
    public enum ExeCheckNextReadType {
        /**
         * NONE also means no check is waiting on a BLE read, so onReadSettingForBLE ignores reads
         * it did not request.
         */
        NONE,       // 実行しない
        IN_CONNECT, // 順番に、ＢＬＥ設定取得→メールサーバからメールチェック実行→結果をＢＬＥ設定変更
        IN_MANUAL   // 順番に、ＢＬＥ設定取得→メールサーバからメールチェック実行→結果をＢＬＥ設定変更
                    // (アラート無効時でも、ＢＬＥ設定変更する)
    }

    /**
     * 再受信 TimerTask.
     */
    private class PollingTimerTask implements Runnable {

        /**
         * コンストラクタ.
         */
        public PollingTimerTask() {
            // nop.
        }

        /**
         * 実行.
         */
        @Override
        public void run() {
            Log.d(Log.Tag.MAIL, "PollingTimerTask run()");
            // A null listener sends the result to the watch as an alert; while another check is
            // running, this tick is refused and nothing is reported.
            executeCheckNewMail(null);
        }
    }

    /**
     * メールチェック完了を通知を受けるリスナークラス.
     */
    private class OnFinishedMailCheckListener implements IOnFinishedMailCheckListener {

        /**
         * Cleared after the reply in the closed-state path, so the caller hears DISABLE_ALERT from
         * that path at most once.
         */
        private IOnFinishedMailCheckListener mOnFinishedMailCheckListener = null;
        /**
         * Starts at the number of accounts dispatched; the call that takes it to zero or below
         * finishes the check.
         */
        private final AtomicInteger mCallbackCountdown;
        /**
         * Newest mail seen across the account callbacks so far, guarded by mNewestMailInfoLock.
         */
        private NewMailInfo mNewestMailInfo = null;
        private final Object mNewestMailInfoLock = new Object();

        /**
         * コンストラクタ.
         *
         * @param aCallbackSize 受信が必要なメールアカウント数
         * @param aListener 完了通知Listener(nullの場合は、G-Shockへ通知)
         */
        public OnFinishedMailCheckListener(int aCallbackSize, IOnFinishedMailCheckListener aListener) {
            mCallbackCountdown = new AtomicInteger(aCallbackSize);
            mOnFinishedMailCheckListener = aListener;
        }

        /**
         * メール受信完了通知.
         *
         * @param aNewMailInfo   新着メール情報(null: 新着メール無し)
         * @param aErrorCode     エラーコード
         */
        public void onFinishedMailCheck(NewMailInfo aNewMailInfo, ResultCode aErrorCode) {
            Log.d(Log.Tag.MAIL, "onFinishedMailCheck() NewMailInfo=" + aNewMailInfo);

            // Once the server has left CHECKING, for example after close, the callback is not
            // counted, the caller gets DISABLE_ALERT and no alert is sent.
            synchronized (mStateLock) {
                // ステートチェック(CLOSEDで抜けるべき)
                if (mState != State.CHECKING) {
                    // Listener要素があれば、ResultCode.DISABLE_ALERT返却
                    if (mOnFinishedMailCheckListener != null) {
                        mOnFinishedMailCheckListener.onFinishedMailCheck(
                                null,
                                ResultCode.DISABLE_ALERT);
                        mOnFinishedMailCheckListener = null;
                    }
                    return;
                }
            }

            NewMailInfo newestMailInfo;
            synchronized (mNewestMailInfoLock) {
                // Keeps the mail with the latest date, and on equal dates the later callback wins;
                // for example, account A reporting date 100 and then account B reporting null
                // leaves A as the newest, and B's call, the last one, reports A with B's result
                // code.
                if ((aNewMailInfo != null)
                        && ((mNewestMailInfo == null)
                            || (mNewestMailInfo.getDate() <= aNewMailInfo.getDate()))) {
                    mNewestMailInfo = aNewMailInfo;
                    newestMailInfo = aNewMailInfo;
                } else {
                    newestMailInfo = mNewestMailInfo;
                }
            }

            // Only the final callback acts, and its result code, not those of earlier calls, is
            // what the caller receives.
            if (mCallbackCountdown.decrementAndGet() <= 0) {
                synchronized (mStateLock) {
                    // Checked again because the state may have changed since the check at the top
                    // of this call.
                    if (mState != State.CHECKING) {
                        return;
                    }

                    // ステート変更(全メールチェック完了時のみ)
                    changeState(State.WAIT, false);
                }

                // イベント有効チェック
                if (isEnabledIncomingMailAlert()) {
                    // Without a caller listener, which is the case for polling and direct manual
                    // checks, the watch is alerted only when some account found new mail.
                    if (mOnFinishedMailCheckListener == null) {
                        if (newestMailInfo != null) {
                            notifyNewMailToGshock(newestMailInfo);
                        }
                    } else {
                        mOnFinishedMailCheckListener.onFinishedMailCheck(newestMailInfo, aErrorCode);
                    }
                } else {
                    // If alerts were turned off during the check, the caller gets DISABLE_ALERT
                    // and no mail info.
                    if (mOnFinishedMailCheckListener != null) {
                        mOnFinishedMailCheckListener.onFinishedMailCheck(
                                null,
                                ResultCode.DISABLE_ALERT);
                    }
                }
            }
        }
    }

    /**
     * 状態変化通知Listener.
     */
    public interface IOnStateChangedListener {

        /**
         * 状態変化通知.
         *
         * @param aState 状態
         */
        public void onStateChanged(State aState);
    }

    /**
     * 状態種別.
     */
    public enum State {
        WAIT,   // 待機中
        CHECKING,   // メールチェック中(接続中 or チェック処理中)
        /**
         * Terminal: changeState accepts no transition out of CLOSED.
         */
        CLOSED        // クローズ中(二度と使用しない)
    }

    /**
     * RemoteCasioWatchFeaturesService Listener.
     */
    private class RemoteWatchFeatureServiceListener
            extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        // 次の実施の種類
        private ExeCheckNextReadType mExeCheckNextReadType = ExeCheckNextReadType.NONE;

        /**
         * コンストラクタ.
         */
        public RemoteWatchFeatureServiceListener() {
            super();
        }

        /**
         * 次の実施の種類セット.
         *
         * @param aType 実施の種類
         */
        public void setExeCheckNextReadType(ExeCheckNextReadType aType) {
            // Must be set before readCasioSettingForBLE so that the completed read knows which
            // check to start.
            mExeCheckNextReadType = aType;
        }

        /**
         * BLE設定読取完了.
         *
         * @param aStatus           ステータス
         * @param aValue            BLE設定データ
         * @param aFindCharacteristic Characteristic発見可否
         */
        @Override
        public void onReadSettingForBLE(
                int aStatus, byte[] aValue, boolean aFindCharacteristic) {

            // A successful read starts the check with the bytes just read, and IN_MANUAL also
            // writes back a disabled result; a failed read undoes the CHECKING that
            // requestManualMailCheck set.
            if (mExeCheckNextReadType != ExeCheckNextReadType.NONE) {
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    executeCheckNewMailAtWfsBle(aValue,
                            (ExeCheckNextReadType.IN_MANUAL == mExeCheckNextReadType));
                } else {
                    synchronized (mStateLock) {
                        changeState(State.WAIT, false);
                    }
                }

                // Reset so that a later read of the same setting does not start another check.
                mExeCheckNextReadType = ExeCheckNextReadType.NONE;
            }
        }

        /**
         * BLE設定変更完了.
         *
         * @param aValue BLE設定データ
         */
        @Override
        public void onChangedSettingForBLE(byte[] aValue) {

            // BLE設定変更通知で、メール有効の場合はWatchよりチェック要求されたと思い、処理する
            if (RemoteCasioWatchFeaturesService.isBLEAvailabilityConfirmationEnable(aValue)) {
                // A change made on the watch with the availability flag on is taken as a check
                // request, and the result is written back even when alerts are disabled.
                executeCheckNewMailAtWfsBle(aValue, true);
            }
        }

        /**
         * (BLE設定端末のみ) メールチェック実行.
         *
         * @param aBleValue BLE用Messageデータ
         * @param aNotifyAtDisable 無効条件時でも、BLE設定更新
         */
        private void executeCheckNewMailAtWfsBle(
                byte[] aBleValue, boolean aNotifyAtDisable) {

            // Writes the check result into a copy of the watch's BLE setting: BEFORE_RUNNING
            // writes nothing, DISABLE_ALERT clears the availability flag only when
            // aNotifyAtDisable is set, and any other result sets that flag plus a data flag
            // telling whether new mail was found.
            IOnFinishedMailCheckListener listener = new IOnFinishedMailCheckListener() {
                @Override
                public void onFinishedMailCheck(NewMailInfo aNewMailInfo, ResultCode aResultCode) {
                    if (aResultCode != ResultCode.BEFORE_RUNNING) {
                        if (aNotifyAtDisable
                                || (aResultCode != ResultCode.DISABLE_ALERT)) {
                            // BLE設定なので、再セットする
                            byte[] value = Arrays.copyOf(aBleValue, aBleValue.length);

                            if (aResultCode == ResultCode.DISABLE_ALERT) {
                                // イベント無効
                                RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationEnable(
                                        value, false);
                            } else {
                                RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationEnable(
                                        value, true);
                                if (aNewMailInfo == null) {
                                    // 新着無し
                                    RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationData(
                                            value, false);
                                } else {
                                    // 新着あり
                                    RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationData(
                                            value, true);
                                }
                            }
                            // close may have cleared the service before this callback arrives.
                            if (mWatchFeaturesService != null) {
                                mWatchFeaturesService.writeCasioSettingForBLE(value);
                            }
                        }
                    }
                }
            };

            // Because this listener is non-null, results of this path go only to the BLE setting
            // and never as a watch alert.
            executeCheckNewMail(listener);
        }
    }
}
