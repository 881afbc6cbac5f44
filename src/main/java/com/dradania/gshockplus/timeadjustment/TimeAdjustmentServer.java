/*
 * Resends the current time to the connected watch whenever the phone's time zone ID or the
 * daylight-saving state of the home city changes. onFinishedConfiguration registers two receivers
 * on the GATT client service: one driven by the system's minute tick, which recomputes the DST
 * state, and one fired by time-zone change broadcasts. Each receiver keeps the last value it saw
 * and compares it with a fresh reading. On a difference it calls sendTimeData, which unregisters
 * both receivers through close before writing, so monitoring stops after the first write until
 * onFinishedConfiguration runs again.
 */
package com.dradania.gshockplus.timeadjustment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.TimeZone;

public class TimeAdjustmentServer implements IGshockplusServer {

    private final GattClientService mGattClientService;
    private final GshockplusUtil.DeviceType mDeviceType;

    public TimeAdjustmentServer(final GattClientService aGattClientService, final GshockplusUtil.DeviceType aDeviceType) {
        mGattClientService = aGattClientService;
        mDeviceType = aDeviceType;
    }

    /**
     * Expects close to run before it is called again, because the two receiver fields hold only
     * the latest registrations.
     */
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        // BroadcastReceiver の登録
        // DST用 一分毎に呼出される
        IntentFilter dstIntentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        // Constructing this receiver samples inDaylightTime at once, so the DST baseline is the
        // state at registration and the first tick compares against it.
        mDSTBroadcastReceiver = new DSTBroadcastReceiver();
        mGattClientService.registerReceiver(mDSTBroadcastReceiver, dstIntentFilter);

        // TimeZone 設定変更
        IntentFilter timeZoneIntentFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        mTimeZoneBroadcastReceiver = new TimeZoneBroadcastReceiver();
        mGattClientService.registerReceiver(mTimeZoneBroadcastReceiver, timeZoneIntentFilter);
    }

    /**
     * The null checks let close run more than once without unregistering twice, for example from
     * sendTimeData and later from the owner.
     */
    @Override
    public void close() {

        // BroadcastReceiver の解除
        if (null != mDSTBroadcastReceiver) {
            mGattClientService.unregisterReceiver(mDSTBroadcastReceiver);
            mDSTBroadcastReceiver = null;
        }
        if (null != mTimeZoneBroadcastReceiver) {
            mGattClientService.unregisterReceiver(mTimeZoneBroadcastReceiver);
            mTimeZoneBroadcastReceiver = null;
        }
    }

    /**
     * Gives the DST state of the home city, looking the city up from TimeCorrectInfo's default
     * time zone.
     */
    private boolean inDaylightTime() {
        final CityInfo info = DstWatchStateValuesCreator.getHTCityInfo(mGattClientService,
                TimeCorrectInfo.getInstance().getDefaultTimeZone());
        // For this city number the default time zone, evaluated at TimeCorrectInfo's current date,
        // decides; any other city decides through its own city info and the device type.
        if(info.getCityNo() == 0xFFFD){ // Homeが世界時間と等しくなる場合のOffsetWatchの階層の値
            return TimeCorrectInfo.getInstance().getDefaultTimeZone()
                    .inDaylightTime(TimeCorrectInfo.getInstance().currentDate());
        }else{
            return info.isSummerTime(mGattClientService, mDeviceType);
        }
    }

    /**
     * Logs the reason byte, stops both receivers, then writes the time only if the Casio
     * current-time service exists; when it is null nothing is written, but the receivers stay
     * unregistered.
     */
    private void sendTimeData(final byte aAdjustReason) {
        Log.d(Log.Tag.USER, "sendTimeData : "+aAdjustReason);
        close();
        RemoteCasioCurrentTimeService currentTimeService = mGattClientService.getCasioCurrentTimeService();
        if (null != currentTimeService ) {
            currentTimeService.writeCurrentTime(aAdjustReason, 1);
        }
    }

    private BroadcastReceiver mDSTBroadcastReceiver = null;
    private BroadcastReceiver mTimeZoneBroadcastReceiver = null;

    /**
     * TimeZone の設定変更を監視し、設定変更があった場合に自動時刻校正を行う
     */
    private class TimeZoneBroadcastReceiver extends BroadcastReceiver {
        /**
         * Baseline zone, captured when onFinishedConfiguration creates the receiver.
         */
        private TimeZone mTimeZone =  TimeCorrectInfo.getDeviceTimeZone();
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            final TimeZone beforeTimeZone = mTimeZone;
            // The stored zone is updated before the null check. After a null reading, the next
            // broadcast therefore also returns early, and only the one after that compares IDs.
            mTimeZone = TimeCorrectInfo.getDeviceTimeZone();
            if (null == beforeTimeZone ||
                    null == mTimeZone) return;
            final String beforeId = beforeTimeZone.getID();
            final String afterId = mTimeZone.getID();
            Log.d(Log.Tag.OTHER, "update TimeZone. before="+beforeId+", after="+afterId);
            // Only an ID change counts: a broadcast that leaves the ID the same, e.g. Asia/Tokyo
            // to Asia/Tokyo, sends nothing.
            if (!beforeId .equals( afterId )) {
                sendTimeData((byte) 0);
            }
        }
    }

    /**
     * DST の設定変更を監視し、設定変更があった場合に自動時刻校正を行う
     */
    private class DSTBroadcastReceiver extends BroadcastReceiver {
        private boolean mIsDaylightTime = inDaylightTime();


        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Runs on each minute tick. For example, before=false and now true at the DST start
            // sends the time once; equal values are only logged.
            final boolean beforeIsDaylightTime = mIsDaylightTime;
            mIsDaylightTime =inDaylightTime();

            Log.d(Log.Tag.OTHER, "update inDaylightTime. " +
                    "before="+beforeIsDaylightTime+", " +
                    "after="+mIsDaylightTime);

            if (beforeIsDaylightTime != mIsDaylightTime) {
                sendTimeData((byte) 0);
            }
        }

    }
}
