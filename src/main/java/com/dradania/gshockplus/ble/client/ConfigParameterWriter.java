/*
 * Pushes configuration-parameter bytes from two asset files to the watch over the convoy
 * characteristic. It checks the watch's stored version first and writes only when it differs.
 * write() builds a writer that loads the version line and the data lines, registers an inner
 * listener, and enables convoy notifications. Each GATT callback then moves a state machine: INIT,
 * then WRITE_DATA (one echoed, verified chunk at a time), then WRITE_VERSION, then CLOSE. CLOSE
 * sends an end request, disables notifications and reports success once through the caller's
 * listener. A scheduled timeout under one shared key aborts any step left unanswered.
 */
package com.dradania.gshockplus.ble.client;

import android.content.Context;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * コンフィグ・パラメータ・ライタークラス
 */
/* package */class ConfigParameterWriter {

    /**
     * 状態
     */
    private enum State {

        /**
         * 初期化
         */
        INIT,

        /**
         * データ書き込み中
         */
        WRITE_DATA,

        /**
         * バージョン情報書き込み中
         */
        WRITE_VERSION,

        /**
         * 終了状態
         */
        CLOSE

    }

    /**
     * 再送回数
     */
    private static final int RETRY_COUNT = 3;

    /**
     * タイムアウト時間(ms)
     */
    private static final int TIMEOUT = 5000;

    /**
     * リモートのカシオスマート機能サービスインスタンス
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /**
     * 割り込みリスナー
     */
    private final RemoteWatchFeatureServiceListener mWatchFeaturesServiceListener = new RemoteWatchFeatureServiceListener();

    /**
     * コンフィグ・パラメータAPIを提供するGATTクライアントサービス
     */
    private final GattClientService mGattClientService;

    /**
     * コンフィグ・パラメータに書き込み終えた際に呼び出されるリスナー
     */
    private final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener mListener;

    /**
     * バージョン情報
     */
    private final byte[] mVersion;

    /**
     * コンフィグ・パラメータ・データ
     */
    private final List<byte[]> mData;

    /**
     * コンフィグ・パラメータ・データ・バイト数
     */
    private final int mDataLength;

    /**
     * 書き込み終了済みフラグ
     */
    private final AtomicBoolean mFinish = new AtomicBoolean(false);

    /**
     * コンストラクタ
     * 
     * @param aGattClientService GATTクライアントサービス
     * @param aListener 終了時リスナー
     */
    private ConfigParameterWriter(GattClientService aGattClientService, RemoteCasioWatchFeaturesService.IWriteConvoyDataListener aListener) {
        mListener = aListener;

        // 初期化
        GshockplusApplicationBase application = (GshockplusApplicationBase)aGattClientService.getApplication();
        // Both asset paths come from the application config; either loader returns null on a null
        // path or read error, which later makes run() report failure.
        GshockplusConfig config = application.getConfig();
        mVersion = loadVersion(application, config.mConfigParameterVersionFilePath);
        mData = loadData(application, config.mConfigParameterDataFilePath);
        // The total byte count is sent in the start request; if five lines of 16 bytes load, it is
        // 80.
        if (mData != null) {
            int dataLength = 0;
            for (byte[] temp : mData) {
                dataLength += temp.length;
            }
            mDataLength = dataLength;
        } else {
            mDataLength = 0;
        }
        mGattClientService = aGattClientService;
        mWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        // The listener is registered before run() enables notifications so the first callback is
        // not missed; finish() is the only place it is removed.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeaturesServiceListener);
        }
    }

    /**
     * コンフィグ・パラメータ書き込み
     * 
     * @param aGattClientService GATTクライアントサービス
     * @param aListener 終了時リスナー
     */
    public static void write(GattClientService aGattClientService, RemoteCasioWatchFeaturesService.IWriteConvoyDataListener aListener) {
        // No reference to the writer is kept here; it stays reachable through the listener
        // registered on the features service until finish().
        ConfigParameterWriter writer = new ConfigParameterWriter(aGattClientService, aListener);
        writer.run();
    }

    /**
     * 終了
     * 
     * @param aSuccess 成功したか
     */
    private void finish(boolean aSuccess) {
        // getAndSet makes the body run at most once, even if a failed status and a later CLOSE
        // path both reach here.
        if (!mFinish.getAndSet(true)) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter finish() success=" + aSuccess);
            if (mWatchFeaturesService != null) {
                mWatchFeaturesService.removeListener(mWatchFeaturesServiceListener);
            }
            mListener.onWriteConvoyData(aSuccess);
        }

    }

    /**
     * 実行
     */
    private void run() {
        boolean success = true;
        // Any missing input or service ends at once with failure, without touching the watch.
        if (mVersion == null || mData == null || mWatchFeaturesService == null) {
            success = false;
        }
        if (!success) {
            finish(false);
        } else {
            // 書き込み開始
            mWatchFeaturesServiceListener.setState(State.INIT);
            // The reply arrives in onWriteConvoyCcc, which sends the start request because the
            // state is INIT.
            mWatchFeaturesService.writeEnabledCasioConvoyNotification(true);
        }
    }

    /**
     * バージョン情報読み込み
     * 
     * @param aContext コンテキスト
     * @param aFilePath ファイルパス
     * @return バージョン情報
     */
    @SuppressWarnings("ConstantConditions")
    private static byte[] loadVersion(Context aContext, String aFilePath) {
        byte[] result = null;

        // Expects one line of decimal values in the signed byte range, so "1,2,3" gives {1,2,3};
        // an empty file gives null.
        if (aFilePath != null) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromAssets(aContext, aFilePath);
                String buffer = reader.readLine();
                if (buffer != null) {
                    String[] values = buffer.split(",");
                    result = new byte[values.length];
                    for (int i = 0; i < values.length; i++) {
                        result[i] = Byte.parseByte(values[i]);
                    }
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
                result = null;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return result;
    }

    /**
     * コンフィグ・パラメータ読み込み
     *
     * @param aContext コンテキスト
     * @param aFilePath ファイルパス
     * @return コンフィグ・パラメータ
     */
    @SuppressWarnings("ConstantConditions")
    private static List<byte[]> loadData(Context aContext, String aFilePath) {
        List<byte[]> result = null;

        if (aFilePath != null) {
            FileReader reader = null;
            try {
                // A readable file with no valid lines yields an empty list, not null, so the run
                // proceeds and goes straight to writing the version.
                result = new ArrayList<>();
                reader = FileReader.createFromAssets(aContext, aFilePath);
                String buffer;
                while ((buffer = reader.readLine()) != null) {
                    // Trailing commas are stripped so that a line such as "0x10,0x20," yields only
                    // its two values.
                    while (buffer.endsWith(",")) {
                        buffer = buffer.substring(0, buffer.length() - 1);
                    }
                    String[] values = buffer.split(",");
                    try {
                        byte[] data = new byte[values.length];
                        for (int i = 0; i < values.length; i++) {
                            // Integer.decode accepts hex such as "0xFF"; the cast keeps the low 8
                            // bits, so 255 becomes -1.
                            data[i] = (byte)((int)Integer.decode(values[i]));
                        }
                        result.add(data);
                    } catch (NumberFormatException e) {
                        // A line with any unparsable value, including an empty line, is dropped
                        // whole and adds nothing to later chunk addresses.
                        Log.w(Log.Tag.OTHER, "Unknown value:" + buffer, e);
                    }
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
                result = null;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return result;
    }

    /**
     * リモートのカシオスマート機能サービスリスナークラス
     */
    private class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * 現在の状態
         */
        private State mState = null;

        /**
         * 成功中フラグ
         */
        private boolean mSuccess = false;

        /**
         * コンフィグ・パラメータ・データのインデックス
         */
        private int mDataIndex = 0;

        /**
         * 失敗回数
         */
        private int mFailedCount = 0;

        /**
         * タイムアウト時に実行されるタスク
         */
        private final Runnable mTimeoutTask = new Runnable() {

            // Firing means the watch did not answer within TIMEOUT ms, so the session is closed
            // with the abort message.
            @Override
            public void run() {
                close(false);
            }

        };

        /**
         * 状態を設定します。
         *
         * @param aState 状態
         */
        public void setState(State aState) {
            mState = aState;
        }

        @Override
        public void onWriteConvoyCcc(int aStatus) {
            // A nonzero GATT status on any write ends the session immediately, without the close
            // request.
            if (aStatus != 0) {
                // 失敗
                mState = State.CLOSE;
                finish(false);
            } else {
                // In INIT, enabling succeeded, so the start request goes out with the total data
                // length; the watch's answer comes back through onChangedConvoy.
                if (mState == State.INIT) {
                    setTimeoutTask();
                    // 開始要求(メッセージ 0, フォーム 4)
                    mWatchFeaturesService.writeCasioDataRequestSP((byte)0, (byte)4, mDataLength);
                } else if (mState == State.CLOSE) {
                    // In CLOSE, this callback is the result of disabling notifications, the last
                    // step, so the recorded outcome is reported.
                    finish(mSuccess);
                }
            }
        }

        @Override
        public void onWriteDataRequestSP(int aStatus) {
            if (aStatus != 0) {
                // 失敗
                mState = State.CLOSE;
                finish(false);
            } else {
                // After the close request is written, notifications are disabled; their
                // confirmation comes back to onWriteConvoyCcc.
                if (mState == State.CLOSE) {
                    mWatchFeaturesService.writeEnabledCasioConvoyNotification(false);
                }
            }
        }

        @Override
        public void onWriteConvoy(int aStatus) {
            // Success here needs no action; progress is driven by the watch's echo in
            // onChangedConvoy.
            if (aStatus != 0) {
                // 失敗
                mState = State.CLOSE;
                finish(false);
            }
        }

        @Override
        public void onChangedConvoy(byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter onChangedConvoy() state=" + mState + ", value=" + Arrays.toString(aValue));
            // Every reply cancels the pending timeout; each following write re-arms it in
            // writeConvoy or close.
            mGattClientService.cancel("private/config_parameter_writer");
            // In INIT the reply is the watch's stored version; a match means nothing to write, so
            // it closes with the abort message but still counts as success.
            if (mState == State.INIT) {
                // バージョン情報が同じ場合は終了
                if (Arrays.equals(aValue, getVersionValue())) {
                    // 同じ
                    mSuccess = true;
                    close(false);
                } else {
                    // データ書き込み
                    mState = State.WRITE_DATA;
                    mDataIndex = 0;
                    mFailedCount = 0;
                    writeConvoy();
                }
            } else if (mState == State.WRITE_DATA) {
                // The watch echoes each chunk; a matching echo advances to the next chunk with a
                // fresh failure count.
                if (Arrays.equals(aValue, getDataValue(mDataIndex))) {
                    // 同じ
                    mDataIndex++;
                    mFailedCount = 0;
                    writeConvoy();
                } else {
                    // 違う
                    mFailedCount++;
                    // With RETRY_COUNT 3, the first and second mismatches resend the same chunk,
                    // and the third closes with failure.
                    if (mFailedCount < RETRY_COUNT) {
                        // 再送
                        writeConvoy();
                    } else {
                        // 失敗
                        close(false);
                    }
                }
            } else if (mState == State.WRITE_VERSION) {
                // A matching version echo is the only path that sends the end-of-data close.
                if (Arrays.equals(aValue, getVersionValue())) {
                    // 同じ
                    mSuccess = true;
                    close(true);
                } else {
                    // 違う
                    mFailedCount++;
                    if (mFailedCount < RETRY_COUNT) {
                        // 再送
                        writeConvoy();
                    } else {
                        // 失敗
                        close(false);
                    }
                }
            }
        }

        /**
         * コンボイの書き換え
         */
        private void writeConvoy() {
            // Every write re-arms the timeout, so each chunk gets its own TIMEOUT ms window.
            setTimeoutTask();
            byte[] value = getDataValue(mDataIndex);
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter writeConvoy() data=" + Arrays.toString(value));
            // Past the last chunk getDataValue returns null; resends in WRITE_VERSION land here
            // too, because the index stays past the end.
            if (value == null) {
                // データ書き込み終了。バージョン情報書き込み
                mState = State.WRITE_VERSION;
                mWatchFeaturesService.writeCasioConvoy(getVersionValue());
            } else {
                mWatchFeaturesService.writeCasioConvoy(value);
            }
        }

        /**
         * バージョン情報のバイト配列を取得
         * 
         * @return バージョン情報のバイト配列
         */
        private byte[] getVersionValue() {
            // The version is prefixed with type byte 1, so version {1,2,3} is sent as {1,1,2,3}.
            byte[] result = new byte[mVersion.length + 1];
            System.arraycopy(mVersion, 0, result, 1, mVersion.length);
            // 先頭はバージョン情報の種別
            result[0] = 1;
            return result;
        }

        /**
         * コンフィグ・パラメータのバイト配列を取得
         * 
         * @param aDataIndex コンフィグ・パラメータのインデックス
         * @return コンフィグ・パラメータのバイト配列
         */
        private byte[] getDataValue(int aDataIndex) {
            byte[] result = null;
            // An out-of-range index returns null, which writeConvoy treats as the end of data.
            if (aDataIndex >= 0 && mData.size() > aDataIndex) {
                int address = 0;
                // A chunk's address is the sum of all earlier chunk lengths; two 16-byte chunks
                // put index 1 at address 16.
                for (int i = 0; i < aDataIndex; i++) {
                    address += mData.get(i).length;
                }
                byte[] buffer = mData.get(aDataIndex);
                result = new byte[buffer.length + 4];
                System.arraycopy(buffer, 0, result, 4, buffer.length);
                // 先頭はデータの種別
                result[0] = 0;
                // The header is type 0, then the address low and high bytes, then the length;
                // address 300 with 16 bytes gives {0,44,1,16}. Only 16 address bits and 8 length
                // bits are carried.
                result[1] = (byte)(address & 0xff);
                result[2] = (byte)((address >>> 8) & 0xff);
                result[3] = (byte)(buffer.length & 0xff);
            }
            return result;
        }

        /**
         * 終了処理
         * 
         * @param aEnd End of dataフラグ
         */
        private void close(boolean aEnd) {
            byte message;
            // Message 4 marks a completed write and message 3 ends early; both use form 4 with
            // length 0, and the reply reaches onWriteDataRequestSP in CLOSE.
            if (aEnd) {
                message = 4;
            } else {
                message = 3;
            }
            mState = State.CLOSE;
            mWatchFeaturesService.writeCasioDataRequestSP(message, (byte)4, 0);
        }

        /**
         * タイムアウトのタスク登録
         */
        private void setTimeoutTask() {
            // The key matches the one cancelled in onChangedConvoy, so scheduling again under it
            // is expected to replace the pending timeout.
            mGattClientService.schedule("private/config_parameter_writer", mTimeoutTask, TIMEOUT);
        }

    }

}
