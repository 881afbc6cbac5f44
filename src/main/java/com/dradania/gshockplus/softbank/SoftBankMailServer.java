/*
 * Watches the SoftBank mail app's content provider and, when a new inbox email shows up, sends the
 * sender's contact name or raw address to the connected watch as a new alert.
 * onFinishedConfiguration checks the installed mail app's version code and registers a
 * ContentObserver only when it is high enough; close unregisters it and clears the enabled flag.
 * On each change, the observer queries the newest message and filters it by type, folder and a
 * timestamp kept in preferences. It then looks up that message's From address, resolves it to a
 * contact display string, and writes it through the alert notification service. The stored newest
 * timestamp persists across callbacks, so a message is reported only if it is newer than the last
 * one reported.
 */
package com.dradania.gshockplus.softbank;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class SoftBankMailServer implements IGshockplusServer {

    private static final String SOFTBANK_MAIL_APP_PACKAGE_NAME = "jp.softbank.mb.mail";

    /**
     * Minimum supported version code, compared with >=, so an installed version code of 1401103
     * leaves the server disabled and no observer is registered.
     */
    private static final int SOFTBANK_MAI_SUPPORTED_VERSION = 1401104;

    /**
     * The observed URI differs from the URI that is queried; it is registered with
     * notifyForDescendants false, so only notifications for this exact URI trigger onChange.
     */
    private static final Uri OBSERVER_URI = Uri
            .parse("content://decoremail/message");

    /**
     * Volatile so that a value written by onFinishedConfiguration or close is visible to any
     * thread that calls isEnabled.
     */
    private volatile boolean mIsEnabled = false;

    private final GattClientService mGattClientService;
    /**
     * Non-null only while registered; unregisterContentObserver resets it to null, so calling
     * close twice does nothing the second time.
     */
    private ContentObserver mContentObserver = null;

    private static final class MessageTable {
        private static final Uri CONTENT_URI = Uri
                .parse("content://decoremail/extapp/message");

        private static final String ID = "ref_id";
        private static final String MSG_TYPE = "ref_msgType";
        private static final String FOLDER_ID = "ref_folderId";
        private static final String TIME_STAMP = "ref_timeStamp";
        private static final String FOLDER_TYPE = "ref_folderType";

        /**
         * Used only when the cursor has no folder-type column.
         */
        private static final int FOLDER_ID_INBOX = -1;
        private static final int MSG_TYPE_EMAIL = 1;
        private static final int FOLDER_TYPE_INBOX = 1;
    }

    private static final class AddressTable {
        private static final Uri CONTENT_URI = Uri
                .parse("content://decoremail/extapp/address/message/");

        private static final String ADDRESS = "ref_address";
        private static final int ADDRESS_TYPE_FROM = 0;
        private static final String ADDRESS_TYPE = "ref_addressType";

        /**
         * The message ref id becomes the final path segment, so id 42 addresses the address rows
         * of message 42.
         */
        private static Uri createAddressUri(final long aMessageRefId) {
            return Uri
                    .withAppendedPath(CONTENT_URI,
                            String.valueOf(aMessageRefId));
        }
    }

    public SoftBankMailServer(final GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
    }

    /**
     * The version check must come before registerContentObserver, because registration is skipped
     * while mIsEnabled is false.
     */
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        final int mailAppVersionCode = GshockplusUtil.getApplicationVersionCode(
                mGattClientService, SOFTBANK_MAIL_APP_PACKAGE_NAME);
        mIsEnabled = mailAppVersionCode >= SOFTBANK_MAI_SUPPORTED_VERSION;

        registerContentObserver();
    }

    @Override
    public void close() {
        unregisterContentObserver();

        mIsEnabled = false;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    private void registerContentObserver() {
        if (mIsEnabled) {
            // new Handler() binds to the calling thread's Looper, so onChange runs on that thread,
            // and the thread must have a Looper.
            mContentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(final boolean selfChange, final Uri aUri) {
                    Log.d(Log.Tag.OTHER, "onSoftBankContentChanged() aUri="
                            + aUri);

                    long messageRefId = getMessageRefId();
                    Log.d(Log.Tag.OTHER,
                            "onSoftBankContentChanged() message ref_id="
                                    + messageRefId);

                    // A negative id means the newest message is not a new inbox email, so nothing
                    // is sent.
                    if (messageRefId >= 0) {
                        String addressOrPhoneNumber = getAddressOrPhoneNumber(messageRefId);
                        onNewMailReceive(addressOrPhoneNumber);
                    }
                }
            };

            mGattClientService
                    .getContentResolver()
                    .registerContentObserver(OBSERVER_URI, false,
                            mContentObserver);
        }
    }

    private void unregisterContentObserver() {
        if (mContentObserver != null) {
            mGattClientService.getContentResolver().unregisterContentObserver(
                    mContentObserver);
            mContentObserver = null;
        }
    }

    /**
     * Has a side effect: when it reports a message, it also stores that message's timestamp. For
     * example, with 1000 stored and a newest inbox email at 1500, it returns the id and stores
     * 1500. A second notification for the same row then finds 1500 not less than 1500 and returns
     * -1.
     */
    protected long getMessageRefId() {
        Cursor messageCursor = null;
        long ret = -1;

        try {
            // The LIMIT clause is carried in the sort-order argument so that only the single
            // newest row by timestamp is requested.
            final String sortOrder = MessageTable.TIME_STAMP + " DESC"
                    + " LIMIT 1";

            messageCursor = mGattClientService.getContentResolver().query(
                    MessageTable.CONTENT_URI, null, null, null, sortOrder);

            if (messageCursor.moveToFirst()) {
                final int idIndex = messageCursor
                        .getColumnIndexOrThrow(MessageTable.ID);
                final int msgTypeIndex = messageCursor
                        .getColumnIndexOrThrow(MessageTable.MSG_TYPE);
                final int folderIdIndex = messageCursor
                        .getColumnIndexOrThrow(MessageTable.FOLDER_ID);
                final int folderTypeIndex = messageCursor
                        .getColumnIndex(MessageTable.FOLDER_TYPE);
                final int timeStampIndex = messageCursor
                        .getColumnIndexOrThrow(MessageTable.TIME_STAMP);

                final int messageType = messageCursor.getInt(msgTypeIndex);
                boolean isInbox = false;

                // getColumnIndex returns -1 when the folder-type column is absent; in that case
                // the folder id decides whether the message is in the inbox.
                if (folderTypeIndex < 0) {
                    final int folderId = messageCursor.getInt(folderIdIndex);
                    isInbox = folderId == MessageTable.FOLDER_ID_INBOX;
                } else {
                    final int folderType = messageCursor
                            .getInt(folderTypeIndex);
                    isInbox = folderType == MessageTable.FOLDER_TYPE_INBOX;
                }

                final long timeStamp = messageCursor.getLong(timeStampIndex);
                final long beforeTimeStamp = GshockplusPrefs
                        .getSoftBankMailNewestDate(mGattClientService);

                if (messageType == MessageTable.MSG_TYPE_EMAIL
                        && isInbox
                        && beforeTimeStamp < timeStamp) {
                    ret = messageCursor.getLong(idIndex);

                    // Advanced only when a message is reported, so newer non-inbox or non-email
                    // rows do not move the stored timestamp.
                    GshockplusPrefs.setSoftBankMailNewestDate(mGattClientService, timeStamp);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null cursor or a required column missing for
            // getColumnIndexOrThrow, is logged and leaves ret at -1.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }

        return ret;
    }

    /**
     * Returns the address of the first row whose type is From, or null when there is no such row
     * or the query fails.
     */
    private String getAddressOrPhoneNumber(final long aMessageRefId) {
        String ret = null;

        final Uri uri = AddressTable.createAddressUri(aMessageRefId);
        Cursor addressCursor = null;

        try {
            final String[] addressTableScanCols = {
                    AddressTable.ADDRESS,
                    AddressTable.ADDRESS_TYPE,
            };

            addressCursor = mGattClientService.getContentResolver().query(uri,
                    addressTableScanCols, null, null, null);

            final int addressIndex = addressCursor
                    .getColumnIndex(AddressTable.ADDRESS);
            final int addressTypeIndex = addressCursor
                    .getColumnIndex(AddressTable.ADDRESS_TYPE);

            // For rows (recipient, type 1) and (sender, type 0), the loop skips the first row and
            // returns the sender's address.
            while (addressCursor.moveToNext()) {
                int addressType = addressCursor.getInt(addressTypeIndex);

                if (addressType == AddressTable.ADDRESS_TYPE_FROM) {
                    ret = addressCursor.getString(addressIndex);
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }

        return ret;
    }

    /**
     * Both the general mail-alert setting and the SoftBank-specific setting must be on; a null
     * address sends nothing.
     */
    private void onNewMailReceive(String aAddressOrPhoneNumber) {
        boolean enable = GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService)
                && GshockplusPrefs.isEnabledSoftBankMailAlertNotification(mGattClientService);

        if (enable) {
            if (aAddressOrPhoneNumber != null) {
                long id;

                if (SoftBankMailServer.isAddress(aAddressOrPhoneNumber)) {
                    id = GshockplusUtil.getContactIdFromAddress(mGattClientService,
                            aAddressOrPhoneNumber);
                } else {
                    id = GshockplusUtil.getContactIdFromPhoneNumber(mGattClientService,
                            aAddressOrPhoneNumber);
                }

                // A negative id means no contact matched. The mail is dropped only when contact
                // filtering is on; otherwise it continues with the negative id.
                if (id < 0 && GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService)) {
                    Log.d(Log.Tag.OTHER, "This address is not registered contacts.");

                } else {
                    GshockplusUtil.DeviceType deviceType = mGattClientService
                            .getConnectionDeviceType();

                    String fromString = GshockplusUtil
                            .getDisplayStringFromContactId(mGattClientService, id,
                                    18,
                                    deviceType);

                    // Falls back to the raw address or phone number when no display string is
                    // found for the contact id.
                    notifyNewMailToGshock(fromString != null ? fromString : aAddressOrPhoneNumber);
                }
            }
        } else {
            Log.d(Log.Tag.OTHER, "SoftBankMailServer settings is disable.");
        }
    }

    /**
     * A '@' separates email addresses from phone numbers, which decides which contact lookup is
     * used.
     */
    private static boolean isAddress(String aAddressOrPhoneNumber) {
        return aAddressOrPhoneNumber.contains("@");
    }

    /**
     * Does nothing when the alert notification service is null, so the alert is simply lost when
     * that service is unavailable.
     */
    private void notifyNewMailToGshock(String aValue) {
        RemoteCasioAlertNotificationService aNService = mGattClientService
                .getCasioAlertNotificationService();

        if (aNService != null) {
            aNService.writeNewAlert((byte) 0x01, (byte) 0x01, aValue);
        }
    }
}
