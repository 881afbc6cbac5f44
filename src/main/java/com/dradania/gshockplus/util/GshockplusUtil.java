/*
 * Static helpers for an app that talks to Bluetooth LE watches. They cover UTF-8 byte handling and
 * truncation, AES encryption keyed by the phone's ANDROID_ID, and contact lookups that turn a
 * phone number or e-mail into a name the watch can show. They also post notifications and
 * broadcasts and answer many device-quirk questions from Build.BRAND, Build.MODEL and the SDK
 * level. A contact id flows through getContactData, then getDisplayStringFromName, then
 * convertToDisplayString, which maps every code point to one the watch can draw or to code point
 * 26, before getBytes cuts the result to the watch's byte limit. The only shared state is the
 * static lookup tables, filled once by static initializers, and the DeviceType enum, which
 * classifies a watch from its advertised name and answers feature questions by comparing model
 * indices.
 */
package com.dradania.gshockplus.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.application.WatchInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class GshockplusUtil {

    /**
     * Code point 26 is what convertToDisplayString writes for any character the watch cannot draw,
     * and what isAllSubstituteChar and getIndexOfSubstituteChar look for. Those methods use the
     * literal 26 rather than this constant, so any change must be made in every place together.
     */
    public static final char SUBSTITUTE_CHAR = (char)26;
    /**
     * Extra key under which sendConnectPopMessageBroadcast stores the message text; receivers read
     * it back with the same key.
     */
    public static final String INTENT_EXTRA_CONNECT_POP_MESSAGE = "EXTRA_CONNECT_POP_MESSAGE";

    //Notification IDs must be unique.
    public static final int FOREGROUND_NOTIFICATION_ID = 999;
    /**
     * Used only by sendSnsErrNotification. Because notify with an existing id updates that
     * notification, a repeated access error replaces the previous one instead of stacking.
     */
    private static final int FB_NOTIFICATION_ID = 1;
    /**
     * These ids are passed by callers to notifyMessage. Each must differ from the others and from
     * FOREGROUND_NOTIFICATION_ID, or one message would overwrite another.
     */
    public static final int CLOUD_DST_UPDATED_NOTIFICATION_ID = 2;
    public static final int WATCH_DST_UPDATED_NOTIFICATION_ID = 3;
    public static final int BATTERY_CHARGE_NOTIFICATION_ID = 4;
    public static final int TIMEZONE_CHARGE_NOTIFICATION_ID = 5;
    public static final int UNKNOWN_TIMEZONE_NOTIFICATION_ID = 6;

    /**
     * A transformation with no mode or padding, so the provider's defaults apply. Data only
     * round-trips when encrypt and decrypt run with the same defaults and the same key.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES";
    /**
     * Base character limit for a watch name typed by the user; getLimitedWatchNameLength lowers it
     * by one for some device types.
     */
    private static final int LIMITED_WATCH_NAME_LENGTH = 20;

    /**
     * Appended to the package name in getIntentActionConnectPopMassage, so the action string
     * differs for each package built from this code.
     */
    private static final String INTENT_ACTION_CONNECT_POP_MESSAGE = ".intent.ACTION_CONNECT_POP_MESSAGE";

    /**
     * Permission a receiver must hold to get the broadcast from sendConnectPopMessageBroadcast.
     */
    public static final String PERMISSION_WATCH = "com.dradania.gshockplus.permission.WATCH";

    /**
     * Kilometres in one mile; toMileFromKilometer divides by it, so 10 km gives about 6.214 miles.
     */
    private static final float KILOMETER_AT_ONE_MILE = 1.609344f;

    private GshockplusUtil() { }

    /**
     * Reaches the adapter through the BluetoothManager system service rather than a static
     * accessor.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context aContext) {
        BluetoothManager bluetoothManager =
                (BluetoothManager)aContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Builds the AES key from the default-charset bytes of aKey. AES accepts only 16, 24 or 32
     * byte keys, so any other length makes init throw InvalidKeyException, which the overload
     * below catches. doFinal processes the whole input in one call; aContext is not read here.
     */
    private static byte[] runCryptographic(Context aContext, byte[] aSrc, int aMode, String aKey)
            throws GeneralSecurityException {

        SecretKeySpec key = new SecretKeySpec(aKey.getBytes(), ENCRYPTION_ALGORITHM);
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(aMode, key);
        return cipher.doFinal(aSrc);
    }

    /**
     * Keys the cipher with this device's ANDROID_ID, so data encrypted here can only be decrypted
     * on a device that reports the same id. The raw id is tried first. If the key is rejected, the
     * id is padded or cut to exactly 16 characters and tried once more.
     */
    private static byte[] runCryptographic(Context aContext, byte[] aSrc, int aMode)
            throws GeneralSecurityException {

        String deviceId =
                Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] ret = null;

        try {
            ret = runCryptographic(aContext, aSrc, aMode, deviceId);
        } catch (InvalidKeyException aInvalidKeyException) {
            // A null id, or one that already has 16 characters and was still rejected, cannot be
            // repaired, so the original exception is rethrown.
            if (deviceId != null && deviceId.length() != 16) {
                // Prefixes sixteen '0' characters, then keeps the last 16. A 15-character id
                // becomes 31 characters, and substring(15) leaves "0" followed by the id. A
                // 17-character id becomes 33 characters and loses its first character.
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 16; ++i) {
                    builder.append("0");
                }
                builder.append(deviceId);
                deviceId = builder.toString();
                deviceId = deviceId.substring(deviceId.length() - 16);
                // A second failure here propagates to the caller with no further retry.
                ret = runCryptographic(aContext, aSrc, aMode, deviceId);
            } else {
                throw aInvalidKeyException;
            }
        }

        return ret;
    }

    /**
     * Encrypts with the device-derived key; the output can be restored only through decrypt on a
     * device with the same ANDROID_ID.
     */
    public static byte[] encrypt(Context aContext, byte[] aSrc) throws GeneralSecurityException {
        return runCryptographic(aContext, aSrc, Cipher.ENCRYPT_MODE);
    }

    /**
     * Inverse of encrypt; a different ANDROID_ID means a different key, so the original bytes do
     * not come back.
     */
    public static byte[] decrypt(Context aContext, byte[] aSrc) throws GeneralSecurityException {
        return runCryptographic(aContext, aSrc, Cipher.DECRYPT_MODE);
    }

    /**
     * Returns an empty array for null instead of throwing, so callers can take the length without
     * a null check.
     */
    public static byte[] getBytes(String aValue) {
        byte[] ret;
        if (aValue == null) {
            ret = new byte[0];
        } else {
            try {
                ret = aValue.getBytes("UTF-8");
            } catch (UnsupportedEncodingException aUnsupportedEncodingException) {
                Log.e(Log.Tag.OTHER, "catch exception.", aUnsupportedEncodingException);
                throw new RuntimeException(aUnsupportedEncodingException);
            }
        }

        return ret;
    }

    /**
     * Cuts the UTF-8 encoding to at most aMaxLength bytes without splitting a character. For "aあb"
     * with a limit of 3: 'a' takes 1 byte, 'あ' would bring the total to 4, so the loop stops and
     * one byte is kept. A limit of 0 gives an empty array for any non-empty input.
     */
    public static byte[] getBytes(String aValue, int aMaxLength) {
        byte[] ret;

        ret = getBytes(aValue);
        if (ret.length > aMaxLength) {
            int length = 0;
            // Sums the UTF-8 length of each char in turn and stops before the first one that would
            // cross the limit, so length ends as the longest whole-character prefix.
            for (int i = 0; i < aValue.length(); ++i) {
                int textLength = getBytes(aValue.substring(i, i + 1)).length;
                if (length + textLength > aMaxLength) {
                    break;
                }
                length += textLength;
            }

            // Copying the first length bytes of the full encoding is correct because UTF-8 encodes
            // each character on its own, so the prefix equals the concatenation of the
            // per-character encodings summed above.
            byte[] tmp = ret;
            ret = new byte[length];
            System.arraycopy(tmp, 0, ret, 0, length);
        }

        return ret;
    }

    /**
     * Decodes UTF-8. It is paired with getBytes(String, int) to turn a truncated byte array back
     * into a string.
     */
    public static String toString(byte[] aValue) {
        String ret;

        try {
            ret = new String(aValue, "UTF-8");
        } catch (UnsupportedEncodingException aUnsupportedEncodingException) {
            Log.e(Log.Tag.OTHER, "catch exception.", aUnsupportedEncodingException);
            throw new RuntimeException(aUnsupportedEncodingException);
        }

        return ret;
    }

    /**
     * Returns a new array holding the bytes from aOffset to the end. An offset equal to the length
     * gives an empty array; a larger one throws IllegalArgumentException.
     */
    public static byte[] getSubByteArray(int aOffset, byte[] aValue) {
        if (aOffset > aValue.length) {
            throw new IllegalArgumentException("offset="
                    + aOffset + ", array.length=" + aValue.length);
        }

        byte[] ret = new byte[aValue.length - aOffset];
        System.arraycopy(aValue, aOffset, ret, 0, ret.length);
        return ret;
    }

    /**
     * Locale.ENGLISH keeps case mapping independent of the device language, for example Turkish
     * dotless i; null passes through as null.
     */
    public static String toLowerCase(String aValue) {
        return aValue == null ? null : aValue.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Same fixed-locale rule as toLowerCase; null passes through.
     */
    public static String toUpperCase(String aValue) {
        return aValue == null ? null : aValue.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Accepts a comma as the decimal separator: "1,5" becomes "1.5" and then 1.5f. Null reaches
     * Float.parseFloat and throws.
     */
    public static float toFloatFrom(String aValue) {
        return Float.parseFloat(toFloatString(aValue));
    }

    /**
     * Replaces every comma, so "1,000.5" becomes "1.000.5", which parseFloat then rejects.
     */
    public static String toFloatString(String aValue) {
        return aValue == null ? null : aValue.replace(',', '.');
    }

    /**
     * Reads a text asset line by line with the platform default charset and ends every line,
     * including the last, with "\n". I/O errors are swallowed, so the result is whatever was read
     * before the failure, or an empty string if the asset cannot be opened.
     */
    public static String getAssetsText(Context aContext, String aFile) {
        BufferedReader br = null;
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = aContext.getAssets().open(aFile);
            br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // IGNORE
        } finally {
            try {
                // Closing the BufferedReader also closes the InputStreamReader and asset stream it
                // wraps.
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                // IGNORE
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException.
     */
    public static String getApplicationVersionName(Context aContext) {
        PackageManager pm = aContext.getPackageManager();
        String versionName = null;
        try {
            PackageInfo pi = pm.getPackageInfo(aContext.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Works for any installed package, not just this app; -1 means the package was not found.
     */
    public static int getApplicationVersionCode(Context aContext, String aPackageName) {
        PackageManager pm = aContext.getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo pi = pm.getPackageInfo(aPackageName, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Asks for only the most recent running task and returns its top component, or null when the
     * list is empty.
     */
    private static ComponentName getTopActivity(Context aContext) {
        ActivityManager manager = (ActivityManager)
                aContext.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runTask = manager.getRunningTasks(1);
        if (runTask.size() == 0) {
            return null;
        }

        return runTask.get(0).topActivity;
    }

    /**
     * False when no task is reported, otherwise compares only the package of the top component
     * with this app's package.
     */
    public static boolean isTopMyApplication(Context aContext) {
        ComponentName component = getTopActivity(aContext);
        if (component == null) {
            return false;
        }

        return aContext.getPackageName().equals(component.getPackageName());
    }

    /**
     * Compares the full component, package and class, against aClass resolved in this app's
     * package, so an activity of the same class name elsewhere does not match.
     */
    public static boolean isTopActivity(Context aContext, Class<? extends Activity> aClass) {
        ComponentName component = getTopActivity(aContext);
        if (component == null) {
            return false;
        }
        return component.equals(new ComponentName(aContext, aClass));
    }

    /**
     * Walks up to CHECK_RUNNING_SERVICES_MAX_SIZE tasks. The first task whose base activity
     * belongs to aPackageName decides the result through its numRunning count; later tasks of that
     * package are not looked at.
     */
    public static boolean isRunningActivity(Context aContext, String aPackageName) {
        boolean ret = false;

        ActivityManager manager = (ActivityManager)
                aContext.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks
                = manager.getRunningTasks(CHECK_RUNNING_SERVICES_MAX_SIZE);

        for (ActivityManager.RunningTaskInfo info : runningTasks) {
            ComponentName component = info.baseActivity;

            if (component == null || !aPackageName.equals(component.getPackageName())) {
                continue;
            }

            ret = info.numRunning > 0;
            break;
        }

        return ret;
    }

    /**
     * The package named by MAIN_SCAN_PACKAGE_NAME always scans. Any other package scans only when
     * none of the first CHECK_RUNNING_SERVICES_MAX_SIZE running services belongs to that package,
     * so it defers whenever the main package has a service running.
     */
    public static boolean isNeedCallLeScan(Context aContext) {
        final boolean ret;

        if (!MAIN_SCAN_PACKAGE_NAME.equals(aContext.getPackageName())) {
            boolean tmpRet = true;

            ActivityManager activityManager = (ActivityManager)
                    aContext.getSystemService(Activity.ACTIVITY_SERVICE);

            List<ActivityManager.RunningServiceInfo> runningServiceInfos
                    = activityManager.getRunningServices(CHECK_RUNNING_SERVICES_MAX_SIZE);
            for (ActivityManager.RunningServiceInfo info : runningServiceInfos) {
                String packageName = info.service.getPackageName();
                if (MAIN_SCAN_PACKAGE_NAME.equals(packageName)) {
                    tmpRet = false;
                    break;
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "isNeedCallLeScan() ret=" + tmpRet);
            ret = tmpRet;
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * True only in the package named by MAIN_SCAN_PACKAGE_NAME, the same package that
     * isNeedCallLeScan lets scan unconditionally.
     */
    public static boolean isSenderBroadcastLeScan(Context aContext) {
        return MAIN_SCAN_PACKAGE_NAME.equals(aContext.getPackageName());
    }

    /**
     * Requires a colon after at least one character: "tel:123" gives true, while ":x" (index 0)
     * and "abc" (index -1) give false.
     */
    public static boolean isUri(String aUri) {
        return aUri.indexOf(':') > 0;
    }

    /**
     * Finds the contact that owns a phone number. It returns -1 for an empty number, no match, a
     * null cursor or any other exception, and the first row's contact id when several match.
     */
    public static long getContactIdFromPhoneNumber(Context aContext, String aNumber) {
        final long ret;

        if (TextUtils.isEmpty(aNumber)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number is empty. return -1");
            ret = -1;
        } else {
            long tmpId = -1;
            ContentResolver resolver = aContext.getContentResolver();
            String[] columns = new String[]{ContactsContract.Data.CONTACT_ID};
            // The SQL replace strips hyphens from stored numbers only, so a stored "03-1234-5678"
            // matches "0312345678", but the argument itself must already be hyphen-free; spaces
            // and brackets are not removed on either side.
            String selection = Phone.MIMETYPE + "=? AND replace(" + Phone.NUMBER + ",'-','')=?";
            String[] selectionArgs = {Phone.CONTENT_ITEM_TYPE, aNumber};
            Cursor cursor = null;
            try {
                cursor = resolver.query(Data.CONTENT_URI, columns, selection, selectionArgs, null);
                // A null cursor makes moveToFirst throw, and the catch below turns that into -1.
                if (cursor.moveToFirst()) {
                    int contactIdIndex = cursor.getColumnIndexOrThrow(Data.CONTACT_ID);
                    tmpId = cursor.getLong(contactIdIndex);
                }
            } catch (Exception e) {
                Log.w(Log.Tag.OTHER, "catch exception:", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ret = tmpId;
            Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number=" + aNumber
                    + ", contact-id=" + ret);
        }

        return ret;
    }

    /**
     * E-mail counterpart of getContactIdFromPhoneNumber: an exact address match over e-mail rows,
     * -1 for empty input, no match or any exception.
     */
    public static long getContactIdFromAddress(Context aContext, String aAddress) {
        final long ret;

        if (TextUtils.isEmpty(aAddress)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address is empty. return -1");
            ret = -1;
        } else {
            long tmpId = -1;
            ContentResolver resolver = aContext.getContentResolver();
            String[] columns = new String[]{ContactsContract.Data.CONTACT_ID};
            String selection = Email.MIMETYPE + "=? AND " + Email.ADDRESS + "=?";
            String[] selectionArgs = {Email.CONTENT_ITEM_TYPE, aAddress};
            Cursor cursor = null;
            try {
                cursor = resolver.query(Data.CONTENT_URI, columns, selection, selectionArgs, null);
                if (cursor.moveToFirst()) {
                    int contactIdIndex = cursor.getColumnIndexOrThrow(Data.CONTACT_ID);
                    tmpId = cursor.getLong(contactIdIndex);
                }
            } catch (Exception e) {
                Log.w(Log.Tag.OTHER, "catch exception:", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ret = tmpId;
            Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address=" + aAddress
                    + ", contact-id=" + ret);
        }

        return ret;
    }

    /**
     * Builds the name shown on the watch for a contact, or null when the contact has no usable
     * name. Under the Japanese locale the phonetic family and given names are tried first, and the
     * regular names are used only when that attempt yields null.
     */
    public static String getDisplayStringFromContactId(Context aContext, long aContactId,
                                                       int aMaxLength, DeviceType aDeviceType) {
        ContactData contactData = getContactData(aContext, aContactId);

        String ret = null;
        if (contactData != null) {
            // Locale.equals needs language and country to match exactly, so a plain "ja" locale
            // without a country takes the non-Japanese path.
            boolean isJapan = Locale.JAPAN.equals(aContext.getResources().getConfiguration().locale);
            if (isJapan) {
                ret = getDisplayStringFromName(contactData.mPhoneticFamilyName,
                        contactData.mPhoneticGivenName,
                        isJapan, aMaxLength, aDeviceType);
                Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() isJapanLocale ret=" + ret);
            }
            if (ret == null) {
                ret = getDisplayStringFromName(contactData.mFamilyName,
                        contactData.mGivenName,
                        isJapan, aMaxLength, aDeviceType);
            }
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() App local="
                    + aContext.getResources().getConfiguration().locale + ", ret=" + ret);
        }

        return ret;
    }

    /**
     * Like getDisplayStringFromContactId, but any candidate holding a substitute character is
     * rejected, so the result is null or fully drawable.
     */
    public static String getDisplayStringFromContactIdUnSubstitute(Context aContext,
                                                                   long aContactId, int aMaxLength,
                                                                   DeviceType aDeviceType) {
        ContactData contactData = getContactData(aContext, aContactId);

        String ret = null;
        if (contactData != null) {
            boolean isJapan = Locale.JAPAN.equals(aContext.getResources().getConfiguration().locale);
            if (isJapan) {
                ret = getDisplayStringFromName(contactData.mPhoneticFamilyName,
                        contactData.mPhoneticGivenName, isJapan, aMaxLength, aDeviceType);
                // The candidate already fits in aMaxLength bytes and every code point takes at
                // least one byte, so checking the first aMaxLength code points covers the whole
                // string. A null candidate gives -1 and stays null.
                if (getIndexOfSubstituteChar(ret, aMaxLength) >= 0) {
                    ret = null;
                }
                Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute()"
                        + " isJapanLocale ret=" + ret);
            }
            // Also reached when the phonetic name was rejected for a substitute character, so the
            // regular names get their own chance.
            if (ret == null) {
                ret = getDisplayStringFromName(contactData.mFamilyName,
                        contactData.mGivenName, isJapan, aMaxLength, aDeviceType);
                if (getIndexOfSubstituteChar(ret, aMaxLength) >= 0) {
                    ret = null;
                }
            }
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() App local="
                    + aContext.getResources().getConfiguration().locale + ", ret=" + ret);
        }

        return ret;
    }

    /**
     * Reads the four StructuredName columns from the first matching row. It returns null when the
     * contact has no structured name, the cursor is null, or a column is missing, because every
     * exception is caught.
     */
    private static ContactData getContactData(Context aContext, long aContactId) {
        ContactData ret = null;

        ContentResolver resolver = aContext.getContentResolver();
        String[] columns = new String[] {StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
                StructuredName.PHONETIC_FAMILY_NAME, StructuredName.PHONETIC_GIVEN_NAME};
        String selection = StructuredName.MIMETYPE + "=? AND " + StructuredName.CONTACT_ID + "=?";
        String[] selectionArgs = new String[] {StructuredName.CONTENT_ITEM_TYPE,
                String.valueOf(aContactId)};
        Cursor cursor = null;
        try {
            cursor = resolver.query(Data.CONTENT_URI, columns, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                int familyNameIndex = cursor.getColumnIndexOrThrow(StructuredName.FAMILY_NAME);
                int givenNameIndex = cursor.getColumnIndexOrThrow(StructuredName.GIVEN_NAME);
                int phoneticFamilyNameIndex = cursor.getColumnIndexOrThrow(
                        StructuredName.PHONETIC_FAMILY_NAME);
                int phoneticGivenNameIndex = cursor.getColumnIndexOrThrow(
                        StructuredName.PHONETIC_GIVEN_NAME);

                ret = new ContactData();
                ret.mFamilyName = cursor.getString(familyNameIndex);
                ret.mGivenName = cursor.getString(givenNameIndex);
                ret.mPhoneticFamilyName = cursor.getString(phoneticFamilyNameIndex);
                ret.mPhoneticGivenName = cursor.getString(phoneticGivenNameIndex);

                // Logs the names at debug level for tracing.
                Log.d(Log.Tag.MAIL, "contact-id=" + aContactId
                        + ", familyName=" + ret.mFamilyName
                        + ", givenName=" + ret.mGivenName
                        + ", phoneticFammilyName=" + ret.mPhoneticFamilyName
                        + ", phoneticGivenName=" + ret.mPhoneticGivenName);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.MAIL, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;

    }

    /**
     * Joins family and given names into one display string of at most aMaxLength UTF-8 bytes, or
     * null. Blank names count as absent, and present names are first mapped through
     * convertToDisplayString. If neither mapped name has a drawable character the result is null;
     * if only one is present it is used alone. Outside Japanese mode with both names drawable,
     * "family,given" is used when "family," fits. Otherwise the two names are joined with no
     * separator.
     */
    private static String getDisplayStringFromName(String aFamilyName, String aGivenName,
                                                   boolean aForJapanese, int aMaxLength,
                                                   DeviceType aDeviceType) {
        boolean hasDataFamilyName = false;
        // trim() is used only for the emptiness test; a name that passes is converted untrimmed,
        // so its leading and trailing spaces are kept.
        if (aFamilyName != null && aFamilyName.trim().length() > 0) {
            hasDataFamilyName = true;
        }

        boolean hasDataGivenName = false;
        if (aGivenName != null && aGivenName.trim().length() > 0) {
            hasDataGivenName = true;
        }

        String ret;
        if (!hasDataFamilyName && !hasDataGivenName) {
            ret = null;
        } else {
            String familyName = hasDataFamilyName
                    ? convertToDisplayString(aFamilyName, aDeviceType) : null;
            String givenName = hasDataGivenName
                    ? convertToDisplayString(aGivenName, aDeviceType) : null;

            boolean isAllSubstituteCharFamilyName =
                    familyName == null ? false : isAllSubstituteChar(familyName);
            boolean isAllSubstituteCharGivenName =
                    givenName == null ? false : isAllSubstituteChar(givenName);

            // Continues only if at least one present name has a character other than a substitute;
            // two absent or all-substitute names end in null.
            if ((familyName != null && !isAllSubstituteCharFamilyName)
                    || (givenName != null && !isAllSubstituteCharGivenName)) {
                String displayName = null;
                if (familyName == null) {
                    displayName = givenName;
                } else if (givenName == null) {
                    displayName = familyName;
                } else if (!aForJapanese
                        && !isAllSubstituteCharFamilyName
                        && !isAllSubstituteCharGivenName) {
                    // The comma form is tried only when "family," is shorter than the limit,
                    // leaving room for at least one byte of the given name.
                    byte[] familyByteArray = getBytes(familyName + ",");
                    if (familyByteArray.length < aMaxLength) {
                        // Checks the joined names without the comma, cut to one byte less, so an
                        // all-substitute result cancels the name before the comma is added.
                        String tmpName = toString(getBytes(familyName + givenName, aMaxLength - 1));
                        if (isAllSubstituteChar(tmpName)) {
                            displayName = null;
                        } else {
                            // Example with a limit of 10: "Lee," takes 4 bytes; "LeeAnn" cut to 9
                            // bytes is drawable, so "Lee,Ann" (7 bytes) is returned. With a limit
                            // of 4, "Lee," is not shorter than 4, so "Lee" alone is used.
                            displayName = toString(getBytes(familyName + "," + givenName, aMaxLength));
                        }
                        // Returns directly, so this branch skips the final all-substitute check
                        // below.
                        return displayName;
                    } else {
                        displayName = familyName;
                    }
                } else {
                    // In Japanese mode, or when one name is all substitutes, the names are joined
                    // with no separator.
                    displayName = familyName + givenName;
                }
                // Truncation can leave an empty string when the first character is longer than the
                // limit; isAllSubstituteChar counts that as all substitutes, so such a name
                // becomes null.
                ret = toString(getBytes(displayName, aMaxLength));
                if (isAllSubstituteChar(ret)) {
                    ret = null;
                }
            } else {
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Builds a twitter4j client with the given consumer credentials. A user access token is set
     * only when aOauthAccessToken is non-null; otherwise null is passed and the secret argument is
     * ignored.
     */
    public static Twitter getTwitterInstance(String aOauthAccessToken,
                                             String aOAuthAccessTokenSecret,
                                             String aConsumerKey, String aConsumerSecret) {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(aConsumerKey, aConsumerSecret);
        AccessToken accessToken = null;
        if (aOauthAccessToken != null) {
            accessToken = new AccessToken(aOauthAccessToken, aOAuthAccessTokenSecret);
        }
        twitter.setOAuthAccessToken(accessToken);

        return twitter;
    }

    /**
     * Posts an access-error notification titled with the user name under the fixed
     * FB_NOTIFICATION_ID. Tapping it opens the configured top activity and dismisses it. The
     * message is the error format string with the SNS name string filled in.
     */
    public static void sendSnsErrNotification(Context aContext, String aUserName,
                                              GshockplusConfig aGshockplusConfig) {
        Log.d(Log.Tag.OTHER, "#sendSnsNotification UserName: " + aUserName);
        Intent intent = new Intent(aContext, aGshockplusConfig.mTopClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        PendingIntent pendingIntent = PendingIntent.getActivity(aContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = aContext.getResources();
        String snsType = res.getString(aGshockplusConfig.mFacebookResId);
        String msg = res.getString(aGshockplusConfig.mSnsAccessErrMessageResId, snsType);
        // The launcher icon serves as the small icon and, once decoded to a bitmap, as the large
        // icon.
        int launcherIconResId = aContext.getApplicationInfo().icon;
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, launcherIconResId);

        Notification.Builder builder = new Notification.Builder(aContext);
        builder.setContentTitle(aUserName)
                .setContentText(msg)
                .setSmallIcon(launcherIconResId)
                .setLargeIcon(largeIconBitmap)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setTicker(msg);
        // BigTextStyle shows the full message when expanded rather than one truncated line.
        Notification notification = new Notification.BigTextStyle(builder).bigText(msg).build();
        NotificationManager notificationManager = (NotificationManager)aContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(FB_NOTIFICATION_ID, notification);
    }

    /**
     * False when there is no active network; otherwise reports whether that network is connected.
     */
    public static boolean isNetworkConnected(Context aContext) {
        ConnectivityManager cm = (ConnectivityManager) aContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean ret = false;
        if (ni != null) {
            ret = cm.getActiveNetworkInfo().isConnected();
        }

        return ret;
    }

    /**
     * Maps each code point of aName to one the watch can draw, or to 26. A null name gives an
     * empty string rather than null. GMIX_GBA_400 uses its own range table, and every other type,
     * including null, uses the default table.
     */
    public static String convertToDisplayString(String aName, DeviceType aDeviceType) {
        String ret;

        if (aName == null) {
            ret = new String();
        } else {
            SparseIntArray specialCodePointMap = SPECIAL_CODE_POINT_MAP;
            SparseIntArray displayCodePointRangeMap = DISPLAY_CODE_POINT_RANGE_MAP;
            if (aDeviceType == DeviceType.GMIX_GBA_400) {
                displayCodePointRangeMap = DISPLAY_CODE_POINT_RANGE_GMIX_MAP;
            }

            int length = aName.length();
            int[] codePoint = new int[aName.codePointCount(0, length)];
            // i moves forward by whole code points while j counts output slots, so a surrogate
            // pair fills one slot, matching the array sized by codePointCount.
            for (int i = 0, j = 0; i < length; ++j, i = aName.offsetByCodePoints(i, 1)) {
                int tmp = aName.codePointAt(i);

                // SparseIntArray.get returns 0 for a missing key, so 0 means no special mapping. A
                // mapped value is used as is and is not checked against the ranges.
                int result = specialCodePointMap.get(tmp);
                if (result == 0) {
                    result = 26;
                    // Linear scan over inclusive ranges. Example: 'Ａ' (0xFF21) maps specially to
                    // 'A', 'b' falls in 0x20 to 0x7E and is kept, and U+2603 matches no range, so
                    // "Ａb☃" becomes "Ab" plus code point 26.
                    int size = displayCodePointRangeMap.size();
                    for (int k = 0; k < size; ++k) {
                        if (displayCodePointRangeMap.keyAt(k) <= tmp
                                && tmp <= displayCodePointRangeMap.valueAt(k)) {
                            result = tmp;
                            break;
                        }
                    }
                }

                codePoint[j] = result;
            }

            ret = new String(codePoint, 0, codePoint.length);
        }

        return ret;
    }

    /**
     * True when every code point is 26. An empty string is also true because the loop never runs,
     * while null gives false.
     */
    public static boolean isAllSubstituteChar(String aName) {
        boolean ret;

        if (aName != null) {
            ret = true;
            int i = 0;
            int length = aName.length();
            while (i < length) {
                if (aName.codePointAt(i) != 26) {
                    ret = false;
                    break;
                }
                i = aName.offsetByCodePoints(i, 1);
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns the code point index, not the char index, of the first 26 among the first aLength
     * code points, or -1. For "Ab" plus code point 26, aLength 3 gives 2 and aLength 2 gives -1.
     * Null gives -1.
     */
    public static int getIndexOfSubstituteChar(String aName, int aLength) {
        int ret = -1;

        if (aName != null) {
            int i = 0;
            int index = 0;
            int length = aName.length();
            while (i < length && index < aLength) {
                if (aName.codePointAt(i) == 26) {
                    ret = index;
                    break;
                }
                i = aName.offsetByCodePoints(i, 1);
                ++index;
            }
        }

        return ret;
    }

    /**
     * Turns an offset string into minutes: "+9" gives 540, "5:45" gives 345 and "-3:30" gives
     * -210. Text that is not a number, including an empty string, is logged and gives 0.
     */
    public static int getTimeZone(String aTimeZone) {
        String work = aTimeZone;
        if (work.startsWith("+")) {
            work = work.substring(1);
        }

        int ret = 0;
        String[] values = work.split(":");
        if (values.length > 0) {
            try {
                int hour = Integer.parseInt(values[0]);
                int minute = 0;
                if (values.length > 1) {
                    minute = Integer.parseInt(values[1]);
                    // Minutes take the sign of the hour, so a negative offset's minutes count
                    // toward the west too.
                    if (hour < 0) {
                        minute *= -1;
                    }
                }

                ret = (60 * hour) + minute;
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        }

        return ret;
    }

    /**
     * Returns 20 characters, or 19 when isUseAllFeatures holds, which among the constants is only
     * CASIO_EQB_501; a null type gets 20.
     */
    public static int getLimitedWatchNameLength(DeviceType aDeviceType) {
        return aDeviceType != null && aDeviceType.isUseAllFeatures()
                ? LIMITED_WATCH_NAME_LENGTH - 1 : LIMITED_WATCH_NAME_LENGTH;
    }

    /**
     * The first filter rejects a whole inserted chunk if any character lies outside printable
     * ASCII, 0x20 to 0x7E; returning source unchanged accepts it. The LengthFilter that follows
     * caps the text at getLimitedWatchNameLength.
     */
    public static InputFilter[] getWatchNameInputFilters(DeviceType aDeviceType) {
        InputFilter ii = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int aDstart, int aDend) {
                // A null source or dest returns an empty string, which discards the edit.
                if (source == null || dest == null) {
                    return "";
                }

                String str = source.toString();
                for (int i = 0; i < str.length(); i++) {
                    char ch = str.charAt(i);
                    if (ch < 0x20 || 0x7e < ch) {
                        source = "";
                        break;
                    }
                }

                return source;
            }
        };

        return new InputFilter[]{ii, new InputFilter.LengthFilter(getLimitedWatchNameLength(aDeviceType))};
    }

    /**
     * Inverse of getTimeZone(String): -210 gives an hour part of -3 and 30 minutes, so "-3:30";
     * 540 gives "+9"; 0 gives "+0". Integer division truncates toward zero and the minutes use the
     * absolute value.
     */
    public static String getTimeZone(int aMinute) {
        int tzh = aMinute / 60;
        int tzm = Math.abs(aMinute) % 60;

        String ret;

        if (tzm == 0) {
            ret = String.format(Locale.ENGLISH, "%+d", tzh);
        } else {
            ret = String.format(Locale.ENGLISH, "%+d:%02d", tzh, tzm);
        }

        return ret;
    }

    public static float toMileFromKilometer(float aKilometer) {
        return aKilometer / KILOMETER_AT_ONE_MILE;
    }

    /**
     * Action string unique to each package, used both to send and to register for the connect pop
     * message.
     */
    public static String getIntentActionConnectPopMassage(Context aContext) {
        return aContext.getPackageName() + INTENT_ACTION_CONNECT_POP_MESSAGE;
    }

    /**
     * setPackage keeps delivery inside this app's own package, and only receivers holding
     * PERMISSION_WATCH get it.
     */
    public static void sendConnectPopMessageBroadcast(Context aContext, String aMassage) {
        Intent intent = new Intent(getIntentActionConnectPopMassage(aContext));
        intent.setPackage(aContext.getPackageName());
        intent.putExtra(INTENT_EXTRA_CONNECT_POP_MESSAGE, aMassage);
        aContext.sendBroadcast(intent, PERMISSION_WATCH);
    }

    /**
     * Posts aMessage under aNotificationId, titled with the app label and opening the configured
     * top activity when tapped. Reusing an id replaces the earlier notification. The application
     * context must be a GshockplusApplicationBase, or the cast throws.
     */
    public static void notifyMessage(Context aContext, String aMessage, int aNotificationId) {
        GshockplusApplicationBase app =
                (GshockplusApplicationBase)aContext.getApplicationContext();

        Intent intent = new Intent(app, app.getConfig().mTopClass);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int iconResId = app.getApplicationInfo().icon;
        String title = app.getString(app.getApplicationInfo().labelRes);

        Notification.Builder builder = new Notification.Builder(app);
        builder.setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(aMessage)
                .setTicker(aMessage)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Notification notification = new Notification.BigTextStyle(builder).bigText(aMessage).build();
        NotificationManager manager = (NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(aNotificationId, notification);
    }

    /**
     * Brand test used by most quirk predicates below. An exact lowercase brand match decides at
     * once. For the two other listed brand values, any installed package from SAMSUNG_APPS gives
     * true. Otherwise the manufacturer is compared ignoring case. Every call repeats the package
     * lookups for those brands.
     */
    public static boolean isSamsung(Context aContext) {
        final String brand = Build.BRAND;
        final String manufacturer = Build.MANUFACTURER;
        Log.d(Log.Tag.OTHER, "isSamsung() brand=" + brand + ", manufacturer=" + manufacturer);
        boolean ret;
        if ("samsung".equals(brand)) {
            ret = true;
        } else {
            if ("KDDI".equals(brand) || "SBM".equals(brand)) {
                PackageManager pm = aContext.getPackageManager();
                for (Map.Entry<String, String> app : SAMSUNG_APPS.entrySet()) {
                    try {
                        // getApplicationInfo throws NameNotFoundException when the package is
                        // missing, so reaching the next line proves it is installed. HashMap order
                        // affects only which label gets logged.
                        pm.getApplicationInfo(app.getKey(), PackageManager.GET_META_DATA);
                        Log.d(Log.Tag.OTHER, "  installed " + app.getValue());
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d(Log.Tag.OTHER, "  not installed " + app.getValue());
                    }
                }
            }
            ret = "samsung".equalsIgnoreCase(manufacturer);
        }
        return ret;
    }

    /**
     * Exact Build.BRAND values that isNeedCallReconnectApi reports as needing the reconnect call.
     */
    private static final String[] CALL_RECONNECT_API_BRANDS = {
    };

    /**
     * True only when Build.BRAND equals one listed entry exactly, case included; a null brand
     * gives false.
     */
    public static boolean isNeedCallReconnectApi() {
        boolean ret = false;

        String brand = Build.BRAND;
        Log.d(Log.Tag.USER, "isNeedCallReconnectApi() brand=" + brand);
        if (brand != null) {
            for (String bra : CALL_RECONNECT_API_BRANDS) {
                if (brand.equals(bra)) {
                    Log.d(Log.Tag.USER, "This android device brand is call reconnect api."
                            + " brand=" + brand);
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Waits in milliseconds: 15 s normally and 10 s for models listed in
     * SHORT_WAIT_FOR_PAIRING_MODELS.
     */
    private static final long OVERLAY_WAIT_TIME = 15000;
    private static final long OVERLAY_WAIT_TIME_SHORT = 10000;

    /**
     * 0 when overlay pairing is not needed; otherwise 10000 for a listed model, else 15000.
     */
    public static long getWaitTimeForPairing(Context aContext) {
        long ret = 0;

        if (isNeedOverlayPairing(aContext)) {
            if (isShortWaitForPairing()) {
                ret = OVERLAY_WAIT_TIME_SHORT;
            } else {
                ret = OVERLAY_WAIT_TIME;
            }
        }

        return ret;
    }

    /**
     * Overlay pairing is skipped only when isSamsung is true below SDK 24; every other device
     * needs it.
     */
    private static boolean isNeedOverlayPairing(Context aContext) {
        boolean isSamsung = isSamsung(aContext);
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedOverlayPairing() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        return !isSamsung || sdk_int >= VERSION_CODE_NOUGAT;
    }

    /**
     * Exact Build.MODEL values that get the shorter pairing wait.
     */
    private static final String[] SHORT_WAIT_FOR_PAIRING_MODELS = {
    };

    /**
     * True only when Build.MODEL equals a listed entry; a null model gives false.
     */
    private static boolean isShortWaitForPairing() {
        boolean ret = false;

        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isShortWaitForPairing() model=" + model);
        if (model != null) {
            for (String mod : SHORT_WAIT_FOR_PAIRING_MODELS) {
                if (model.equals(mod)) {
                    Log.d(Log.Tag.USER, "This android device model is need long wait for pairing."
                            + " model=" + model);
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Waits in milliseconds before rewriting the BLE setting: 12 s by default, 5 s for the short
     * case.
     */
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME = 12000;
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT = 5000;

    /**
     * Rules in order: when isSamsung holds, 0 below SDK 24 and 3000 from 24; KYV35 on SDK 22 or
     * higher gets 5000; a model in NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS gets 0; anything else
     * waits 12000.
     */
    public static long getWaitTimeForRewriteSettingForBLE(Context aContext) {
        long ret = REWRITE_SETTING_FOR_BLE_WAIT_TIME;

        boolean isSamsung = isSamsung(aContext);
        String model = Build.MODEL;
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getWaitTimeForRewriteSettingForBLE() isSamsung=" + isSamsung
                + ", model=" + model + ", sdk_int=" + sdk_int);
        if (isSamsung) {
            ret = sdk_int < VERSION_CODE_NOUGAT ? 0 : 3000;
        } else if (MODEL_NAME_KYV35.equals(model) && sdk_int >= VERSION_CODE_LOLLIPOP_5_1) {
            ret = REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT;
        } else {
            for (String noWaitModel : NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS) {
                if (model.equals(noWaitModel)) {
                    ret = 0;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Exact models that always pair on connect for device types that pair.
     */
    private static final String[] PAIRING_ON_CONNECT_MODELS = {
            "SH-02H",
            "503SH",
            "502SH",
            "SHV33",
            "SHV34",
            "SHV35",
            "Nexus 5X",
    };

    /**
     * A null type keeps the default true, and isNoPairing types (index 7 and above: five
     * constants) give false. Otherwise a listed model gives true. KYV35 and SHV32 need SDK 23.
     * CASIO_EQB_500 pairs below SDK 23 when isSamsung holds and below 21 otherwise. All others
     * pair below SDK 21, or when isSamsung holds on SDK 24 or higher for GMIX_GBA_400. For
     * example, GSHOCK_TYPE_B_2KEY on SDK 23 with isSamsung false gives false.
     */
    public static boolean isPairingOnConnect(Context aContext, DeviceType aDeviceType) {
        boolean ret = true;

        boolean isSamsung = isSamsung(aContext);
        final int sdk_int = Build.VERSION.SDK_INT;
        String model = Build.MODEL;

        Log.d(Log.Tag.USER, "isPairingOnConnect() deviceType=" + aDeviceType
                + ", isSamsung=" + isSamsung + ", sdk_int=" + sdk_int + ", model=" + model);
        if (aDeviceType != null && !aDeviceType.isNoPairing()) {
            for (String pairingModel : PAIRING_ON_CONNECT_MODELS) {
                if (model.equals(pairingModel)) {
                    return true;
                }
            }

            if (MODEL_NAME_KYV35.equals(model) || MODEL_NAME_SHV32.equals(model)) {
                ret = sdk_int >= VERSION_CODE_MARSHMALLOW;
            } else if (aDeviceType == DeviceType.CASIO_EQB_500) {
                ret = isSamsung ? sdk_int < VERSION_CODE_MARSHMALLOW : sdk_int < VERSION_CODE_LOLLIPOP;
            } else {
                ret = (isSamsung && sdk_int >= VERSION_CODE_NOUGAT
                        && aDeviceType == DeviceType.GMIX_GBA_400)
                        || sdk_int < VERSION_CODE_LOLLIPOP;
            }
        } else if (aDeviceType != null) {
            ret = false;
        }

        return ret;
    }

    private static final String MODEL_NAME_KYV35 = "KYV35";
    private static final String MODEL_NAME_SHV32 = "SHV32";

    /**
     * Holds every entry of PAIRING_ON_CONNECT_MODELS plus five more; isCallPairingOnConnect checks
     * it only from SDK 19.
     */
    private static final String[] CALL_PAIRING_ON_CONNECT_MODELS = {
            "KYY24",
            "SH-04F",
            "SH-06F",
            "304SH",
            "SHL25",
            "SH-02H",
            "503SH",
            "502SH",
            "SHV33",
            "SHV34",
            "SHV35",
            "Nexus 5X",
    };

    /**
     * On SDK 19 or higher a listed model gives true at once. Otherwise KYV35 and SHV32 need SDK
     * 23, and any other model gives true only when isSamsung holds on SDK 24 or higher. A listed
     * model below SDK 19 falls through to those rules.
     */
    public static boolean isCallPairingOnConnect(Context aContext) {
        boolean ret = true;

        final int sdk_int = Build.VERSION.SDK_INT;
        final boolean isSamsung = isSamsung(aContext);
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isCallPairingOnConnect() sdk_int=" + sdk_int
                + ", isSamsung=" + isSamsung + ", model=" + model);
        if (sdk_int >= VERSION_CODE_KITKAT && model != null) {
            for (String pairingModel : CALL_PAIRING_ON_CONNECT_MODELS) {
                if (model.equals(pairingModel)) {
                    Log.d(Log.Tag.USER, "This android device model is call pairing api on connect."
                            + " model=" + model);
                    return true;
                }
            }
        }
        if (!MODEL_NAME_KYV35.equals(model)
            && !MODEL_NAME_SHV32.equals(model)) {
            if (!isSamsung || sdk_int < VERSION_CODE_NOUGAT) {
                ret = false;
            }
        } else if (sdk_int < VERSION_CODE_MARSHMALLOW) {
            ret = false;
        }

        return ret;
    }

    /**
     * Exact models for which isCallConnectionPriorityOnConnect asks for connection priority in the
     * final branch.
     */
    private static final String[] CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS = {
    };

    /**
     * False below SDK 21, for a null type, or for a type that does not request priority on
     * connect. When isSamsung holds, it is true only for an unbonded watch below SDK 24. Elsewhere
     * a bonded watch reconnecting after a Bluetooth restart gets false, and any other case depends
     * on the model list.
     */
    public static boolean isCallConnectionPriorityOnConnect(Context aContext, DeviceType aDeviceType
                , int aBondState, boolean aConnectAfterBtReboot) {
        boolean ret = false;

        int sdk_int = Build.VERSION.SDK_INT;
        boolean isSamsung = isSamsung(aContext);
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isCallConnectionPriorityOnConnect() deviceType=" + aDeviceType
                    + ", bondState=" + aBondState + ", connectAfterBtReboot=" + aConnectAfterBtReboot
                    + ", sdk_int=" + sdk_int + ", isSamsung=" + isSamsung
                    + ", model=" + model);

        if (sdk_int < VERSION_CODE_LOLLIPOP || aDeviceType == null
                || !aDeviceType.isRequestConnectionPriorityOnConnect()) {
            ret = false;
        } else if (isSamsung) {
            ret = aBondState == BluetoothDevice.BOND_NONE && sdk_int < VERSION_CODE_NOUGAT;
        } else if (aBondState != BluetoothDevice.BOND_NONE && aConnectAfterBtReboot) {
            ret = false;
        } else {
            for (String str : CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS) {
                if (str.equals(model)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
    /**
     * True when isSamsung holds on SDK 21 or 22, or for KYV35 on SDK 22 or higher.
     */
    public static boolean isCallRefreshOnDisconnect(Context aContext) {
        boolean isSamsung = isSamsung(aContext);
        final String model = Build.MODEL;
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isCallRefreshOnDisconnect() isSamsung=" + isSamsung
                + ", model=" + model + ", sdk_int=" + sdk_int);

        return (isSamsung &&
                (VERSION_CODE_LOLLIPOP <= sdk_int && sdk_int < VERSION_CODE_MARSHMALLOW))
                || (MODEL_NAME_KYV35.equals(model) &&  sdk_int >= VERSION_CODE_LOLLIPOP_5_1);
    }

    public static boolean isEnableUpdateDstOnPairing(Context aContext) {
        return false;
    }

    /**
     * Exact models for which isLargePhoneFinderVolume reports true.
     */
    private static final String[] LARGE_PHONE_FINDER_VOLUME_MODELS = {
            "SH-04F",
            "SH-06F",
            "304SH",
            "SHL25",
    };

    /**
     * True only when Build.MODEL equals a listed entry; a null model gives false.
     */
    public static boolean isLargePhoneFinderVolume() {
        boolean ret = false;

        final String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isLargePhoneFinderVolume() model=" + model);
        if (model != null) {
            for (String mod : LARGE_PHONE_FINDER_VOLUME_MODELS) {
                if (model.equals(mod)) {
                    Log.d(Log.Tag.USER, "This android device model is large phone finder volume."
                            + " model=" + model);
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * False only when isSamsung holds on SDK 19 or higher.
     */
    public static boolean isEnableSwitchAppControl(Context aContext) {
        boolean isSamsung = isSamsung(aContext);
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableSwitchAppControl() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        return !isSamsung || sdk_int < VERSION_CODE_KITKAT;
    }

    /**
     * True only when isSamsung holds on SDK 21 or 22, the same window used by isUseLowRssiLevels.
     */
    public static boolean isRandomAddress(Context aContext) {
        boolean isSamsung = isSamsung(aContext);
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isRandomAddress() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        return isSamsung && (VERSION_CODE_LOLLIPOP <= sdk_int && sdk_int < VERSION_CODE_MARSHMALLOW);
    }

    /**
     * True from SDK 21 on, for every brand.
     */
    public static boolean isWaitFirstWriteOnBluetoothChanged() {
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitFirstWriteOnBluetoothChanged() sdk_int=" + sdk_int);

        return sdk_int >= VERSION_CODE_LOLLIPOP;
    }

    /**
     * True from SDK 19 on.
     */
    public static boolean isEnableCallCreateBondApi() {
        final int sdk_int = Build.VERSION.SDK_INT;
        return sdk_int >= VERSION_CODE_KITKAT;
    }

    /**
     * Needs SDK 23 when isSamsung holds and SDK 21 on any other device.
     */
    public static boolean isEnableCallRemoveBondApi(Context aContext) {
        boolean ret = true;

        boolean isSamsung = isSamsung(aContext);
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableCallRemoveBondApi() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        if (isSamsung) {
            ret = sdk_int >= VERSION_CODE_MARSHMALLOW;
        } else {
            ret = sdk_int >= VERSION_CODE_LOLLIPOP;
        }

        return ret;
    }

    /**
     * True only when isSamsung holds on SDK 24 or higher.
     */
    public static boolean isWaitAfterWritingFirstDestinationOfKeyCommander(Context aContext) {
        boolean isSamsung = isSamsung(aContext);
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitAfterWritingFirstDestinationOfKeyCommander() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        return isSamsung && sdk_int >= VERSION_CODE_NOUGAT;
    }

    /**
     * Models that skip the BLE-setting wait; getWaitTimeForRewriteSettingForBLE reads it only
     * after its isSamsung and KYV35 rules have not matched.
     */
    private static final String[] NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS = {
            "SH-03G",
            "SH-04G",
            "403SH",
            "404SH",
            "SH-02H",
            "503SH",
            "502SH",
            MODEL_NAME_SHV32,
            "SHV33",
            "SHV34",
            "SHV35",
    };

    /**
     * Same SDK 21 to 22 window and brand test as isRandomAddress.
     */
    public static boolean isUseLowRssiLevels(Context aContext) {
        boolean isSamsung = isSamsung(aContext);
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseLowRssiLevels() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);

        return isSamsung && VERSION_CODE_LOLLIPOP <= sdk_int && sdk_int < VERSION_CODE_MARSHMALLOW;
    }

    /**
     * True from SDK 24 on.
     */
    public static boolean isUseSettingForBleForDisconnect() {
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseSettingForBleForDisconnect() sdk_int=" + sdk_int);

        return VERSION_CODE_NOUGAT <= sdk_int;
    }

    /**
     * True from SDK 23 on.
     */
    public static boolean isNeedLocationSettingsForScan() {
        final int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedLocationSettingsForScan() sdk_int=" + sdk_int);

        return VERSION_CODE_MARSHMALLOW <= sdk_int;
    }

    /**
     * Creates the destination's parent directories, ignoring whether that works; if they are still
     * missing, FileOutputStream throws. Both streams are closed in finally, and closing the
     * buffered output flushes it.
     */
    public static void copyFile(@NonNull File aSrc, @NonNull File aDst) throws IOException {
        //noinspection ResultOfMethodCallIgnored
        aDst.getParentFile().mkdirs();

        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(aSrc);
            os = new BufferedOutputStream(new FileOutputStream(aDst));
            copyFile(is, os);
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. It neither flushes nor closes either stream,
     * so the caller owns both.
     */
    public static void copyFile(@NonNull InputStream aSrc, @NonNull OutputStream aDst) throws IOException {
        byte[] buf = new byte[8 * 1024];
        int count;
        while ((count = aSrc.read(buf)) != -1) {
            aDst.write(buf, 0, count);
        }
    }

    /**
     * Blurs aBlurBitmap in place with a radius in (0, 25], the range ScriptIntrinsicBlur accepts.
     * Any other value is logged and leaves the bitmap untouched. Each call creates and then
     * destroys its own RenderScript context.
     */
    public static void blurBitmap(@NonNull Context aContext, @NonNull Bitmap aBlurBitmap, float aBlurSize) {
        if (0 < aBlurSize && aBlurSize <= 25) {
            RenderScript rs = RenderScript.create(aContext);
            Allocation alloc = Allocation.createFromBitmap(rs, aBlurBitmap);

            ScriptIntrinsicBlur script =
                    ScriptIntrinsicBlur.create(rs, alloc.getElement());
            script.setRadius(aBlurSize);
            script.setInput(alloc);

            // Input and output are the same allocation, and copyTo writes the result back into the
            // caller's bitmap.
            script.forEach(alloc);
            alloc.copyTo(aBlurBitmap);

            rs.destroy();
        } else {
            Log.w(Log.Tag.OTHER, "blurBitmap() unsupported aBlurSize=" + aBlurSize);
        }
    }

    /**
     * SDK levels written as literals and compared with Build.VERSION.SDK_INT; they equal the
     * KITKAT, LOLLIPOP, LOLLIPOP_MR1, M and N version codes.
     */
    private static final int VERSION_CODE_KITKAT = 19;    // Build.VERSION_CODES.KITKAT;
    private static final int VERSION_CODE_LOLLIPOP = 21;
    private static final int VERSION_CODE_LOLLIPOP_5_1 = 22;
    private static final int VERSION_CODE_MARSHMALLOW = 23;
    private static final int VERSION_CODE_NOUGAT = 24;

    /**
     * Upper bound on how many running tasks or services are fetched for the package checks.
     */
    private static final int CHECK_RUNNING_SERVICES_MAX_SIZE = 300;

    /**
     * The package that always performs LE scans itself; see isNeedCallLeScan and
     * isSenderBroadcastLeScan.
     */
    private static final String MAIN_SCAN_PACKAGE_NAME = "com.dradania.gshockplus";

    /**
     * Package name to label. isSamsung probes the keys for installation, and the labels appear
     * only in log lines.
     */
    private static final Map<String, String> SAMSUNG_APPS = new HashMap<String, String>();
    static {
        SAMSUNG_APPS.put("com.vlingo.midas", "S Voice");
        SAMSUNG_APPS.put("com.sec.android.app.shealth", "S Health");
        SAMSUNG_APPS.put("com.sec.android.app.samsungapps", "GALAXY Apps");
    }

    /**
     * Holds the four StructuredName columns of one row; any of them may be null.
     */
    private static final class ContactData {
        private String mFamilyName;
        private String mGivenName;
        private String mPhoneticFamilyName;
        private String mPhoneticGivenName;
    }

    /**
     * Watch models. mModelIndex groups models, and several constants share an index; isBefore and
     * isAfter compare it inclusively. mContainNames are substrings searched for in an advertised
     * device name. mServiceSize is -1 unless given, which only GMIX_GBA_400 (10) and CASIO_EQB_500
     * (9) do.
     */
    public enum DeviceType {
        /**
         * Declaration order matters: getDeviceType returns the first constant, in this order,
         * whose substring the name contains.
         */
        GSHOCK_TYPE_A_2KEY(1, "GB-5600A"),
        GSHOCK_TYPE_A_3KEY(1, "GB-6900A"),
        GSHOCK_TYPE_B_2KEY(2, "GB-5600B"),
        GSHOCK_TYPE_B_3KEY(2, "GB-6900B", "GB-X6900B"),
        GMIX_GBA_400(3, new String[]{"GBA-400"}, 10),
        CASIO_STB_1000(4, "STB-1000"),
        CASIO_EQB_500(5, new String[]{"EQB-500"}, 9),
        CASIO_EQB_510(6, "EQB-510"),
        CASIO_ECB_500(6, "ECB-500"),
        SHEEN_SHB_100(7, "SHB-100"),
        SHEEN_SHB_200(8, "SHB-200"),
        CASIO_EQB_600(7, "EQB-600"),
        CASIO_EQB_700(8, "EQB-700"),
        CASIO_EQB_501(9, "EQB-501");

        private final int mModelIndex;
        private final String[] mContainNames;
        private final int mServiceSize;

        /**
         * Varargs form; each name becomes a match substring and the service size defaults to -1.
         */
        DeviceType(int aModelIndex, String... aContainName) {
            this(aModelIndex, aContainName, -1);
        }

        @SuppressWarnings("ConstantConditions")
        DeviceType(int aModelIndex, String [] aContainNames, int aServiceSize) {
            mModelIndex = aModelIndex;
            mContainNames = aContainNames;
            mServiceSize = aServiceSize;
        }

        /**
         * True when this index is at most the other's, so a constant is before itself.
         * GSHOCK_TYPE_A_2KEY (1) is before CASIO_STB_1000 (4), and so is CASIO_STB_1000.
         */
        private boolean isBefore(DeviceType aDeviceType) {
            return mModelIndex <= aDeviceType.mModelIndex;
        }

        /**
         * True when this index is at least the other's; equal indices count as after.
         */
        private boolean isAfter(DeviceType aDeviceType) {
            return aDeviceType.mModelIndex <= mModelIndex;
        }

        /**
         * -1 means no size was given for this model.
         */
        public int getServiceSize() {
            return mServiceSize;
        }

        public boolean isWorkSpeedServer() {
            return this == GSHOCK_TYPE_B_2KEY
                    || this == GSHOCK_TYPE_B_3KEY;
        }

        public boolean isEnableAppControl() {
            return this == GSHOCK_TYPE_B_2KEY
                    || this == GSHOCK_TYPE_B_3KEY
                    || this == GMIX_GBA_400
                    || this == CASIO_STB_1000;
        }

        public boolean isUse5AlmSetting() {
            return this == CASIO_ECB_500;
        }

        public boolean isPartTimeLink() {
            return this == GMIX_GBA_400
                    || this == CASIO_EQB_500
                    || this == CASIO_EQB_510
                    || this == CASIO_ECB_500
                    || this == SHEEN_SHB_100
                    || this == SHEEN_SHB_200
                    || this == CASIO_EQB_600
                    || this == CASIO_EQB_700
                    || this == CASIO_EQB_501;
        }

        public boolean isEnableHighPerformanceMode() {
            return this == GMIX_GBA_400;
        }

        /**
         * isAfter(SHEEN_SHB_100) holds for index 7 and above: SHEEN_SHB_100, SHEEN_SHB_200,
         * CASIO_EQB_600, CASIO_EQB_700 and CASIO_EQB_501. isNoPairing, isLimitedWatchName,
         * isUseGoogleAnalyticsData, isUseSpecificateSettingForBLEValue and getTimeAdjustmentCount
         * share this test, so changing an index moves all of them together.
         */
        public boolean isUseReadConnectionInterval() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isUseShortConnectionInterval() {
            return this == CASIO_EQB_510
                    || this == CASIO_ECB_500;
        }

        public boolean isTriggerEmailCheckFromWatch() {
            return this == CASIO_EQB_500
                    || this == CASIO_EQB_501;
        }

        /**
         * Index 4 or below: the four GSHOCK_TYPE constants, GMIX_GBA_400 and CASIO_STB_1000.
         */
        public boolean isWriteCurrentTimeOnChangedCasioANotWReqNot() {
            return isBefore(CASIO_STB_1000);
        }

        public boolean enableExtendConnectingServer() {
            return this == CASIO_EQB_500
                    || this == CASIO_EQB_510
                    || this == CASIO_ECB_500
                    || this == SHEEN_SHB_100
                    || this == SHEEN_SHB_200
                    || this == CASIO_EQB_600
                    || this == CASIO_EQB_700
                    || this == CASIO_EQB_501;
        }

        public boolean isUseSTWOnExtendConnecting() {
            return this == CASIO_EQB_500
                    || this == CASIO_EQB_510
                    || this == CASIO_ECB_500;
        }

        public boolean isMoveHandOnChangeDay() {
            return this == CASIO_EQB_500
                    || this == CASIO_EQB_510;
        }

        public boolean isRequestConnectionPriorityOnConnect() {
            return this == GSHOCK_TYPE_B_2KEY
                    || this == GSHOCK_TYPE_B_3KEY
                    || this == GMIX_GBA_400
                    || this == CASIO_EQB_500
                    || this == CASIO_EQB_510
                    || this == CASIO_ECB_500;
        }

        public boolean isSpecialSupportForRandomAddress() {
            return this == CASIO_EQB_500;
        }

        public boolean isNoPairing() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isLimitedWatchName() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isUseGoogleAnalyticsData() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isUseSpecificateSettingForBLEValue() {
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * Index 8 or below, which is every constant except CASIO_EQB_501.
         */
        public boolean isUseDisableMtuReqBitForBLEValue() {
            return isBefore(CASIO_EQB_700);
        }

        public boolean isCountUpConnectingPeriodValue() {
            return this == CASIO_EQB_500
                    || this == CASIO_EQB_510
                    || this == CASIO_ECB_500;
        }

        public boolean isUseShortReadTxPower() {
            return this == SHEEN_SHB_100
                    || this == SHEEN_SHB_200
                    || this == CASIO_EQB_600
                    || this == CASIO_EQB_700;
        }

        /**
         * Index 9 or above, which among the current constants is only CASIO_EQB_501.
         */
        public boolean isUseAllFeatures() {
            return isAfter(CASIO_EQB_501);
        }

        /**
         * Same index test as isUseDisableMtuReqBitForBLEValue: every constant except
         * CASIO_EQB_501.
         */
        public boolean isLagacyDefaultAutoReconnectTime() {
            return isBefore(CASIO_EQB_700);
        }

        /**
         * Six entries for index 5 and above (CASIO_EQB_500 through CASIO_EQB_501), five for
         * indices 1 to 4.
         */
        public int getCityListHistorySize() {
            return isAfter(CASIO_EQB_500) ? 6 : 5;
        }

        /**
         * Returns the shared static array itself, so a caller that writes into it changes the
         * defaults for every later caller.
         */
        public WatchInfo.ButtonFunction[] getDefaultWatchButtonFunctions() {
            return isGshock()
                    ? DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS
                    : DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS;
        }

        /**
         * Four adjustments for index 7 and above, one for the rest.
         */
        public int getTimeAdjustmentCount() {
            return isAfter(SHEEN_SHB_100) ? 4 : 1;
        }

        /**
         * Looks only at the first match name: true for the GSHOCK_TYPE constants and GMIX_GBA_400,
         * whose names start with "G", and false for names such as "STB-1000".
         */
        private boolean isGshock() {
            return mContainNames[0].startsWith("G");
        }

        /**
         * Matches the enum constant name exactly and case-sensitively, since toString is not
         * overridden; null or an unknown name gives null.
         */
        public static DeviceType getDeviceTypeFromString(String aDeviceType) {
            DeviceType ret = null;

            for (DeviceType type : DeviceType.values()) {
                if (type.toString().equals(aDeviceType)) {
                    ret = type;
                    break;
                }
            }

            return ret;
        }

        /**
         * Substring search over all constants in declaration order; the first constant with any
         * contained name wins. Null or no match gives null.
         */
        public static DeviceType getDeviceType(String aDeviceName) {
            final DeviceType ret;

            if (aDeviceName != null) {
                DeviceType tmpRet = null;
                // The label lets the inner loop's break leave both loops as soon as a match is
                // found.
                loop:
                for (DeviceType type : DeviceType.values()) {
                    for (String containName : type.mContainNames) {
                        if (aDeviceName.contains(containName)) {
                            tmpRet = type;
                            break loop;
                        }
                    }
                }
                ret = tmpRet;
            } else {
                ret = null;
            }

            return ret;

        }
    }

    /**
     * Default button assignments returned for isGshock types; DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS
     * holds the same five functions in a different order for the rest.
     */
    private static final WatchInfo.ButtonFunction[] DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS =
            new WatchInfo.ButtonFunction[] {
                    WatchInfo.ButtonFunction.NEXT,
                    WatchInfo.ButtonFunction.PLAY_PAUSE,
                    WatchInfo.ButtonFunction.BACK,
                    WatchInfo.ButtonFunction.VOLUME_PLUS,
                    WatchInfo.ButtonFunction.VOLUME_MINUS
            };

    private static final WatchInfo.ButtonFunction[] DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS =
            new WatchInfo.ButtonFunction[] {
                    WatchInfo.ButtonFunction.BACK,
                    WatchInfo.ButtonFunction.VOLUME_PLUS,
                    WatchInfo.ButtonFunction.NEXT,
                    WatchInfo.ButtonFunction.VOLUME_MINUS,
                    WatchInfo.ButtonFunction.PLAY_PAUSE
            };

    /**
     * Inclusive [start, end] code point ranges the default display keeps as is. Each start becomes
     * a SparseIntArray key, so starts must be distinct or a later row overwrites an earlier one.
     * The 0x1A row keeps substitute characters at 26 when a converted name is converted again.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GSHOCK = new int[][] {
            {0x001A, 0x001A},   // Substitute character
            {0x0020, 0x007E},   // Basic Latin
            {0x00A1, 0x00FF},   // Latin-1 Supplement
            {0x0152, 0x0153},   // Latin Extended-A
            {0x0160, 0x0161},   // Latin Extended-A
            {0x0178, 0x0178},   // Latin Extended-A
            {0x017D, 0x017E},   // Latin Extended-A
            {0x20AC, 0x20AC},   // Currency Symbols
            {0x3041, 0x308D},   // Hiragana
            {0x308F, 0x308F},   // Hiragana
            {0x3092, 0x3093},   // Hiragana
            {0x30A1, 0x30ED},   // Katakana
            {0x30EF, 0x30EF},   // Katakana
            {0x30F2, 0x30F4},   // Katakana
            {0x30FC, 0x30FC},   // Katakana
            {0xFF61, 0xFF9F},   // Halfwidth and Fullwidth Forms
    };

    /**
     * Start-to-end map read by convertToDisplayString with a linear scan, so key order does not
     * affect which ranges match.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_MAP = new SparseIntArray();
    static {
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GSHOCK.length; ++i) {
            DISPLAY_CODE_POINT_RANGE_MAP.put(
                    DISPLAY_CODE_POINT_RANGE_GSHOCK[i][0], DISPLAY_CODE_POINT_RANGE_GSHOCK[i][1]);
        }
    }

    /**
     * One-to-one replacements applied before any range check and for every device type. Every
     * target must be non-zero, since 0 is what SparseIntArray.get returns for a missing key and
     * would read as no mapping.
     */
    private static final int[][] SPECIAL_CODE_POINT_GSHOCK = new int[][] {
            {0x3000, 0x20},     // IDEOGRAPHIC SPACE
            {0x3001, 0x2C},     // IDEOGRAPHIC COMMA
            {0x3002, 0x2E},     // IDEOGRAPHIC FULL STOP
            {0x3008, 0x3C},     // LEFT ANGLE BRACKET
            {0x3009, 0x3E},     // RIGTH ANGLE BRACKT
            {0x300A, 0xAB},     // LEFT DOUBLE ANGLE BRACKET
            {0x300B, 0xBB},     // RIGTH DOUBLE ANGLE BRACKT
            {0x300C, 0xFF62},   // LEFT CORNER BRACKET
            {0x300D, 0xFF63},   // RIGTH CORNER BRACKT
            {0x301C, 0x7E},     // WAVE DASH
            {0x3099, 0xFF9E},   // COMBINING KATAKANA-HIRAGANA VOICED SOUND MARK
            {0x309A, 0xFF9F},   // COMBINING KATAKANA-HIRAGANA SEMI-VOICED SOUND MARK
            {0x309B, 0xFF9E},   // KATAKANA-HIRAGANA VOICED SOUND MARK
            {0x309C, 0xFF9F},   // KATAKANA-HIRAGANA SEMI-VOICED SOUND MARK
            {0x30FB, 0xFF65},   // KATAKANA MIDDLE DOT

            {0xFF01, 0x21},     // FULLWIDTH EXCLAMATION MARK
            {0xFF02, 0x22},     // FULLWIDTH QUOTATION MARK
            {0xFF03, 0x23},     // FULLWIDTH NUMBER SIGN
            {0xFF04, 0x24},     // FULLWIDTH DOLLAR SIGN
            {0xFF05, 0x25},     // FULLWIDTH PERCENT SIGN
            {0xFF06, 0x26},     // FULLWIDTH AMPERSAND
            {0xFF07, 0x27},     // FULLWIDTH APOSTROPHE
            {0xFF08, 0x28},     // FULLWIDTH LEFT PARENTHESIS
            {0xFF09, 0x29},     // FULLWIDTH RIGHT PARENTHESIS
            {0xFF0A, 0x2A},     // FULLWIDTH ASTERISK
            {0xFF0B, 0x2B},     // FULLWIDTH PLUS SIGN
            {0xFF0C, 0x2C},     // FULLWIDTH COMMA
            {0xFF0D, 0x2D},     // FULLWIDTH HYPHEN-MINUS
            {0xFF0E, 0x2E},     // FULLWIDTH FULL STOP
            {0xFF0F, 0x2F},     // FULLWIDTH SOLIDUS
            {0xFF10, 0x30},     // FULLWIDTH DIGIT ZERO
            {0xFF11, 0x31},     // FULLWIDTH DIGIT ONE
            {0xFF12, 0x32},     // FULLWIDTH DIGIT TWO
            {0xFF13, 0x33},     // FULLWIDTH DIGIT THREE
            {0xFF14, 0x34},     // FULLWIDTH DIGIT FOUR
            {0xFF15, 0x35},     // FULLWIDTH DIGIT FIVE
            {0xFF16, 0x36},     // FULLWIDTH DIGIT SIX
            {0xFF17, 0x37},     // FULLWIDTH DIGIT SEVEN
            {0xFF18, 0x38},     // FULLWIDTH DIGIT EIGHT
            {0xFF19, 0x39},     // FULLWIDTH DIGIT NINE
            {0xFF1A, 0x3A},     // FULLWIDTH COLON
            {0xFF1B, 0x3B},     // FULLWIDTH SEMICOLON
            {0xFF1C, 0x3C},     // FULLWIDTH LESS-THAN SIGN
            {0xFF1D, 0x3D},     // FULLWIDTH EQUALS SIGN
            {0xFF1E, 0x3E},     // FULLWIDTH GREATER-THAN SIGN
            {0xFF1F, 0x3F},     // FULLWIDTH QUESTION MARK
            {0xFF20, 0x40},     // FULLWIDTH COMMERCIAL AT
            {0xFF21, 0x41},     // FULLWIDTH LATIN CAPITAL LETTER A
            {0xFF22, 0x42},     // FULLWIDTH LATIN CAPITAL LETTER B
            {0xFF23, 0x43},     // FULLWIDTH LATIN CAPITAL LETTER C
            {0xFF24, 0x44},     // FULLWIDTH LATIN CAPITAL LETTER D
            {0xFF25, 0x45},     // FULLWIDTH LATIN CAPITAL LETTER E
            {0xFF26, 0x46},     // FULLWIDTH LATIN CAPITAL LETTER F
            {0xFF27, 0x47},     // FULLWIDTH LATIN CAPITAL LETTER G
            {0xFF28, 0x48},     // FULLWIDTH LATIN CAPITAL LETTER H
            {0xFF29, 0x49},     // FULLWIDTH LATIN CAPITAL LETTER I
            {0xFF2A, 0x4A},     // FULLWIDTH LATIN CAPITAL LETTER J
            {0xFF2B, 0x4B},     // FULLWIDTH LATIN CAPITAL LETTER K
            {0xFF2C, 0x4C},     // FULLWIDTH LATIN CAPITAL LETTER L
            {0xFF2D, 0x4D},     // FULLWIDTH LATIN CAPITAL LETTER M
            {0xFF2E, 0x4E},     // FULLWIDTH LATIN CAPITAL LETTER N
            {0xFF2F, 0x4F},     // FULLWIDTH LATIN CAPITAL LETTER O
            {0xFF30, 0x50},     // FULLWIDTH LATIN CAPITAL LETTER P
            {0xFF31, 0x51},     // FULLWIDTH LATIN CAPITAL LETTER Q
            {0xFF32, 0x52},     // FULLWIDTH LATIN CAPITAL LETTER R
            {0xFF33, 0x53},     // FULLWIDTH LATIN CAPITAL LETTER S
            {0xFF34, 0x54},     // FULLWIDTH LATIN CAPITAL LETTER T
            {0xFF35, 0x55},     // FULLWIDTH LATIN CAPITAL LETTER U
            {0xFF36, 0x56},     // FULLWIDTH LATIN CAPITAL LETTER V
            {0xFF37, 0x57},     // FULLWIDTH LATIN CAPITAL LETTER W
            {0xFF38, 0x58},     // FULLWIDTH LATIN CAPITAL LETTER X
            {0xFF39, 0x59},     // FULLWIDTH LATIN CAPITAL LETTER Y
            {0xFF3A, 0x5A},     // FULLWIDTH LATIN CAPITAL LETTER Z
            {0xFF3B, 0x5B},     // FULLWIDTH LEFT SQUARE BRACKET
            {0xFF3C, 0x5C},     // FULLWIDTH REVERSE SOLIDUS
            {0xFF3D, 0x5D},     // FULLWIDTH RIGHT SQUARE BRACKET
            {0xFF3E, 0x5E},     // FULLWIDTH CIRCUMFLEX ACCENT
            {0xFF3F, 0x5F},     // FULLWIDTH LOW LINE
            {0xFF40, 0x60},     // FULLWIDTH GRAVE ACCENT
            {0xFF41, 0x61},     // FULLWIDTH LATIN SMALL LETTER A
            {0xFF42, 0x62},     // FULLWIDTH LATIN SMALL LETTER B
            {0xFF43, 0x63},     // FULLWIDTH LATIN SMALL LETTER C
            {0xFF44, 0x64},     // FULLWIDTH LATIN SMALL LETTER D
            {0xFF45, 0x65},     // FULLWIDTH LATIN SMALL LETTER E
            {0xFF46, 0x66},     // FULLWIDTH LATIN SMALL LETTER F
            {0xFF47, 0x67},     // FULLWIDTH LATIN SMALL LETTER G
            {0xFF48, 0x68},     // FULLWIDTH LATIN SMALL LETTER H
            {0xFF49, 0x69},     // FULLWIDTH LATIN SMALL LETTER I
            {0xFF4A, 0x6A},     // FULLWIDTH LATIN SMALL LETTER J
            {0xFF4B, 0x6B},     // FULLWIDTH LATIN SMALL LETTER K
            {0xFF4C, 0x6C},     // FULLWIDTH LATIN SMALL LETTER L
            {0xFF4D, 0x6D},     // FULLWIDTH LATIN SMALL LETTER M
            {0xFF4E, 0x6E},     // FULLWIDTH LATIN SMALL LETTER N
            {0xFF4F, 0x6F},     // FULLWIDTH LATIN SMALL LETTER O
            {0xFF50, 0x70},     // FULLWIDTH LATIN SMALL LETTER P
            {0xFF51, 0x71},     // FULLWIDTH LATIN SMALL LETTER Q
            {0xFF52, 0x72},     // FULLWIDTH LATIN SMALL LETTER R
            {0xFF53, 0x73},     // FULLWIDTH LATIN SMALL LETTER S
            {0xFF54, 0x74},     // FULLWIDTH LATIN SMALL LETTER T
            {0xFF55, 0x75},     // FULLWIDTH LATIN SMALL LETTER U
            {0xFF56, 0x76},     // FULLWIDTH LATIN SMALL LETTER V
            {0xFF57, 0x77},     // FULLWIDTH LATIN SMALL LETTER W
            {0xFF58, 0x78},     // FULLWIDTH LATIN SMALL LETTER X
            {0xFF59, 0x79},     // FULLWIDTH LATIN SMALL LETTER Y
            {0xFF5A, 0x7A},     // FULLWIDTH LATIN SMALL LETTER Z
            {0xFF5B, 0x7B},     // FULLWIDTH LEFT CURLY BRACKET
            {0xFF5C, 0x7C},     // FULLWIDTH VERTICAL LINE
            {0xFF5D, 0x7D},     // FULLWIDTH RIGHT CURLY BRACKET
            {0xFF5E, 0x7E},     // FULLWIDTH TILDE
            {0xFFE0, 0xA2},     // FULLWIDTH CENT SIGN
            {0xFFE1, 0xA3},     // FULLWIDTH POUND SIGN
            {0xFFE2, 0xAC},     // FULLWIDTH NOT SIGN
            {0xFFE3, 0xAF},     // FULLWIDTH MACRON
            {0xFFE4, 0xA6},     // FULLWIDTH BROKEN BAR
            {0xFFE5, 0xA5},     // FULLWIDTH YEN SIGN
    };

    /**
     * Filled once from SPECIAL_CODE_POINT_GSHOCK and shared by both display tables.
     */
    private static final SparseIntArray SPECIAL_CODE_POINT_MAP = new SparseIntArray();
    static {
        for (int i = 0; i < SPECIAL_CODE_POINT_GSHOCK.length; ++i) {
            SPECIAL_CODE_POINT_MAP.put(
                    SPECIAL_CODE_POINT_GSHOCK[i][0], SPECIAL_CODE_POINT_GSHOCK[i][1]);
        }
    }

    /**
     * Ranges used only for GMIX_GBA_400: a smaller Latin-1 subset but wider CJK punctuation and
     * fullwidth forms. Special mappings run first, so a fullwidth letter such as 0xFF21 already
     * arrives as 'A' before this table is consulted.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GMIX = new int[][] {
            {0x001A, 0x001A},   // Substitute character
            {0x0020, 0x007E},   // Basic Latin
            {0x00A5, 0x00A6},
            {0x00AB, 0x00AD},
            {0x00AF, 0x00B1},
            {0x00B4,0x00B4},
            {0x00B7, 0x00B8},
            {0x00BB, 0x00BB},
            {0x3000, 0x3002},   // CJK Symbols and Punctuation
            {0x3008, 0x300D},
            {0x301C, 0x301C},
            {0x3041, 0x308D},   // Hiragana
            {0x308F, 0x308F},
            {0x3092, 0x3093},
            {0x3099, 0x309C},
            {0x30A1, 0x30ED},   // Katakana
            {0x30EF, 0x30EF},
            {0x30F2, 0x30F4},
            {0x30FB, 0x30FC},
            {0xFF01, 0xFF5E},   // Halfwidth and Fullwidth Forms
            {0xFF61, 0xFF9F},
            {0xFFE2, 0xFFE5},
    };

    /**
     * Filled once from DISPLAY_CODE_POINT_RANGE_GMIX with start as key and end as value, in the
     * same form as DISPLAY_CODE_POINT_RANGE_MAP.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_GMIX_MAP = new SparseIntArray();
    static {
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GMIX.length; ++i) {
            DISPLAY_CODE_POINT_RANGE_GMIX_MAP.put(
                    DISPLAY_CODE_POINT_RANGE_GMIX[i][0], DISPLAY_CODE_POINT_RANGE_GMIX[i][1]);
        }
    }
}
