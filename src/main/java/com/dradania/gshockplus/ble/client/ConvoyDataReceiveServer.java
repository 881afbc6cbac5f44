/*
 * Receives a block of bytes from the watch and turns it into a LaptimeInfo record saved to the
 * database or a WatchGoogleAnalyticsInfo, reporting results to registered listeners.
 * startDataTransfer moves WAIT to TRANS, enables notifications and writes start command 0. The
 * inner listener collects notified chunks into a buffer until end command 4 or abort command 3
 * arrives. A complete buffer goes through finishDataTrans, plus a stopwatch-setting read for
 * LAPTIME, before the state returns to WAIT. Buffer work and callbacks run on the service handler,
 * and close moves to the terminal CLOSED state.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

import com.dradania.gshockplus.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.LaptimeInfo;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConvoyDataReceiveServer implements IGshockplusServer {
    /**
     * Copy-on-write list, so listeners may be added or removed from any thread while a posted
     * notification iterates over them.
     */
    private final List<OnStateChangedListener> mListeners = new CopyOnWriteArrayList<OnStateChangedListener>();

    /**
     * Volatile because it is written by the callers of startDataTransfer and close and by posted
     * runnables. Every write goes through changeState, so once CLOSED it never changes again.
     */
    private volatile State mState = State.WAIT;

    /**
     * Type of the transfer in progress. startDataTransfer sets it before entering TRANS, and it is
     * cleared only after the WAIT transition has used it to pick which notifications to disable.
     */
    private volatile DataType mDataType = null;

    private final GattClientService mGattClientService;

    private final Handler mServiceHandler;

    private final GshockplusUtil.DeviceType mDeviceType;

    /**
     * Holds the completed buffer between finishDataTrans and the stopwatch-setting read that
     * LAPTIME needs before its record can be built.
     */
    private byte[] mLastReadData = null;

    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;

    private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener();

    /**
     * Each type pairs the category byte written with every data-request command and the byte count
     * sent as that command's length.
     */
    public enum DataType {
        LAPTIME((byte) 0, 0x00), 
        GOOGLE_ANALYTICS((byte) 0x05, 0x66); 

        private final byte mDrspCategory;
        private final int mDataSize;

        private DataType(byte aDrspCategory, int aDataSize) {
            mDrspCategory = aDrspCategory;
            mDataSize = aDataSize;
        }

        public byte getDataRequestSPCategory() {
            return mDrspCategory;
        }

        public int getDataSize() {
            return mDataSize;
        }
        
        /**
         * A size of zero or less means the start, end and abort commands arrive from the watch
         * through data-request indications, as for LAPTIME. A positive size, 0x66 bytes for
         * GOOGLE_ANALYTICS, means the phone writes those commands and replays each one locally
         * after its write succeeds.
         */
        public boolean isUseRemoteDrspInd() {
            return mDataSize <= 0;
        }
    }

    /**
     * WAIT accepts a new transfer, TRANS is collecting data, and CLOSED is terminal because
     * changeState ignores every request once it is reached.
     */
    public enum State {
        WAIT, 
        TRANS, 
        CLOSED,
    }

    public ConvoyDataReceiveServer(GattClientService aGattClientService, GshockplusUtil.DeviceType aDeviceType, Handler aHandler) {
        mGattClientService = aGattClientService;
        mServiceHandler = aHandler;
        mDeviceType = aDeviceType;
        // The listener is registered only if the service exists. Without the service, every
        // transfer fails at its first request because requestWriteWFSDataRequestSP finds nothing
        // to write to.
        mWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
    }

    @Override
    public void close() {
        // The service is detached before the state change, so moving to CLOSED writes nothing to
        // the watch. A transfer still in TRANS is reported to listeners as failed.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            mWatchFeaturesService = null;
        }
        changeState(State.CLOSED);
    }

    public void addListener(OnStateChangedListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(OnStateChangedListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * The type is captured first because the WAIT transition clears mDataType, and the failure
     * notice needs it to choose between the laptime and analytics callbacks.
     */
    private void failAndChangeState() {
        DataType dataType = mDataType;
        changeState(State.WAIT);
        notifyOnFinishForFailed(dataType);
    }

    private void changeState(State aState) {
        // Repeating the current state does nothing, so listeners hear each change once and a
        // second failure while in WAIT does not disable notifications again.
        if (mState == State.CLOSED || mState == aState) {
            return;
        }
        State before = mState;
        mState = aState;

        // Within this method, closing during a transfer is the only transition that reports a
        // failure. Other failures are reported by failAndChangeState.
        if (before == State.TRANS && aState == State.CLOSED) {
            notifyOnFinishForFailed(mDataType);
        }

        if (aState == State.TRANS) {
            if (mWatchFeaturesService != null) {
                // The indication is toggled only for types whose commands come from the watch. The
                // convoy notification carries the data for both types.
                if(mDataType.isUseRemoteDrspInd()){
                mWatchFeaturesService.writeEnabledCasioDataRequestSPIndication(true);
                }
                mWatchFeaturesService.writeEnabledCasioConvoyNotification(true);
            }
        } else if (aState == State.WAIT) {
            if (mWatchFeaturesService != null) {
                if(mDataType.isUseRemoteDrspInd()){
                mWatchFeaturesService.writeEnabledCasioDataRequestSPIndication(false);
                }
                mWatchFeaturesService.writeEnabledCasioConvoyNotification(false);
            }
            // Cancels any pending transfer timeout, so it cannot send an abort or end command
            // after the transfer has finished.
            mGattClientService.cancel("private/convoy_data_receive");
            // Cleared after the disable writes above, because they read it to decide whether to
            // touch the indication.
            mDataType = null;
        }
        notifyOnStateChanged();
    }

    private void notifyOnStateChanged() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state is read when the runnable runs, not when it was posted. Two quick
                // changes, such as TRANS then WAIT, therefore deliver WAIT twice.
                final State aState = mState;
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onStateChanged(aState);
                }
            }
        });
    }

    public State getState() {
        return mState;
    }

    /**
     * Failure callbacks carry null data, and a null type notifies no listener at all.
     */
    private void notifyOnFinishForFailed(final DataType aDataType) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    if (aDataType == DataType.LAPTIME) {
                        listener.onFinishLaptimeDataTrans(null, false);
                    } else if (aDataType == DataType.GOOGLE_ANALYTICS) {
                        listener.onFinishGoogleAnalyticsDataTrans(null);
                    }
                }
            }
        });
    }

    private void notifyOnFinishForLaptime(final LaptimeInfo aData, final boolean aSaveDB) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishLaptimeDataTrans(aData, aSaveDB);
                }
            }
        });
    }

    private void notifyOnFinishForGoogleAnalytics(final WatchGoogleAnalyticsInfo aData) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishGoogleAnalyticsDataTrans(aData);
                }
            }
        });
    }

    /**
     * NONE schedules no timer. ABORT writes command 3 and END writes command 4 if the transfer is
     * still running TRANS_TIMEOUT ms after it started.
     */
    public static enum TimeOutType {
        NONE, 
        ABORT, 
        END
    }

    private static final int TRANS_TIMEOUT = 5000;

    public void startDataTransfer(final DataType aDataType, final TimeOutType aTimeOutType) {
        Log.d(Log.Tag.BLUETOOTH, "startDataTransfer type=" + aDataType + ", timeout=" + aTimeOutType + ", state=" + mState);
        // A request made while busy or closed gets a failure callback for the requested type, and
        // any running transfer is left alone.
        if (mState != State.WAIT) {
            notifyOnFinishForFailed(aDataType);
            return;
        }

        // A null type returns silently with no callback, leaving the state in WAIT.
        if (aDataType == null) {
            return;
        }

        mDataType = aDataType;

        // TRANS is entered first, so the enable writes are issued before the start command and a
        // failed start write has a transfer to fail.
        changeState(State.TRANS);

        // start transaction
        requestWriteWFSDataRequestSP((byte) 0);

        if (aTimeOutType == TimeOutType.NONE) {
            return;
        }

        // The timeout uses the same tag that WAIT and a full buffer cancel, so it fires only on a
        // transfer still in TRANS after 5000 ms.
        mGattClientService.schedule("private/convoy_data_receive", new Runnable() {
            @Override
            public void run() {
                Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer trans timeout.");
                if (aTimeOutType == TimeOutType.ABORT) {
                    // abort transaction
                    requestWriteWFSDataRequestSP((byte) 3);
                } else if (aTimeOutType == TimeOutType.END) {
                    // end transaction
                    requestWriteWFSDataRequestSP((byte) 4);
                }
            }
        }, TRANS_TIMEOUT);

    }

    /**
     * Receives indications and notifications from the watch features service and assembles the
     * transfer buffer. Every call that touches the buffer runs inside a runnable posted to
     * mServiceHandler.
     */
    private final class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * The buffer is sized by the start command, and the index counts bytes received so far.
         * The count can exceed the buffer length when too much data arrives.
         */
        private byte[] mData = null;

        private int mDataIndex = 0;

        @Override
        public void onChangedDataRequestSP(final byte aCommands, final byte aCategories, final int aLength, int aUnit) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Commands from the watch are acted on only during a transfer whose type uses
                    // indications. For other types the same commands are replayed by
                    // requestWriteWFSDataRequestSP.
                    if (mState == State.TRANS 
                    		&& mDataType.isUseRemoteDrspInd()) {
                        processDataRequestCommand(aCommands, aLength);
                    }
                }
            });
        }

        @Override
        public void onChangedConvoy(final byte[] aValue) {

            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mState != State.TRANS) {
                        return;
                    }

                    addData(aValue);

                    // Once exactly the expected byte count has arrived, the timeout is cancelled.
                    // An overflowed count never equals the length, so that transfer waits for an
                    // end, an abort or the timeout.
                    if (mData != null && mData.length == mDataIndex) {
                        mGattClientService.cancel("private/convoy_data_receive");
                        // For phone-driven types the phone sends the end command itself, and a
                        // successful write replays command 4 into processDataRequestCommand to
                        // validate and finish.
                        if (!mDataType.isUseRemoteDrspInd()) {
                            // end transaction
                            requestWriteWFSDataRequestSP((byte) 4);
                        }
                    }
                }
            });

        }

        /**
         * Command 0 allocates the buffer, command 4 validates and finishes it, and command 3 fails
         * the transfer; other values are ignored. Every end or abort discards the buffer, so the
         * next start begins empty.
         */
        void processDataRequestCommand(final byte aCommands, final int aLength) {
            if (aCommands == 0) {
                // start transaction
                mData = new byte[aLength];
                mDataIndex = 0;
            } else if (aCommands == 4) {
                // end transaction
                if (mData == null) {
                    Log.w(Log.Tag.BLUETOOTH, "No Data!!!");
                    failAndChangeState();
                } else if (mData.length != mDataIndex) {
                    Log.w(Log.Tag.BLUETOOTH, "Data size dose not match!!! Expect data size " + mData.length
                            + ", but it's " + mDataIndex + ".");
                    failAndChangeState();
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "finish data transfer. size=" + mData.length);
                    log(mData);
                    finishDataTrans(mData);
                }
                mData = null;
                mDataIndex = 0;
            } else if (aCommands == 3) {
                // abort transaction
                Log.w(Log.Tag.BLUETOOTH, "Abort transaction!!!");
                failAndChangeState();
                mData = null;
                mDataIndex = 0;
            }
        }

        private void addData(byte[] aValue) {
            if (mData == null) {
                Log.w(Log.Tag.BLUETOOTH, "Not Start Transaction!!!");
            } else if (mDataIndex + aValue.length > mData.length) {
                Log.w(Log.Tag.BLUETOOTH, "Out of Data!!! Expect data size " + mData.length + ", but it's " + (mDataIndex
                        + aValue.length) + ".");
                mDataIndex += aValue.length;
            } else {
                System.arraycopy(aValue, 0, mData, mDataIndex, aValue.length);
                mDataIndex += aValue.length;
            }
        }

        private void log(byte[] aValue) {
            StringBuilder sb = new StringBuilder();
            sb.append("DATA [");
            boolean first = true;
            for (byte b : aValue) {
                if (!first) {
                    sb.append(" ");
                }
                first = false;
                // Masking gives 0 to 255, so negative bytes print as two hex digits. A leading
                // zero pads values below 0x10, so 0x0A prints as 0a.
                int i = b & 0xFF;
                if (i < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(i));
            }
            sb.append("]");
            Log.d(Log.Tag.OTHER, sb.toString());
        }
    }

    /**
     * LAPTIME needs a further stopwatch-setting read before its record can be built, while
     * GOOGLE_ANALYTICS finishes at once. An unexpected type fails the transfer.
     */
    private void finishDataTrans(byte[] aData) {
        mLastReadData = aData;
        if (mDataType == DataType.LAPTIME) {
            requestReadWFSSettingForSTW();
        } else if (mDataType == DataType.GOOGLE_ANALYTICS) {
            changeState(State.WAIT);
            notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo(aData));
        } else {
            failAndChangeState();
        }
    }

    private void onReadWFSSettingForSTW(int aValue) {
        // Does nothing unless a LAPTIME transfer is still current, so a read answered after the
        // state returned to WAIT produces no record.
        if (mDataType == DataType.LAPTIME) {
            if (mLastReadData == null) {
                failAndChangeState();
                return;
            }

            // Built from the saved buffer. An invalid parse fails the transfer without touching
            // the database.
            final LaptimeInfo data = new LaptimeInfo(mDeviceType, mLastReadData, true);
            if (data.isInvalid()) {
                failAndChangeState();
                return;
            }

            // The value read from the stopwatch setting becomes the record's length, and its unit
            // is taken from preferences.
            data.setLength(aValue);
            data.setLengthUnit(GshockplusPrefs.getStopwatchUnit(mGattClientService));

            GshockplusApplicationBase app = (GshockplusApplicationBase) mGattClientService.getApplication();
            GshockplusDBHelper dbHelper = app.getDBHelper();
            // The insert result is passed to listeners as the saved flag; a failed insert does not
            // fail the transfer.
            boolean isSaved = dbHelper.insertLaptimeInfo(data);

            changeState(State.WAIT);
            notifyOnFinishForLaptime(data, isSaved);
        }
    }

    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * Writes one data-request command and waits up to REQUEST_TIMEOUT ms for its write callback. A
     * missing service, a timeout or a non-success status fails the transfer.
     */
    private void requestWriteWFSDataRequestSP(final byte aCommands) {

        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSDataRequestSP commands=" + aCommands);

        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            failAndChangeState();
            return;
        }

        // A Handler built with the no-argument constructor uses the calling thread's Looper, so
        // this method must run on a thread that has one. Message 1 is the timeout.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    failAndChangeState();
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // Read once, so the replayed command uses the same length that was written.
        final int length = mDataType.getDataSize();
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDataRequestSP(final int aStatus) {
                service.removeListener(this);
                // A pending message 1 means the timeout has not fired yet. Removing it first means
                // a callback arriving after the timeout is ignored.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                // Only phone-driven types replay the command locally. For the
                                // other types, commands are processed only when they arrive
                                // through onChangedDataRequestSP.
                                if (mDataType != null && !mDataType.isUseRemoteDrspInd()) {
                                    mWatchFeatureServiceListener.processDataRequestCommand(aCommands, length);
                                }
                            } else {
                                failAndChangeState();
                            }
                        }
                    });
                }
            }
        });
        // The listener is registered before the write, so a fast callback is not missed.
        service.writeCasioDataRequestSP(aCommands, mDataType.getDataRequestSPCategory(), length);
    }

    /**
     * Uses the same request-with-timeout pattern as requestWriteWFSDataRequestSP, for the
     * stopwatch-setting read that completes a LAPTIME transfer.
     */
    private void requestReadWFSSettingForSTW() {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSSettingForSTW");

        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            failAndChangeState();
            return;
        }

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    failAndChangeState();
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForSTW(final int aStatus, final int aValue) {
                service.removeListener(this);
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                onReadWFSSettingForSTW(aValue);
                            } else {
                                failAndChangeState();
                            }
                        }
                    });
                }
            }
        });
        service.readCasioSettingForSTW();
    }

    /**
     * The methods have empty bodies, so a listener overrides only the callbacks it needs. The
     * finish callbacks run on mServiceHandler's thread and carry null data on failure.
     */
    public static abstract class OnStateChangedListener {
        public void onStateChanged(State aState) {
        }

        public void onFinishLaptimeDataTrans(LaptimeInfo aData, boolean aSaveDB) {
        }

        public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo aData) {
        }
    }
}
