/*
 * Connects the watch's immediate alert service to the app's find-me screen. A static factory
 * builds an instance only when the GATT client exposes that service, and the constructor
 * subscribes a listener to it. close unsubscribes that listener. Alert-level changes are passed to
 * the supplied Handler, where HIGH_ALERT shows the find-me UI and NO_ALERT hides it; other levels
 * are ignored.
 */
package com.dradania.gshockplus.phonefinder;

import android.os.Handler;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioImmediateAlertService;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * 携帯電話探しアプリと GshockplusServer とを仲介するクラス。
 */
public final class PhoneFinderServer implements IGshockplusServer {

    private final GattClientService mGattClientService;

    private final GshockplusApplicationBase mApplication;

    private final Handler mPlaySoundHandler;

    private final RemoteCasioImmediateAlertService mImmediateAlertService;

    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mImmediateAlertServiceListener = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {

        @Override
        public void onChangedAlertLevel(final BleConstants.AlertLevel aLevel) {
            // Posting moves the show/hide calls onto the Handler's thread instead of running them
            // on the callback's own thread.
            mPlaySoundHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (aLevel) {
                        case NO_ALERT:
                            onRequestNoAlert();
                            break;

                        case HIGH_ALERT:
                            onRequestHighAlert();
                            break;

                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onWriteAlertLevelCcc(int aStatus, boolean aFindDescriptor) {
            // なにもしない
        }
    };

    private PhoneFinderServer(GattClientService aGattClientService,
            RemoteCasioImmediateAlertService aImmediateAlertService, Handler aHandler) {

        mGattClientService = aGattClientService;
        // The cast requires the application object to be a GshockplusApplicationBase, otherwise
        // construction throws ClassCastException.
        mApplication = (GshockplusApplicationBase) aGattClientService.getApplication();
        mPlaySoundHandler = aHandler;
        mImmediateAlertService = aImmediateAlertService;
        // Subscribing here means every created instance receives alert changes until close removes
        // the listener.
        mImmediateAlertService.addListener(mImmediateAlertServiceListener);
    }

    public static PhoneFinderServer create(GattClientService aGattClientService, final Handler aHandler) {
        RemoteCasioImmediateAlertService immediateAlertService = aGattClientService.getCasioImmediateAlertService();
        // Returns null when the alert service is absent, so callers must check before use.
        return (immediateAlertService == null) ? null : new PhoneFinderServer(aGattClientService,
                immediateAlertService, aHandler);
    }

    @Override
    public void close() {
        mImmediateAlertService.removeListener(mImmediateAlertServiceListener);
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        // なにもしない
    }

    /**
     * 端末からHigh-Alertを受信した場合の処理です。
     */
    private void onRequestHighAlert() {
        Log.d(Log.Tag.USER, "onRequestHighAlert()");

        GshockplusUtil.DeviceType type = mGattClientService.getConnectionDeviceType();
        // A null device type counts as not part-time link, so showFindMe receives true.
        boolean isPtLink = (type != null && type.isPartTimeLink());
        // The flag passed is the inverse of the part-time-link check.
        mApplication.showFindMe(!isPtLink);
    }

    /**
     * 端末からのNo-Alertを受信した場合の処理です。
     */
    private void onRequestNoAlert() {
        Log.d(Log.Tag.USER, "onRequestNoAlert()");

        mApplication.hideFindMe();
    }
}
