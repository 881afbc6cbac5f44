// Base of the stand-ins for other apps' content providers (SMS, contacts, calendar, carrier mail):
// a plain SQLite database kept in memory, made with the stand-in's tables when the provider is
// created. The app only reads and inserts: rows are not updated or deleted, and no MIME type is
// asked for. Host side only.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

abstract class SqliteProviderStandIn extends ContentProvider {

    protected SQLiteDatabase mDb;
    private final String[] mCreateTables;

    /** @param aCreateTables the CREATE TABLE statements of the stand-in's tables */
    protected SqliteProviderStandIn(String... aCreateTables) {
        mCreateTables = aCreateTables;
    }

    @Override
    public boolean onCreate() {
        // In memory: rows are gone with the process, unlike the real providers' data.
        mDb = SQLiteDatabase.create(null);
        for (String sql : mCreateTables) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aSelectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int delete(Uri aUri, String aSelection, String[] aSelectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public String getType(Uri aUri) {
        return null;
    }
}
