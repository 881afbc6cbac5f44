/*
 * Decides whether a new-mail intent should raise an alert on the connected watch, and which text
 * to send. The enabled flag is set when configuration finishes, by comparing the installed mail
 * app's version code with a minimum, and close clears it. onNewMailReceive checks that flag and
 * then two preference switches. It applies optional contact filtering, then chooses a display name
 * that falls back from sender name to contact name to address to a fixed string. The chosen name
 * is written through the alert notification service.
 */
package com.dradania.gshockplus.kddi;

import android.content.Intent;
import android.text.TextUtils;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class AuMailServer implements IGshockplusServer {

    /** auメールのアプリパッケージ名です。 */
    private static final String AU_MAIL_APP_PACKAGE_NAME = "com.kddi.android.email";
    /** 対応バージョンコードです。 */
    private static final int AU_MAI_SUPPORTED_VERSION = 901;
    /** 連絡先に存在しない場合などのメール情報を表す文字列 */
    private static final String DEFAULT_MAIL_INFORMATION = "Mail";

    /** サポートの有無を保持します。 */
    private volatile boolean mIsEnabled = false;

    /** 登録先のGattClient */
    private final GattClientService mGattClientService;

    /**
     * コンストラクター
     * 
     * @param aGattClientService
     * GattClientService
     */
    public AuMailServer(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        // Version codes below 901 leave the server disabled, so every later onNewMailReceive call
        // only logs and returns.
        mIsEnabled = (GshockplusUtil.getApplicationVersionCode(mGattClientService, AU_MAIL_APP_PACKAGE_NAME) >= AU_MAI_SUPPORTED_VERSION);
    }

    @Override
    public void close() {
        mIsEnabled = false;
    }

    /**
     * 有効か取得する。 初期化処理が行われる前に呼び出した場合は、常に{@code false}が返る。
     * 
     * @return 有効時は{@code true}。
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * 新着メールの受信時の処理を行う。
     * 
     * @param aIntent
     * 受け取ったインテント
     */
    public void onNewMailReceive(Intent aIntent) {
        if (!mIsEnabled) {
            Log.d(Log.Tag.USER, "AuMailServer is disabled.");
        } else if (GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService)
                && GshockplusPrefs.isEnabledAuMailAlertNotification(mGattClientService)) {
            String action = aIntent.getAction();
            // These keys are the same strings AuMailReceiver uses for its extras.
            String address = aIntent.getStringExtra("fromAddress");
            String fromName = aIntent.getStringExtra("fromName");
            Log.d(Log.Tag.OTHER, "Receive intent. action=" + action + ", address=" + address + ", name=" + fromName);
            long contactId = -1;
            boolean isFilterContact = GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService);
            // With contact filtering on, a negative contact id means the address is unknown, and
            // the mail is dropped without any alert.
            if (isFilterContact) {
                contactId = GshockplusUtil.getContactIdFromAddress(mGattClientService, address);
                if (contactId < 0) {
                    Log.d(Log.Tag.OTHER, "This address is not registered contacts.");
                    return;
                }
            }
            GshockplusUtil.DeviceType type = mGattClientService.getConnectionDeviceType();
            String convertFromName = null;
            if (!TextUtils.isEmpty(fromName)) {
                String displayFromName = GshockplusUtil.convertToDisplayString(fromName, type);
                // The sender name is kept only when no substitute character is found in its
                // converted form; otherwise the code falls through to the contact lookup.
                if (GshockplusUtil.getIndexOfSubstituteChar(displayFromName, 18) < 0) {
                    // 置換文字が含まれる場合は採用しない
                    convertFromName = displayFromName;
                }
            }
            // 送信元名が使えない場合は連絡先から取得する
            if (convertFromName == null) {
                // Reuses the id already found while filtering; without filtering, the lookup
                // happens here for the first time.
                contactId = isFilterContact ? contactId : GshockplusUtil.getContactIdFromAddress(mGattClientService,
                        address);
                convertFromName = GshockplusUtil.getDisplayStringFromContactIdUnSubstitute(mGattClientService,
                        contactId, 18, type);
            }
            if (convertFromName == null) {
                // Example: with no usable name and no contact name, address "a@b" is sent as is;
                // with an empty address the text becomes "Mail".
                convertFromName = TextUtils.isEmpty(address) ? DEFAULT_MAIL_INFORMATION : address;
            }
            notifyNewMailToGshock(convertFromName);
        } else {
            Log.d(Log.Tag.OTHER, "AuMailReceiver settings is disable.");
        }
    }

    private void notifyNewMailToGshock(String aValue) {
        RemoteCasioAlertNotificationService alertNotificationService = mGattClientService
                .getCasioAlertNotificationService();
        // If the alert service is not available, the notification is silently not sent.
        if (alertNotificationService != null) {
            alertNotificationService.writeNewAlert((byte) 1, (byte) 1, aValue);
        }
    }
}
