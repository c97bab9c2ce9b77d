/*
 * Static helpers shared by the player's screens: a global tap debounce, the album art and default
 * cover URIs, the preset background files, and Glide loading of track artwork. loadThumbnail and
 * loadArtwork both go through loadById. From Android Q on, loadById asks the content resolver for
 * a thumbnail before building the Glide request, and otherwise falls back to the album art URI.
 * Resources and the package name come from AppHelper.getContext(). lastClickTime is the one piece
 * of mutable state and is guarded by the class lock.
 */
package util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import app.util.FileUtils;
import helper.AppHelper;
import transform.CircleTransform;

/**
 * Album art sources, the default covers, the preset background images, and the shared tap
 * debounce.
 */
public class AlbumArtUtil {
    /**
     * Milliseconds within which isClickAllowed refuses a second tap.
     */
    private static final long CLICK_INTERVAL = 600;
    private static final Uri ALBUM_ART_BASE = Uri.parse("content://media/external/audio/media");
    private static final int[] DEFAULT_ARTWORKS = {
            R.drawable.default_art_0, R.drawable.default_art_1,
            R.drawable.default_art_2, R.drawable.default_art_3
    };
    private static final int[] BACKGROUND_IMAGES = {
            R.drawable.bg_preset_0, R.drawable.bg_preset_1, R.drawable.bg_preset_2
    };
    /**
     * Starts at 0, so the first tap after launch always passes the interval check.
     */
    private static long lastClickTime = 0;

    /**
     * False when the last allowed tap was less than 600 ms ago; otherwise records now and returns
     * true.
     */
    public static synchronized boolean isClickAllowed() {
        long now = System.currentTimeMillis();
        // A refused tap leaves lastClickTime unchanged. With an allowed tap at 1000, taps at 1500
        // and 1590 are refused and a tap at 1600 passes.
        if (now - lastClickTime < CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * content://media/external/audio/media/&lt;id&gt;/albumart
     */
    public static Uri getAlbumArtUri(long audioId) {
        return Uri.withAppendedPath(ContentUris.withAppendedId(ALBUM_ART_BASE, audioId), "albumart");
    }

    /**
     * One of the bundled default covers, always the same one for the same name.
     */
    public static Uri getDefaultArtwork(String name) {
        // The remainder is taken before abs, so the index stays within 0 to 3: a hashCode of -7
        // gives -7 % 4 = -3, so index 3. A null name counts as the empty string.
        int index = Math.abs((name == null ? "" : name).hashCode() % DEFAULT_ARTWORKS.length);
        return Uri.parse("android.resource://" + AppHelper.getContext().getPackageName() + "/" + DEFAULT_ARTWORKS[index]);
    }

    /**
     * Corner radius of list artwork: 6 dp in pixels.
     */
    public static int getCornerRadius() {
        return FileUtils.dpToPx(AppHelper.getContext(), 6);
    }

    /**
     * The preset background images as files in files/bg, copied there from the app's resources on
     * first use, sorted by name.
     */
    public static ArrayList<File> getImageFiles() {
        Context context = AppHelper.getContext();
        File dir = new File(context.getFilesDir(), "bg");
        // If the folder cannot be made, every copy below fails and is logged and skipped.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ArrayList<File> files = new ArrayList<>();
        for (int i = 0; i < BACKGROUND_IMAGES.length; i++) {
            File file = new File(dir, "bg_" + i + ".png");
            // Only a missing file is copied, so later calls reuse the files already written.
            if (!file.exists()) {
                try {
                    InputStream in = context.getResources().openRawResource(BACKGROUND_IMAGES[i]);
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();
                } catch (Exception e) {
                    Logger.error("copy background image " + i, e);
                    // The partly written file is removed so the next call copies it again instead
                    // of reusing it, and it is left out of this list.
                    file.delete();
                    continue;
                }
            }
            files.add(file);
        }
        // File compares by path, so bg_0 to bg_2 sort in index order.
        Collections.sort(files);
        return files;
    }

    /**
     * A track's art in the order ControlPlayer uses: its own art path, never from the memory cache
     * so that a replaced file shows; else, from Android Q, the system thumbnail of its content URI;
     * else the album art URI. Shows ext_ic_song meanwhile and when nothing loads.
     */
    public static void loadThumbnail(Context context, AudioData audio, ImageView imageView, int sizePx) {
        RequestBuilder<Drawable> request;
        // A null or empty art path falls to the content URI route, which needs the track's id and
        // its URI string.
        if (!TextUtils.isEmpty(audio.getAlbumArt())) {
            request = Glide.with(context).load(audio.getAlbumArt()).skipMemoryCache(true);
        } else {
            request = loadById(context, audio.getId(), Uri.parse(audio.getUri()), sizePx);
        }
        request.apply(RequestOptions.placeholderOf(R.drawable.ext_ic_song).error(R.drawable.ext_ic_song))
                .into(imageView);
    }

    /**
     * The art of the track with this id: from Android Q the system thumbnail, else the album art
     * URI; with rounded corners when rounded. Shows ext_ic_song meanwhile and when nothing loads.
     */
    public static void loadArtwork(Context context, long audioId, ImageView imageView, boolean rounded) {
        // Before layout the view's width is 0, so the thumbnail is asked for at 80 dp square
        // instead.
        int sizePx = imageView.getWidth() > 0 ? imageView.getWidth() : FileUtils.dpToPx(context, 80);
        RequestOptions options = RequestOptions.placeholderOf(R.drawable.ext_ic_song).error(R.drawable.ext_ic_song);
        if (rounded) {
            // Margin 0, so the rounded rectangle fills the whole crop.
            options = options.transform(new CircleTransform(getCornerRadius(), 0));
        }
        // Passes the media item's content URI built from the id, the same base URI that
        // getAlbumArtUri appends albumart to.
        loadById(context, audioId, ContentUris.withAppendedId(ALBUM_ART_BASE, audioId), sizePx)
                .apply(options)
                .into(imageView);
    }

    private static RequestBuilder<Drawable> loadById(Context context, long audioId, Uri contentUri, int sizePx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // This call runs on the calling thread before Glide is involved, and Glide is then
                // given the decoded bitmap rather than a URI.
                Bitmap bitmap = context.getContentResolver().loadThumbnail(contentUri, new Size(sizePx, sizePx), null);
                // A null or recycled bitmap also falls through to the album art URI.
                if (bitmap != null && !bitmap.isRecycled()) {
                    return Glide.with(context).load(bitmap);
                }
            } catch (Exception e) {
                // no system thumbnail: the album art URI below
            }
        }
        return Glide.with(context).load(getAlbumArtUri(audioId));
    }

    /**
     * Shows the drawable with a 300 ms crossfade from the image the view shows now.
     */
    public static void setImageDrawable(Drawable drawable, ImageView imageView) {
        Drawable current = imageView.getDrawable();
        // When a crossfade is running or finished, its top layer is the image shown last. Taking
        // that layer keeps each call from nesting one transition inside another.
        if (current instanceof TransitionDrawable) {
            TransitionDrawable transition = (TransitionDrawable) current;
            current = transition.getDrawable(transition.getNumberOfLayers() - 1);
        }
        // With nothing shown yet there is nothing to fade from, so the drawable is set directly.
        if (current == null) {
            imageView.setImageDrawable(drawable);
            return;
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{current, drawable});
        // Fades the old layer out while the new one fades in, instead of drawing the new layer
        // over the old.
        transition.setCrossFadeEnabled(true);
        imageView.setImageDrawable(transition);
        transition.startTransition(300);
    }
}
