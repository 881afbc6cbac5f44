// Stand-in for the SMS app's message store: the telephony provider's "sms" authority
// (content://sms, content://sms/inbox) that the app reads. Plain SQLite table of messages kept in
// memory; an insert into the inbox is a received message (type 1). Like the platform's provider it
// announces each change on the message's URI and on content://mms-sms/. The run registers it
// (Robolectric.setupContentProvider) and fills it with its own rows. Host side only.
package standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class SmsProviderStandIn extends SqliteProviderStandIn {

    public static final String AUTHORITY = "sms";
    public static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

    private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");
    private static final String INBOX = "inbox";
    private static final int TYPE_INBOX = 1;

    public SmsProviderStandIn() {
        super("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
                + " date INTEGER, read INTEGER DEFAULT 0, type INTEGER, body TEXT)");
    }

    /**
     * A URI naming one message still gives every matching row here. The platform's provider gives
     * only that message.
     */
    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs,
            String aSortOrder) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("sms");
        if (isInbox(aUri)) {
            builder.appendWhere("type=" + TYPE_INBOX);
        }
        return builder.query(mDb, aProjection, aSelection, aSelectionArgs, null, null, aSortOrder);
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        final ContentValues values = new ContentValues(aValues);
        if (isInbox(aUri)) {
            values.put("type", TYPE_INBOX);
        }
        final Uri row = ContentUris.withAppendedId(aUri, mDb.insert("sms", null, values));
        getContext().getContentResolver().notifyChange(row, null);
        getContext().getContentResolver().notifyChange(MMS_SMS_URI, null);
        return row;
    }

    private static boolean isInbox(Uri aUri) {
        return !aUri.getPathSegments().isEmpty() && INBOX.equals(aUri.getPathSegments().get(0));
    }
}
