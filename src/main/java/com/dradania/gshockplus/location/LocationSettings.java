/*
 * Tracks whether device location is turned on and tells registered listeners when that changes.
 * The constructor registers a receiver for the providers-changed broadcast before KitKat, or the
 * mode-changed broadcast from KitKat on. Each broadcast re-reads the state through isEnabled and
 * notifies only when it differs from the last state sent. close must be called to unregister the
 * receiver.
 */
package com.dradania.gshockplus.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationSettings {

    /** 未通知／有効通知／無効通知 */
    private enum LastNotifyState {
        /**
         * NONE makes the first broadcast always notify, whichever state it reports.
         */
        NONE, ENABLED, DISABLED,
    }

    public interface IOnStateChangeListener {
        void onSettingsStateChange(boolean aIsEnabled);
    }

    private final Context mContext;

    private final List<IOnStateChangeListener> mListeners;

    private final BroadcastReceiver mModeChangedReceiver = new BroadcastReceiver() {

        // Kept inside the receiver so that only broadcasts update it; calling isEnabled directly
        // does not change it.
        private LastNotifyState mLastNotifyState = LastNotifyState.NONE;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEnabled = isEnabled();
            // Example: last sent ENABLED and still enabled gives no callback; last sent ENABLED
            // and now disabled notifies false and stores DISABLED.
            if (mLastNotifyState == LastNotifyState.ENABLED && isEnabled) {
                // 有効になっている状態で、有効になって変化ないので通知なし
                return;
            } else if (mLastNotifyState == LastNotifyState.DISABLED && !isEnabled) {
                // 無効になっている状態で、無効になって変化ないので通知なし
                return;
            }
            mLastNotifyState = (isEnabled) ? LastNotifyState.ENABLED : LastNotifyState.DISABLED;
            for (IOnStateChangeListener listener : mListeners) {
                listener.onSettingsStateChange(isEnabled);
            }
        }
    };

    public LocationSettings(Context aContext) {
        mContext = aContext;
        // A copy-on-write list lets listeners be added or removed while onReceive iterates,
        // without disturbing that loop.
        mListeners = new CopyOnWriteArrayList<IOnStateChangeListener>();

        IntentFilter intentFilter;
        // The same API-level test picks both the broadcast listened for here and the way isEnabled
        // reads the setting, so the two stay consistent.
        if (isUseLocationProvidersAllowed()) {
            intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        } else {
            intentFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        }

        mContext.registerReceiver(mModeChangedReceiver, intentFilter);
    }

    public void close() {
        mContext.unregisterReceiver(mModeChangedReceiver);
    }

    public void addListener(IOnStateChangeListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IOnStateChangeListener aListener) {
        mListeners.remove(aListener);
    }

    private boolean isUseLocationProvidersAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * 位置情報の使用が許可されているか。
     * 
     * @return 許可されている場合は{@code true}。
     */
    public boolean isEnabled() {
        boolean isLocationEnabled = false;

        if (isUseLocationProvidersAllowed()) {
            String locationMethod = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationMethod)) {
                // Before KitKat only the GPS provider counts; a list holding only other providers
                // gives false.
                isLocationEnabled = locationMethod.contains(LocationManager.GPS_PROVIDER);
            }
        } else {
            try {
                // From KitKat on, any mode other than off counts as enabled, including battery
                // saving, which does not use GPS.
                int locationMode = Settings.Secure.getInt(mContext.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                switch (locationMode) {
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        isLocationEnabled = true;
                        break;
                    case Settings.Secure.LOCATION_MODE_OFF:
                    default:
                        break;
                }
            } catch (Settings.SettingNotFoundException e) {
            }
        }

        return isLocationEnabled;
    }
}
