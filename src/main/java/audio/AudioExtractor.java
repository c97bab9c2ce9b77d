/*
 * Both entry points follow the same path. They open a MediaExtractor, selectTracks selects the
 * wanted tracks on it, and remux registers those tracks with a MediaMuxer, copies their samples
 * between the optional time bounds, then stops the muxer. Each entry point releases the extractor
 * in its own finally, and remux always releases the muxer. extractFromPath also deletes a partly
 * written output file when anything fails. extractFromUri writes to a descriptor the caller owns,
 * so cleaning up on failure is left to the caller.
 */
package audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import helper.AppHelper;

/**
 * Copies the chosen tracks of a media file into an MP4 container without re-encoding: the audio
 * of a video is written as AAC in MP4 whatever name the output has. startMs/endMs cut the copy;
 * -1/-1 copies the whole file. Any failure throws, and VideoConverter reports it.
 */
public class AudioExtractor {
    /**
     * The lowest sample buffer size, 1 MiB; remux raises it to the largest KEY_MAX_INPUT_SIZE
     * among the chosen tracks.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    public static void extractFromPath(String srcPath, String dstPath, int startMs, int endMs,
                                       boolean useAudio, boolean useVideo) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            // An unreadable source, or one with no wanted track, throws here before any output
            // file exists.
            extractor.setDataSource(srcPath);
            Map<Integer, MediaFormat> tracks = selectTracks(extractor, useAudio, useVideo);
            // The output is created only once there is something to write into it.
            MediaMuxer muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try {
                remux(extractor, muxer, tracks, startMs, endMs);
            } catch (IOException | RuntimeException e) {
                // The partial output is removed, then the original exception is rethrown
                // unchanged.
                new File(dstPath).delete();
                throw e;
            }
        } finally {
            extractor.release();
        }
    }

    /** Reads src through the app's content resolver and writes into dst (API 26 and later). */
    public static void extractFromUri(Uri src, FileDescriptor dst, int startMs, int endMs,
                                      boolean useAudio, boolean useVideo) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(AppHelper.getContext(), src, null);
            Map<Integer, MediaFormat> tracks = selectTracks(extractor, useAudio, useVideo);
            // remux's finally releases this muxer; the descriptor itself is not closed here.
            remux(extractor, new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), tracks, startMs, endMs);
        } finally {
            extractor.release();
        }
    }

    /** Selects the audio and/or video tracks; the map goes from source track to its format. */
    private static Map<Integer, MediaFormat> selectTracks(MediaExtractor extractor, boolean useAudio,
                                                          boolean useVideo) throws IOException {
        Map<Integer, MediaFormat> tracks = new HashMap<>();
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // A track with no MIME type can be neither audio nor video, so it is skipped.
            if (mime == null) continue;
            if ((useAudio && mime.startsWith("audio/")) || (useVideo && mime.startsWith("video/"))) {
                // The selection matters because readSampleData only returns samples from selected
                // tracks.
                extractor.selectTrack(i);
                tracks.put(i, format);
            }
        }
        if (tracks.isEmpty()) {
            // Example: with only useAudio set, the message reads "no audio track to extract".
            throw new IOException("no " + (useAudio ? "audio" : "") + (useVideo ? " video" : "") + " track to extract");
        }
        return tracks;
    }

    private static void remux(MediaExtractor extractor, MediaMuxer muxer, Map<Integer, MediaFormat> tracks,
                              int startMs, int endMs) throws IOException {
        try {
            Map<Integer, Integer> muxerTracks = new HashMap<>();
            int bufferSize = DEFAULT_BUFFER_SIZE;
            for (Map.Entry<Integer, MediaFormat> track : tracks.entrySet()) {
                // The muxer numbers its tracks in its own order, so each source index is mapped to
                // the muxer index that writeSampleData needs.
                muxerTracks.put(track.getKey(), muxer.addTrack(track.getValue()));
                if (track.getValue().containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    // Example: a track with KEY_MAX_INPUT_SIZE 2,000,000 raises the buffer from
                    // 1,048,576 to 2,000,000 bytes.
                    bufferSize = Math.max(bufferSize, track.getValue().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            if (startMs > 0) {
                // startMs 0 or -1 reads from the beginning. Otherwise 1500 becomes 1,500,000 µs,
                // and the copy starts at the sync sample closest to that time, which may fall a
                // little before or after it.
                extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Every track must be added before start, which is why the addTrack loop runs first.
            muxer.start();
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                // A negative size marks the end of all selected tracks.
                if (info.size < 0) break;
                info.presentationTimeUs = extractor.getSampleTime();
                // endMs 0 or -1 copies to the end. With 30000, the copy stops at the first sample
                // of any track later than 30,000,000 µs.
                if (endMs > 0 && info.presentationTimeUs > endMs * 1000L) break;
                // The extractor's sync flag is turned into the muxer's key-frame flag, so sync
                // samples stay marked in the output.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(muxerTracks.get(extractor.getSampleTrackIndex()), buffer, info);
                extractor.advance();
            }
            // stop completes the container and is reached only when the loop ends without an
            // exception.
            muxer.stop();
        } finally {
            muxer.release();
        }
    }
}
