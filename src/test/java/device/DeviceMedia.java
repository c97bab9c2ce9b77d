package device;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Serves the device's media store (stubs/device/MediaStoreProvider) under Robolectric and makes
 * every file it holds playable through android.media.MediaPlayer and readable through
 * MediaMetadataRetriever, by its path and by its content URI. Call it in each test (Robolectric
 * resets providers and shadows between tests).
 */
public final class DeviceMedia {

    private static final Uri[] TABLES = {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI};

    private DeviceMedia() {
    }

    /** The project's sample media (test resources "media/"), copied into the device's storage and served. */
    public static MediaStoreProvider installSamples() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        Path samples;
        try {
            samples = new File(DeviceMedia.class.getResource("/media/" + MediaStoreProvider.INDEX_FILE).toURI())
                    .getParentFile().toPath();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> paths = Files.walk(samples)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = storage.toPath().resolve(samples.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return install(storage);
    }

    /** Serves the media files under the folder in place. */
    public static MediaStoreProvider install(File folder) throws IOException {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.scan(folder);
        final Context context = RuntimeEnvironment.getApplication();
        // Looked up at each setDataSource, so entries inserted later (a converted video) play too.
        // A file gone from the disk has no media info, and setDataSource throws.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (Uri table : TABLES) {
                try (Cursor c = query(context, table)) {
                    while (c.moveToNext()) {
                        Uri uri = ContentUris.withAppendedId(table, c.getLong(0));
                        if ((dataSource.equals(DataSource.toDataSource(c.getString(1)))
                                || dataSource.equals(DataSource.toDataSource(context, uri)))
                                && new File(c.getString(1)).exists()) {
                            return new ShadowMediaPlayer.MediaInfo(c.getInt(2), 0);
                        }
                    }
                }
            }
            return null;
        });
        for (Uri table : TABLES) {
            try (Cursor c = query(context, table)) {
                while (c.moveToNext()) {
                    DataSource[] sources = {DataSource.toDataSource(c.getString(1)),
                            DataSource.toDataSource(context, ContentUris.withAppendedId(table, c.getLong(0)))};
                    for (DataSource source : sources) {
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, c.getString(2));
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, c.getString(3));
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, c.getString(4));
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, c.getString(5));
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, c.getString(6));
                    }
                }
            }
        }
        return provider;
    }

    private static Cursor query(Context context, Uri table) {
        return context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.ARTIST, MediaStore.MediaColumns.ALBUM, MediaStore.MediaColumns.MIME_TYPE},
                null, null, null);
    }
}
