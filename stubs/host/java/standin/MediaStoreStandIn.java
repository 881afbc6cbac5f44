// Stand-in for the phone's media store (the MediaStore provider, authority "media"): its table of
// audio files on external storage. The run adds songs (a title and the file's bytes, kept as a
// file) and deletes them, as the phone's owner would; apps query a song's row by its URI
// (content://media/external/audio/media/ID) and open the song's file. Registered by the run with
// Robolectric.setupContentProvider. Host side only.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class MediaStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
    };

    /** id -> {title, file path} */
    private final Map<Long, String[]> mSongs = new TreeMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A song put on the phone: its file is written and its row added. @return the song's URI */
    public Uri addSong(String aTitle, byte[] aContent) throws IOException {
        File dir = new File(getContext().getExternalFilesDir(null), "Music");
        dir.mkdirs();
        File file = new File(dir, aTitle + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(aContent);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, aTitle);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public synchronized Uri insert(Uri aUri, ContentValues aValues) {
        long id = mNextId++;
        mSongs.put(id, new String[] {aValues.getAsString(MediaStore.Audio.Media.TITLE),
                aValues.getAsString(MediaStore.Audio.Media.DATA)});
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** A song deleted from the phone: its row and its file go. */
    @Override
    public synchronized int delete(Uri aUri, String aSelection, String[] aSelectionArgs) {
        String[] song = mSongs.remove(ContentUris.parseId(aUri));
        if (song == null) {
            return 0;
        }
        new File(song[1]).delete();
        return 1;
    }

    /**
     * The selection and sort order are ignored in this stub, unlike the platform's media store,
     * which filters and sorts by them.
     */
    @Override
    public synchronized Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs,
            String aSortOrder) {
        String[] columns = (aProjection == null) ? COLUMNS : aProjection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, String[]> song : mSongs.entrySet()) {
            if (!aUri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                    && ContentUris.parseId(aUri) != song.getKey()) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (MediaStore.Audio.Media._ID.equals(columns[i])) {
                    row[i] = song.getKey();
                } else if (MediaStore.Audio.Media.TITLE.equals(columns[i])) {
                    row[i] = song.getValue()[0];
                } else if (MediaStore.Audio.Media.DATA.equals(columns[i])) {
                    row[i] = song.getValue()[1];
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri aUri, String aMode) throws FileNotFoundException {
        String[] song = mSongs.get(ContentUris.parseId(aUri));
        if (song == null) {
            throw new FileNotFoundException(aUri.toString());
        }
        return ParcelFileDescriptor.open(new File(song[1]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri aUri) {
        return "audio/mpeg";
    }

    /**
     * Nothing is updated in this stub, and it always returns 0. The platform's media store changes
     * the matching rows.
     */
    @Override
    public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aSelectionArgs) {
        return 0;
    }
}
