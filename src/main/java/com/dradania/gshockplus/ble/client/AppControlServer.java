/*
 * Lets apps on the phone register a short name and have the watch's key commander point at them,
 * and tracks which name the watch currently reports. Registration arrives as a broadcast intent
 * handled by the static onReceiveActionRegisterAppControl, which checks the name, stores it
 * through the database helper and may ask the connected instance to switch. switchAppControl
 * either writes the destination directly through the CASIO watch features service or, for a
 * registered app whose owner flag is 0, broadcasts a change request to that app instead. When the
 * watch reports a new destination, the inner listener filters it, saves it to preferences and
 * forwards it to registered IAppControlServerListener objects. Every action and extra key is
 * prefixed at run time with the host package name.
 */
package com.dradania.gshockplus.ble.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dradania.gshockplus.application.AppControlInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage of application control.
 * This class implements functions of application control.
 */
public class AppControlServer implements IGshockplusServer {

    /**
     * Names that are never accepted as an app control name: isEnableAppName rejects them at
     * registration, and the watch listener turns a reported match into null. Matching is exact and
     * case-sensitive, so "music" passes while "Music" and "MUSIC" do not.
     */
    private final static String[] BAN_APP_NAMES = {
        "NAP",
        "Not Found",
        "Music",
        "MUSIC",
        "-----",
    };

    /**
     * Upper bound checked against String.length(), which counts UTF-16 units. Every accepted
     * character must also fall in 0x20..0x7E, so units, code points and ASCII bytes all give the
     * same count.
     */
    private final static int APP_NAME_MAX_LENGTH = 18;
    /**
     * Inclusive range of accepted code points, from 0x20 (space) through 0x7E (tilde), which is
     * the printable ASCII set.
     */
    private final static int APP_NAME_ENABLE_LOWER_CHRACODE = 0x20;
    private final static int APP_NAME_ENABLE_UPPER_CHRACODE = 0x7E;

    /**
     * Action and extra suffixes. getIntentString prepends the host package name, so these are
     * never used bare.
     */
    private final static String ACTION_REQUEST_CHANGE_CONTROL = ".intent.action.REQUEST_CHANGE_CONTROL";
    private final static String ACTION_APP_CONTROL_CHANGED = ".intent.action.APP_CONTROL_CHANGED";
    private final static String ACTION_REQUEST_REGISTER_APP_CONTROL = ".intent.action.REQUEST_REGISTER_APP_CONTROL";
    private final static String ACTION_REGISTER_APP_CONTROL = ".intent.action.REGISTER_APP_CONTROL";
    private final static String ACTION_ERROR_REGISTER_APP_CONTROL = ".intent.action.ERROR_REGISTER_APP_CONTROL";

    private final static String EXTRA_PACKAGE_NAME = ".intent.extra.PACKAGE_NAME";
    private final static String EXTRA_APP_COTROL_NAME = ".intent.extra.APP_COTROL_NAME";
    private final static String EXTAR_CHANGE_CONTROL = ".intent.extra.CHANGE_CONTROL";
    private final static String EXTAR_CAUSE = ".intent.extra.CAUSE";

    /**
     * Values put under the cause extra of the error broadcast, one for each failure point in
     * onReceiveActionRegisterAppControl.
     */
    private final static int CAUSE_INVALID_APP_CONTROL_NAME = 1;
    private final static int CAUSE_ALREADY_REGISTERD_OTHER_APP = 2;
    private final static int CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH = 3;

    /**
     * onChangedAppControlName receives null when the watch reports a name from BAN_APP_NAMES.
     * onRegisterAppControl receives the name just stored by a registration broadcast.
     */
    public interface IAppControlServerListener {
        void onChangedAppControlName(String aAppControlName);
        void onRegisterAppControl(String aAppControlName);
    }

