/*
 * Answers time and feature requests that the watch raises through the CASIO virtual server service
 * by writing the matching characteristic. The constructor subscribes to that service and close
 * unsubscribes. Of the listener callbacks, only onChangedAcasioANotWReqNot does anything: it
 * dispatches on service id and request value to the three requestWrite methods. Each write method
 * looks its target service up again from GattClientService and only logs when that service is
 * absent. setCurrentTimeDst fixes the DST mode used by later current-time writes.
 */
package com.dradania.gshockplus.ble.client;

import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/** Client 側コンフィグ処理クラス */
public class BleConfigurationServer implements IGshockplusServer{
    private GattClientService mGattClientService;
    private RemoteCasioVirtualServerService mCasioVirtualServerService;
    /**
     * Stays AUTO until setCurrentTimeDst is called. After that it is DST_ON or DST_OFF and never
     * returns to AUTO.
     */
    private RemoteCasioCurrentTimeService.CurrentTimeType mCurrentTimeType = RemoteCasioCurrentTimeService.CurrentTimeType.AUTO;

    /** コンストラクタ */
    public BleConfigurationServer(GattClientService aGattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer");
        mGattClientService = aGattClientService;
        mCasioVirtualServerService = aGattClientService.getCasioVirtualServerService();
        // Without the service no listener is registered, so this server never writes anything;
        // close copes with the null field.
        if (mCasioVirtualServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer CasioVirtualServerService is null.");
            return;
        }
        // The listener field is declared further down, but as a field initializer it is already
        // set before this constructor body runs.
        mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
    }


    @Override
    public void close() {
        if(mCasioVirtualServerService != null) {
            mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
        }
    }


    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType type) {

    }

    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener
            = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
        @Override
        public void onWriteCasioVirtualServerFeature(int status) {
        }
        @Override
        public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aDifferentServiceIdValue) {
        }

        @Override
        public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aDifferentServiceIdValue) {
        }

        @Override
        public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestValue) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer#onChangedCasioANotWReqNot() serviceId=" + aServiceId + ", requestType=" + aRequestValue);
            // Service id 2 with request 1 writes the current time, but only when the connected
            // device type allows it. Service id 2 with request 2 writes local time information,
            // and service id 7 writes the virtual server feature. Any other id or value is
            // ignored.
            switch (aServiceId) {
                case 2:
                    switch (aRequestValue) {
                        case 1:     // CurrentTime
                            GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
                            // A null device type skips the write, as does a type whose flag is
                            // false.
                            if (deviceType != null && deviceType.isWriteCurrentTimeOnChangedCasioANotWReqNot()) {
                                requestWriteCctsCt();
                            }
                            break;
                        case 2:     // Local Time Information
                            requestWriteCctsLti();
                            break;
                    }
                    break;
                case 7:
                    requestWriteCvssCvsf();
                    break;
            }
        }
    };

    /**
     * Affects only writes made after this call; nothing is sent here.
     */
    public void setCurrentTimeDst(boolean aDstOn) {
        mCurrentTimeType = aDstOn ? RemoteCasioCurrentTimeService.CurrentTimeType.DST_ON : RemoteCasioCurrentTimeService.CurrentTimeType.DST_OFF;
    }

    /** 「kNS_CASIO_VIRTUAL_SERVER_FEATURE」を設定します。 */
    private void requestWriteCvssCvsf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
        // Fetched again instead of using the field, so a null result here only logs and skips the
        // write.
        RemoteCasioVirtualServerService casioVirtualServerService = mGattClientService.getCasioVirtualServerService();
        if (casioVirtualServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            return;
        }
        casioVirtualServerService.writeCasioVirtualServerFeature();
    }

    /** 「kNS_CASIO_LOCAL_TIME_INFORMATION」を設定します。 */
    private void requestWriteCctsLti() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
        RemoteCasioCurrentTimeService casioCurrentTimeService = mGattClientService.getCasioCurrentTimeService();
        if (casioCurrentTimeService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }
        casioCurrentTimeService.writeLocalTimeInformation();
    }

    /** 「kCurrentTime」を設定します。 */
    void requestWriteCctsCt() {
        // Package-private so other classes in this package can trigger a write. It sends whatever
        // mode mCurrentTimeType holds, which is AUTO by default.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt() CurrentTimeType=" + mCurrentTimeType);
        RemoteCasioCurrentTimeService casioCurrentTimeService = mGattClientService.getCasioCurrentTimeService();
        if (casioCurrentTimeService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }
        casioCurrentTimeService.writeCurrentTime((byte) 1, 2, mCurrentTimeType);
    }
}
