/*
 * A now-playing bar that inflates its layout and shows the bound track's title, artist, favourite
 * heart and circular album art. It forwards next, play/pause and whole-bar taps. Callers push
 * state in: bindAudio fills text and art from an AudioData, updateProgress sizes a coloured strip
 * from position and duration, and the rotate flag or stopIconRotation start and stop the spinning
 * icon together with the play/pause glyph. boundId, cancellationSignal and artTarget persist
 * across binds, so art reloads only when needed and the previous load is cancelled first. The
 * heart reads and writes the favourite playlist through the app database synchronously, inside the
 * tap handler.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ohoussein.playpause.PlayPauseView;

import java.util.Arrays;
import java.util.List;

import callback.ControlPlayerListener;

import data.Playlist;

import playback.PlaybackControl;

import com.bumptech.glide.request.RequestOptions;

import helper.AppHelper;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import util.AlbumArtUtil;

public class ControlPlayer extends RelativeLayout {

    /**
     * Application object cast once in initViews; its database and currentAudio drive the favourite
     * button.
     */
    private App app;

    private ImageView icon;
    private TextView titleView;
    private TextView artistView;
    private ImageView favoriteView;
    private ImageView nextView;
    private PlayPauseView playPauseView;

    /**
     * Replaced by a freshly loaded animation each time startIconRotation actually starts a spin.
     */
    private Animation rotateAnimation;
    /**
     * Shows progress through its width, which updateProgress sets; its background is the app theme
     * colour.
     */
    private View progressView;

    /**
     * May stay null, in which case taps on the bar do nothing.
     */
    private ControlPlayerListener listener;

    /**
     * Id whose art was last requested; -1 before any bind, so the first bind loads art unless the
     * track's id is itself -1 and neither force nor rotate is set.
     */
    private long boundId = -1;
    /**
     * Handed to loadThumbnail so a reload can cancel a thumbnail fetch still in progress; replaced
     * on every art reload.
     */
    private CancellationSignal cancellationSignal;
    /**
     * The art load of the last bind. The next bind cancels it while it still runs, so an older
     * track's art can't land; a finished one keeps its image, which the icon may still show.
     */
    private CustomTarget<Drawable> artTarget;

    /**
     * initViews runs before the constructor returns, so every child view and the listeners exist
     * before any public method can be called.
     */
    public ControlPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        app = (App) getContext().getApplicationContext();

        // Inflated without a parent, so the layout root's own params are dropped; the addView
        // params make it fill the width and wrap its height.
        View view = RelativeLayout.inflate(getContext(), R.layout.view_control_player_v3, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        progressView = view.findViewById(R.id.view_control_player_process);
        icon = view.findViewById(R.id.view_control_player_ivIcon);
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_view);
        // The fill flags keep the animation's transform applied before it starts and after it
        // ends.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillBefore(true);
        rotateAnimation.setFillEnabled(true);
        titleView = view.findViewById(R.id.view_control_player_tvName);
        artistView = view.findViewById(R.id.view_control_player_tvArtist);
        favoriteView = view.findViewById(R.id.view_control_player_ivFavorite);
        nextView = view.findViewById(R.id.view_control_player_ivNext);
        nextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // AlbumArtUtil.isClickAllowed gates the button, so taps it rejects skip the track
                // change entirely.
                if (AlbumArtUtil.isClickAllowed()) {
                    PlaybackControl.next(getContext());
                }
            }
        });
        playPauseView = view.findViewById(R.id.view_control_player_toogle);
        playPauseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The glyph flips at once from its own state; PlaybackControl.isPlaying then
                // decides whether to pause or play.
                playPauseView.toggle();
                if (PlaybackControl.isPlaying()) {
                    PlaybackControl.pause(getContext());
                } else {
                    PlaybackControl.play(getContext());
                }

            }
        });
        nextView.setColorFilter(
                ContextCompat.getColor(getContext(), R.color.colorAccent),
                PorterDuff.Mode.SRC_IN
        );
        // Colour taken once here; updateProgressColor must be called to pick up a later theme
        // change.
        progressView.setBackgroundColor(App.getInstance().getThemeColor());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onClicked();
            }
        });
    }

    /**
     * Start rotation of album art icon
     */
    private void startIconRotation() {
        // Posted so it runs on the UI thread after layout, when getWidth and getHeight hold real
        // sizes; the pivot uses this bar's half width and height.
        post(new Runnable() {
            @Override
            public void run() {
                // A running animation is left alone, so repeated calls don't restart the spin.
                if (icon != null && icon.getAnimation() == null) {
                    icon.setPivotX((float) getWidth() / 2);
                    icon.setPivotY((float) getHeight() / 2);
                    rotateAnimation = AnimationUtils.loadAnimation(
                            getContext(), R.anim.rotate_view);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setFillBefore(true);
                    rotateAnimation.setFillEnabled(true);
                    icon.startAnimation(rotateAnimation);
                }

                // Sets the glyph to the state paired with spinning; stopIconRotation sets the
                // other state, both without animation.
                if (playPauseView != null) playPauseView.change(false, false);
            }
        });
    }

    /**
     * Update progress color
     */
    public void updateProgressColor() {
        // Re-reads the theme colour, since the strip otherwise keeps the colour it got at
        // creation.
        if (progressView != null) {
            progressView.setBackgroundColor(App.getInstance().getThemeColor());
        }
    }

    /**
     * Stop rotation of album art icon
     */
    public void stopIconRotation() {
        if (icon != null) {
            // Removing the animation resets the icon's rotation and lets the next
            // startIconRotation pass its null-animation check.
            icon.clearAnimation();
        }

        if (playPauseView != null) playPauseView.change(true, false);
    }

    /**
     * Update progress
     *
     * @param position Current position
     * @param duration Total duration
     */
    public void updateProgress(final long position, final long duration) {
        // A position of -1 is skipped, and a duration below 1 is skipped so the division never
        // sees zero.
        if (progressView != null && position != -1 && duration >= 1) {
            // Posted so the layout change happens on the UI thread whichever thread reports
            // progress.
            post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
                    // Width is the played fraction of AppHelper.screenWidth, not of this view's width;
                    // the /1000F on both sides cancels. Example: position 30000, duration 120000
                    // on a 1080 px screen gives 270 px.
                    params.width = (int) (AppHelper.screenWidth * (position / 1000F / (duration / 1000F)));
                    progressView.setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Bind an data to current view
     *
     * @param data    Audio data need to bind
     * @param force   Force update
     * @param rotate Start rotating the icon
     */
    public void bindAudio(AudioData data, boolean force, final boolean rotate) {
        // A null track changes nothing, not even visibility.
        if (data == null) return;
        // Any successful bind makes the bar visible.
        setVisibility(VISIBLE);

        if (favoriteView != null) {
            // The favourite ids arrive as one string joined by a fixed two-character separator;
            // the bound id is compared as text against whole tokens.
            String favoriteIds = app.database.playlistDao().getFavoriteIds();

            if (!TextUtils.isEmpty(favoriteIds)) {
                // Example: for ids 12 and 40 joined by the separator, track 40 shows the filled
                // heart while track 4 does not, because list matching compares whole tokens.
                List<String> ids = Arrays.asList(favoriteIds.split("\u00a5\u00a5"));
                if (ids.contains("" + data.getId())) {
                    favoriteView.setImageResource(R.drawable.ic_favorite_white_48dp);
                    favoriteView.setColorFilter(
                            App.getInstance().getThemeColor(),
                            PorterDuff.Mode.SRC_IN);
                } else {
                    favoriteView.setImageResource(R.drawable.ic_favorite_border_white_48dp);
                    favoriteView.setColorFilter(
                            ContextCompat.getColor(getContext(), R.color.colorAccent),
                            PorterDuff.Mode.SRC_IN);
                }
            } else {
                // A null or empty id string means no favourites, so the outlined heart is shown.
                favoriteView.setImageResource(R.drawable.ic_favorite_border_white_48dp);
                favoriteView.setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);
            }

            // The handler is replaced on each bind and acts on app.currentAudio, not on the bound
            // data; it re-reads the ids at tap time, so changes made elsewhere are seen.
            favoriteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception in the block, such as one from a null app.currentAudio, is
                    // caught and dropped, ending the tap with no toast.
                    try {
                        String favoriteIds = app.database.playlistDao().getFavoriteIds();
                        if (!TextUtils.isEmpty(favoriteIds)) {
                            List<String> ids = Arrays.asList(favoriteIds.split("\u00a5\u00a5"));
                            if (ids.contains("" + app.currentAudio.getId())) {
                                // The favourite playlist is found by its localized name, and only
                                // the first match is changed; if none matches, the toast and icon
                                // still switch.
                                List<Playlist> playlists = Playlist.getAll(app.database.playlistDao(), getContext());
                                for (Playlist playlist : playlists) {
                                    if (playlist.getName().equals(getContext().getString(R.string.playlist_name_favorite))) {
                                        playlist.removeSong(app.currentAudio.getId());
                                        break;
                                    }
                                }
                                Toast.makeText(getContext(), getContext().getString(R.string.list_audio_library_popup_love_msg_remove), Toast.LENGTH_SHORT).show();
                                favoriteView.setImageResource(R.drawable.ic_favorite_border_white_48dp);
                                favoriteView.setColorFilter(
                                        ContextCompat.getColor(getContext(), R.color.colorAccent),
                                        PorterDuff.Mode.SRC_IN);
                            } else {
                                List<Playlist> playlists = Playlist.getAll(app.database.playlistDao(), getContext());
                                for (Playlist playlist : playlists) {
                                    if (playlist.getName().equals(getContext().getString(R.string.playlist_name_favorite))) {
                                        playlist.addSong(app.currentAudio.getId());
                                        break;
                                    }
                                }

                                Toast.makeText(getContext(), getContext().getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();
                                favoriteView.setImageResource(R.drawable.ic_favorite_white_48dp);
                                favoriteView.setColorFilter(App.getInstance().getThemeColor(),
                                        PorterDuff.Mode.SRC_IN);
                            }
                        } else {
                            // With no favourites stored yet, a tap can only add the track.
                            List<Playlist> playlists = Playlist.getAll(app.database.playlistDao(), getContext());
                            for (Playlist playlist : playlists) {
                                if (playlist.getName().equals(getContext().getString(R.string.playlist_name_favorite))) {
                                    playlist.addSong(app.currentAudio.getId());
                                    break;
                                }
                            }

                            Toast.makeText(getContext(), getContext().getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();
                            favoriteView.setImageResource(R.drawable.ic_favorite_white_48dp);
                            favoriteView.setColorFilter(App.getInstance().getThemeColor(),
                                    PorterDuff.Mode.SRC_IN);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        // Title and artist refresh on every bind, even when the art is left alone.
        if (titleView != null) titleView.setText(data.getDisplayName());
        if (artistView != null) artistView.setText(data.getArtist());

        // Title, artist and favorite state refresh on every call. Art reloads only when forced,
        // when the id changes, or when rotate is set.
        if (force || (boundId != data.getId()) || rotate) {
            // Stored before the load starts, so a second bind of the same id during loading is
            // skipped unless forced or rotating.
            boundId = data.getId();

            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                // Stops a thumbnail fetch from the previous bind that is still in progress.
                cancellationSignal.cancel();
            }
            if (artTarget != null && artTarget.getRequest() != null && artTarget.getRequest().isRunning()) {
                Glide.with(getContext()).clear(artTarget);
            }

            // A fresh signal is needed because a cancelled one stays cancelled.
            cancellationSignal = new CancellationSignal();
            RequestBuilder<Drawable> request;

            // With no art path: on Android 10 and later, a thumbnail is fetched from the content
            // URI; on failure, and on older versions, the art URI from AlbumArtUtil for this id is
            // used.
            if (TextUtils.isEmpty(data.getAlbumArt())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // loadThumbnail blocks the calling thread until the bitmap is decoded at a
                        // square control_player_ic_size.
                        final Bitmap bitmap = getContext().getContentResolver().loadThumbnail(
                                Uri.parse(data.getUri()),
                                new Size(getContext().getResources().getDimensionPixelSize(R.dimen.control_player_ic_size),
                                        getContext().getResources().getDimensionPixelSize(R.dimen.control_player_ic_size)),
                                cancellationSignal
                        );

                        // A null or recycled bitmap is turned into an exception so it takes the
                        // same fallback path as a failed fetch.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            request = Glide.with(getContext()).load(bitmap).apply(RequestOptions.circleCropTransform());
                        } else {
                            throw new RuntimeException("bitmap error");
                        }
                    } catch (Exception e) {
                        request = Glide.with(getContext()).load(AlbumArtUtil.getAlbumArtUri(data.getId())).apply(RequestOptions.circleCropTransform());
                    }
                } else {
                    request = Glide.with(getContext()).load(AlbumArtUtil.getAlbumArtUri(data.getId())).apply(RequestOptions.circleCropTransform());
                }

            } else {
                // Art given by path is cached on disk in all forms but skips the memory cache, and
                // it is cropped to a circle like the other sources.
                request = Glide.with(getContext()).load(data.getAlbumArt()).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true).apply(RequestOptions.circleCropTransform());
            }

            // The icon changes only when the image is delivered. Rotation starts after the new
            // image is set, and only if rotate.
            artTarget = request.into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    // The icon keeps its earlier image until this callback delivers the new one.
                    if (icon != null) {
                        icon.setImageDrawable(resource);

                        if (rotate) startIconRotation();
                    }
                }

                // Nothing is released here, so the icon keeps the last delivered drawable after
                // the load is cleared.
                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        }
    }

    /**
     * Replaces any earlier listener; passing null turns whole-bar taps off.
     */
    public void setControlPlayerListener(ControlPlayerListener listener) {
        this.listener = listener;
    }
}
