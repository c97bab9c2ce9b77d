/*
 * Stands in for the device's media store: the system provider under the authority "media" that
 * answers MediaStore.Audio.Media and MediaStore.Video.Media. Runs and tests on Robolectric register
 * it (Robolectric.setupContentProvider) and fill it with scan(folder); the app's own queries,
 * inserts, updates and deletes then run as real SQL against its SQLite tables.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStoreProvider extends ContentProvider {

    /** A scanned folder may hold this index: "path|title|artist|album|duration ms" a line. */
    public static final String INDEX_FILE = "index.txt";
    public static final String UNKNOWN = "<unknown>";

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
    }

    private SQLiteOpenHelper helper;
    /** The files of entries opened for writing: their size is read again at each query, as the device does once they are written. */
    private final Set<String> written = ConcurrentHashMap.newKeySet();

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The tables hold only these columns, so a projection, selection or sort naming
                // any other column of the device's store (date_modified, year, track, album_artist
                // and more) fails here with an SQLite error rather than answering.
                String common = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " title TEXT, artist TEXT, album TEXT, duration INTEGER, _size INTEGER,"
                        + " date_added INTEGER, mime_type TEXT, relative_path TEXT";
                db.execSQL("CREATE TABLE audio (" + common + ", album_id INTEGER, is_music INTEGER)");
                db.execSQL("CREATE TABLE video (" + common + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        for (String path : written) {
            ContentValues size = new ContentValues();
            size.put(MediaStore.MediaColumns.SIZE, new File(path).length());
            helper.getWritableDatabase().update(table(uri), size, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
        }
        String[] where = where(uri, selection, selectionArgs);
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where[0],
                whereArgs(where, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == AUDIO || match == VIDEO) {
            return "vnd.android.cursor.dir/" + table(uri);
        }
        return stringOf(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    /** Fills in what the device's store derives (path, names, size, date, type, album id). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String table = table(uri);
        String mime = v.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        if (v.getAsString(MediaStore.MediaColumns.DATA) == null) {
            String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null && !name.toLowerCase(Locale.ROOT).endsWith("." + ext)) {
                name += "." + ext;
            }
            // The path is built from the name alone, and an existing file or entry with that name
            // is not avoided, so two inserts of one name share a path; the device's store makes
            // the name unique by adding a number.
            v.put(MediaStore.MediaColumns.DATA, new File(new File(Environment.getExternalStorageDirectory(),
                    v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), name).getPath());
        }
        File file = new File(v.getAsString(MediaStore.MediaColumns.DATA));
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        if (v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) == null) {
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath(file));
        } else if (!v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).endsWith("/")) {
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/");
        }
        if (mime == null) {
            v.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(file));
        }
        if (v.getAsString(MediaStore.MediaColumns.TITLE) == null) {
            v.put(MediaStore.MediaColumns.TITLE, baseName(file));
        }
        for (String column : new String[]{MediaStore.MediaColumns.ARTIST, MediaStore.MediaColumns.ALBUM}) {
            if (v.getAsString(column) == null) {
                v.put(column, UNKNOWN);
            }
        }
        if (!v.containsKey(MediaStore.MediaColumns.DURATION)) {
            // Without a duration from the caller or the index, an entry keeps 0 here, while the
            // device's store reads the duration from the file's own metadata when it scans the
            // file.
            v.put(MediaStore.MediaColumns.DURATION, 0L);
        }
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        // The MIME type is not checked against the table here. The device's store refuses such an
        // insert, for example a video/ type under the audio URI, with an IllegalArgumentException.
        if (table.equals("audio")) {
            if (!v.containsKey(MediaStore.Audio.Media.IS_MUSIC)) {
                v.put(MediaStore.Audio.Media.IS_MUSIC, isMusicPath(file) ? 1 : 0);
            }
            v.put(MediaStore.Audio.Media.ALBUM_ID, albumId(v.getAsString(MediaStore.MediaColumns.ALBUM)));
        }
        long id = helper.getWritableDatabase().insert(table, null, v);
        Uri item = ContentUris.withAppendedId(dirUri(uri), id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] where = where(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(table(uri), values, where[0], whereArgs(where, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Like the device, deleting an entry deletes its file. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = where(uri, selection, selectionArgs);
        String[] args = whereArgs(where, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query(table(uri), new String[]{MediaStore.MediaColumns.DATA}, where[0], args,
                null, null, null);
        while (cursor.moveToNext()) {
            new File(cursor.getString(0)).delete();
        }
        cursor.close();
        int count = db.delete(table(uri), where[0], args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Opens an entry's file; a write mode creates it, as for an entry just inserted. Anything else
     * (the art of a song, .../media/&lt;id&gt;/albumart) is not found: the scan reads no embedded art.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        String path = match == AUDIO_ID || match == VIDEO_ID ? stringOf(uri, MediaStore.MediaColumns.DATA) : null;
        if (path == null) {
            throw new FileNotFoundException("No entry for " + uri);
        }
        int flags = ParcelFileDescriptor.parseMode(mode);
        if ((flags & ParcelFileDescriptor.MODE_CREATE) != 0) {
            new File(path).getParentFile().mkdirs();
        }
        if (mode.contains("w")) {
            written.add(path);
        }
        return ParcelFileDescriptor.open(new File(path), flags);
    }

    /**
     * Adds every audio and video file under the folder that the store does not hold yet. Title,
     * artist, album and duration come from the folder's index file where it names the file;
     * otherwise the title is the file name and artist and album are unknown, as on a device for a
     * file without tags.
     */
    public void scan(File folder) throws IOException {
        Map<String, String[]> index = new HashMap<>();
        File indexFile = new File(folder, INDEX_FILE);
        if (indexFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(indexFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        String[] fields = line.split("\\|");
                        index.put(new File(folder, fields[0]).getPath(), fields);
                    }
                }
            }
        }
        scanFiles(folder, index);
    }

    private void scanFiles(File dir, Map<String, String[]> index) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanFiles(file, index);
                continue;
            }
            String mime = mimeOf(file);
            Uri uri = mime == null ? null : mime.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
            if (uri == null || stringOf(uri, MediaStore.MediaColumns._ID, file.getPath()) != null) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DATA, file.getPath());
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            String[] fields = index.get(file.getPath());
            if (fields != null) {
                v.put(MediaStore.MediaColumns.TITLE, fields[1]);
                v.put(MediaStore.MediaColumns.ARTIST, fields[2]);
                v.put(MediaStore.MediaColumns.ALBUM, fields[3]);
                v.put(MediaStore.MediaColumns.DURATION, Long.parseLong(fields[4].trim()));
            }
            insert(uri, v);
        }
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            default:
                // Only the audio and video media collections are answered here. The device's store
                // also answers albums, artists, genres, playlists, files and images, which reach
                // this throw.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static Uri dirUri(Uri uri) {
        int match = MATCHER.match(uri);
        return match == AUDIO_ID || match == VIDEO_ID ? uri.buildUpon().path(
                uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build() : uri;
    }

    /** An item URI adds "_id = ?" to the caller's selection; [0] is the selection, [1] the id or null. */
    private static String[] where(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == AUDIO_ID || match == VIDEO_ID) {
            return new String[]{DatabaseUtils.concatenateWhere(selection, MediaStore.MediaColumns._ID + " = ?"),
                    String.valueOf(ContentUris.parseId(uri))};
        }
        table(uri);
        return new String[]{selection, null};
    }

    private static String[] whereArgs(String[] where, String[] selectionArgs) {
        return where[1] == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{where[1]});
    }

    /** One column of the entry the URI names, or of the entry with the given path in the URI's table. */
    private String stringOf(Uri uri, String column, String... path) {
        Cursor cursor = path.length == 0
                ? query(uri, new String[]{column}, null, null, null)
                : query(dirUri(uri), new String[]{column}, MediaStore.MediaColumns.DATA + " = ?", path, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private long albumId(String album) {
        return DatabaseUtils.longForQuery(helper.getReadableDatabase(), "SELECT COALESCE((SELECT album_id FROM audio"
                + " WHERE album = ?), (SELECT COALESCE(MAX(album_id), 0) + 1 FROM audio))", new String[]{album});
    }

    /** The folder under the device's storage that holds the file, "Music/Rock/"; "" outside it. */
    private static String relativePath(File file) {
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        String parent = file.getParent() + "/";
        return parent.startsWith(root) ? parent.substring(root.length()) : "";
    }

    /** The device files ringtones, notification and alarm sounds apart from music. */
    private static boolean isMusicPath(File file) {
        for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
            String name = dir.getName();
            if (name.equals(Environment.DIRECTORY_RINGTONES) || name.equals(Environment.DIRECTORY_NOTIFICATIONS)
                    || name.equals(Environment.DIRECTORY_ALARMS)) {
                return false;
            }
        }
        return true;
    }

    private static String mimeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
