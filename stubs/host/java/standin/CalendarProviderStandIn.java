// Stand-in for the calendar app's provider (authority com.android.calendar): events, their
// reminders, and the instances view (instances/when/<begin>/<end>) that the app reads. Plain SQLite
// tables kept in memory; each event is one instance from dtstart to dtend (no recurrence rules).
// Each insert is announced on its table's URI (e.g. content://com.android.calendar/reminders).
// The run registers it (Robolectric.setupContentProvider) and fills it with its own rows.
// Host side only.
package standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

public class CalendarProviderStandIn extends SqliteProviderStandIn {

    public static final String AUTHORITY = "com.android.calendar";

    /** The instances of the events that overlap the range [?1, ?2]. */
    private static final String INSTANCES = "(SELECT _id AS event_id, title, dtstart AS begin,"
            + " dtend AS end FROM events WHERE dtstart <= ? AND dtend >= ?)";

    public CalendarProviderStandIn() {
        super("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " title TEXT, dtstart INTEGER, dtend INTEGER)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs,
            String aSortOrder) {
        final List<String> segments = aUri.getPathSegments();
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] args = aSelectionArgs;
        if ("instances".equals(segments.get(0))) {
            // instances/when/<begin>/<end>
            builder.setTables(INSTANCES);
            final int n = (aSelectionArgs == null) ? 0 : aSelectionArgs.length;
            args = new String[n + 2];
            args[0] = String.valueOf(Long.parseLong(segments.get(3)));
            args[1] = String.valueOf(Long.parseLong(segments.get(2)));
            if (n > 0) {
                System.arraycopy(aSelectionArgs, 0, args, 2, n);
            }
        } else {
            // Only events and reminders exist here; other paths throw. The real provider also
            // serves calendars and attendees.
            builder.setTables(table(aUri));
        }
        return builder.query(mDb, aProjection, aSelection, args, null, null, aSortOrder);
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        final Uri row = ContentUris.withAppendedId(aUri, mDb.insert(table(aUri), null, aValues));
        getContext().getContentResolver().notifyChange(aUri, null);
        return row;
    }

    private static String table(Uri aUri) {
        final String table = aUri.getPathSegments().get(0);
        if (!"events".equals(table) && !"reminders".equals(table)) {
            throw new IllegalArgumentException("unknown URI " + aUri);
        }
        return table;
    }
}