    private final GattClientService mGattClientService;
    private final BluetoothGattWrapper mBluetoothGatt;
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
    private final GshockplusDBHelper mDbHelper;
    private final List<IAppControlServerListener> mListeners;
    private final GshockplusUtil.DeviceType mDeviceType;
    private final Runnable mNotifyOnChangedDestinationOfKeyCommanderTask;
    private final Handler mHandler;

    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener
            = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onChangedDestinationOfKeyCommander(final String aValue) {
            Log.d(Log.Tag.BLUETOOTH, "onChangedDestinationOfKeyCommander CWFS/DKC=" + aValue);
            // Called with WRITE_APP_CONTROL on every report before any filtering, so it runs even
            // when the value later becomes null.
            mBluetoothGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
            String value;
            // The host app's own name and "G'MIX" pass through unchanged. Any other value is
            // checked against BAN_APP_NAMES and becomes null on a match; for example "Not Found"
            // gives null while "MyApp" stays "MyApp".
            if (GshockplusPrefs.getNameOfApplication(mGattClientService).equals(aValue)) {
                value = aValue;
            } else if ("G'MIX".equals(aValue)) {
                value = aValue;
            } else {
                value = aValue;
                for (String name : BAN_APP_NAMES) {
                    if (name.equals(aValue)) {
                        value = null;
                        break;
                    }
                }
            }
            // Preferences keep the last reported name for every device type except GMIX_GBA_400.
            // Listeners are notified in both cases.
            if (AppControlServer.this.mDeviceType != GshockplusUtil.DeviceType.GMIX_GBA_400) {
                GshockplusPrefs.setAppControlName(mGattClientService, value);
            }
            notifyOnChangedAppControlName(value);
        }
    };


    /**
     * Constructor
     */
    public AppControlServer(GattClientService aGattClientService, BluetoothGattWrapper aBluetoothGatt,
                            Handler aHandler) {
        mGattClientService = aGattClientService;
        mBluetoothGatt = aBluetoothGatt;
        // Casts the application to GshockplusApplicationBase to reach the shared database helper;
        // an application of any other type throws ClassCastException here.
        GshockplusApplicationBase gshockplusApplicationBase
                = (GshockplusApplicationBase)mGattClientService.getApplication();
        mDbHelper = gshockplusApplicationBase.getDBHelper();
        mCasioWatchFeaturesService = aGattClientService.getCasioWatchFeaturesService();
        // Without a features service no watch reports arrive here, and switchAppControlDirect only
        // logs.
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        mDeviceType = aGattClientService.getConnectionDeviceType();
        mListeners = new ArrayList<>();
        mHandler = aHandler;
        mNotifyOnChangedDestinationOfKeyCommanderTask = null;
    }


    @Override
    public void close() {
        // Detaches the watch listener, so a closed server no longer writes preferences or notifies
        // listeners.
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        if (mNotifyOnChangedDestinationOfKeyCommanderTask != null) {
            mHandler.removeCallbacks(mNotifyOnChangedDestinationOfKeyCommanderTask);
        }
    }


    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType type) {
        // Do nothing.
    }


    public void addListener(IAppControlServerListener aListener) {
        mListeners.add(aListener);
    }


    public void removeListener(IAppControlServerListener aListener) {
        mListeners.remove(aListener);
    }


    private void notifyOnChangedAppControlName(String aAppControlName) {
        // Iterates over a snapshot, so a listener can add or remove listeners inside its callback
        // without a ConcurrentModificationException. Such changes take effect from the next
        // notification.
        List<IAppControlServerListener> copyListeners = new ArrayList<>(mListeners);
        for (IAppControlServerListener listener : copyListeners) {
            listener.onChangedAppControlName(aAppControlName);
        }
    }


    private void notifyOnRegisterAppControl(String aAppControlName) {
        // Uses the same snapshot rule as notifyOnChangedAppControlName.
        List<IAppControlServerListener> copyListeners = new ArrayList<>(mListeners);
        for (IAppControlServerListener listener : copyListeners) {
            listener.onRegisterAppControl(aAppControlName);
        }
    }


    /**
     * Switch application control. (Check owner, and sending request of change control, or change control directly.)
     * @param aAppName application name
     */
    public void switchAppControl(String aAppName) {
        // Null, the host app's own name and "G'MIX" need no registration and are written straight
        // to the watch.
        if(aAppName == null
                || aAppName.equals(GshockplusPrefs.getNameOfApplication(mGattClientService))
                || aAppName.equals("G'MIX")) {
            switchAppControlDirect(aAppName);
        }
        else {
            // check owner
            AppControlInfo info = mDbHelper.getAppControlInfo(aAppName);
            // A name with no stored registration is ignored: nothing is written and nothing is
            // broadcast.
            if(info == null) {
                return;
            }
            // Owner 0 means the app registered without asking for control, so the watch is left
            // alone and the app is asked by broadcast. Any other value, such as the 1 stored when
            // registering with the change-control extra set to true, writes directly.
            if(info.getOwner() == 0) {
                sendBroadcastRequestChangeControl(info);
                return;
            }
            else {
                switchAppControlDirect(aAppName);
            }
        }
    }


    /** 「kNS_CASIO_DESTINATION_OF_KEY_COMMANDER」を設定します */
    /**
     * Switch application control direct.
     */
    private void switchAppControlDirect(String aAppName) {
        // Returns with only a log line when the features service is absent, so callers get no
        // error signal.
        if (mCasioWatchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            return;
        }
        mCasioWatchFeaturesService.writeCasioDestinationOfKeyCommander(aAppName, true);
    }


    /**
     * Static so the broadcast entry point can store without an instance. The boolean comes
     * straight from insertOrUpdateAppControlInfo, and the caller reports false as
     * CAUSE_ALREADY_REGISTERD_OTHER_APP.
     */
    private static boolean registerAppControl(GattClientService aGattClientService, AppControlInfo aInfo) {
        final GshockplusApplicationBase gshockplusApplicationBase = (GshockplusApplicationBase) aGattClientService.getApplication();
        final GshockplusDBHelper dbHelper = gshockplusApplicationBase.getDBHelper();
        return dbHelper.insertOrUpdateAppControlInfo(aInfo);
    }


    /* receiver */

    /**
     * Application control registration process
     */
    public static void onReceiveActionRegisterAppControl(GattClientService aGattClientService, Intent aIntent) {
        // Extra keys carry the package prefix, so a sender must build them from this app's package
        // name; for example the key is "com.example.app.intent.extra.PACKAGE_NAME" when the host
        // package is com.example.app.
        String packageName = aIntent.getStringExtra(getExtraKeyPackageName(aGattClientService));
        String appName = aIntent.getStringExtra(getExtraKeyAppControlName(aGattClientService));
        // The change-control flag defaults to false when the extra is absent.
        boolean changeControl = aIntent.getBooleanExtra(getExtraKeyChangeControl(aGattClientService), false);

        // Without a package there is no target for an error broadcast, so the request is dropped
        // silently.
        if (packageName == null) {
            return;
        }

        if (!isEnableAppName(appName)) {
            sendBroadcastErrorRegisterAppControl(aGattClientService, packageName,
                    CAUSE_INVALID_APP_CONTROL_NAME);
            return;
        }

        // Owner is stored as 1 when the app asked to take control now, and as 0 otherwise.
        // switchAppControl later treats 0 as a reason to send a request instead of writing.
        AppControlInfo info = new AppControlInfo();
        info.setPackageName(packageName);
        info.setAppName(appName);
        info.setOwner(changeControl ? 1 : 0);
        boolean isSuccess = registerAppControl(aGattClientService, info);
        if (!isSuccess) {
            sendBroadcastErrorRegisterAppControl(aGattClientService, packageName,
                    CAUSE_ALREADY_REGISTERD_OTHER_APP);
            return;
        }
        // The registration is already stored at this point. When changeControl is true and no
        // server instance is available, cause 3 is broadcast but the stored entry stays.
        AppControlServer server = aGattClientService.getAppControlServer();
        if(changeControl) {
            if(server == null) {
                sendBroadcastErrorRegisterAppControl(aGattClientService, packageName,
                        CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH);
            }
            else {
                server.switchAppControlDirect(appName);
            }
        }
        // Listeners hear of every successful registration whenever a server exists, whether or not
        // control was switched.
        if(server != null) {
            server.notifyOnRegisterAppControl(appName);
        }
    }


    /**
     * Application name check
     * <ul>
     * <li>1 ~ 18 bytes.</li>
     * <li>printable ansi.</li>
     * <li>not "NAP","Not Found","Music","MUSIC","-----"</li>
     * </ul>
     * @param aAppName application name
     * @return result
     */
    private static boolean isEnableAppName(String aAppName) {
        // Example: "My App" has length 6 and only printable ASCII, so it passes unless banned. ""
        // fails on length, a 19-character name fails, and "Café" fails at 'é' because 0xE9 is
        // above 0x7E.
        if (aAppName == null) {return false;}
        final int length = aAppName.length();
        if (length < 1 || APP_NAME_MAX_LENGTH < length) {
            return false;
        }
        // Steps by code point, so a surrogate pair is read as one value above 0x7E and rejected as
        // a whole rather than split.
        for (int index = 0; index < length; index = aAppName.offsetByCodePoints(index, 1)) {
            int codePoint = aAppName.codePointAt(index);
            if (codePoint < APP_NAME_ENABLE_LOWER_CHRACODE
                    || APP_NAME_ENABLE_UPPER_CHRACODE < codePoint) {
                return false;
            }
        }
        for (String name : BAN_APP_NAMES) {
            if(name.equals(aAppName)) {
                return false;
            }
        }
        return true;
    }


    private void sendBroadcastRequestChangeControl(AppControlInfo aInfo) {
        Intent intent = new Intent(getActionRequestChangeControl(mGattClientService));
        // The app name goes in as a category and delivery is limited to the registered package, so
        // only that app receives the request.
        intent.addCategory(aInfo.getAppName());
        intent.setPackage(aInfo.getPackageName());
        mGattClientService.sendBroadcast(intent);
    }


    private void sendBroadcastAppControlChanged(String aAppName) {
        // Carries the name under the prefixed extra key with no package set, so any receiver
        // registered for the action gets it.
        Intent intent = new Intent(getActionAppControlChanged(mGattClientService));
        intent.putExtra(getExtraKeyAppControlName(mGattClientService), aAppName);
        mGattClientService.sendBroadcast(intent);
    }


    /**
     * Sends the request action with the given category and no package restriction.
     */
    private void sendBroadcastRequestRegisterAppControl(String aCategory) {
        Intent intent = new Intent(getActionRequestRegisterAppControl(mGattClientService));
        intent.addCategory(aCategory);
        mGattClientService.sendBroadcast(intent);
    }


    private static void sendBroadcastErrorRegisterAppControl(Context aContext,
            String aPackageName, int aCause) {
        // Delivery is limited to the package that tried to register, and the cause is one of the
        // CAUSE_ constants.
        Intent intent = new Intent(getActionErrorRegisterAppControl(aContext));
        intent.setPackage(aPackageName);
        intent.putExtra(getExtraKeyCause(aContext), aCause);
        aContext.sendBroadcast(intent);
    }


    /* helper */

    public static String getActionRegisterAppControl(Context aContext) {
        // Public so code outside this class can match the registration action. It carries the same
        // package prefix as every other key.
        return getIntentString(aContext, ACTION_REGISTER_APP_CONTROL);
    }

    private static String getActionRequestChangeControl(Context aContext) {
        return getIntentString(aContext, ACTION_REQUEST_CHANGE_CONTROL);
    }

    private static String getActionAppControlChanged(Context aContext) {
        return getIntentString(aContext, ACTION_APP_CONTROL_CHANGED);
    }

    private static String getActionRequestRegisterAppControl(Context aContext) {
        return getIntentString(aContext, ACTION_REQUEST_REGISTER_APP_CONTROL);
    }

    private static String getActionErrorRegisterAppControl(Context aContext) {
        return getIntentString(aContext, ACTION_ERROR_REGISTER_APP_CONTROL);
    }

    private static String getExtraKeyPackageName(Context aContext) {
        return getIntentString(aContext, EXTRA_PACKAGE_NAME);
    }

    private static String getExtraKeyAppControlName(Context aContext) {
        return getIntentString(aContext, EXTRA_APP_COTROL_NAME);
    }

    private static String getExtraKeyChangeControl(Context aContext) {
        return getIntentString(aContext, EXTAR_CHANGE_CONTROL);
    }

    private static String getExtraKeyCause(Context aContext) {
        return getIntentString(aContext, EXTAR_CAUSE);
    }

    private static String getIntentString(Context aContext, String aKey) {
        // Joins the context's package name and the suffix; for example com.example.app plus
        // ".intent.action.REGISTER_APP_CONTROL" gives
        // "com.example.app.intent.action.REGISTER_APP_CONTROL".
        return aContext.getPackageName() + aKey;
    }
}
