/*
 * Keeps the app's local data in one SQLite file through SQLiteOpenHelper: a music list, mail and
 * SNS account rows, app control entries, paired watches with their connection history, lap times
 * with photos, and two tables of collected logs. onCreate builds every table at the newest schema,
 * while onUpgrade moves an older file forward step by step, so both paths must end with the same
 * columns. Each public method opens the database itself, maps Cursor rows to or from the
 * application's info objects and closes its cursor in a finally block. Changes to the SNS account
 * tables are pushed to observers registered for a table name.
 */
package com.dradania.gshockplus.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseLongArray;

import com.dradania.gshockplus.analytics.WatchConnectionCollectLogInfo;
import com.dradania.gshockplus.application.AppControlInfo;
import com.dradania.gshockplus.application.FacebookAccountInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.application.LaptimeInfo;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.application.SoundListInfo;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.gts.AccurateTimeCollectLogInfo;
import com.dradania.gshockplus.gts.TimeCorrectInfo;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * For SQLiteOpenHelper.
 */
public final class GshockplusDBHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper. When a stored file reports a lower number, the
     * framework calls onUpgrade with that number as aOldVersion. Raising this value therefore
     * needs two matching changes: a new step in onUpgrade guarded by the old version, and the same
     * column or table in the create method that onCreate uses. Otherwise fresh installs and
     * upgraded installs end up with different schemas.
     */
    private static final int VERSION = 16;
    // Database file name.
    private static final String FILENAME = "gshockplus.db";
    // Application.
    private final GshockplusApplicationBase mApplication;
    // SNSアカウント変更通知Observer.
    private final List<SnsAccountObserver> mSnsAccountObservers;

    /**
     * Constructor.
     *
     * @param aApplication Application
     */
    public GshockplusDBHelper(final GshockplusApplicationBase aApplication) {
        // The null cursor factory makes the framework use its default cursors. Opening is lazy:
        // the file is not touched until the first getReadableDatabase or getWritableDatabase call,
        // and that is when onCreate or onUpgrade runs. So the first data method called on a new or
        // outdated install also pays for creating or migrating the schema.
        super(aApplication, FILENAME, null, VERSION);

        // Kept for two uses further down: loadMusicList reads the default sound title from its
        // config, and the mail methods pass it as the context for password encryption and
        // decryption.
        mApplication = aApplication;
        // A plain ArrayList with no locking. notifyAccountChanged iterates a copy of it, so
        // observers may register or unregister while being notified.
        mSnsAccountObservers = new ArrayList<>();
    }

    /**
     * Runs only when the database file does not exist yet. The four tables built inline here
     * (music, mail, TwitterAccount, FacebookAccount) are never created or altered by onUpgrade.
     * Every other table goes through a create method that onUpgrade shares, and those methods
     * already contain all columns that later ALTER steps add. For that reason a fresh install
     * never runs an ALTER statement, and adding a column means touching both places.
     */
    @Override
    public void onCreate(final SQLiteDatabase aDB) {

        // Create table.
        aDB.execSQL(
                "CREATE TABLE " + MusicList.TABLE_NAME + "("
                        + BaseColumns._ID + " INTEGER primarykey,"
                        + MusicList.URI + " text not null,"
                        + MusicList.TITLE + " text not null"
                        + ");"
        );

        // The UNIQUE constraint on ADDRESS lets every mail method treat the address as the row
        // key. It is what makes the update-then-insert pattern in insertOrUpdateMailAccountInfo
        // keep one row per address. The password column is a blob because it holds encrypted
        // bytes, not text. NEWEST_DATA is the only column with a default: 0 when an insert leaves
        // it out.
        aDB.execSQL(
                "CREATE TABLE " + MailAccount.TABLE_NAME + "("
                        + MailAccount._ID + " INTEGER primarykey,"
                        + MailAccount.ADDRESS + " text not null,"
                        + MailAccount.ACCOUNT_NAME + " text not null,"
                        + MailAccount.ACCOUNT_PASSWORD + " blob not null,"
                        + MailAccount.DESCRIPTION + " text,"
                        + MailAccount.SERVER_NAME + " text not null,"
                        + MailAccount.USE_SSL + " integer not null,"
                        + MailAccount.SERVER_PORT + " integer not null,"
                        + MailAccount.IS_IMAP + " integer not null,"
                        + MailAccount.IS_ENABLED + " integer not null,"
                        + MailAccount.NEWEST_DATA + " integer default 0,"
                        + " UNIQUE (" + MailAccount.ADDRESS + ")"
                        + ");"
        );

        // USER_ID is unique. A second insert for the same numeric user therefore makes
        // executeInsert in addTwitterAccount throw SQLiteConstraintException, which that method
        // catches and turns into a false result without notifying observers.
        aDB.execSQL(
                "CREATE TABLE " + TwitterAccount.TABLE_NAME + "("
                        + TwitterAccount._ID
                        + " INTEGER primary key autoincrement,"
                        + TwitterAccount.USER_ID + " integer not null,"
                        + TwitterAccount.USER_NAME + " text not null,"
                        + TwitterAccount.ACCESS_TOKEN
                        + " text not null,"
                        + TwitterAccount.ACCESS_TOKEN_SECRET
                        + " text not null,"
                        + " UNIQUE (" + TwitterAccount.USER_ID + ")"
                        + ");"
        );

        // Same layout as the TwitterAccount table, except that USER_ID is text and EXPIRE_TIME
        // takes the place of the token secret. The unique USER_ID again backs the duplicate
        // handling in addFacebookAccount.
        aDB.execSQL(
                "CREATE TABLE " + FacebookAccount.TABLE_NAME + "("
                        + FacebookAccount._ID + " INTEGER primary key autoincrement,"
                        + FacebookAccount.USER_ID + " text not null,"
                        + FacebookAccount.USER_NAME + " text not null,"
                        + FacebookAccount.ACCESS_TOKEN
                        + " text not null,"
                        + FacebookAccount.EXPIRE_TIME
                        + " integer not null,"
                        + " UNIQUE (" + FacebookAccount.USER_ID + ")"
                        + ");"
        );

        // The shared create methods come after the inline tables. Because onUpgrade calls the same
        // methods for older files, a table created here is identical to one created during an
        // upgrade.
        createAppControlTable(aDB);
        createPairedWatchTable(aDB);
        createLaptimeTable(aDB);
        createPhotoTable(aDB);
        // The connection history table is created with its time zone columns already present,
        // which is why onUpgrade runs addTzDataConnectionHistoryTable only for a file at exactly
        // version 9.
        createConnectionHistoryTable(aDB);
        createAccurateTimeCollectLogTable(aDB);
        // This create method is an instance method while the others are static. It uses no
        // instance state, so it behaves the same from onCreate and onUpgrade.
        createWatchConnectionCollectLogTable(aDB);
    }

    /**
     * Each check compares only aOldVersion, and always with <=, so a file several versions behind
     * runs every later step in one pass; aNewVersion is not read. The framework wraps this call in
     * a transaction, so a failing statement leaves the file at its old version. Example, old
     * version 9: only the collect-log watch id column is added to paired_watch,
     * addTzDataConnectionHistoryTable adds the time zone columns, and the accurate-time and
     * watch-connection log tables are created whole.
     */
    @Override
    public void onUpgrade(
            final SQLiteDatabase aDB,
            final int aOldVersion,
            final int aNewVersion) {
        // A file at version 1 or lower has no app control table, so it is created here with its
        // full current columns.
        if (aOldVersion <= 1) {
            createAppControlTable(aDB);
        }
        // When paired_watch is missing it is created with every later column already included.
        // That is why the ALTER steps sit in the else branch: running them on a freshly created
        // table would fail with a duplicate column error.
        if (aOldVersion <= 2) {
            createPairedWatchTable(aDB);
        }
        else {
            // From here on paired_watch exists, and each step adds only the columns that came
            // after aOldVersion. Example, old version 6: it already has auto connect time and the
            // analytics time, so those two steps are skipped. It then gains auto connect history
            // and battery log history, then time data, then the collect-log watch id.
            if (aOldVersion <= 4) {
                addAutoConnectTimeWatchTable(aDB);
            }
            if (aOldVersion <= 5) {
                addTransGoogleAnalyticsTimeWatchTable(aDB);
            }
            if (aOldVersion <= 6) {
                addAutoConnectHistoryWatchTable(aDB);
                // Both columns belong to version 7 and share one guard, so they are always added
                // together.
                addBatteryLogHistoryWatchTable(aDB);
            }
            if (aOldVersion <= 7) {
                addTimeDataWatchTable(aDB);
            }
            // This is the version 16 column, so the guard is <=15. Every file from version 3
            // through 15 receives it.
            if (aOldVersion <= 15) {
                addWatchIdForCollectLogWatchTable(aDB);
            }
        }
        // Lap time rows refer to photo ids, and both tables arrived in version 4, so they are
        // created together for any older file.
        if (aOldVersion <= 3) {
            createLaptimeTable(aDB);
            createPhotoTable(aDB);
        }
        // Up to version 8 the connection history table is missing and is created with the time
        // zone columns included. A version 9 file has the table without them, so only the three
        // ALTER statements run. From version 10 on, nothing is needed for this table.
        if (aOldVersion <= 8) {
            createConnectionHistoryTable(aDB);
        }
        else if (aOldVersion <= 9) {
            addTzDataConnectionHistoryTable(aDB);
        }
        // Files up to version 10 get the whole accurate-time log table. Versions 11 to 14 get only
        // the columns they lack, through the steps in the else branch.
        if (aOldVersion <= 10) {
            createAccurateTimeCollectLogTable(aDB);
        }
        else {
            if (aOldVersion <= 11) {
                addCacheLocDiffAccurateTimeCollectLogTable(aDB);
            }
            if (aOldVersion <= 12) {
                addCityNoAccurateTimeCollectLogTable(aDB);
            }
            // The <=13 and <=14 guards call the same method.
            // addSummerTimeAndBatteryCollectLogTable adds each column only when hasColumn reports
            // it missing. A file at 13 or below therefore passes through it twice, and the second
            // pass adds nothing.
            if (aOldVersion <= 13) {
                addSummerTimeAndBatteryCollectLogTable(aDB);
            }
            if (aOldVersion <= 14) {
                addSummerTimeAndBatteryCollectLogTable(aDB);
            }
        }

        // The watch connection log table first appears in version 16, so every older file needs
        // it, whichever branches above ran.
        if (aOldVersion <= 15) {
            createWatchConnectionCollectLogTable(aDB);
        }
    }

    /**
     * Create table for AppControl.
     * Database schema Version 2.
     *
     * @param aDB Database.
     */
    private static void createAppControlTable(final SQLiteDatabase aDB) {
        // PACKAGE_NAME is nullable because insertOrUpdateAppControlInfo accepts a null package
        // name. REGISTED_TIME is NOT NULL, and that method fills it only on its insert path, so
        // each app name keeps its first registration time. getAppControlInfoList sorts by that
        // time.
        aDB.execSQL(
                "CREATE TABLE " + AppControl.TABLE_NAME + "("
                        + AppControl._ID + " INTEGER primary key autoincrement,"
                        + AppControl.PACKAGE_NAME + " text,"
                        + AppControl.APP_NAME + " text not null,"
                        + AppControl.OWNER + " integer not null,"
                        + AppControl.REGISTED_TIME + " integer not null"
                        + ");"
        );
    }

    /**
     * Create table for PairedWatch.
     * Database schema Version 3.
     *
     * @param aDB Database.
     */
    private static void createPairedWatchTable(final SQLiteDatabase aDB) {
        // Database schema Version 5. ADD "auto_connect_time".
        // Database schema Version 6. ADD "trans_google_analytics_time".
        // Database schema Version 7. ADD "auto_connect_history".
        // Database schema Version 7. ADD "battery_log_history".
        // Database schema Version 8. ADD "time_data".
        aDB.execSQL(
                "CREATE TABLE " + PairedWatch.TABLE_NAME + "("
                        + PairedWatch._ID
                        + " INTEGER primary key autoincrement,"
                        + PairedWatch.DEVICE_ADDRESS
                        + " text not null,"
                        + PairedWatch.DEVICE_NAME
                        + " text not null,"
                        + PairedWatch.NAME
                        + " text not null,"
                        + PairedWatch.WATCH_ID_FOR_COLLECT_LOG
                        + " text,"
                        + PairedWatch.CONNECTED_TIME
                        + " integer not null,"
                        + PairedWatch.BUTTON_1_FUNCTION
                        + " integer not null,"
                        + PairedWatch.BUTTON_2_FUNCTION
                        + " integer not null,"
                        + PairedWatch.BUTTON_3_FUNCTION
                        + " integer not null,"
                        + PairedWatch.BUTTON_4_FUNCTION
                        + " integer not null,"
                        + PairedWatch.BUTTON_5_FUNCTION
                        + " integer not null,"
                        + PairedWatch.WT_CITY_LIST
                        + " text,"
                        + PairedWatch.WT_EXTRA_CITY
                        + " text,"
                        + PairedWatch.AUTO_CONNECT_TIME
                        + " integer not null default '-1',"
                        + PairedWatch.AUTO_CONNECT_HISTORY
                        + " text,"
                        + PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME
                        + " integer not null default '0',"
                        + PairedWatch.BATTERY_LOG_HISTORY
                        + " blob,"
                        + PairedWatch.TIME_DATA
                        + " text"
                        + ");"
        );
    }

    /**
     * Create table for ConnectionHistory.
     * Database schema Version 9.
     *
     * @param aDB Database.
     */
    private static void createConnectionHistoryTable(final SQLiteDatabase aDB) {
        // Database schema Version 10. ADD tz_offset, dst_offset, tz_provider.
        aDB.execSQL(
                "CREATE TABLE " + ConnectionHistoryColumns.TABLE_NAME + "("
                        + ConnectionHistoryColumns._ID
                        + " INTEGER primary key autoincrement,"
                        + ConnectionHistoryColumns.DEVICE_ADDRESS
                        + " text not null,"
                        + ConnectionHistoryColumns.TIME_PROVIDER
                        + " integer not null,"
                        + ConnectionHistoryColumns.TIME
                        + " integer not null,"
                        + ConnectionHistoryColumns.OFFSET
                        + " integer not null,"
                        + ConnectionHistoryColumns.KINDS
                        + " integer not null,"
                        + ConnectionHistoryColumns.TZ_OFFSET
                        + " integer not null default '0',"
                        + ConnectionHistoryColumns.DST_OFFSET
                        + " integer not null default '0',"
                        + ConnectionHistoryColumns.TZ_PROVIDER
                        + " integer not null default '" + WatchInfo.TzProvider.UNKNOWN.getValue() + "'"
                        + ");"
        );
    }

    /**
     * Create table for AccurateTimeCollectLog.
     * Database schema Version 11.
     *
     * @param aDB Database.
     */
    private static void createAccurateTimeCollectLogTable(final SQLiteDatabase aDB) {
        // Database schema Version 12. ADD cache_loc_diff.
        // Database schema Version 14. ADD is_gts_current_summer_time, battery_level, is_battery_charging.
        aDB.execSQL(
                "CREATE TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + "("
                        + AccurateTimeCollectLogColumns._ID
                        + " INTEGER primary key autoincrement,"
                        + AccurateTimeCollectLogColumns.GTS_CURRENT_TIME
                        + " text not null,"
                        + AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS
                        + " integer not null,"
                        + AccurateTimeCollectLogColumns.DEVICE_BRAND
                        + " text,"
                        + AccurateTimeCollectLogColumns.DEVICE_MANUFACTURER
                        + " text,"
                        + AccurateTimeCollectLogColumns.DEVICE_MODEL
                        + " text,"
                        + AccurateTimeCollectLogColumns.OS_VERSION
                        + " text not null,"
                        + AccurateTimeCollectLogColumns.APP_NAME
                        + " text not null,"
                        + AccurateTimeCollectLogColumns.APP_VERSION
                        + " text not null,"
                        + AccurateTimeCollectLogColumns.GTS_UPDATE_REASON
                        + " integer not null,"
                        + AccurateTimeCollectLogColumns.SIM_OPERATOR
                        + " text,"
                        + AccurateTimeCollectLogColumns.NETWORK_TYPE
                        + " integer,"
                        + AccurateTimeCollectLogColumns.CONNECTION_TYPE
                        + " integer,"
                        + AccurateTimeCollectLogColumns.WIFI_LINK_SPEED
                        + " integer,"
                        + AccurateTimeCollectLogColumns.IS_AUTO_TIME
                        + " integer not null default '0',"
                        + AccurateTimeCollectLogColumns.IS_AUTO_TIME_ZONE
                        + " integer not null default '0',"
                        + AccurateTimeCollectLogColumns.TIME_ZONE_ID
                        + " text not null,"
                        + AccurateTimeCollectLogColumns.CITY_NO
                        + " integer not null default '0',"
                        + AccurateTimeCollectLogColumns.OS_DIFF
                        + " text not null,"
                        + AccurateTimeCollectLogColumns.LOCATION_PROVIDER
                        + " integer not null,"
                        + AccurateTimeCollectLogColumns.LOC_PAST_MINUTES
                        + " integer not null,"
                        + AccurateTimeCollectLogColumns.LOC_DIFF
                        + " text not null,"
                        + AccurateTimeCollectLogColumns.GTS_UPDATE_RESULT
                        + " integer not null,"
                        + AccurateTimeCollectLogColumns.OFFSET_PAST_MINUTES
                        + " integer not null,"
                        + AccurateTimeCollectLogColumns.NTP_DATA_LIST_NUM
                        + " integer not null,"
                        + AccurateTimeCollectLogColumns.NTP1_RTT
                        + " integer,"
                        + AccurateTimeCollectLogColumns.NTP1_STRATUM
                        + " integer,"
                        + AccurateTimeCollectLogColumns.NTP2_RTT
                        + " integer,"
                        + AccurateTimeCollectLogColumns.NTP2_STRATUM
                        + " integer,"
                        + AccurateTimeCollectLogColumns.NTP3_RTT
                        + " integer,"
                        + AccurateTimeCollectLogColumns.NTP3_STRATUM
                        + " integer,"
                        + AccurateTimeCollectLogColumns.NTP4_RTT
                        + " integer,"
                        + AccurateTimeCollectLogColumns.NTP4_STRATUM
                        + " integer,"
                        + AccurateTimeCollectLogColumns.HAS_GPS_TIME
                        + " integer not null default '0',"
                        + AccurateTimeCollectLogColumns.OS_TIME_OFFSET
                        + " integer not null,"
                        + AccurateTimeCollectLogColumns.CACHE_LOC_DIFF
                        + " text not null default '',"
                        + AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME
                        + " integer not null default '-1',"
                        + AccurateTimeCollectLogColumns.BATTERY_LEVEL
                        + " integer not null default '-1',"
                        + AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING
                        + " integer not null default '-1'"
                        + ");"
        );
    }

    /**
     * Create table for WatchConnectionCollectLog.
     * Database schema Version 16.
     *
     * @param aDB Database.
     */
    private void createWatchConnectionCollectLogTable(final SQLiteDatabase aDB) {
        // Every column except _ID and COLLECT_TIME_MILLIS is text, including values such as
        // battery level, RSSI and network type. getWatchConnectionCollectLogList reads each of
        // them back with getString. CITY_NO defaults to the text '0' rather than a number, unlike
        // the integer CITY_NO in the accurate-time log table.
        aDB.execSQL(
                "CREATE TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + "("
                        + WatchConnectionCollectLogColumns._ID
                        + " INTEGER primary key autoincrement,"
                        + WatchConnectionCollectLogColumns.WATCH_ID
                        + " text,"
                        + WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS
                        + " integer not null,"
                        + WatchConnectionCollectLogColumns.CITY_NO
                        + " text not null default '0',"
                        + WatchConnectionCollectLogColumns.DEVICE_BRAND
                        + " text,"
                        + WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER
                        + " text,"
                        + WatchConnectionCollectLogColumns.DEVICE_MODEL
                        + " text,"
                        + WatchConnectionCollectLogColumns.OS_VERSION
                        + " text not null,"
                        + WatchConnectionCollectLogColumns.APP_NAME
                        + " text not null,"
                        + WatchConnectionCollectLogColumns.APP_VERSION
                        + " text not null,"
                        + WatchConnectionCollectLogColumns.SIM_OPERATOR
                        + " text,"
                        + WatchConnectionCollectLogColumns.NETWORK_TYPE
                        + " text,"
                        + WatchConnectionCollectLogColumns.CONNECTION_TYPE
                        + " text,"
                        + WatchConnectionCollectLogColumns.WIFI_LINK_SPEED
                        + " text,"
                        + WatchConnectionCollectLogColumns.AIRPLANE_MODE
                        + " text,"
                        + WatchConnectionCollectLogColumns.WIFI_STATE
                        + " text,"
                        + WatchConnectionCollectLogColumns.LOG_TYPE
                        + " text,"
                        + WatchConnectionCollectLogColumns.BATTERY_LEVEL
                        + " text,"
                        + WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING
                        + " text,"
                        + WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG
                        + " text,"
                        + WatchConnectionCollectLogColumns.APP_STATE
                        + " text,"
                        + WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_WATCH_MODEL
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_RSSI0
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_RSSI1
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_RSSI2
                        + " text,"
                        + WatchConnectionCollectLogColumns.BLE_RSSI3
                        + " text"
                        + ");"
        );
    }

    /**
     * Database schema Version 5.
     */
    private static void addAutoConnectTimeWatchTable(final SQLiteDatabase aDB) {
        // In SQLite, a NOT NULL column can only be added with a non-null default, and existing
        // rows receive that default. Watches stored before this step therefore read back an auto
        // connect time of -1, the same default createPairedWatchTable declares.
        aDB.execSQL(
                "ALTER TABLE " + PairedWatch.TABLE_NAME + " add "
                        + PairedWatch.AUTO_CONNECT_TIME
                        + " integer not null default '-1';"
        );
    }

    /**
     * Database schema Version 6.
     */
    private static void addTransGoogleAnalyticsTimeWatchTable(
            final SQLiteDatabase aDB) {
        // Existing watch rows receive 0 for this time, matching the default in
        // createPairedWatchTable.
        aDB.execSQL(
                "ALTER TABLE " + PairedWatch.TABLE_NAME + " add "
                        + PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME
                        + " integer not null default '0';"
        );
    }

    /**
     * Database schema Version 7.
     */
    private static void addAutoConnectHistoryWatchTable(
            final SQLiteDatabase aDB) {
        // Nullable text with no default, so existing rows hold null. getPairedWatchInfoList turns
        // a null history into an empty array.
        aDB.execSQL(
                "ALTER TABLE " + PairedWatch.TABLE_NAME + " add "
                        + PairedWatch.AUTO_CONNECT_HISTORY
                        + " text;"
        );
    }

    /**
     * Database schema Version 7.
     */
    private static void addBatteryLogHistoryWatchTable(
            final SQLiteDatabase aDB) {
        // Existing rows hold null in this blob. getPairedWatchInfoList then leaves the latest
        // battery value and the history of that WatchInfo unset.
        aDB.execSQL(
                "ALTER TABLE " + PairedWatch.TABLE_NAME + " add "
                        + PairedWatch.BATTERY_LOG_HISTORY
                        + " blob;"
        );
    }

    /**
     * Database schema Version 8.
     */
    private static void addTimeDataWatchTable(
            final SQLiteDatabase aDB) {
        // Null for existing rows. It is read back as an empty time data map, because a null string
        // becomes an empty array before parsing.
        aDB.execSQL(
                "ALTER TABLE " + PairedWatch.TABLE_NAME + " add "
                        + PairedWatch.TIME_DATA
                        + " text;"
        );
    }

    /**
     * Database schema Version 16.
     */
    private static void addWatchIdForCollectLogWatchTable(
            final SQLiteDatabase aDB) {
        // Existing watches hold null here until insertOrUpdatePairedWatchInfo writes the value
        // taken from WatchInfo.
        aDB.execSQL(
                "ALTER TABLE " + PairedWatch.TABLE_NAME + " add "
                        + PairedWatch.WATCH_ID_FOR_COLLECT_LOG
                        + " text;"
        );
    }

    /**
     * Create table for Laptime.
     * Database schema Version 4.
     *
     * @param aDB Database.
     */
    private static void createLaptimeTable(final SQLiteDatabase aDB) {
        // No constraint makes DEVICE_TYPE plus TIME unique. The pair is kept unique only by the
        // lookup in insertLaptimeInfo, while updateLaptimeInfo and deleteLaptimeInfo use it as
        // their key. PHOTO_ID is a plain integer that refers to a Photo row, with no foreign key,
        // so the photo is removed separately in deleteLaptimeInfo.
        aDB.execSQL(
                "CREATE TABLE " + Laptime.TABLE_NAME + "("
                        + Laptime._ID + " INTEGER primary key autoincrement,"
                        + Laptime.DEVICE_TYPE + " text,"
                        + Laptime.TIME + " text not null,"
                        + Laptime.TITLE + " text,"
                        + Laptime.DATA + " blob not null,"
                        + Laptime.LENGTH + " integer not null,"
                        + Laptime.LENGTH_UNIT + " text,"
                        + Laptime.PHOTO_ID + " integer"
                        + ");"
        );
    }

    /**
     * Create table for Photo.
     * Database schema Version 4.
     *
     * @param aDB Database.
     */
    private static void createPhotoTable(final SQLiteDatabase aDB) {
        // Each Photo row holds raw image bytes, keyed by the autoincrement _ID that insertPhoto
        // returns to its caller.
        aDB.execSQL(
                "CREATE TABLE " + Photo.TABLE_NAME + "("
                        + Photo._ID + " INTEGER primary key autoincrement,"
                        + Photo.DATA + " blob not null"
                        + ");"
        );
    }

    /**
     * Database schema Version 10.
     */
    private static void addTzDataConnectionHistoryTable(
            final SQLiteDatabase aDB) {
        // SQLite's ALTER TABLE adds one column per statement, so the three time zone columns take
        // three calls. Existing rows get 0 for both offsets.
        aDB.execSQL(
                "ALTER TABLE " + ConnectionHistoryColumns.TABLE_NAME + " add "
                        + ConnectionHistoryColumns.TZ_OFFSET
                        + " integer not null default '0';"
        );
        aDB.execSQL(
                "ALTER TABLE " + ConnectionHistoryColumns.TABLE_NAME + " add "
                        + ConnectionHistoryColumns.DST_OFFSET
                        + " integer not null default '0';"
        );
        // Existing rows get the integer value of TzProvider.UNKNOWN, the same default the create
        // method declares. getConnectionHistoryList maps that value back through getTzProvider.
        aDB.execSQL(
                "ALTER TABLE " + ConnectionHistoryColumns.TABLE_NAME + " add "
                        + ConnectionHistoryColumns.TZ_PROVIDER
                        + " integer not null default '" + WatchInfo.TzProvider.UNKNOWN.getValue() + "';"
        );
    }

    /**
     * Database schema Version 12.
     */
    private static void addCacheLocDiffAccurateTimeCollectLogTable(final SQLiteDatabase aDB) {
        // NOT NULL with a default, so rows logged before this column existed read back the default
        // rather than null.
        aDB.execSQL(
                "ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add "
                        + AccurateTimeCollectLogColumns.CACHE_LOC_DIFF
                        + " text not null default '';"
        );
    }

    /**
     * Database schema Version 13.
     */
    private static void addCityNoAccurateTimeCollectLogTable(final SQLiteDatabase aDB) {
        // Rows logged before this column existed get city number 0.
        aDB.execSQL(
                "ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add "
                        + AccurateTimeCollectLogColumns.CITY_NO
                        + " integer not null default '0';"
        );
    }

    /**
     * Database schema Version 14.
     */
    private static void addSummerTimeAndBatteryCollectLogTable(final SQLiteDatabase aDB) {
        // Each of the three columns goes through addColumnSafety instead of a plain execSQL. The
        // step can therefore run on a table that already has some or all of them, either a table
        // created in full by createAccurateTimeCollectLogTable or one that already passed through
        // this method.
        addColumnSafety(aDB,
                AccurateTimeCollectLogColumns.TABLE_NAME, AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME,
                "ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add "
                        + AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME
                        + " integer not null default '-1';");

        addColumnSafety(aDB,
                AccurateTimeCollectLogColumns.TABLE_NAME, AccurateTimeCollectLogColumns.BATTERY_LEVEL,
                "ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add "
                        + AccurateTimeCollectLogColumns.BATTERY_LEVEL
                        + " integer not null default '-1';");
        addColumnSafety(aDB,
                AccurateTimeCollectLogColumns.TABLE_NAME, AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING,
                "ALTER TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + " add "
                        + AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING
                        + " integer not null default '-1';");
    }

    /**
     * カラムが存在しているかを取得する
     */
    private static boolean hasColumn(
            final SQLiteDatabase aDB,
            final String aTableName,
            final String aColumnName) {
        boolean ret;
        Cursor cur = null;
        try {
            // The limit of "1" keeps the query cheap. Only the result's column names matter, and
            // those are known even when the table has no rows, so an empty table still gives the
            // right answer. getColumnIndex returns -1 for a name the result does not contain.
            cur = aDB.query(aTableName, null, null, null, null, null, null, "1");
            // columnIndexが-1のときは、カラムが存在しない
            int colIndex = cur.getColumnIndex(aColumnName);
            ret = (0 <= colIndex);
        }
        finally {
            // The cursor can still be null if query itself threw, so close is guarded. The
            // exception then propagates to the caller.
            if (null != cur) {
                cur.close();
            }
        }

        // ログ
        Log.d(Log.Tag.FILE, "hasColumn(" + aTableName + ", " + aColumnName + ")=" + ret);

        // This result is what addColumnSafety uses to decide whether to run its ALTER statement.
        return ret;
    }

    /**
     * カラムが存在しない場合のみALTER TABLEを実行することで、例外発生を抑止する
     */
    private static void addColumnSafety(
            final SQLiteDatabase aDB,
            final String aTableName,
            final String aColumnName,
            final String aAlterTableSQL) {

        // カラムが存在しない場合のみ
        if (false == hasColumn(aDB, aTableName, aColumnName)) {
            // SQL実行（カラム追加）
            aDB.execSQL(aAlterTableSQL);
        }
    }

    /**
     * Save music list.
     *
     * @param aMusicList Music list.
     * @return Result.
     */
    public boolean saveMusicList(final List<SoundListInfo> aMusicList) {

        // The whole list goes into the log string through its toString.
        Log.d(Log.Tag.FILE, "saveMusicList musicList=" + aMusicList);

        SQLiteDatabase db = getWritableDatabase();
        // The delete and every insert run in one transaction. A failure part way therefore rolls
        // everything back and leaves the previous list in place instead of a partial one.
        db.beginTransaction();
        try {
            // Remove old music list.
            db.delete(MusicList.TABLE_NAME, null, null);

            // Insert new music list.
            SQLiteStatement stInsert = db.compileStatement(
                    "insert into " + MusicList.TABLE_NAME
                            + " values (?,?,?);"
            );

            // Ids are numbered from 1 on each save, so the _ID order that loadMusicList sorts by
            // is the order of aMusicList. The statement names no columns, so its three
            // placeholders follow the table's column order _ID, URI, TITLE, which is what the
            // MusicList INDEX constants encode. Example: three songs are stored with ids 1, 2 and
            // 3, whatever ids the old rows had.
            long index = 1;
            for (SoundListInfo item : aMusicList) {
                // The compiled statement is reused for each row, and all three positions are
                // rebound on each pass, so no value carries over between rows. bindString rejects
                // null, so a SoundListInfo with a null file name or title throws and the
                // transaction rolls back.
                stInsert.bindLong(MusicList.INDEX_ID, index++);
                stInsert.bindString(MusicList.INDEX_URI, item.getFileName());
                stInsert.bindString(MusicList.INDEX_TITLE, item.getTitle());
                stInsert.executeInsert();
            }

            // Without setTransactionSuccessful, the endTransaction call in the finally block would
            // roll back the delete and the inserts.
            db.setTransactionSuccessful();
            // The method only ever returns true. Failures surface as exceptions, after the finally
            // block has ended the transaction.
            return true;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Load music list.
     *
     * @param aMusicList Music list.
     */
    public void loadMusicList(final List<SoundListInfo> aMusicList) {

        SQLiteDatabase db = getReadableDatabase();

        // The caller's list is cleared before the query. If the table is empty it ends up empty,
        // not holding stale entries.
        aMusicList.clear();
        Cursor cur = null;
        try {
            cur = db.query(
                    MusicList.TABLE_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    MusicList._ID + " asc"
            );

            // Column positions are looked up once before the loop instead of once per row.
            int uriColumn = cur.getColumnIndex(MusicList.URI);
            int titleColumn = cur.getColumnIndex(MusicList.TITLE);

            // The config's default sound title is handed to every SoundListInfo; only the uri and
            // title are stored in the table.
            GshockplusConfig config = mApplication.getConfig();
            while (cur.moveToNext()) {
                String uri = cur.getString(uriColumn);
                String title = cur.getString(titleColumn);
                // The constructor takes the title before the uri, the reverse of the order in
                // which the columns were read.
                aMusicList.add(
                        new SoundListInfo(
                                title,
                                uri,
                                config.mDefaultSoundTitle
                        )
                );
            }
        }
        finally {
            if (null != cur) {
                cur.close();
            }
        }
    }

    /**
     * Get MailAccount description list.
     *
     * @return MailAccount list.
     */
    public List<MailAccountInfo> getMailAccountDescriptionList() {
        List<MailAccountInfo> ret = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // Only three columns are fetched, so the encrypted password is never read or decrypted
        // here. Every other field of each MailAccountInfo keeps whatever value the object starts
        // with.
        final String[] columns = {
                MailAccount.ADDRESS,
                MailAccount.DESCRIPTION,
                MailAccount.IS_ENABLED
        };
        final String orderby = BaseColumns._ID + " asc";

        Cursor cursor = db.query(
                MailAccount.TABLE_NAME,
                columns,
                null,
                null,
                null,
                null,
                orderby
        );
        try {
            int addressIndex = cursor.getColumnIndex(MailAccount.ADDRESS);
            int descriptionIndex =
                    cursor.getColumnIndex(MailAccount.DESCRIPTION);
            int isEnabledIndex = cursor.getColumnIndex(MailAccount.IS_ENABLED);

            while (cursor.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                info.setAddress(cursor.getString(addressIndex));
                info.setDescription(cursor.getString(descriptionIndex));
                // IS_ENABLED is written as 1 or 0, and any nonzero value reads back as enabled.
                info.setIsEnabled(cursor.getInt(isEnabledIndex) != 0);
                ret.add(info);
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Get MailAccount list.
     *
     * @return MailAccount list.
     */
    public List<MailAccountInfo> getMailAccountInfoList() {
        List<MailAccountInfo> ret = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // Ordered by _ID ascending, so accounts come back in insertion order.
        Cursor cursor = db.query(MailAccount.TABLE_NAME, null, null,
                null, null, null, BaseColumns._ID + " asc");
        try {
            int addressIndex = cursor.getColumnIndex(MailAccount.ADDRESS);
            int accountNameIndex = cursor.getColumnIndex(MailAccount.ACCOUNT_NAME);
            int accountPasswordIndex = cursor.getColumnIndex(MailAccount.ACCOUNT_PASSWORD);
            int descriptionIndex = cursor.getColumnIndex(MailAccount.DESCRIPTION);
            int serverNameIndex = cursor.getColumnIndex(MailAccount.SERVER_NAME);
            int useSslIndex = cursor.getColumnIndex(MailAccount.USE_SSL);
            int serverPortIndex = cursor.getColumnIndex(MailAccount.SERVER_PORT);
            int isImapIndex = cursor.getColumnIndex(MailAccount.IS_IMAP);
            int isEnabledIndex = cursor.getColumnIndex(MailAccount.IS_ENABLED);
            int newestDataIndex = cursor.getColumnIndex(MailAccount.NEWEST_DATA);

            while (cursor.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                info.setAddress(cursor.getString(addressIndex));
                info.setAccountName(cursor.getString(accountNameIndex));
                final byte[] data;
                // Decryption uses the application as its context. A row whose password cannot be
                // decrypted is logged and skipped with continue, so the returned list can hold
                // fewer accounts than the table.
                try {
                    data = GshockplusUtil.decrypt(
                            mApplication, cursor.getBlob(accountPasswordIndex)
                    );
                }
                catch (final GeneralSecurityException e) {
                    Log.w(Log.Tag.FILE, "failed to decrypt data.", e);
                    continue;
                }
                // GshockplusUtil.toString turns the decrypted bytes back into text, the reverse of
                // the getBytes call in insertOrUpdateMailAccountInfo.
                info.setAccountPassword(GshockplusUtil.toString(data));
                info.setDescription(cursor.getString(descriptionIndex));
                info.setServerName(cursor.getString(serverNameIndex));
                info.setUseSSL(cursor.getInt(useSslIndex) != 0);
                info.setServerPort(cursor.getInt(serverPortIndex));
                info.setIsImap(cursor.getInt(isImapIndex) != 0);
                info.setIsEnabled(cursor.getInt(isEnabledIndex) != 0);
                // NEWEST_DATA holds 0 for rows inserted without it, because of the column default.
                info.setNewestData(cursor.getLong(newestDataIndex));
                ret.add(info);
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Get MailAccount.
     *
     * @param aAddress Key. Address.
     * @return MailAccount.
     */
    public MailAccountInfo getMailAccountInfo(String aAddress) {
        MailAccountInfo ret = null;

        SQLiteDatabase db = getReadableDatabase();

        // The address is bound as an argument rather than pasted into the SQL, so quotes or other
        // characters in it are matched literally.
        final String where = MailAccount.ADDRESS + "=?";
        final String[] args = {
                aAddress
        };

        Cursor cursor = db.query(
                MailAccount.TABLE_NAME,
                null,
                where,
                args,
                null,
                null,
                null
        );
        try {
            // ADDRESS is unique, so at most one row can match. No match ends the method with null.
            if (!cursor.moveToFirst()) {
                return null;
            }

            ret = new MailAccountInfo();

            int addressIndex = cursor.getColumnIndex(MailAccount.ADDRESS);
            int accountNameIndex =
                    cursor.getColumnIndex(MailAccount.ACCOUNT_NAME);
            int accountPasswordIndex =
                    cursor.getColumnIndex(MailAccount.ACCOUNT_PASSWORD);
            int descriptionIndex =
                    cursor.getColumnIndex(MailAccount.DESCRIPTION);
            int serverNameIndex =
                    cursor.getColumnIndex(MailAccount.SERVER_NAME);
            int useSslIndex = cursor.getColumnIndex(MailAccount.USE_SSL);
            int serverPortIndex =
                    cursor.getColumnIndex(MailAccount.SERVER_PORT);
            int isImapIndex = cursor.getColumnIndex(MailAccount.IS_IMAP);
            int isEnabledIndex = cursor.getColumnIndex(MailAccount.IS_ENABLED);
            int newestDataIndex = cursor.getColumnIndex(MailAccount.NEWEST_DATA);

            ret.setAddress(cursor.getString(addressIndex));
            ret.setAccountName(cursor.getString(accountNameIndex));
            final byte[] data;
            try {
                data = GshockplusUtil.decrypt(
                        mApplication,
                        cursor.getBlob(accountPasswordIndex)
                );
            }
            catch (final GeneralSecurityException e) {
                Log.w(Log.Tag.FILE, "failed to decrypt data.", e);
                // A decryption failure also returns null, the same result as an unknown address.
                return null;
            }
            ret.setAccountPassword(GshockplusUtil.toString(data));
            ret.setDescription(cursor.getString(descriptionIndex));
            ret.setServerName(cursor.getString(serverNameIndex));
            ret.setUseSSL(cursor.getInt(useSslIndex) != 0);
            ret.setServerPort(cursor.getInt(serverPortIndex));
            ret.setIsImap(cursor.getInt(isImapIndex) != 0);
            ret.setIsEnabled(cursor.getInt(isEnabledIndex) != 0);
            ret.setNewestData(cursor.getLong(newestDataIndex));
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Insert or update mail account.
     *
     * @param aInfo Mail account.
     * @see SQLiteDatabase#update(String, ContentValues, String, String[])
     * @see SQLiteDatabase#insert(String, String, android.content.ContentValues)
     */
    public void insertOrUpdateMailAccountInfo(final MailAccountInfo aInfo) {

        Log.d(Log.Tag.FILE,
                "insertOrUpdateMailAccountInfo address=" + aInfo.getAddress()
        );

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        try {
            // Everything is put into cv before any write. If the encryption below throws, the
            // method logs it and returns without touching the table.
            cv.put(MailAccount.ADDRESS, aInfo.getAddress());
            cv.put(MailAccount.ACCOUNT_NAME, aInfo.getAccountName());
            final byte[] data =
                    GshockplusUtil.getBytes(aInfo.getAccountPassword());
            // The password text is turned into bytes and encrypted before it is stored, so the
            // blob column holds only the encrypted form. getMailAccountInfoList and
            // getMailAccountInfo reverse both steps.
            cv.put(
                    MailAccount.ACCOUNT_PASSWORD,
                    GshockplusUtil.encrypt(mApplication, data)
            );
            cv.put(MailAccount.DESCRIPTION, aInfo.getDescription());
            cv.put(MailAccount.SERVER_NAME, aInfo.getServerName());
            cv.put(MailAccount.USE_SSL, aInfo.getUseSSL() ? 1 : 0);
            cv.put(MailAccount.SERVER_PORT, aInfo.getServerPort());
            cv.put(MailAccount.IS_IMAP, aInfo.isImap() ? 1 : 0);
            cv.put(MailAccount.IS_ENABLED, aInfo.isEnabled() ? 1 : 0);
            final long newestData = aInfo.getNewestData();
            // A value of -1 means leave NEWEST_DATA out of the write. On the update path the
            // stored value is kept; on the insert path the column default 0 applies. Example: an
            // existing account saved with -1 keeps its earlier value, while 1500 replaces it with
            // 1500.
            if (newestData != -1) {
                cv.put(MailAccount.NEWEST_DATA, newestData);
            }
        }
        catch (final GeneralSecurityException e) {
            Log.w(Log.Tag.FILE, "failed to encrypt data.", e);
            return;
        }

        final String where = MailAccount.ADDRESS + "=?";
        final String[] args = { aInfo.getAddress() };
        // Update first, keyed by address; only when no row matched is a new row inserted. The two
        // calls run without a transaction around them.
        int num = db.update(MailAccount.TABLE_NAME, cv, where, args);
        if (num == 0) {
            db.insert(MailAccount.TABLE_NAME, null, cv);
        }
    }

    /**
     * Delete mail account.
     *
     * @param aAddress Key. Address.
     */
    public void deleteMailAccount(final String aAddress) {

        Log.d(Log.Tag.FILE,
                "deleteMailAccount aAddress=" + aAddress
        );

        SQLiteDatabase db = getWritableDatabase();

        final String where = MailAccount.ADDRESS + "=?";
        final String[] args = { aAddress };
        // Deletes the row with that address. An unknown address deletes nothing and is not
        // reported back.
        db.delete(MailAccount.TABLE_NAME, where, args);
    }

    /**
     * Update "IS_ENABLED" value of account.
     *
     * @param aAddress Key. Address.
     * @param aIsEnabled "IS_ENABLED" value of account.
     */
    public void updateIsEnabledMailAccount(
            String aAddress,
            boolean aIsEnabled
    ) {
        Log.d(Log.Tag.FILE,
                "updateIsEnabledMailAccount address=" + aAddress
                        + ", isEnabled=" + aIsEnabled
        );

        SQLiteDatabase db = getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(MailAccount.IS_ENABLED, aIsEnabled ? 1 : 0);

        final String where = MailAccount.ADDRESS + "=?";
        final String[] args = { aAddress };

        // Only IS_ENABLED changes. The encrypted password and every other column stay as stored,
        // and an unknown address changes nothing.
        db.update(MailAccount.TABLE_NAME, cv, where, args);
    }

    /**
     * Update "NEWEST_DATA" value of account.
     *
     * @param aAddress Key. Address.
     * @param aNewestData "NEWEST_DATA" value of account.
     */
    public void updateNewestDataMailAccount(
            String aAddress,
            long aNewestData
    ) {
        Log.d(Log.Tag.FILE,
                "updateNewestDataMailAccount address=" + aAddress
                        + ", newest-data=" + aNewestData
        );

        SQLiteDatabase db = getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(MailAccount.NEWEST_DATA, aNewestData);

        final String where = MailAccount.ADDRESS + "=?";
        final String[] args = { aAddress };

        // Only NEWEST_DATA is written, for the row with that address. Unlike
        // insertOrUpdateMailAccountInfo, -1 gets no special treatment here and is stored as given.
        db.update(MailAccount.TABLE_NAME, cv, where, args);
    }

    /**
     * SNSアカウント変更通知Observer登録
     *
     * @param aObserver SnsAccountObserver
     */
    public void registerSnsContentObserver(SnsAccountObserver aObserver) {
        // Nothing prevents duplicates. An observer registered twice is called twice for each
        // matching change.
        mSnsAccountObservers.add(aObserver);
    }

    /**
     * SNSアカウント変更通知Observer解除
     *
     * @param aObserver SnsAccountObserver
     */
    public void unregisterSnsContentObserver(SnsAccountObserver aObserver) {
        // ArrayList.remove drops only the first equal entry, so an observer registered twice stays
        // registered once.
        mSnsAccountObservers.remove(aObserver);
    }

    /**
     * アカウント変更通知。
     */
    private void notifyAccountChanged(String aTableName) {
        // Iterates a snapshot, so an observer that registers or unregisters inside
        // onAccountChanged does not disturb this loop. Changes made that way take effect from the
        // next notification.
        List<SnsAccountObserver> observers = new ArrayList<>(mSnsAccountObservers);
        for (int i = 0; i < observers.size(); ++i) {
            SnsAccountObserver observer = observers.get(i);
            // Only observers whose getTableName equals the changed table are called. Example: a
            // change to the TwitterAccount table skips observers that return the FacebookAccount
            // table name.
            if (aTableName.equals(observer.getTableName())) {
                observer.onAccountChanged();
            }
        }
    }

    /**
     * Returns every TwitterAccount row, tokens included, in the order the query returns them,
     * since no order is given. An empty table gives an empty list.
     */
    public List<TwitterAccountInfo> getTwitterAccountInfos() {
        final List<TwitterAccountInfo> accountInfos =
                new ArrayList<TwitterAccountInfo>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TwitterAccount.TABLE_NAME, null, null,
                null, null, null, null);

        if (cursor != null) {
            try {
                int accountIdIndex = cursor.getColumnIndex(TwitterAccount.USER_ID);
                int accountNameIndex = cursor.getColumnIndex(TwitterAccount.USER_NAME);
                int accessTokenIndex = cursor.getColumnIndex(TwitterAccount.ACCESS_TOKEN);
                int accessTokenSecretIndex = cursor.getColumnIndex(TwitterAccount.ACCESS_TOKEN_SECRET);

                while (cursor.moveToNext()) {
                    TwitterAccountInfo item = new TwitterAccountInfo();
                    // USER_ID is an integer column and is read as a long, matching the bindLong
                    // used when the row was added.
                    item.setUserId(cursor.getLong(accountIdIndex));
                    item.setUserName(cursor.getString(accountNameIndex));
                    item.setAccessToken(cursor.getString(accessTokenIndex));
                    item.setAccessTokenSecret(cursor.getString(accessTokenSecretIndex));
                    accountInfos.add(item);
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return accountInfos;
    }

    /**
     * Fetches only the user name column, so the other columns are never read. An empty table gives
     * an empty list.
     */
    public List<String> getTwitterAccountNames() {

        final List<String> accountNames = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();
        final String[] columns = { TwitterAccount.USER_NAME };
        Cursor cursor =
                db.query(TwitterAccount.TABLE_NAME, columns, null, null, null,
                        null, null);

        if (cursor != null) {
            try {
                int accountNameIndex =
                        cursor.getColumnIndex(TwitterAccount.USER_NAME);

                while (cursor.moveToNext()) {
                    String name = cursor.getString(accountNameIndex);
                    accountNames.add(name);
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return accountNames;
    }

    /**
     * Looks up one user by numeric id. Because the id is a long, appending it to the selection
     * yields a plain number literal. Only USER_ID and USER_NAME are fetched, so the tokens of the
     * returned info stay unset; no match returns null.
     */
    public TwitterAccountInfo getTwitterAccountInfo(long aUserId) {

        SQLiteDatabase db = getReadableDatabase();
        final String[] columns = {
                TwitterAccount.USER_ID, TwitterAccount.USER_NAME };
        final String selection = TwitterAccount.USER_ID + "=" + aUserId;
        Cursor cursor =
                db.query(TwitterAccount.TABLE_NAME, columns, selection, null,
                        null, null, null);

        TwitterAccountInfo info = null;
        if (cursor != null) {
            try {
                int accountNameIndex =
                        cursor.getColumnIndex(TwitterAccount.USER_NAME);
                int accountIdIndex =
                        cursor.getColumnIndex(TwitterAccount.USER_ID);

                if (cursor.moveToFirst()) {
                    info = new TwitterAccountInfo();
                    info.setUserName(cursor.getString(accountNameIndex));
                    info.setUserId(cursor.getLong(accountIdIndex));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return info;
    }

    /**
     * Adds one TwitterAccount row through a compiled statement. The four bind positions follow the
     * column list written in the statement, which is the order the TwitterAccount INDEX constants
     * give.
     */
    public boolean addTwitterAccount(TwitterAccountInfo aNewTwitteAccount) {

        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stInsert = db.compileStatement(
                "insert into " + TwitterAccount.TABLE_NAME
                        + " (" + TwitterAccount.USER_ID
                        + ", " + TwitterAccount.USER_NAME
                        + ", " + TwitterAccount.ACCESS_TOKEN
                        + ", " + TwitterAccount.ACCESS_TOKEN_SECRET
                        + ") values (?,?,?,?);");

        stInsert.bindLong(TwitterAccount.INDEX_USER_ID, aNewTwitteAccount.getUserId());
        stInsert.bindString(TwitterAccount.INDEX_USER_NAME, aNewTwitteAccount.getUserName());
        stInsert.bindString(TwitterAccount.INDEX_ACCESS_TOKEN, aNewTwitteAccount.getAccessToken());
        stInsert.bindString(TwitterAccount.INDEX_ACCESS_TOKEN_SECRET, aNewTwitteAccount.getAccessTokenSecret());

        // The result stays -1 when executeInsert throws, so a false return means the row was not
        // added, for example because the user id already exists.
        long ret = -1;
        try {
            ret = stInsert.executeInsert();
            // Observers are notified only after a successful insert. A duplicate user id throws
            // before this line, so no notification goes out.
            notifyAccountChanged(TwitterAccount.TABLE_NAME);
        }
        catch (SQLiteConstraintException e) {
            // 重複
            Log.w(Log.Tag.FILE, "#addTwitterAccount " + e.toString());
        }
        return (ret != -1);
    }

    /**
     * Changes only the user name of the row whose USER_ID equals the number. The id is again
     * appended as a numeric literal rather than bound.
     */
    public boolean updateTwitterAccountName(long aUserId, String aUserName) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(TwitterAccount.USER_NAME, aUserName);

        final String where = TwitterAccount.USER_ID + "=" + aUserId;
        int num = db.update(TwitterAccount.TABLE_NAME, cv, where, null);
        if (num == -1) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns every FacebookAccount row with its token and expiry time, in query order. An empty
     * table gives an empty list.
     */
    public List<FacebookAccountInfo> getFacebookAccountInfos() {
        final List<FacebookAccountInfo> accountInfos =
                new ArrayList<FacebookAccountInfo>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(FacebookAccount.TABLE_NAME, null, null,
                null, null, null, null);

        if (cursor != null) {
            try {
                int accountIdIndex = cursor.getColumnIndex(FacebookAccount.USER_ID);
                int accountNameIndex = cursor.getColumnIndex(FacebookAccount.USER_NAME);
                int accessTokenIndex = cursor.getColumnIndex(FacebookAccount.ACCESS_TOKEN);
                int expireTimeIndex = cursor.getColumnIndex(FacebookAccount.EXPIRE_TIME);

                while (cursor.moveToNext()) {
                    FacebookAccountInfo item = new FacebookAccountInfo();
                    item.setUserId(cursor.getString(accountIdIndex));
                    item.setUserName(cursor.getString(accountNameIndex));
                    item.setAccessToken(cursor.getString(accessTokenIndex));
                    // EXPIRE_TIME is an integer column read as a long, matching the bindLong in
                    // addFacebookAccount.
                    item.setExpireTime(cursor.getLong(expireTimeIndex));
                    accountInfos.add(item);
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return accountInfos;
    }

    /**
     * Fetches only the user name column, in query order. An empty table gives an empty list.
     */
    public List<String> getFacebookAccountNames() {

        final List<String> accountNames = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();
        final String[] columns = { FacebookAccount.USER_NAME };
        Cursor cursor =
                db.query(FacebookAccount.TABLE_NAME, columns, null, null, null,
                        null, null);

        if (cursor != null) {
            try {
                int accountNameIndex =
                        cursor.getColumnIndex(FacebookAccount.USER_NAME);

                while (cursor.moveToNext()) {
                    String name = cursor.getString(accountNameIndex);
                    accountNames.add(name);
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return accountNames;
    }

    /**
     * Unlike the TwitterAccount lookup, the id here is text and is passed as a bound argument.
     * Only the user id and name are fetched, so the token and expiry stay unset; no match returns
     * null.
     */
    public FacebookAccountInfo getFacebookAccountInfo(String aUid) {

        SQLiteDatabase db = getReadableDatabase();
        final String[] columns = {
                FacebookAccount.USER_ID, FacebookAccount.USER_NAME };
        final String selection = FacebookAccount.USER_ID + "=?";
        final String[] args = { aUid };
        Cursor cursor =
                db.query(FacebookAccount.TABLE_NAME, columns, selection, args,
                        null, null, null);

        FacebookAccountInfo info = null;
        if (cursor != null) {
            try {
                int accountNameIndex =
                        cursor.getColumnIndex(FacebookAccount.USER_NAME);
                int accountIdIndex =
                        cursor.getColumnIndex(FacebookAccount.USER_ID);

                if (cursor.moveToFirst()) {
                    info = new FacebookAccountInfo();
                    info.setUserName(cursor.getString(accountNameIndex));
                    info.setUserId(cursor.getString(accountIdIndex));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return info;
    }

    /**
     * Adds one FacebookAccount row. The bind positions match the written column list and the
     * FacebookAccount INDEX constants, and the unique USER_ID turns a repeat insert into a
     * SQLiteConstraintException.
     */
    public boolean addFacebookAccount(FacebookAccountInfo aNewFacebookAccount) {

        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stInsert = db.compileStatement(
                "insert into " + FacebookAccount.TABLE_NAME
                        + " (" + FacebookAccount.USER_ID
                        + ", " + FacebookAccount.USER_NAME
                        + ", " + FacebookAccount.ACCESS_TOKEN
                        + ", " + FacebookAccount.EXPIRE_TIME
                        + ") values (?,?,?,?);");

        stInsert.bindString(FacebookAccount.INDEX_USER_ID,
                aNewFacebookAccount.getUserId());
        stInsert.bindString(FacebookAccount.INDEX_USER_NAME,
                aNewFacebookAccount.getUserName());
        stInsert.bindString(FacebookAccount.INDEX_ACCESS_TOKEN,
                aNewFacebookAccount.getAccessToken());
        stInsert.bindLong(FacebookAccount.INDEX_EXPIRE_TIME,
                aNewFacebookAccount.getExpireTime());

        long ret = -1;
        try {
            ret = stInsert.executeInsert();
            notifyAccountChanged(FacebookAccount.TABLE_NAME);
        }
        catch (SQLiteConstraintException e) {
            // 重複
            Log.w(Log.Tag.FILE, "#addFacebookAccount " + e.toString());
        }
        // false means executeInsert threw a constraint error, and in that case no observer was
        // notified.
        return (ret != -1);
    }

    /**
     * Changes only the user name of the row whose text USER_ID matches the bound argument.
     */
    public boolean updateFacebookAccountName(String aUid, String aUserName) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FacebookAccount.USER_NAME, aUserName);

        final String where = FacebookAccount.USER_ID + "=?";
        final String[] args = { aUid };
        int num =
                db.update(FacebookAccount.TABLE_NAME, cv, where, args);
        if (num == -1) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * snsアカウントを削除する
     *
     * @param aTableName xxxAccountクラスのTABLE_NAME
     * @param aUserName  削除するアカウント名
     */
    public void deleteSnsAccount(String aTableName, String aUserName) {
        SQLiteDatabase db = getWritableDatabase();

        // USER_NAME comes from SnsAccountBaseColumns, which both SNS account classes extend, so
        // the same where clause works for whichever table name is passed.
        final String where = SnsAccountBaseColumns.USER_NAME + "=?";
        final String[] args = {aUserName};
        db.delete(aTableName, where, args);

        // Observers for that table are notified after the delete, even when no row matched the
        // name.
        notifyAccountChanged(aTableName);
    }

    /**
     * Get AppControl list.
     *
     * @return AppControl list.
     * @see AppControlInfo
     */
    public List<AppControlInfo> getAppControlInfoList() {
        List<AppControlInfo> ret = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // Sorted by REGISTED_TIME, so apps come back in the order they were first inserted. Later
        // updates through insertOrUpdateAppControlInfo never rewrite that column, so they do not
        // move an app.
        Cursor cursor = db.query(AppControl.TABLE_NAME, null, null,
                null, null, null, AppControl.REGISTED_TIME + " asc");
        try {
            int packageNameIndex =
                    cursor.getColumnIndex(AppControl.PACKAGE_NAME);
            int appNameIndex = cursor.getColumnIndex(AppControl.APP_NAME);
            int ownerIndex = cursor.getColumnIndex(AppControl.OWNER);

            while (cursor.moveToNext()) {
                AppControlInfo info = new AppControlInfo();
                info.setPackageName(cursor.getString(packageNameIndex));
                info.setAppName(cursor.getString(appNameIndex));
                // OWNER is stored and returned as a plain integer, with no mapping.
                info.setOwner(cursor.getInt(ownerIndex));
                ret.add(info);
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Get AppControl.
     *
     * @param aAppName Key. App name.
     * @return AppControl.
     * @see AppControl
     * @see AppControlInfo
     */
    public AppControlInfo getAppControlInfo(String aAppName) {
        AppControlInfo ret = null;

        SQLiteDatabase db = getReadableDatabase();

        final String where = AppControl.APP_NAME + "=?";
        final String[] args = {
                aAppName
        };

        Cursor cursor = db.query(
                AppControl.TABLE_NAME,
                null,
                where,
                args,
                null,
                null,
                null
        );
        try {
            // Only the first returned row is read, and no match returns null.
            // insertOrUpdateAppControlInfo relies on this to decide whether an app name is already
            // stored.
            if (cursor.moveToFirst()) {
                int packageNameIndex =
                        cursor.getColumnIndex(AppControl.PACKAGE_NAME);
                int appNameIndex = cursor.getColumnIndex(AppControl.APP_NAME);
                int ownerIndex = cursor.getColumnIndex(AppControl.OWNER);

                ret = new AppControlInfo();
                ret.setPackageName(cursor.getString(packageNameIndex));
                ret.setAppName(cursor.getString(appNameIndex));
                ret.setOwner(cursor.getInt(ownerIndex));
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Insert or update app control.
     *
     * @param aInfo AppControl info.
     * @return Result.
     * @see AppControlInfo
     * @see SQLiteDatabase#update(String, ContentValues, String, String[])
     * @see SQLiteDatabase#insert(String, String, android.content.ContentValues)
     */
    public boolean insertOrUpdateAppControlInfo(final AppControlInfo aInfo) {

        Log.d(Log.Tag.FILE,
                "insertOrUpdateAppControlInfo appName=" + aInfo.getAppName()
        );

        String packageName = aInfo.getPackageName();
        String appName = aInfo.getAppName();
        int owner = aInfo.getOwner();

        // 対象アプリが存在するか
        AppControlInfo beforeInfo = getAppControlInfo(appName);
        // Examples for an app already stored with package P. A null package returns true with no
        // write. Package Q returns false with no write. Package P updates the row, for instance to
        // a new owner. If the stored package is null, any given package passes the check and
        // overwrites it.
        if (beforeInfo != null) {
            if (packageName == null) {
                // パッケージ名の指定がない場合は、登録済みでも成功とする
                return true;
            }
            String beforePackageName = beforeInfo.getPackageName();
            // 登録済みのパッケージ名と一致しなければ登録を失敗とする
            if (beforePackageName != null && (beforePackageName.equals(packageName) == false)) {
                return false;
            }
        }

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(AppControl.PACKAGE_NAME, packageName);
        cv.put(AppControl.APP_NAME, appName);
        cv.put(AppControl.OWNER, owner);

        final String where = AppControl.APP_NAME + "=?";
        final String[] args = { appName };
        // Update keyed by app name. REGISTED_TIME is not in cv at this point, so an update keeps
        // the original registration time.
        int num = db.update(AppControl.TABLE_NAME, cv, where, args);
        if (num == 0) {
            // REGISTED_TIME is added to cv only on the insert path, so each app name gets it once,
            // taken from TimeCorrectInfo's clock.
            cv.put(AppControl.REGISTED_TIME, TimeCorrectInfo.getInstance().currentTimeMillis());
            db.insert(AppControl.TABLE_NAME, null, cv);
        }

        return true;
    }

    /**
     * Delete app control.
     *
     * @param aAppName Key. App name.
     * @see AppControl
     */
    public void deleteAppControl(final String aAppName) {

        Log.d(Log.Tag.FILE,
                "deleteAppControl appName=" + aAppName
        );

        SQLiteDatabase db = getWritableDatabase();

        final String where = AppControl.APP_NAME + "=?";
        final String[] args = { aAppName };
        // Deletes every row with that app name; an unknown name deletes nothing.
        db.delete(AppControl.TABLE_NAME, where, args);
    }

    /**
     * Get WatchInfo list.
     *
     * @return WatchInfo list.
     * @see WatchInfo
     */
    public List<WatchInfo> getPairedWatchInfoList() {
        List<WatchInfo> ret = new ArrayList<>();

        // Without a Bluetooth adapter no BluetoothDevice can be built for a row, so the method
        // returns an empty list without querying at all.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == adapter) {
            return ret;
        }

        // No order clause, so watches come back in whatever order the query yields.
        Cursor cursor = getReadableDatabase().query(
                PairedWatch.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null
        );
        try {
            int idIndex = cursor.getColumnIndex(PairedWatch._ID);
            int deviceAddressIndex =
                    cursor.getColumnIndex(PairedWatch.DEVICE_ADDRESS);
            int deviceNameIndex =
                    cursor.getColumnIndex(PairedWatch.DEVICE_NAME);
            int nameIndex = cursor.getColumnIndex(PairedWatch.NAME);
            int watchIdForCollectLogIndex = cursor.getColumnIndex(PairedWatch.WATCH_ID_FOR_COLLECT_LOG);
            int connectedTimeIndex =
                    cursor.getColumnIndex(PairedWatch.CONNECTED_TIME);
            int button1Index =
                    cursor.getColumnIndex(PairedWatch.BUTTON_1_FUNCTION);
            int button2Index =
                    cursor.getColumnIndex(PairedWatch.BUTTON_2_FUNCTION);
            int button3Index =
                    cursor.getColumnIndex(PairedWatch.BUTTON_3_FUNCTION);
            int button4Index =
                    cursor.getColumnIndex(PairedWatch.BUTTON_4_FUNCTION);
            int button5Index =
                    cursor.getColumnIndex(PairedWatch.BUTTON_5_FUNCTION);
            int wtCityListIndex =
                    cursor.getColumnIndex(PairedWatch.WT_CITY_LIST);
            int wtExtraCityIndex =
                    cursor.getColumnIndex(PairedWatch.WT_EXTRA_CITY);
            // Database schema Version 5. ADD "auto_connect_time".
            int autoConnectTimeIndex =
                    cursor.getColumnIndex(PairedWatch.AUTO_CONNECT_TIME);
            // Database schema Version 7. ADD "auto_connect_history".
            int autoConnectHistoryIndex =
                    cursor.getColumnIndex(PairedWatch.AUTO_CONNECT_HISTORY);
            // Database schema Version 6. ADD "trans_google_analytics_time".
            int transGoogleAnalyticsTimeIndex = cursor
                    .getColumnIndex(PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME);
            // Database schema Version 7. ADD "battery_log_history".
            int batteryLogHistoryIndex =
                    cursor.getColumnIndex(PairedWatch.BATTERY_LOG_HISTORY);
            // Database schema Version 8. ADD "time_data".
            int timeDataIndex =
                    cursor.getColumnIndex(PairedWatch.TIME_DATA);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String deviceAddress = cursor.getString(deviceAddressIndex);
                String deviceName = cursor.getString(deviceNameIndex);
                String name = cursor.getString(nameIndex);
                String watchIdForCollectLog = cursor.getString(watchIdForCollectLogIndex);
                long connectedTime = cursor.getLong(connectedTimeIndex);
                int button1 = cursor.getInt(button1Index);
                int button2 = cursor.getInt(button2Index);
                int button3 = cursor.getInt(button3Index);
                int button4 = cursor.getInt(button4Index);
                int button5 = cursor.getInt(button5Index);
                String wtCityListStr = cursor.getString(wtCityListIndex);
                String[] wtCityListArray;
                // Lists are stored as one string joined with LIST_SEPARATOR. Null, as in rows from
                // before a column existed, becomes an empty array. TextUtils.split also returns an
                // empty array for an empty string, so an empty list written by
                // insertOrUpdatePairedWatchInfo reads back empty.
                if (wtCityListStr == null) {
                    wtCityListArray = new String[0];
                }
                else {
                    wtCityListArray = TextUtils.split(
                            wtCityListStr,
                            PairedWatch.LIST_SEPARATOR);
                }
                String wtExtraCity = cursor.getString(wtExtraCityIndex);
                // Rows that went through the version 5 upgrade step hold -1 here, the column
                // default.
                int autoConnectTime = cursor.getInt(autoConnectTimeIndex);
                String autoConnectHistoryStr = cursor.getString(autoConnectHistoryIndex);
                String[] autoConnectHistoryArray;
                if (autoConnectHistoryStr == null) {
                    autoConnectHistoryArray = new String[0];
                }
                else {
                    autoConnectHistoryArray = TextUtils.split(
                            autoConnectHistoryStr,
                            PairedWatch.LIST_SEPARATOR);
                }
                long transGoogleAnalyticsTime =
                        cursor.getLong(transGoogleAnalyticsTimeIndex);
                // The blob is split into its latest value and its history further down.
                byte[] batteryLogHistoryData = cursor.getBlob(batteryLogHistoryIndex);

                String timeDataListStr = cursor.getString(timeDataIndex);
                String[] timeDataArray;
                if (timeDataListStr == null) {
                    timeDataArray = new String[0];
                }
                else {
                    timeDataArray = TextUtils.split(
                            timeDataListStr,
                            PairedWatch.LIST_SEPARATOR);
                }

                // The stored address is the only link to the device. A row whose device comes back
                // null is logged and left out of the result.
                BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
                if (device == null) {
                    Log.w(Log.Tag.OTHER, "device is null. address=" + deviceAddress);
                    continue;
                }
                WatchInfo watchInfo = new WatchInfo(device);

                watchInfo.setId(id);
                watchInfo.setDeviceName(deviceName);
                watchInfo.setName(name);
                watchInfo.setWatchIdForCollectLog(watchIdForCollectLog);
                watchInfo.setConnectedTime(connectedTime);
                // Each button column stores the integer from ButtonFunction.getValue, and
                // getButtonFunction maps it back. The same mapping repeats for all five buttons.
                watchInfo.setButtonFunction(
                        WatchInfo.Button.BUTTON1,
                        WatchInfo.ButtonFunction.getButtonFunction(button1)
                );
                watchInfo.setButtonFunction(
                        WatchInfo.Button.BUTTON2,
                        WatchInfo.ButtonFunction.getButtonFunction(button2)
                );
                watchInfo.setButtonFunction(
                        WatchInfo.Button.BUTTON3,
                        WatchInfo.ButtonFunction.getButtonFunction(button3)
                );
                watchInfo.setButtonFunction(
                        WatchInfo.Button.BUTTON4,
                        WatchInfo.ButtonFunction.getButtonFunction(button4)
                );
                watchInfo.setButtonFunction(
                        WatchInfo.Button.BUTTON5,
                        WatchInfo.ButtonFunction.getButtonFunction(button5)
                );
                List<String> wtCityList = new ArrayList<>();
                int wtCityListLength = wtCityListArray.length;
                for (int i = 0; i < wtCityListLength; i++) {
                    String wtCity = wtCityListArray[i];
                    // A trailing WT_CITY_LIST_FAVORITE_SUFFIX marks a favorite city. The suffix is
                    // stripped before the city is added to the list, and the bare name is flagged
                    // as a favorite. Example: the stored string "A*;B" gives the list [A, B] with
                    // A flagged.
                    if (wtCity.endsWith(PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX)) {
                        wtCity = wtCity.substring(0, wtCity.length()
                                - PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX.length());
                        watchInfo.setFavoriteWTCity(wtCity, true);
                    }
                    wtCityList.add(wtCity);
                }
                watchInfo.setWTCityList(wtCityList);
                watchInfo.setWTExtraCity(wtExtraCity);
                watchInfo.setAutoConnectTime(autoConnectTime);
                // The history is passed as the fixed-size list view that Arrays.asList returns
                // over the split array.
                watchInfo.setAutoConnectHistory(
                        Arrays.asList(autoConnectHistoryArray));
                watchInfo.setTransGoogleAnalyticsTime(
                        transGoogleAnalyticsTime);
                // Byte 0 of the blob is the latest battery value and the remaining bytes are the
                // history, the layout insertOrUpdatePairedWatchInfo writes. Example: bytes {5, 3,
                // 4} give latest 5 and history {3, 4}. A one-byte blob sets only the latest value,
                // and a null or empty blob sets neither.
                if (batteryLogHistoryData != null && 0 < batteryLogHistoryData.length) {
                    watchInfo.setBatteryLogLatest(batteryLogHistoryData[0]);
                    if (1 < batteryLogHistoryData.length) {
                        watchInfo.setBatteryLogHistory(Arrays.copyOfRange(
                                batteryLogHistoryData,
                                1,
                                batteryLogHistoryData.length
                        ));
                    }
                }
                // Each time data entry has the form key KEY_VALUE_SEPARATOR value. Entries that do
                // not split into exactly two parts are dropped, and parts that fail to parse as
                // numbers are logged and dropped. Example: "12/3400;7/100" yields key 12 with 3400
                // and key 7 with 100.
                SparseLongArray timeData = new SparseLongArray();
                for (String datum : timeDataArray) {
                    String[] array = TextUtils.split(
                            datum,
                            PairedWatch.KEY_VALUE_SEPARATOR);
                    if (array.length == 2) {
                        try {
                            timeData.put(Integer.valueOf(array[0]),
                                    Long.valueOf(array[1]));
                        }
                        catch (NumberFormatException e) {
                            Log.w(Log.Tag.FILE, "catch:", e);
                        }
                    }
                }
                watchInfo.setTimeData(timeData);
                ret.add(watchInfo);
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Insert or update paired watch.
     *
     * @param aInfo WatchInfo.
     * @return Result.
     * @see WatchInfo
     * @see SQLiteDatabase#update(java.lang.String, ContentValues, java.lang.String, java.lang.String[])
     * @see SQLiteDatabase#insert(java.lang.String, java.lang.String, ContentValues)
     */
    public boolean insertOrUpdatePairedWatchInfo(final WatchInfo aInfo) {

        // The Bluetooth device address is the row key. The device name is checked later because it
        // decides whether a new row may be inserted.
        String deviceAddress = aInfo.getDevice().getAddress();
        String deviceName = aInfo.getDeviceName();

        Log.d(Log.Tag.FILE,
                "insertOrUpdatePairedWatchInfo deviceAddress=" + deviceAddress
        );

        // A null address returns false before any write, since no row could be matched or keyed by
        // it.
        if (deviceAddress == null) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(PairedWatch.DEVICE_ADDRESS, deviceAddress);
        // An empty or null device name is left out of cv. An update then keeps the stored name,
        // and the insert path below is skipped, because DEVICE_NAME is NOT NULL.
        if (!TextUtils.isEmpty(deviceName)) {
            cv.put(PairedWatch.DEVICE_NAME, deviceName);
        }
        cv.put(PairedWatch.NAME, aInfo.getName());
        cv.put(PairedWatch.WATCH_ID_FOR_COLLECT_LOG, aInfo.getWatchIdForCollectLog());
        cv.put(PairedWatch.CONNECTED_TIME, aInfo.getConnectedTime());
        cv.put(
                PairedWatch.BUTTON_1_FUNCTION,
                aInfo.getButtonFunction(WatchInfo.Button.BUTTON1).getValue()
        );
        cv.put(
                PairedWatch.BUTTON_2_FUNCTION,
                aInfo.getButtonFunction(WatchInfo.Button.BUTTON2).getValue()
        );
        cv.put(
                PairedWatch.BUTTON_3_FUNCTION,
                aInfo.getButtonFunction(WatchInfo.Button.BUTTON3).getValue()
        );
        cv.put(
                PairedWatch.BUTTON_4_FUNCTION,
                aInfo.getButtonFunction(WatchInfo.Button.BUTTON4).getValue()
        );
        cv.put(
                PairedWatch.BUTTON_5_FUNCTION,
                aInfo.getButtonFunction(WatchInfo.Button.BUTTON5).getValue()
        );
        List<String> wtCityList = aInfo.getWTCityList();
        for (int i = 0; i < wtCityList.size(); i++) {
            String wtCity = wtCityList.get(i);
            if (aInfo.isFavoriteWTCity(wtCity)) {
                // Favorite cities get the suffix appended through set on the list obtained from
                // getWTCityList, just before the list is joined. getPairedWatchInfoList strips the
                // suffix again when it reads the row.
                wtCityList.set(i,
                        wtCity + PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX);
            }
        }
        cv.put(PairedWatch.WT_CITY_LIST,
                TextUtils.join(PairedWatch.LIST_SEPARATOR, wtCityList));
        cv.put(PairedWatch.WT_EXTRA_CITY, aInfo.getWTExtraCity());
        // Database schema Version 5. ADD "auto_connect_time".
        cv.put(PairedWatch.AUTO_CONNECT_TIME, aInfo.getAutoConnectTime());
        // Database schema Version 7. ADD "auto_connect_history".
        List<String> autoConnectHistoryList = aInfo.getAutoConnectHistory();
        // Joined with the same separator that getPairedWatchInfoList splits on, so an empty
        // history is stored as an empty string and reads back as an empty array.
        cv.put(PairedWatch.AUTO_CONNECT_HISTORY,
                TextUtils.join(
                        PairedWatch.LIST_SEPARATOR,
                        autoConnectHistoryList));
        // Database schema Version 6. ADD "trans_google_analytics_time".
        cv.put(PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME,
                aInfo.getTransGoogleAnalyticsTime());
        // Database schema Version 7. ADD "battery_log_history".
        byte[] batteryLogHistory = aInfo.getBatteryLogHistory();
        // The latest value is put in front of the history to form the one-blob layout that
        // getPairedWatchInfoList reads. Example: latest 5 and history {3, 4} are stored as {5, 3,
        // 4}.
        byte[] batteryLogHistoryWithLatest = new byte[batteryLogHistory.length + 1];
        batteryLogHistoryWithLatest[0] = aInfo.getBatteryLogLatest();
        System.arraycopy(
                batteryLogHistory,
                0,
                batteryLogHistoryWithLatest,
                1,
                batteryLogHistory.length);
        cv.put(PairedWatch.BATTERY_LOG_HISTORY, batteryLogHistoryWithLatest);
        // Database schema Version 8. ADD "time_data".
        SparseLongArray timeData = aInfo.getTimeData();
        List<String> timeDataList = new ArrayList<>();
        // SparseLongArray keeps its keys in ascending order, so entries are written sorted by key
        // as key, separator, value, then joined with LIST_SEPARATOR. Example: keys 7 and 12 with
        // values 100 and 3400 give "7/100;12/3400".
        for (int i = 0; i < timeData.size(); i++) {
            timeDataList.add(String.valueOf(timeData.keyAt(i))
                    + PairedWatch.KEY_VALUE_SEPARATOR
                    + String.valueOf(timeData.valueAt(i)));
        }
        cv.put(PairedWatch.TIME_DATA,
                TextUtils.join(PairedWatch.LIST_SEPARATOR, timeDataList));

        final String where = PairedWatch.DEVICE_ADDRESS + "=?";
        final String[] args = {deviceAddress};

        // Update first by device address. No matching row means the watch has not been stored yet.
        int num = db.update(PairedWatch.TABLE_NAME, cv, where, args);
        if (num == 0) {
            if (!TextUtils.isEmpty(deviceName)) {
                // A new row is inserted only when a device name is present, and the new row id is
                // written back into aInfo. The method returns true on every path past the address
                // check, including when nothing was inserted.
                long id = db.insert(PairedWatch.TABLE_NAME, null, cv);
                aInfo.setId(id);
            }
        }

        return true;
    }

    /**
     * Delete paired watch.
     *
     * @param aInfo Delete target.
     * @see WatchInfo
     * @see PairedWatch
     * @see #deleteConnectionHistory(WatchInfo)
     */
    public void deletePairedWatch(final WatchInfo aInfo) {

        final String deviceAddress = aInfo.getDevice().getAddress();

        Log.d(Log.Tag.FILE,
                "deletePairedWatch deviceAddress=" + deviceAddress);

        SQLiteDatabase db = getWritableDatabase();

        final String where = PairedWatch.DEVICE_ADDRESS + "=?";
        final String[] args = {deviceAddress};
        // Removes the watch row by its device address.
        db.delete(PairedWatch.TABLE_NAME, where, args);
        // After the row is gone, the id in aInfo is set to -1.
        aInfo.setId(-1);

        // Connection history rows are keyed by the same device address and have no foreign key to
        // the watch row, so they are removed in a separate call after the watch.
        deleteConnectionHistory(aInfo);
    }

    /**
     * Get connection history of specified watch.
     *
     * @param aInfo WatchInfo.
     * @return Connection history list.
     * @see WatchInfo
     * @see ConnectionHistoryColumns
     * @see WatchInfo.ConnectionHistory
     */
    public List<WatchInfo.ConnectionHistory> getConnectionHistoryList(final WatchInfo aInfo) {
        List<WatchInfo.ConnectionHistory> ret = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // History rows are selected by the watch's device address, the same key
        // insertConnectionHistory writes.
        final String where = ConnectionHistoryColumns.DEVICE_ADDRESS + "=?";
        final String[] args = {
                aInfo.getDevice().getAddress()
        };

        // No order clause, so the list follows the query's own row order.
        Cursor cursor = db.query(
                ConnectionHistoryColumns.TABLE_NAME,
                null,
                where,
                args,
                null,
                null,
                null
        );
        try {
            int timeProviderIndex =
                    cursor.getColumnIndex(ConnectionHistoryColumns.TIME_PROVIDER);
            int timeIndex = cursor.getColumnIndex(ConnectionHistoryColumns.TIME);
            int offsetIndex = cursor.getColumnIndex(ConnectionHistoryColumns.OFFSET);
            int kindsIndex = cursor.getColumnIndex(ConnectionHistoryColumns.KINDS);
            int tzOffsetIndex = cursor.getColumnIndex(ConnectionHistoryColumns.TZ_OFFSET);
            int dstOffsetIndex = cursor.getColumnIndex(ConnectionHistoryColumns.DST_OFFSET);
            int tzProviderIndex = cursor.getColumnIndex(ConnectionHistoryColumns.TZ_PROVIDER);

            while (cursor.moveToNext()) {
                int timeProvider = cursor.getInt(timeProviderIndex);
                long time = cursor.getLong(timeIndex);
                long offset = cursor.getLong(offsetIndex);
                int kinds = cursor.getInt(kindsIndex);
                int tzOffset = cursor.getInt(tzOffsetIndex);
                int dstOffset = cursor.getInt(dstOffsetIndex);
                int tzProvider = cursor.getInt(tzProviderIndex);
                // Time provider and time zone provider are stored as integer values and mapped
                // back through getTimeProvider and getTzProvider, the reverse of the getValue
                // calls in insertConnectionHistory.
                TimeCorrectInfo.GtsTime gtsTime = new TimeCorrectInfo.GtsTime(
                        TimeCorrectInfo.GtsTime.TimeProvider.getTimeProvider(timeProvider),
                        time,
                        offset
                );
                ret.add(new WatchInfo.ConnectionHistory(
                        gtsTime,
                        kinds,
                        tzOffset,
                        dstOffset,
                        WatchInfo.TzProvider.getTzProvider(tzProvider)
                ));
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Insert connection history of specified watch.
     *
     * @param aInfo    WatchInfo.
     * @param aHistory ConnectionHistory.
     * @return Result.
     * @see WatchInfo
     * @see ConnectionHistoryColumns
     * @see WatchInfo.ConnectionHistory
     * @see SQLiteDatabase#insert(java.lang.String, java.lang.String, ContentValues)
     */
    public boolean insertConnectionHistory(
            final WatchInfo aInfo,
            final WatchInfo.ConnectionHistory aHistory
    ) {

        Log.d(Log.Tag.FILE,
                "insertConnectionHistory info=" + aInfo + ", history=" + aHistory
        );

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        // Each history row is tied to the watch only by its device address;
        // deleteConnectionHistory removes all rows with that address.
        cv.put(ConnectionHistoryColumns.DEVICE_ADDRESS, aInfo.getDevice().getAddress());
        TimeCorrectInfo.GtsTime gtsTime = aHistory.getGtsTime();
        cv.put(ConnectionHistoryColumns.TIME_PROVIDER, gtsTime.getTimeProvider().getValue());
        cv.put(ConnectionHistoryColumns.TIME, gtsTime.getTime());
        cv.put(ConnectionHistoryColumns.OFFSET, gtsTime.getOffset());
        cv.put(ConnectionHistoryColumns.KINDS, aHistory.getKinds());
        cv.put(ConnectionHistoryColumns.TZ_OFFSET, aHistory.getTimeZoneInMinute());
        cv.put(ConnectionHistoryColumns.DST_OFFSET, aHistory.getDstOffsetInMinute());
        cv.put(ConnectionHistoryColumns.TZ_PROVIDER, aHistory.getTzProvider().getValue());
        // Every call adds a new row; nothing checks for an existing entry with the same values.
        db.insert(ConnectionHistoryColumns.TABLE_NAME, null, cv);

        return true;
    }

    /**
     * Delete connection history of specified watch.
     *
     * @param aInfo WatchInfo.
     * @see WatchInfo
     * @see ConnectionHistoryColumns
     * @see WatchInfo.ConnectionHistory
     * @see SQLiteDatabase#delete(java.lang.String, java.lang.String, java.lang.String[])
     */
    private void deleteConnectionHistory(final WatchInfo aInfo) {

        Log.d(Log.Tag.FILE,
                "deleteConnectionHistory info=" + aInfo
        );

        SQLiteDatabase db = getWritableDatabase();

        final String where = ConnectionHistoryColumns.DEVICE_ADDRESS + "=?";
        final String[] args = {
                aInfo.getDevice().getAddress()
        };
        // Private, and within this class reached only from deletePairedWatch, after the watch row
        // itself is gone.
        db.delete(ConnectionHistoryColumns.TABLE_NAME, where, args);
    }

    /**
     * Get LaptimeInfo list.
     *
     * @param aDeviceType Key. Device type.
     * @return LaptimeInfo list.
     * @see LaptimeInfo
     */
    public List<LaptimeInfo> getLaptimeInfoList(
            final GshockplusUtil.DeviceType aDeviceType
    ) {
        List<LaptimeInfo> ret = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String where = null;
        String[] args = null;
        // A null device type means no filter, and every lap time row is returned.
        if (null != aDeviceType) {
            where = Laptime.DEVICE_TYPE + "=?";
            // The device type is matched by its toString form, the same form insertLaptimeInfo
            // stores.
            args = new String[]{aDeviceType.toString()};
        }

        Cursor cursor = db.query(Laptime.TABLE_NAME, null, where, args, null, null, null);
        try {
            int titleIndex = cursor.getColumnIndex(Laptime.TITLE);
            int dataIndex = cursor.getColumnIndex(Laptime.DATA);
            int lengthIndex = cursor.getColumnIndex(Laptime.LENGTH);
            int lengthUnitIndex = cursor.getColumnIndex(Laptime.LENGTH_UNIT);
            int photoIdIndex = cursor.getColumnIndex(Laptime.PHOTO_ID);

            while (cursor.moveToNext()) {
                String title = cursor.getString(titleIndex);
                byte[] data = cursor.getBlob(dataIndex);
                int length = cursor.getInt(lengthIndex);
                String lengthUnit = cursor.getString(lengthUnitIndex);
                long photoId = cursor.getLong(photoIdIndex);

                // Each LaptimeInfo is built from aDeviceType rather than the type stored in the
                // row, with false as its third argument. The TIME column is not read in this
                // method.
                LaptimeInfo info = new LaptimeInfo(aDeviceType, data, false);
                info.setTitle(title);
                info.setLength(length);
                info.setLengthUnit(lengthUnit);
                info.setPhotoId(photoId);

                ret.add(info);
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * ログポイントをDBに登録する
     * 同じデバイス種別・時刻のログは無視される。
     *
     * @param aInfo LaptimeInfo
     * @return 結果 trueの場合は、正常に処理されたことを示す
     * @see LaptimeInfo
     * @see SQLiteDatabase#insert(java.lang.String, java.lang.String, ContentValues)
     */
    public boolean insertLaptimeInfo(final LaptimeInfo aInfo) {

        Log.d(Log.Tag.FILE,
                "insertLaptimeInfo title=" + aInfo.getTitle()
        );

        SQLiteDatabase db = getWritableDatabase();

        // 記録済み時刻かチェックする
        {
            // DEVICE_TYPE and TIME together act as the key. A matching row makes the method return
            // false without writing, which keeps the pair unique in the absence of a table
            // constraint.
            String where =
                    Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?";
            String[] selectionArgs = {
                    aInfo.getDeviceType().toString(), aInfo.getTime()
            };
            Cursor cursor =
                    db.query(Laptime.TABLE_NAME, null, where, selectionArgs,
                            null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // すでに登録済みの場合は処理を行わず終了
                    Log.d(Log.Tag.FILE,
                            "insertLaptimeInfo already registered. time="
                                    + aInfo.getTime()
                    );
                    return false;
                }
            }
            finally {
                cursor.close();
            }
        }

        ContentValues cv = new ContentValues();
        cv.put(Laptime.DEVICE_TYPE, aInfo.getDeviceType().toString());
        cv.put(Laptime.TIME, aInfo.getTime());
        cv.put(Laptime.TITLE, aInfo.getTitle());
        cv.put(Laptime.DATA, aInfo.getData());
        cv.put(Laptime.LENGTH, aInfo.getLength());
        cv.put(Laptime.LENGTH_UNIT, aInfo.getLengthUnit());
        // The photo id is stored as given. deleteLaptimeInfo later treats 0 or more as a reference
        // to a Photo row.
        cv.put(Laptime.PHOTO_ID, aInfo.getPhotoId());
        db.insert(Laptime.TABLE_NAME, null, cv);

        return true;
    }

    /**
     * LaptimeInfoを更新する。
     * DeviceTypeとTimeはキーのため更新しない。
     *
     * @param aInfo LaptimeInfo
     * @see LaptimeInfo
     * @see SQLiteDatabase#update(java.lang.String, ContentValues, java.lang.String, java.lang.String[])
     */
    public void updateLaptimeInfo(final LaptimeInfo aInfo) {

        // ラップタイムの更新
        Log.d(Log.Tag.FILE, "updateLaptimeInfo title=" + aInfo.getTitle());

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(Laptime.TITLE, aInfo.getTitle());
        cv.put(Laptime.DATA, aInfo.getData());
        cv.put(Laptime.LENGTH, aInfo.getLength());
        cv.put(Laptime.LENGTH_UNIT, aInfo.getLengthUnit());
        cv.put(Laptime.PHOTO_ID, aInfo.getPhotoId());

        // Only rows with the same device type and time change. The key columns themselves are not
        // in cv, and nothing is inserted when no row matches.
        final String where = Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?";
        final String[] args = {
                aInfo.getDeviceType().toString(), aInfo.getTime()
        };
        db.update(Laptime.TABLE_NAME, cv, where, args);
    }

    /**
     * Delete LaptimeInfo of specified info.
     *
     * @param aInfo Key. LaptimeInfo.
     * @see LaptimeInfo
     * @see Laptime
     */
    public void deleteLaptimeInfo(final LaptimeInfo aInfo) {

        Log.d(Log.Tag.FILE,
                "deleteLaptimeInfo title=" + aInfo.getTitle()
        );

        SQLiteDatabase db = getWritableDatabase();

        final String where = Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?";
        final String[] args = {
                aInfo.getDeviceType().toString(), aInfo.getTime()
        };
        db.delete(Laptime.TABLE_NAME, where, args);

        final long photoId = aInfo.getPhotoId();
        // A photo id of 0 or more is treated as a linked Photo row and deleted after the lap time
        // row; a negative id skips that step.
        if (0 <= photoId) {
            deletePhoto(photoId);
        }
    }

    /**
     * データを取得する。
     * データがない場合は null を返す。
     *
     * @param aId Key. Photo id.
     * @return 画像データ。データが無い場合は null を返す。
     * @see Photo
     * @see SQLiteDatabase#query(java.lang.String, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String, java.lang.String, java.lang.String)
     */
    public byte[] getPhoto(final long aId) {
        byte[] ret = null;

        SQLiteDatabase db = getReadableDatabase();

        // The id is passed as a string argument. SQLite converts it to a number before comparing,
        // because _ID has integer affinity.
        final String where = Photo._ID + "=?";
        final String[] args = {
                String.valueOf(aId)
        };
        Cursor cursor = db.query(Photo.TABLE_NAME, null, where, args, null, null, null);
        try {
            // Only the first matching row is read; no row leaves the result null.
            if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(Photo.DATA);
                ret = cursor.getBlob(dataIndex);
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * データを書き込む。
     * キーとなる _id の値を返す。
     *
     * @param aData 画像データ。
     * @return _id の値。
     * @see Photo
     * @see SQLiteDatabase#insert(java.lang.String, java.lang.String, ContentValues)
     */
    public long insertPhoto(final byte[] aData) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(Photo.DATA, aData);
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails, since insert reports
        // failure through its result rather than throwing.
        long id = db.insert(Photo.TABLE_NAME, null, cv);

        Log.d(Log.Tag.FILE,
                "insertPhoto id=" + id + ", size=" + aData.length
        );

        return id;
    }

    /**
     * データを削除する。
     *
     * @param aId Key. Photo id.
     * @see Photo
     * @see SQLiteDatabase#delete(java.lang.String, java.lang.String, java.lang.String[])
     */
    public void deletePhoto(final long aId) {

        Log.d(Log.Tag.FILE,
                "deletePhoto id=" + aId);

        SQLiteDatabase db = getWritableDatabase();

        final String where = Photo._ID + "=?";
        final String[] args = {
                String.valueOf(aId)
        };
        // An id with no row deletes nothing and reports nothing.
        db.delete(Photo.TABLE_NAME, where, args);
    }

    /**
     * Insert AccurateTimeCollectLog.
     *
     * @param aInfo AccurateTimeCollectLogInfo.
     * @return Inserted ID.
     * @see AccurateTimeCollectLogInfo
     */
    public long insertAccurateTimeCollectLog(@NonNull final AccurateTimeCollectLogInfo aInfo) {

        SQLiteDatabase db = getWritableDatabase();

        // Add each column.
        ContentValues cv = new ContentValues();
        // Every column of the table is written, including the three that default to -1. Column
        // defaults therefore affect only rows logged before a column existed.
        cv.put(AccurateTimeCollectLogColumns.GTS_CURRENT_TIME,
                aInfo.mGtsCurrentTime);
        cv.put(AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS,
                aInfo.mGtsCurrentTimeMillis);
        cv.put(AccurateTimeCollectLogColumns.DEVICE_BRAND,
                aInfo.mDeviceBrand);
        cv.put(AccurateTimeCollectLogColumns.DEVICE_MANUFACTURER,
                aInfo.mDeviceManufacturer);
        cv.put(AccurateTimeCollectLogColumns.DEVICE_MODEL,
                aInfo.mDeviceModel);
        cv.put(AccurateTimeCollectLogColumns.OS_VERSION,
                aInfo.mOSVersion);
        cv.put(AccurateTimeCollectLogColumns.APP_NAME,
                aInfo.mAppName);
        cv.put(AccurateTimeCollectLogColumns.APP_VERSION,
                aInfo.mAppVersion);
        cv.put(AccurateTimeCollectLogColumns.GTS_UPDATE_REASON,
                aInfo.mGtsUpdateReason);
        cv.put(AccurateTimeCollectLogColumns.SIM_OPERATOR,
                aInfo.mSimOperator);
        cv.put(AccurateTimeCollectLogColumns.NETWORK_TYPE,
                aInfo.mNetworkType);
        cv.put(AccurateTimeCollectLogColumns.CONNECTION_TYPE,
                aInfo.mConnectionType);
        cv.put(AccurateTimeCollectLogColumns.WIFI_LINK_SPEED,
                aInfo.mWiFiLinkSpeed);
        // The boolean fields go through ContentValues and are stored as 1 or 0.
        // getAccurateTimeCollectLogList turns them back into booleans with a nonzero test.
        cv.put(AccurateTimeCollectLogColumns.IS_AUTO_TIME,
                aInfo.mIsAutoTime);
        cv.put(AccurateTimeCollectLogColumns.IS_AUTO_TIME_ZONE,
                aInfo.mIsAutoTimeZone);
        cv.put(AccurateTimeCollectLogColumns.TIME_ZONE_ID,
                aInfo.mTimeZoneID);
        cv.put(AccurateTimeCollectLogColumns.CITY_NO,
                aInfo.mCityNo);
        cv.put(AccurateTimeCollectLogColumns.OS_DIFF,
                aInfo.mOSDiff);
        cv.put(AccurateTimeCollectLogColumns.LOCATION_PROVIDER,
                aInfo.mLocationProvider);
        cv.put(AccurateTimeCollectLogColumns.LOC_PAST_MINUTES,
                aInfo.mLocPastMinutes);
        cv.put(AccurateTimeCollectLogColumns.LOC_DIFF,
                aInfo.mLocDiff);
        cv.put(AccurateTimeCollectLogColumns.GTS_UPDATE_RESULT,
                aInfo.mGtsUpdateResult);
        cv.put(AccurateTimeCollectLogColumns.OFFSET_PAST_MINUTES,
                aInfo.mOffsetPastMinutes);
        cv.put(AccurateTimeCollectLogColumns.NTP_DATA_LIST_NUM,
                aInfo.mNtpDataListNum);
        cv.put(AccurateTimeCollectLogColumns.NTP1_RTT,
                aInfo.mNtp1Rtt);
        cv.put(AccurateTimeCollectLogColumns.NTP1_STRATUM,
                aInfo.mNtp1Stratum);
        cv.put(AccurateTimeCollectLogColumns.NTP2_RTT,
                aInfo.mNtp2Rtt);
        cv.put(AccurateTimeCollectLogColumns.NTP2_STRATUM,
                aInfo.mNtp2Stratum);
        cv.put(AccurateTimeCollectLogColumns.NTP3_RTT,
                aInfo.mNtp3Rtt);
        cv.put(AccurateTimeCollectLogColumns.NTP3_STRATUM,
                aInfo.mNtp3Stratum);
        cv.put(AccurateTimeCollectLogColumns.NTP4_RTT,
                aInfo.mNtp4Rtt);
        cv.put(AccurateTimeCollectLogColumns.NTP4_STRATUM,
                aInfo.mNtp4Stratum);
        cv.put(AccurateTimeCollectLogColumns.HAS_GPS_TIME,
                aInfo.mHasGpsTime);
        cv.put(AccurateTimeCollectLogColumns.OS_TIME_OFFSET,
                aInfo.mOSTimeOffset);
        cv.put(AccurateTimeCollectLogColumns.CACHE_LOC_DIFF,
                aInfo.mCacheLocDiff);
        cv.put(AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME,
                aInfo.mIsGtsCurrentSummerTime);
        cv.put(AccurateTimeCollectLogColumns.BATTERY_LEVEL,
                aInfo.mBatteryLevel);
        cv.put(AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING,
                aInfo.mIsBatteryCharging);
        // The returned id is -1 when insert fails; the log line shows that value as well.
        long id = db.insert(AccurateTimeCollectLogColumns.TABLE_NAME, null, cv);

        Log.d(Log.Tag.FILE,
                "insertAccurateTimeCollectLog id=" + id
        );

        return id;
    }

    /**
     * Check send-target exist or not.
     *
     * @param aThresholdTime Target time is lower than this value.
     * @return Result.
     */
    public boolean hasAccurateTimeCollectLogToSend(final long aThresholdTime) {
        SQLiteDatabase db = getReadableDatabase();

        // A strict less-than test: a row whose millis equals the threshold does not count. The
        // threshold is bound as text, and SQLite converts it to a number because the column has
        // integer affinity.
        final String where = AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS + "<?";
        final String[] whereArgs = {String.valueOf(aThresholdTime)};

        // All columns are fetched, but only whether a first row exists is used.
        Cursor cursor = db.query(
                AccurateTimeCollectLogColumns.TABLE_NAME,
                null,
                where,
                whereArgs,
                null,
                null,
                null
        );
        boolean ret;
        try {
            // just check that item exist or not
            ret = cursor.moveToFirst();
        }
        finally {
            cursor.close();
        }

        Log.d(Log.Tag.FILE,
                "hasAccurateTimeCollectLogToSend aThresholdTime=" + aThresholdTime + ". ret=" + ret
        );

        return ret;
    }

    /**
     * Get AccurateTimeCollectLogInfo list.
     *
     * @return AccurateTimeCollectLogInfo list.
     * @see AccurateTimeCollectLogInfo
     */
    @NonNull
    public List<AccurateTimeCollectLogInfo> getAccurateTimeCollectLogList() {
        List<AccurateTimeCollectLogInfo> ret = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String where = null;
        String[] args = null;
        // No filter or order, so every stored log row is returned. Each carries its _ID so the
        // caller can remove it afterwards with deleteAccurateTimeCollectLog.
        Cursor cursor =
                db.query(AccurateTimeCollectLogColumns.TABLE_NAME, null, where, args,
                        null, null, null);
        try {
            int vIdIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns._ID);
            int vGtsCurrentTimeIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.GTS_CURRENT_TIME);
            int vGtsCurrentTimeMillisIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS);
            int vDeviceBrandIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.DEVICE_BRAND);
            int vDeviceManufacturerIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.DEVICE_MANUFACTURER);
            int vDeviceModelIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.DEVICE_MODEL);
            int vOSVersionIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.OS_VERSION);
            int vAppNameIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.APP_NAME);
            int vAppVersionIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.APP_VERSION);
            int vGtsUpdateReasonIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.GTS_UPDATE_REASON);
            int vSimOperatorIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.SIM_OPERATOR);
            int vNetworkTypeIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NETWORK_TYPE);
            int vConnectionTypeIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.CONNECTION_TYPE);
            int vWiFiLinkSpeedIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.WIFI_LINK_SPEED);
            int vIsAutoTimeIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.IS_AUTO_TIME);
            int vIsAutoTimeZoneIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.IS_AUTO_TIME_ZONE);
            int vTimeZoneIDIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.TIME_ZONE_ID);
            int vCityNoIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.CITY_NO);
            int vOSDiffIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.OS_DIFF);
            int vLocationProviderIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.LOCATION_PROVIDER);
            int vLocPastMinutesIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.LOC_PAST_MINUTES);
            int vLocDiffIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.LOC_DIFF);
            int vGtsUpdateResultIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.GTS_UPDATE_RESULT);
            int vOffsetPastMinutesIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.OFFSET_PAST_MINUTES);
            int vNtpDataListNumIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP_DATA_LIST_NUM);
            int vNtp1RttIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP1_RTT);
            int vNtp1StratumIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP1_STRATUM);
            int vNtp2RttIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP2_RTT);
            int vNtp2StratumIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP2_STRATUM);
            int vNtp3RttIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP3_RTT);
            int vNtp3StratumIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP3_STRATUM);
            int vNtp4RttIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP4_RTT);
            int vNtp4StratumIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.NTP4_STRATUM);
            int vHasGpsTimeIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.HAS_GPS_TIME);
            int vOSTimeOffsetIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.OS_TIME_OFFSET);
            int vCacheLocDiffIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.CACHE_LOC_DIFF);
            int vIsGtsCurrentSummerTimeIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME);
            int vBatteryLevelIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.BATTERY_LEVEL);
            int vIsBatteryChargingIndex = cursor.getColumnIndex(AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING);

            while (cursor.moveToNext()) {
                AccurateTimeCollectLogInfo info = new AccurateTimeCollectLogInfo();
                info.mId = cursor.getLong(vIdIndex);
                info.mGtsCurrentTimeMillis = cursor.getLong(vGtsCurrentTimeMillisIndex);
                info.mGtsCurrentTime = cursor.getString(vGtsCurrentTimeIndex);
                info.mDeviceBrand = cursor.getString(vDeviceBrandIndex);
                info.mDeviceManufacturer = cursor.getString(vDeviceManufacturerIndex);
                info.mDeviceModel = cursor.getString(vDeviceModelIndex);
                info.mOSVersion = cursor.getString(vOSVersionIndex);
                info.mAppName = cursor.getString(vAppNameIndex);
                info.mAppVersion = cursor.getString(vAppVersionIndex);
                info.mGtsUpdateReason = cursor.getInt(vGtsUpdateReasonIndex);
                info.mSimOperator = cursor.getString(vSimOperatorIndex);
                info.mNetworkType = cursor.getInt(vNetworkTypeIndex);
                info.mConnectionType = cursor.getInt(vConnectionTypeIndex);
                info.mWiFiLinkSpeed = cursor.getInt(vWiFiLinkSpeedIndex);
                // The three flag columns written from booleans come back as true for any nonzero
                // integer.
                info.mIsAutoTime = (0 != cursor.getInt(vIsAutoTimeIndex));
                info.mIsAutoTimeZone = (0 != cursor.getInt(vIsAutoTimeZoneIndex));
                info.mTimeZoneID = cursor.getString(vTimeZoneIDIndex);
                info.mCityNo = cursor.getInt(vCityNoIndex);
                info.mOSDiff = cursor.getString(vOSDiffIndex);
                info.mLocationProvider = cursor.getInt(vLocationProviderIndex);
                // The minute counts are read as longs, while the NTP stratum values further down
                // are read as ints.
                info.mLocPastMinutes = cursor.getLong(vLocPastMinutesIndex);
                info.mLocDiff = cursor.getString(vLocDiffIndex);
                info.mGtsUpdateResult = cursor.getInt(vGtsUpdateResultIndex);
                info.mOffsetPastMinutes = cursor.getLong(vOffsetPastMinutesIndex);
                info.mNtpDataListNum = cursor.getInt(vNtpDataListNumIndex);
                info.mNtp1Rtt = cursor.getLong(vNtp1RttIndex);
                info.mNtp1Stratum = cursor.getInt(vNtp1StratumIndex);
                info.mNtp2Rtt = cursor.getLong(vNtp2RttIndex);
                info.mNtp2Stratum = cursor.getInt(vNtp2StratumIndex);
                info.mNtp3Rtt = cursor.getLong(vNtp3RttIndex);
                info.mNtp3Stratum = cursor.getInt(vNtp3StratumIndex);
                info.mNtp4Rtt = cursor.getLong(vNtp4RttIndex);
                info.mNtp4Stratum = cursor.getInt(vNtp4StratumIndex);
                info.mHasGpsTime = (0 != cursor.getInt(vHasGpsTimeIndex));
                info.mOSTimeOffset = cursor.getLong(vOSTimeOffsetIndex);
                info.mCacheLocDiff = cursor.getString(vCacheLocDiffIndex);
                info.mIsGtsCurrentSummerTime = cursor.getInt(vIsGtsCurrentSummerTimeIndex);
                info.mBatteryLevel = cursor.getInt(vBatteryLevelIndex);
                info.mIsBatteryCharging = cursor.getInt(vIsBatteryChargingIndex);

                ret.add(info);
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Delete AccurateTimeCollectLog.
     *
     * @param aId Key.
     */
    public void deleteAccurateTimeCollectLog(final long aId) {
        SQLiteDatabase db = getWritableDatabase();

        final String where = AccurateTimeCollectLogColumns._ID + "=?";
        final String[] args = {
                String.valueOf(aId)
        };
        // The deleted count goes only to the log. A count of 0 means no row had that id.
        final int deleted = db.delete(AccurateTimeCollectLogColumns.TABLE_NAME, where, args);

        Log.d(Log.Tag.FILE,
                "deleteAccurateTimeCollectLog id=" + aId + " => deleted rows=" + deleted
        );
    }

    /**
     * Delete AccurateTimeCollectLog by old time.
     *
     * @param aExpireTime Key.
     */
    public void deleteAccurateTimeCollectLogExpired(final long aExpireTime) {
        SQLiteDatabase db = getWritableDatabase();

        // Uses the same strict less-than test as hasAccurateTimeCollectLogToSend, so with the same
        // value both methods cover exactly the same rows.
        final String where = AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS + "<?";
        final String[] whereArgs = {
                String.valueOf(aExpireTime)
        };
        final int deleted = db.delete(AccurateTimeCollectLogColumns.TABLE_NAME, where, whereArgs);

        Log.d(Log.Tag.FILE,
                "deleteAccurateTimeCollectLogExpired aExpireTime=" + aExpireTime + " => deleted rows=" + deleted
        );
    }

    /**
     * Insert WatchConnectionCollectLog.
     *
     * @param aInfo WatchConnectionCollectLogInfo.
     * @return Inserted ID.
     * @see WatchConnectionCollectLogInfo
     */
    public long insertWatchConnectionCollectLog(@NonNull final WatchConnectionCollectLogInfo aInfo) {

        SQLiteDatabase db = getWritableDatabase();

        // Add each column.
        ContentValues cv = new ContentValues();
        // Fields are stored as given. Apart from the collect time, every value lands in a text
        // column.
        cv.put(WatchConnectionCollectLogColumns.WATCH_ID,
                aInfo.mWatchId);
        cv.put(WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS,
                aInfo.mCollectTimeMillis);
        cv.put(WatchConnectionCollectLogColumns.CITY_NO,
                aInfo.mCityNo);
        cv.put(WatchConnectionCollectLogColumns.DEVICE_BRAND,
                aInfo.mDeviceBrand);
        cv.put(WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER,
                aInfo.mDeviceManufacturer);
        cv.put(WatchConnectionCollectLogColumns.DEVICE_MODEL,
                aInfo.mDeviceModel);
        cv.put(WatchConnectionCollectLogColumns.OS_VERSION,
                aInfo.mOSVersion);
        cv.put(WatchConnectionCollectLogColumns.APP_NAME,
                aInfo.mAppName);
        cv.put(WatchConnectionCollectLogColumns.APP_VERSION,
                aInfo.mAppVersion);
        cv.put(WatchConnectionCollectLogColumns.SIM_OPERATOR,
                aInfo.mSimOperator);
        cv.put(WatchConnectionCollectLogColumns.NETWORK_TYPE,
                aInfo.mNetworkType);
        cv.put(WatchConnectionCollectLogColumns.CONNECTION_TYPE,
                aInfo.mConnectionType);
        cv.put(WatchConnectionCollectLogColumns.WIFI_LINK_SPEED,
                aInfo.mWiFiLinkSpeed);
        cv.put(WatchConnectionCollectLogColumns.AIRPLANE_MODE,
                aInfo.mAirplaneMode);
        cv.put(WatchConnectionCollectLogColumns.WIFI_STATE,
                aInfo.mWiFiState);
        cv.put(WatchConnectionCollectLogColumns.LOG_TYPE,
                aInfo.mLogType);
        cv.put(WatchConnectionCollectLogColumns.BATTERY_LEVEL,
                aInfo.mBatteryLevel);
        cv.put(WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING,
                aInfo.mIsBatteryCharging);
        cv.put(WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG,
                aInfo.mClearOSPairingFlag);
        cv.put(WatchConnectionCollectLogColumns.APP_STATE,
                aInfo.mAppState);
        cv.put(WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG,
                aInfo.mClearAppPairingFlag);
        cv.put(WatchConnectionCollectLogColumns.BLE_WATCH_MODEL,
                aInfo.mBLEWatchModel);
        cv.put(WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE,
                aInfo.mBLEConnectType);
        cv.put(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE,
                aInfo.mBLEDisconnectedState);
        cv.put(WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME,
                aInfo.mBLEConnectionTime);
        cv.put(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON,
                aInfo.mBLEDisconnectedReason);
        cv.put(WatchConnectionCollectLogColumns.BLE_RSSI0,
                aInfo.mBLERssi0);
        cv.put(WatchConnectionCollectLogColumns.BLE_RSSI1,
                aInfo.mBLERssi1);
        cv.put(WatchConnectionCollectLogColumns.BLE_RSSI2,
                aInfo.mBLERssi2);
        cv.put(WatchConnectionCollectLogColumns.BLE_RSSI3,
                aInfo.mBLERssi3);
        // The returned id is -1 when insert fails.
        long id = db.insert(WatchConnectionCollectLogColumns.TABLE_NAME, null, cv);

        Log.d(Log.Tag.FILE,
                "insertWatchConnectionCollectLog id=" + id
        );

        return id;
    }

    /**
     * Get WatchConnectionCollectLogInfo list.
     *
     * @return WatchConnectionCollectLogInfo list.
     * @see WatchConnectionCollectLogInfo
     */
    @NonNull
    public List<WatchConnectionCollectLogInfo> getWatchConnectionCollectLogList() {
        List<WatchConnectionCollectLogInfo> ret = new ArrayList<>();


        SQLiteDatabase db = getReadableDatabase();

        // No filter and no order. The _ID column is not read, so the returned infos carry no row
        // id.
        String where = null;
        String[] args = null;
        Cursor cursor =
                db.query(WatchConnectionCollectLogColumns.TABLE_NAME, null, where, args,
                        null, null, null);
        try {
            int vWatchIdIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.WATCH_ID);
            int vCollectTimeIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS);
            int vCityNoIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.CITY_NO);
            int vDeviceBrandIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.DEVICE_BRAND);
            int vDeviceManufacturerIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER);
            int vDeviceModelIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.DEVICE_MODEL);
            int vOSVersionIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.OS_VERSION);
            int vAppNameIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.APP_NAME);
            int vAppVersionIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.APP_VERSION);
            int vSimOperatorIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.SIM_OPERATOR);
            int vNetworkTypeIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.NETWORK_TYPE);
            int vConnectionTypeIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.CONNECTION_TYPE);
            int vWiFiLinkSpeedIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.WIFI_LINK_SPEED);
            int vAirplaneModeIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.AIRPLANE_MODE);
            int vWiFiStateIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.WIFI_STATE);
            int vLogTypeIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.LOG_TYPE);
            int vBatteryLevelIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BATTERY_LEVEL);
            int vIsBatteryChargingIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING);
            int vClearOsPairingFlagIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG);
            int vAppStateIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.APP_STATE);
            int vClearAppPairingFlagIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG);
            int vBleWatchModelIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_WATCH_MODEL);
            int vBleConnectTypeIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE);
            int vBleDisconnectedStateIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE);
            int vBleConnectionTimeIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME);
            int vBleDisconnectedReasonIndex = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON);
            int vBleRssi0Index = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_RSSI0);
            int vBleRssi1Index = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_RSSI1);
            int vBleRssi2Index = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_RSSI2);
            int vBleRssi3Index = cursor.getColumnIndex(WatchConnectionCollectLogColumns.BLE_RSSI3);

            while (cursor.moveToNext()) {
                WatchConnectionCollectLogInfo info = new WatchConnectionCollectLogInfo();
                info.mWatchId = cursor.getString(vWatchIdIndex);
                // The collect time is the one value set through a setter; every other column is
                // assigned straight to a field.
                info.setCollectTime(cursor.getLong(vCollectTimeIndex));
                info.mCityNo = cursor.getString(vCityNoIndex);
                info.mDeviceBrand = cursor.getString(vDeviceBrandIndex);
                info.mDeviceManufacturer = cursor.getString(vDeviceManufacturerIndex);
                info.mDeviceModel = cursor.getString(vDeviceModelIndex);
                info.mOSVersion = cursor.getString(vOSVersionIndex);
                info.mAppName = cursor.getString(vAppNameIndex);
                info.mAppVersion = cursor.getString(vAppVersionIndex);
                info.mSimOperator = cursor.getString(vSimOperatorIndex);
                info.mNetworkType = cursor.getString(vNetworkTypeIndex);
                info.mConnectionType = cursor.getString(vConnectionTypeIndex);
                info.mWiFiLinkSpeed = cursor.getString(vWiFiLinkSpeedIndex);
                info.mAirplaneMode = cursor.getString(vAirplaneModeIndex);
                info.mWiFiState = cursor.getString(vWiFiStateIndex);
                info.mLogType = cursor.getString(vLogTypeIndex);
                info.mBatteryLevel = cursor.getString(vBatteryLevelIndex);
                info.mIsBatteryCharging = cursor.getString(vIsBatteryChargingIndex);
                info.mClearOSPairingFlag = cursor.getString(vClearOsPairingFlagIndex);
                info.mAppState = cursor.getString(vAppStateIndex);
                info.mClearAppPairingFlag = cursor.getString(vClearAppPairingFlagIndex);
                info.mBLEWatchModel = cursor.getString(vBleWatchModelIndex);
                info.mBLEConnectType = cursor.getString(vBleConnectTypeIndex);
                info.mBLEDisconnectedState = cursor.getString(vBleDisconnectedStateIndex);
                info.mBLEConnectionTime = cursor.getString(vBleConnectionTimeIndex);
                info.mBLEDisconnectedReason = cursor.getString(vBleDisconnectedReasonIndex);
                info.mBLERssi0 = cursor.getString(vBleRssi0Index);
                info.mBLERssi1 = cursor.getString(vBleRssi1Index);
                info.mBLERssi2 = cursor.getString(vBleRssi2Index);
                info.mBLERssi3 = cursor.getString(vBleRssi3Index);
                ret.add(info);
            }
        }
        finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Watch Connection Collect Log Columns.
     */
    private static final class WatchConnectionCollectLogColumns implements BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "watch_connection_collect_log";
        /** Watch id. */
        public static final String WATCH_ID = "watch_id";
        /** Connect collect time */
        public static final String COLLECT_TIME_MILLIS = "collect_time_millis";
        /** City no */
        public static final String CITY_NO = "city_no";
        /** Device Brand. */
        public static final String DEVICE_BRAND = "device_brand";
        /** Device Manufacturer. */
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        /** Device Model. */
        public static final String DEVICE_MODEL = "device_model";
        /** OS Version. */
        public static final String OS_VERSION = "os_version";
        /** App name. */
        public static final String APP_NAME = "app_name";
        /** App version. */
        public static final String APP_VERSION = "app_version";
        /** Sim operator. */
        public static final String SIM_OPERATOR = "sim_operator";
        /** Network type. */
        public static final String NETWORK_TYPE = "network_type";
        /** Connection type. */
        public static final String CONNECTION_TYPE = "connection_type";
        /** WiFi link speed. */
        public static final String WIFI_LINK_SPEED = "wifi_link_speed";
        /** Airplane mode. */
        public static final String AIRPLANE_MODE = "airplane_mode";
        /** Wi-Fi state. */
        public static final String WIFI_STATE = "wifi_state";
        /** Log type */
        public static final String LOG_TYPE = "log_type";
        /** Battery level */
        public static final String BATTERY_LEVEL = "battery_level";
        /** Is battery charging */
        public static final String IS_BATTERY_CHARGING = "is_battery_charging";
        /** Clear os pairing flag */
        public static final String CLEAR_OS_PAIRING_FLAG = "clear_os_pairing_flag";
        /** App state */
        public static final String APP_STATE = "app_state";
        /** Clear app pairing flag */
        public static final String CLEAR_APP_PAIRING_FLAG = "clear_app_pairing_flag";
        /** BLE watch model */
        public static final String BLE_WATCH_MODEL = "ble_watch_model";
        /** BLE connect type */
        public static final String BLE_CONNECT_TYPE = "ble_connect_type";
        /** BLE disconnected state */
        public static final String BLE_DISCONNECTED_STATE = "ble_disconnected_state";
        /** BLE connection time. */
        public static final String BLE_CONNECTION_TIME = "ble_connection_time";
        /** BLE disconnected reason. */
        public static final String BLE_DISCONNECTED_REASON = "ble_disconnected_reason";
        /** BLE rssi 0. */
        public static final String BLE_RSSI0 = "ble_rssi0";
        /** BLE rssi 1. */
        public static final String BLE_RSSI1 = "ble_rssi1";
        /** BLE rssi 2. */
        public static final String BLE_RSSI2 = "ble_rssi2";
        /** BLE rssi 3. */
        public static final String BLE_RSSI3 = "ble_rssi3";
    }

    /**
     * AccurateTimeCollectLogColumns.
     * Database schema Version 11.
     */
    private static final class AccurateTimeCollectLogColumns
            implements BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "accurate_time_collect_log";
        /** GTS current time. */
        public static final String GTS_CURRENT_TIME = "gts_current_time";
        /** GTS current time(millis). */
        public static final String GTS_CURRENT_TIME_MILLIS = "gts_current_time_millis";
        /** Device Brand. */
        public static final String DEVICE_BRAND = "device_brand";
        /** Device Manufacturer. */
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        /** Device Model. */
        public static final String DEVICE_MODEL = "device_model";
        /** OS Version. */
        public static final String OS_VERSION = "os_version";
        /** App name. */
        public static final String APP_NAME = "app_name";
        /** App version. */
        public static final String APP_VERSION = "app_version";
        /** GTS update reason. */
        public static final String GTS_UPDATE_REASON = "gts_update_reason";
        /** Sim operator. */
        public static final String SIM_OPERATOR = "sim_operator";
        /** Network type. */
        public static final String NETWORK_TYPE = "network_type";
        /** Connection type. */
        public static final String CONNECTION_TYPE = "connection_type";
        /** WiFi link speed. */
        public static final String WIFI_LINK_SPEED = "wifi_link_speed";
        /** Is auto time set or not. */
        public static final String IS_AUTO_TIME = "is_auto_time";
        /** Is auto time zone set or not. */
        public static final String IS_AUTO_TIME_ZONE = "is_auto_time_zone";
        /** Time zone ID. */
        public static final String TIME_ZONE_ID = "time_zone_id";
        /** City no. */
        public static final String CITY_NO = "city_no";
        /**基準時刻と OS時刻の diff. */
        public static final String OS_DIFF = "os_diff";
        /** Location provider. */
        public static final String LOCATION_PROVIDER = "location_provider";
        /** ロケーション前回との日時差 (分). */
        public static final String LOC_PAST_MINUTES = "loc_past_minutes";
        /** ロケーション前回との名前差. */
        public static final String LOC_DIFF = "loc_diff";
        /** GTS更新結果. */
        public static final String GTS_UPDATE_RESULT = "gts_update_result";
        /** Offset前回との日時差 (分). */
        public static final String OFFSET_PAST_MINUTES = "offset_past_minutes";
        /** NTPリスト数. */
        public static final String NTP_DATA_LIST_NUM = "ntp_data_list_num";
        /** NTPリスト1: Round Trip Time. */
        public static final String NTP1_RTT = "ntp1_rtt";
        /** NTPリスト1: Stratum. */
        public static final String NTP1_STRATUM = "ntp1_stratum";
        /** NTPリスト2: Round Trip Time. */
        public static final String NTP2_RTT = "ntp2_rtt";
        /** NTPリスト2: Stratum. */
        public static final String NTP2_STRATUM = "ntp2_stratum";
        /** NTPリスト3: Round Trip Time. */
        public static final String NTP3_RTT = "ntp3_rtt";
        /** NTPリスト3: Stratum. */
        public static final String NTP3_STRATUM = "ntp3_stratum";
        /** NTPリスト4: Round Trip Time. */
        public static final String NTP4_RTT = "ntp4_rtt";
        /** NTPリスト4: Stratum. */
        public static final String NTP4_STRATUM = "ntp4_stratum";
        /** Has GPS time or not. */
        public static final String HAS_GPS_TIME = "has_gps_time";
        /** OS時刻のオフセット. */
        public static final String OS_TIME_OFFSET = "os_time_offset";
        /** Cache location diff. */
        public static final String CACHE_LOC_DIFF = "cache_loc_diff";
        /** Is GTS current summer time or not. */
        public static final String IS_GTS_CURRENT_SUMMER_TIME = "is_gts_current_summer_time";
        /** Battery level. */
        public static final String BATTERY_LEVEL = "battery_level";
        /** Is battery charging. */
        public static final String IS_BATTERY_CHARGING = "is_battery_charging";
    }

    /**
     * Connection History Columns.
     * Database schema Version 9.
     */
    private static final class ConnectionHistoryColumns implements BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "connection_history";
        /** Device address. Column index 1. */
        public static final String DEVICE_ADDRESS = "device_address";
        /** Time provider. */
        public static final String TIME_PROVIDER = "time_provider";
        /** Time. */
        public static final String TIME = "time";
        /** Offset. */
        public static final String OFFSET = "offset";
        /** Connection kinds. */
        public static final String KINDS = "kinds";
        /** Time zone offset. */
        public static final String TZ_OFFSET = "tz_offset";
        /** Daylight Saving Time offset. */
        public static final String DST_OFFSET = "dst_offset";
        /** Time zone provider. */
        public static final String TZ_PROVIDER = "tz_provider";
    }

    /**
     * Paired Watch.
     * Database schema Version 3.
     */
    public static final class PairedWatch implements BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "paired_watch";
        /** Device address. Column index 1. */
        public static final String DEVICE_ADDRESS = "device_address";
        /** Device name. Column index 2. */
        public static final String DEVICE_NAME = "device_name";
        /** Watch name. Column index 3. */
        public static final String NAME = "name";
        /** Watch id for collect log. */
        public static final String WATCH_ID_FOR_COLLECT_LOG = "watch_id_for_collect_log";
        /** Connected time. */
        public static final String CONNECTED_TIME = "connected_time";
        /** Button function 1. */
        public static final String BUTTON_1_FUNCTION = "button_1_function";
        /** Button function 2. */
        public static final String BUTTON_2_FUNCTION = "button_2_function";
        /** Button function 3. */
        public static final String BUTTON_3_FUNCTION = "button_3_function";
        /** Button function 4. */
        public static final String BUTTON_4_FUNCTION = "button_4_function";
        /** Button function 5. */
        public static final String BUTTON_5_FUNCTION = "button_5_function";
        /** World Time city list. */
        public static final String WT_CITY_LIST = "wt_city_list";
        /** World Time extra city. */
        public static final String WT_EXTRA_CITY = "wt_extra_city";
        /** Auto connect time. */
        public static final String AUTO_CONNECT_TIME = "auto_connect_time";
        /** Auto connect history. */
        public static final String AUTO_CONNECT_HISTORY = "auto_connect_history";
        /** Trans google analytics time. */
        public static final String TRANS_GOOGLE_ANALYTICS_TIME = "trans_google_analytics_time";
        /** Battery log history. */
        public static final String BATTERY_LOG_HISTORY = "battery_log_history";
        /** Time data. */
        public static final String TIME_DATA = "time_data";

        /**
         * Key-Value separator.
         * Database schema Version 8.
         */
        public static final String KEY_VALUE_SEPARATOR = "/";
        /**
         * List separator.
         * Database schema Version 3.
         */
        public static final String LIST_SEPARATOR = ";";
        /**
         * World time city list favorite suffix.
         * Database schema Version 3.
         * */
        public static final String WT_CITY_LIST_FAVORITE_SUFFIX = "*";
    }

    /**
     * App control.
     * Database schema Version 2.
     */
    private static final class AppControl implements BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "app_control";
        /** Package name. Column index 1. */
        public static final String PACKAGE_NAME = "package_name";
        /** App name. Column index 2. */
        public static final String APP_NAME = "app_name";
        /** Owner. Column index 3. */
        public static final String OWNER = "owner";
        /** RegistedTime. Column index 4 */
        public static final String REGISTED_TIME = "registed_time";
    }

    /**
     * SNS account base columns.
     */
    private static class SnsAccountBaseColumns {
        /** ユーザID */
        public static final String USER_ID = "user_id";
        /** ユーザ名 */
        public static final String USER_NAME = "account_name";
        /** アクセストークン */
        public static final String ACCESS_TOKEN = "oauth_access_token";
    }

    /**
     * Twitter account.
     */
    public static final class TwitterAccount extends SnsAccountBaseColumns implements
            BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "twitter_account";
        /** アクセストークン秘密鍵 */
        public static final String ACCESS_TOKEN_SECRET =
                "oauth_access_token_secret";

        /** Column index. */
        public static final int INDEX_USER_ID = 1;
        /**
         * These are 1-based bind positions in addTwitterAccount's insert statement, which lists
         * its four columns in this order. They are not positions in the table, where _ID comes
         * first.
         */
        public static final int INDEX_USER_NAME = 2;
        public static final int INDEX_ACCESS_TOKEN = 3;
        public static final int INDEX_ACCESS_TOKEN_SECRET = 4;
    }

    /**
     * Facebook account.
     */
    public static final class FacebookAccount extends SnsAccountBaseColumns implements
            BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "facebook_account";
        /** 有効期限 */
        public static final String EXPIRE_TIME = "expire_time";

        /** Column index. */
        public static final int INDEX_USER_ID = 1;
        /**
         * Bind positions for the insert statement in addFacebookAccount, following the column list
         * written there. They are not table positions, which begin with _ID.
         */
        public static final int INDEX_USER_NAME = 2;
        public static final int INDEX_ACCESS_TOKEN = 3;
        public static final int INDEX_EXPIRE_TIME = 4;
    }

    /**
     * Mail account.
     */
    private static final class MailAccount implements BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "mail_account";
        /** Mail address. Column index 1. */
        public static final String ADDRESS = "address";
        /** Account name. Column index 2. */
        public static final String ACCOUNT_NAME = "account_name";
        /** Account password. Column index 3. */
        public static final String ACCOUNT_PASSWORD = "account_password";
        /** Description. Column index 4. */
        public static final String DESCRIPTION = "description";
        /** Server name. Column index 5. */
        public static final String SERVER_NAME = "server_name";
        /** Use SSL. Column index 6. */
        public static final String USE_SSL = "use_ssl";
        /** Server port. Column index 7. */
        public static final String SERVER_PORT = "server_port";
        /** Is IMAP. Column index 8. */
        public static final String IS_IMAP = "is_imap";
        /** Is enabled. Column index 9. */
        public static final String IS_ENABLED = "is_enabled";
        /** 最新取得日. */
        public static final String NEWEST_DATA = "newest_data";
    }

    /**
     * Music list.
     */
    private static final class MusicList implements BaseColumns {
        /** Table name. */
        public static final String TABLE_NAME = "music_list";
        /** URI. Column index 1. */
        public static final String URI = "uri";
        /** Title. Column index 2. */
        public static final String TITLE = "title";

        /** Column index. */
        public static final int INDEX_ID = 1;
        /**
         * Here the positions do match the table, because saveMusicList's insert names no columns
         * and fills _ID, URI and TITLE in their declared order.
         */
        public static final int INDEX_URI = 2;
        public static final int INDEX_TITLE = 3;
    }

    /**
     * Laptime.
     * Database schema Version 4.
     */
    private static final class Laptime implements BaseColumns {

        /** Table name. */
        public static final String TABLE_NAME = "laptime";

        /** Device_type. Column index 1. */
        public static final String DEVICE_TYPE = "device_type";

        /** Time. Column index 2. */
        public static final String TIME = "time";

        /** Title. Column index 3. */
        public static final String TITLE = "title";

        /** Data. Column index 4. */
        public static final String DATA = "data";

        /** Length. Column index 5. */
        public static final String LENGTH = "length";

        /** LengthUnit. Column index 6. */
        public static final String LENGTH_UNIT = "length_unit";

        /** PhotoId. Column index 7. */
        public static final String PHOTO_ID = "photo_id";
    }

    /**
     * Photo.
     * Database schema Version 4.
     */
    private static final class Photo implements BaseColumns {

        /** Table name. */
        public static final String TABLE_NAME = "photo";

        /** Data. Column index 1. */
        public static final String DATA = "data";
    }
}
