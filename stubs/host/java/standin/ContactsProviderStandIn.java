// Stand-in for the contacts app's provider (authority com.android.contacts): the data table
// (ContactsContract.Data, content://com.android.contacts/data) that the app searches for a
// caller's number and a contact's name. Plain SQLite table kept in memory, one row per data item
// (contact_id, mimetype, data1..data15); the row names its contact directly, with no raw contacts
// behind it. The run registers it (Robolectric.setupContentProvider) and fills it with its own
// rows. Host side only.
package standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ContactsProviderStandIn extends SqliteProviderStandIn {

    public static final String AUTHORITY = "com.android.contacts";

    public ContactsProviderStandIn() {
        super(createData());
    }

    private static String createData() {
        final StringBuilder sql = new StringBuilder(
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) {
            sql.append(", data").append(i).append(" TEXT");
        }
        return sql.append(')').toString();
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs,
            String aSortOrder) {
        // Every URI reads the data table here, unlike the real provider, which also answers
        // contacts, raw contacts and phone lookup.
        return mDb.query("data", aProjection, aSelection, aSelectionArgs, null, null, aSortOrder);
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        final Uri row = ContentUris.withAppendedId(aUri, mDb.insert("data", null, aValues));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }
}
