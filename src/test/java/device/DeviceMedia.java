/*
 * Turns a folder of media files into a working media store under Robolectric. installSamples
 * copies the test resources into external storage and calls install. install registers
 * MediaStoreProvider, lets it scan the folder, then reads back every audio and video row to feed
 * the MediaPlayer, MediaMetadataRetriever and MediaExtractor shadows. Each row is registered
 * twice, under its file path and under its content URI, so the app may open a file either way. The
 * player lookup runs at play time, while metadata and extractor tracks are fixed when install
 * runs.
 */
package device;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Serves the device's media store (stubs/device/MediaStoreProvider) under Robolectric and makes
 * every file it holds playable through android.media.MediaPlayer and readable through
 * MediaMetadataRetriever, by its path and by its content URI; the audio tracks of its MP4 videos
 * are served through MediaExtractor. As on a device, the public folders (Music, Movies, ...) are
 * inside the external storage folder. Call it in each test (Robolectric resets providers and
 * shadows between tests).
 */
public final class DeviceMedia {

    /**
     * Both tables are walked, in this order, by the player lookup and by the metadata
     * registration.
     */
    private static final Uri[] TABLES = {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI};

    private DeviceMedia() {
    }

    /** The project's sample media (test resources "media/"), copied into the device's storage and served. */
    public static MediaStoreProvider installSamples() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        Path samples;
        try {
            // The index file locates the samples: its parent folder is the root that gets copied.
            samples = new File(DeviceMedia.class.getResource("/media/" + MediaStoreProvider.INDEX_FILE).toURI())
                    .getParentFile().toPath();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> paths = Files.walk(samples)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Each path is resolved relative to the samples root, so a file at x/y under the
                // samples lands at x/y under external storage.
                Path target = storage.toPath().resolve(samples.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Replacing existing files lets installSamples run again within a test without
                    // failing on files already copied.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return install(storage);
    }

    /** Serves the media files under the folder in place. */
    public static MediaStoreProvider install(File folder) throws IOException {
        // Points the public directories at external storage, so the app's folder lookups resolve
        // beneath it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registered under the "media" authority, the one MediaStore URIs use, so resolver queries
        // from both the app and the test reach this provider.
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
                        // Duration, title, artist, album and MIME type come from columns 2 to 6 of
                        // the query below.
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, c.getString(2));
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, c.getString(3));
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, c.getString(4));
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, c.getString(5));
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, c.getString(6));
                    }
                    // Only MP4 videos get extractor tracks; audio rows get metadata only.
                    if ("video/mp4".equals(c.getString(6))) {
                        addAudioTracks(c.getString(1), sources);
                    }
                }
            }
        }
        return provider;
    }

    /** Registers the MP4 file's audio tracks with MediaExtractor: their formats and samples as the file holds them. */
    private static void addAudioTracks(String path, DataSource[] sources) throws IOException {
        // MovieCreator parses the MP4 container; a file it cannot read throws IOException out of
        // install.
        for (Track track : MovieCreator.build(path).getTracks()) {
            // "soun" is the MP4 handler type of audio tracks. Video and other tracks are skipped
            // but still closed below.
            if (track.getHandler().equals("soun")) {
                AudioSampleEntry entry = (AudioSampleEntry) track.getSampleEntries().get(0);
                // An "mp4a" sample entry maps to the AAC MIME type, and any other entry type
                // becomes "audio/" plus that type. The sample rate is narrowed to int.
                MediaFormat format = MediaFormat.createAudioFormat(entry.getType().equals("mp4a")
                        ? MediaFormat.MIMETYPE_AUDIO_AAC : "audio/" + entry.getType(),
                        (int) entry.getSampleRate(), entry.getChannelCount());
                ByteArrayOutputStream samples = new ByteArrayOutputStream();
                // Every sample's bytes are written back to back, forming the raw stream the
                // extractor later returns.
                for (Sample sample : track.getSamples()) {
                    sample.writeTo(Channels.newChannel(samples));
                }
                for (DataSource source : sources) {
                    ShadowMediaExtractor.addTrack(source, format, samples.toByteArray());
                }
            }
            track.close();
        }
    }

    /**
     * Install and the player lookup index columns by this order: 0 id, 1 path, 2 duration, 3
     * title, 4 artist, 5 album, 6 MIME type. The query has no filter or sort.
     */
    private static Cursor query(Context context, Uri table) {
        return context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.ARTIST, MediaStore.MediaColumns.ALBUM, MediaStore.MediaColumns.MIME_TYPE},
                null, null, null);
    }
}
