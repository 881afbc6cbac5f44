// Stand-in for the SoftBank mail app (package jp.softbank.mb.mail), another app on the phone:
// installed under its package with a version code; its message store, the "decoremail" provider
// (content://decoremail/extapp/message, content://decoremail/extapp/address/message/<ref_id>), is
// plain SQLite tables of messages and their addresses kept in memory; a mail it receives is put in
// the inbox with its sender ("from") address and announced on content://decoremail/message.
// Registered by the run on the app's context. Host side only.
package standin;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dradania.gshockplus.AppRun;

import org.robolectric.Robolectric;

public class SoftBankMailStandIn extends SqliteProviderStandIn {

    public static final String PACKAGE_NAME = "jp.softbank.mb.mail";

    private static final String AUTHORITY = "decoremail";
    private static final Uri MESSAGE_URI = Uri.parse("content://decoremail/extapp/message");
    private static final Uri CHANGED_URI = Uri.parse("content://decoremail/message");
    private static final int MSG_TYPE_EMAIL = 1;
    private static final int FOLDER_INBOX = -1;
    private static final int FOLDER_TYPE_INBOX = 1;
    private static final int ADDRESS_TYPE_FROM = 0;
    private static final int MESSAGE = 1;
    private static final int MESSAGE_ADDRESS = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "extapp/message", MESSAGE);
        MATCHER.addURI(AUTHORITY, "extapp/address/message/#", MESSAGE_ADDRESS);
    }

    public SoftBankMailStandIn() {
        super("CREATE TABLE message (ref_id INTEGER PRIMARY KEY AUTOINCREMENT, ref_msgType INTEGER,"
                + " ref_folderId INTEGER, ref_folderType INTEGER, ref_timeStamp INTEGER)",
                "CREATE TABLE address (ref_messageId INTEGER, ref_address TEXT, ref_addressType INTEGER)");
    }

    /** Installs the app at the given version code, with its message store. */
    public static void install(int aVersionCode) {
        AppRun.installPackage(PACKAGE_NAME, aVersionCode);
        Robolectric.setupContentProvider(SoftBankMailStandIn.class, AUTHORITY);
    }

    /** A mail from aFromAddress arrives at aTimeStamp: it goes in the inbox, announced. */
    public static void receive(Context aContext, String aFromAddress, long aTimeStamp) {
        final ContentValues values = new ContentValues();
        values.put("ref_msgType", MSG_TYPE_EMAIL);
        values.put("ref_folderId", FOLDER_INBOX);
        values.put("ref_folderType", FOLDER_TYPE_INBOX);
        values.put("ref_timeStamp", aTimeStamp);
        values.put("ref_address", aFromAddress);
        aContext.getContentResolver().insert(MESSAGE_URI, values);
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs,
            String aSortOrder) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(aUri)) {
            case MESSAGE:
                builder.setTables("message");
                break;
            case MESSAGE_ADDRESS:
                builder.setTables("address");
                builder.appendWhere("ref_messageId=");
                builder.appendWhereEscapeString(aUri.getLastPathSegment());
                break;
            default:
                return null;
        }
        return builder.query(mDb, aProjection, aSelection, aSelectionArgs, null, null, aSortOrder);
    }

    /** A message with its sender: values hold the message columns and ref_address. */
    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        final ContentValues message = new ContentValues(aValues);
        message.remove("ref_address");
        final long id = mDb.insert("message", null, message);
        final ContentValues address = new ContentValues();
        address.put("ref_messageId", id);
        address.put("ref_address", aValues.getAsString("ref_address"));
        address.put("ref_addressType", ADDRESS_TYPE_FROM);
        mDb.insert("address", null, address);
        getContext().getContentResolver().notifyChange(CHANGED_URI, null);
        return Uri.withAppendedPath(MESSAGE_URI, String.valueOf(id));
    }
}
