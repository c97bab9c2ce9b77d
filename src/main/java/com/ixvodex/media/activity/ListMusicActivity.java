/*
 * Shows the songs of one playlist, folder, artist or album, chosen by the "type" and "name" intent
 * extras, with search, a favorite toggle, play-all, shuffle and a mini player at the bottom.
 * onCreate resolves the list into allSongs, copies it into displayedSongs (the list the adapter
 * draws), and wires every listener. Search narrows displayedSongs through SearchTask while
 * allSongs keeps the full set. Between onStart and onStop a Handler tick refreshes the mini
 * player's progress once a second, and four local broadcast receivers rebind it on playback
 * changes. Song taps, play-all and shuffle pass id arrays to PlaybackControl and record the list
 * key, type and starting song id in AppSettings, which refreshSubPlayer uses as its fallback.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.huyanh.base.model.BaseTypeface;
import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.HomeBottomBarCenter;
import com.ixvodex.media.view.IVFilterColor;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import app.adapter.AudioActionListener;
import app.adapter.PlaylistLocalAdapter;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import popup.PopupHelper;

import playback.PlaybackControl;

import data.Playlist;
import data.AppSettings;

import model.FolderInfo;
import app.util.FileUtils;
import util.Logger;
import helper.AppHelper;
import transform.CircleTransform;
import util.AlbumArtUtil;
import common.ActionEvent;
import common.SpacingDecoration;

/**
 * Every view and data field below is filled in onCreate. listType and itemKey come from the intent
 * and decide which data source is read and which favorites playlist the heart button uses.
 */
public class ListMusicActivity extends BaseActivity {
    // UI References
    private RecyclerView recyclerView;
    /**
     * thumbnailView shows the list cover that loadThumbnail picks. favoriteButton toggles itemKey
     * in a favorites playlist for folder, artist and album lists.
     */
    private ImageView thumbnailView, favoriteButton, moreButton, prevButton, nextButton, searchIcon, playAllButton;
    /**
     * A dimming layer that onMessageEvent fades in and out when the list popups open and close.
     */
    private View popupBackground;
    /**
     * Shows the list-kind label set at the end of onCreate's loading block. It swaps visibility
     * with searchEditText whenever search gains or loses focus.
     */
    private TextViewExt actionBarTitle;
    /**
     * titleView holds the list name. sizeView holds the song count, rebuilt wherever
     * displayedSongs changes size.
     */
    private TextView titleView, sizeView;
    private AppCompatEditText searchEditText;
    /**
     * Slides off screen while the list scrolls down. It is also the only view returned by
     * getFilterViews.
     */
    private IVFilterColor shuffleButton;
    /**
     * The mini player. refreshSubPlayer and onCreate bind the current song to it, and the progress
     * tick feeds it position and duration.
     */
    private HomeBottomBarCenter bottomBar;

    // Data Models
    private Playlist playlist;
    /**
     * Set only for folder, artist and album lists (types 1 to 3), with the matching type. playlist
     * is set only for type 0, so at most one of the two is non-null, and onMoreClicked and
     * loadThumbnail branch on which one that is.
     */
    private FolderInfo musicList;
    /**
     * Stores the last list key, list type and song id started from this screen. refreshSubPlayer
     * reads lastAudioId when the current track cannot be bound.
     */
    private AppSettings lastPlayedStore;
    /**
     * Built over the same displayedSongs object, so any change to that list must be followed by
     * notifyDataSetChanged before the rows update.
     */
    private PlaylistLocalAdapter musicAdapter;

    // Core Application
    private App app;

    // Intent Extras & Meta-data
    private int listType = 0; // 0: Playlist, 1: Folder, 2: Artist, 3: Album
    /**
     * The "name" extra. For playlists it is the playlist id written as a decimal string, or "$$$"
     * for none. For folders it is a path, and the last segment of that path becomes the title.
     */
    private String itemKey;
    /**
     * Given a per-type label during loading, then reset to "" once that label reaches the action
     * bar. After a normal load, the count line therefore reads only "12 <items>" and not "<label>
     * - 12 <items>".
     */
    private String sizePrefix = "";
    /**
     * Starts as itemKey. The playlist branch replaces it with the playlist name and the folder
     * branch with the last path segment.
     */
    private String title = "";

    // Data Management
    private ArrayList<AudioData> allSongs = new ArrayList<>();
    /**
     * The rows on screen. It matches allSongs unless a search result has replaced its contents.
     */
    private ArrayList<AudioData> displayedSongs = new ArrayList<>();

    // State flags
    private boolean updatesPaused = false;
    /**
     * Set while a shuffle-button slide runs. slideShuffleButton returns early while it is set,
     * because onScrolled fires many times during one gesture.
     */
    private boolean isAnimating = false;

    /**
     * Main-thread handler. What 1 is the progress tick: it refreshes the bar and re-queues itself
     * after the delay that updateProgress returns. What 2 shows a modal error dialog whose only
     * button finishes the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // updateProgress returns 1000 on every path, so the loop repeats once a second until
            // onStop removes the pending message.
            if (msg.what == 1) {
                long next = updateProgress();
                scheduleProgressUpdate(next);
            } else if (msg.what == 2) {
                // The dialog is not cancelable, so the OK button, which closes the screen, is the
                // only way out.
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.service_start_error_title))
                        .setMessage(getString(R.string.service_start_error_msg))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                context.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    };

    /**
     * The play, pause, next and previous broadcasts all just rebind the mini player with force
     * false.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSubPlayer(false);
        }
    };

    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSubPlayer(false);
        }
    };

    private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSubPlayer(false);
        }
    };

    private BroadcastReceiver previousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSubPlayer(false);
        }
    };

    /**
     * The search started last. It is kept so that a newer keyword can cancel it, and a cancelled
     * AsyncTask never reaches onPostExecute, so stale results cannot overwrite displayedSongs.
     */
    private SearchTask searchTask = null;

    /**
     * Shows a name dialog for the given playlist. An empty currentName selects the "add" title and
     * any other value the "edit" title. The Done and OK buttons both save a non-empty name and
     * show it in titleView.
     */
    private void showPlaylistEditDialog(Playlist playlist, String currentName) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // A null root is passed because the view is handed to the dialog builder, which attaches
        // it itself.
        View dialogView = inflater.inflate(R.layout.view_dialog_add, null);
        builder.setView(dialogView);
        EditText nameInput = dialogView.findViewById(R.id.view_dialog_add_et);
        nameInput.setText(currentName);
        TextView titleText = dialogView.findViewById(R.id.view_dialog_add_tvTitle);
        if (currentName.equals("")) {
            titleText.setText(getString(R.string.play_list_add_local));
        } else {
            titleText.setText(getString(R.string.play_list_edit_local));
        }
        TextView okText = dialogView.findViewById(R.id.view_dialog_add_tvOk);
        okText.setText(getString(R.string.ok));
        // The dialog is created before the button listeners are set because each listener captures
        // it to dismiss it.
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialogView.findViewById(R.id.view_dialog_add_tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before dismissing, since it was forced open below and
                // would otherwise stay up.
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.view_dialog_add_tvDone).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // An empty name shows a toast and leaves the dialog open, so the playlist is never
                // saved with a blank name.
                if (TextUtils.isEmpty(nameInput.getText().toString())) {
                    Toast.makeText(context, getString(R.string.play_list_add_et_null), Toast.LENGTH_SHORT).show();
                } else {
                    // The name is written to the playlist and saved before the dialog closes. The
                    // title line is updated last to show the new name.
                    playlist.name = nameInput.getText().toString();
                    playlist.save();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                    dialog.dismiss();
                    titleView.setText(playlist.name);
                }
            }
        });
        // Does the same as the Done button, using an early return instead of an else branch.
        dialogView.findViewById(R.id.view_dialog_add_tvOk).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (TextUtils.isEmpty(nameInput.getText().toString())) {
                    Toast.makeText(context, getString(R.string.play_list_add_et_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                playlist.name = nameInput.getText().toString();
                playlist.save();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                dialog.dismiss();
                titleView.setText(playlist.name);
            }
        });
        // Focus goes to the name field first so that the forced keyboard types into it.
        nameInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Slides the shuffle button back to its resting place (show true) or down past the mini player
     * (show false), over 400 ms.
     */
    private void slideShuffleButton(boolean show) {
        // Calls made during a running slide are dropped. The next scroll event applies the latest
        // direction.
        if (isAnimating) return;

        if (show) {
            // Animates only if the button is away from 0, so repeated upward scrolls start nothing
            // new.
            if (shuffleButton.getTranslationY() != 0) {
                isAnimating = true;
                shuffleButton.animate().translationY(0).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationEnd(Animator animation) {
                        isAnimating = false;
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                }).start();
            }
        } else {
            if (shuffleButton.getTranslationY() == 0) {
                // The drop distance is FileUtils.dpToPx(context, 68) plus the mini player's
                // height. If dpToPx returns 136 and the layout is 120 px tall, the button moves
                // 256 px down.
                float distance = FileUtils.dpToPx(context, 68) + findViewById(R.id.subPlayerLayout).getHeight();
                isAnimating = true;
                shuffleButton.animate().translationY(distance).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationEnd(Animator animation) {
                        isAnimating = false;
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                }).start();
            }
        }
    }

    /**
     * Rebinds the mini player to the playing track. force is passed to bindAudio: the broadcast
     * receivers pass false and onResume passes true. If binding the current id throws, it tries
     * the stored lastAudioId; if that also throws, it only stops the rotation.
     */
    private void refreshSubPlayer(boolean force) {
        try {
            // With no playback service running, there is nothing to bind, so the disc stops and
            // the method returns.
            if (MediaPlaybackService.instance == null || bottomBar == null) {
                bottomBar.stopRotation();
                return;
            }
            // When paused, the rotation stops but execution continues, so the bar still shows the
            // current song.
            if (!PlaybackControl.isPlaying()) {
                bottomBar.stopRotation();
            }
        } catch (Exception e) {
            return;
        }
        try {
            // The track is looked up by the id PlaybackControl reports in the shared id-to-song
            // map.
            AudioData audioData = DataHolderNew.listMusicById.get(PlaybackControl.getCurrentId());
            bottomBar.bindAudio(audioData, force, PlaybackControl.isPlaying());
        } catch (Exception e) {
            try {
                // Falls back to the song last started from a list screen, recorded by the tap,
                // play-all and shuffle handlers.
                AudioData audioDataFallback = DataHolderNew.listMusicById.get(lastPlayedStore.lastAudioId);
                bottomBar.bindAudio(audioDataFallback, force, PlaybackControl.isPlaying());
            } catch (Exception e3) {
                try {
                    bottomBar.stopRotation();
                } catch (Exception e4) {}
            }
        }
    }

    /**
     * Routes the action-bar back arrow through onBackPressed, so an open popup blocks it the same
     * way as the system back key.
     */
    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Opens the playlist menu on playlist screens or the folder menu on folder, artist and album
     * screens. On a type 0 screen with key "$$$", both fields are null and nothing opens.
     */
    private void onMoreClicked(View v) {
        if (playlist != null) {
            PopupHelper.showPlaylistPicker(false, context, playlist, recyclerView, new PopupHelper.PlaylistPickerListener() {
                @Override
                public void onPlaylistSelected(long playlistId) {
                    // Ids -1, -2 and -3 are the artist, album and folder favorites playlists (the
                    // mapping the heart button uses) and open AddItem234Activity. Any other id
                    // opens AddSongActivity. Both use request code 123, which onActivityResult
                    // answers by reloading the songs.
                    if (playlistId == -1 || playlistId == -2 || playlistId == -3) {
                        Intent i = new Intent(context, AddItem234Activity.class);
                        i.putExtra("playlistId", playlistId);
                        startActivityForResult(i, 123);
                    } else {
                        Intent i = new Intent(context, AddSongActivity.class);
                        i.putExtra("playlistId", playlistId);
                        startActivityForResult(i, 123);
                    }
                }

                @Override
                public void onAddNewPlaylist() {
                    // Opens the rename dialog prefilled with the current name, so it shows the
                    // "edit" title unless the name is empty.
                    showPlaylistEditDialog(playlist, playlist.name);
                }

                @Override
                public void onCancel() {
                    // The picker's cancel callback closes this screen.
                    finish();
                }
            });
        }

        if (musicList != null) {
            PopupHelper.showFolderPicker(true, context, musicList, recyclerView, new PopupHelper.FolderPickerListener() {

                @Override
                public void onCancel() {
                }

                @Override
                public void onUpdated() {
                    // The folder menu reports a change, so the cover is reloaded.
                    loadThumbnail();
                }

                @Override
                public void onClose() {
                    finish();
                }
            });
        }
    }

    /**
     * Queues the next progress tick unless onStop has paused updates. Pending ticks are removed
     * before sending, so repeated calls leave at most one tick in the queue. The freshly obtained
     * message is not yet queued, so the removal does not affect it.
     */
    private void scheduleProgressUpdate(long delayMs) {
        if (!updatesPaused) {
            Message msg = handler.obtainMessage(1);
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg, delayMs);
        }
    }

    /**
     * Pushes the current position and duration to the mini player and returns the delay before the
     * next tick. Any exception is swallowed so the loop keeps running.
     */
    private long updateProgress() {
        try {
            if (MediaPlaybackService.instance == null) return 1000L;
            bottomBar.setProgress(PlaybackControl.getPosition(), PlaybackControl.getDuration());
        } catch (Exception e) {}
        return 1000L;
    }

    /**
     * Picks the cover for the list. A playlist uses its cover path, then its cover bitmap, then a
     * tinted default icon. A folder uses a tinted folder icon. An artist or album uses a cached
     * image file if present, otherwise art from DataHolderNew, with a default artwork request as
     * the Glide thumbnail shown while loading.
     */
    private void loadThumbnail() {
        if (thumbnailView != null) {
            if (playlist != null) {
                if (!TextUtils.isEmpty(playlist.getCoverPath())) {
                    // The cover is cropped by CircleTransform with the corner radius from
                    // AlbumArtUtil.
                    RequestBuilder<Drawable> transform = Glide.with(this)
                            .load(playlist.getCoverPath());
                    RequestOptions.placeholderOf(R.drawable.ext_ic_song);
                    transform.apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                            .into(thumbnailView);
                } else {
                    Bitmap bitmap = playlist.getCoverBitmap(this);
                    // A recycled bitmap cannot be drawn, so it is treated the same as no bitmap.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        Glide.with(this)
                                .load(bitmap)
                                .apply(RequestOptions.bitmapTransform(new CircleTransform(AlbumArtUtil.getCornerRadius(), 0)))
                                .into(thumbnailView);
                    } else {
                        thumbnailView.setImageResource(R.drawable.ext_ic_song);
                        // The default icon is tinted with the accent color, matching the other
                        // tinted buttons.
                        thumbnailView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    }
                }
            }
            if (musicList != null) {
                if (musicList.getType() == 1) {
                    thumbnailView.setImageResource(R.drawable.ext_ic_song_folder);
                    thumbnailView.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                } else if (musicList.getType() == 2) {
                    // Cached artist art sits under the app files dir. For example, key "rock"
                    // gives <filesDir>/img/ext_artist_rock.png.
                    String artistArtPath = AppHelper.getContext().getFilesDir().getPath() + "/img/ext_artist_" + itemKey + ".png";
                    if (new File(artistArtPath).exists()) {
                        // skipMemoryCache(true) makes Glide read this request through the disk
                        // layer instead of its in-memory copy.
                        Glide.with(this)
                                .load(new File(artistArtPath))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true)
                                .thumbnail(Glide.with(this).load(AlbumArtUtil.getDefaultArtwork(itemKey)))
                                .into(thumbnailView);
                    } else {
                        // With no cached file, the image comes from the artist art map keyed by
                        // itemKey.
                        Glide.with(this)
                                .load(DataHolderNew.getFolderArtByArtist().get(itemKey))
                                .thumbnail(Glide.with(this).load(AlbumArtUtil.getDefaultArtwork(itemKey)))
                                .into(thumbnailView);
                    }
                } else if (musicList.getType() == 3) {
                    // Same layout as the artist case, with the ext_album_ prefix. For example, key
                    // "live" gives <filesDir>/img/ext_album_live.png.
                    String albumArtPath = AppHelper.getContext().getFilesDir().getPath() + "/img/ext_album_" + itemKey + ".png";
                    if (new File(albumArtPath).exists()) {
                        Glide.with(this)
                                .load(new File(albumArtPath))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true)
                                .thumbnail(Glide.with(this).load(AlbumArtUtil.getDefaultArtwork(itemKey)))
                                .into(thumbnailView);
                    } else {
                        // With no cached file, the image comes from the album art map keyed by
                        // itemKey.
                        Glide.with(this)
                                .load(DataHolderNew.getFolderArtByAlbum().get(itemKey))
                                .thumbnail(Glide.with(this).load(AlbumArtUtil.getDefaultArtwork(itemKey)))
                                .into(thumbnailView);
                    }
                }
            }
        }
    }

    /**
     * Adds a row redraw and a cover reload to the base refresh. The adapter check covers calls
     * that arrive before onCreate has built it.
     */
    @Override
    public void refreshAll() {
        super.refreshAll();
        if (musicAdapter != null) {
            musicAdapter.notifyDataSetChanged();
        }
        loadThumbnail();
    }

    @Override
    public View getActionBarView() {
        return findViewById(R.id.fragment_list_music_v3_actionbar);
    }

    @Override
    public ArrayList<IVFilterColor> getFilterViews() {
        // The shuffle button is the only view this screen returns from getFilterViews.
        ArrayList<IVFilterColor> list = new ArrayList<>();
        list.add(shuffleButton);
        return list;
    }

    /**
     * Answers request 123 from onMoreClicked on playlist screens. It reloads the playlist's songs
     * and resets displayedSongs to the full list, which drops any active search filter, then
     * refreshes the count and the rows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && playlist != null) {
            allSongs.clear();
            allSongs.addAll(playlist.getSongs());
            displayedSongs.clear();
            displayedSongs.addAll(allSongs);
            try {
                // sizePrefix is normally "" by now, so a playlist of 7 songs reads "7 <items>".
                sizeView.setText((sizePrefix.isEmpty() ? "" : sizePrefix + " - ") + displayedSongs.size() + " " + getString(R.string.list_music_size_item));
            } catch (Exception e) {}
            if (musicAdapter != null) {
                musicAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * While PopupHelper reports a popup showing, back is consumed here and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        if (PopupHelper.isShowing()) return;
        super.onBackPressed();
    }

    /**
     * Resolves the list from the intent, fills allSongs and the header, builds the adapter over
     * displayedSongs, and wires search, favorites, playback buttons and scroll behavior. Views are
     * looked up before the extras check, so the early finish path skips only the setup below it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_music_v3);

        favoriteButton = (ImageView) findViewById(R.id.fragment_list_music_ivFavorite);
        popupBackground = findViewById(R.id.fragment_list_music_bgPopupWindow);
        shuffleButton = (IVFilterColor) findViewById(R.id.fragment_list_music_ivShuffle);

        app = application;
        lastPlayedStore = AppSettings.getInstance(app.database.settingDao());
        sizeView = (TextView) findViewById(R.id.tvListFolderSize);
        recyclerView = (RecyclerView) findViewById(R.id.listMusicFile);
        titleView = (TextView) findViewById(R.id.tvListFolderName);
        bottomBar = (HomeBottomBarCenter) findViewById(R.id.imgSubAlbum);
        prevButton = (ImageView) findViewById(R.id.btnSubPrev);
        nextButton = (ImageView) findViewById(R.id.btnSubNext);
        playAllButton = (ImageView) findViewById(R.id.listPlayAllBtn);

        // finish() does not stop the method, so the return is needed to avoid reading the missing
        // extras.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        // Bundle.getInt returns 0 when "type" is absent, so a missing type is treated as a
        // playlist.
        listType = getIntent().getExtras().getInt("type");
        itemKey = getIntent().getExtras().getString("name");
        title = itemKey;
        int mainColor = ContextCompat.getColor(this, R.color.colorAccent);
        prevButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        playAllButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        favoriteButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        titleView.setTextColor(Color.BLACK);
        sizeView.setTextColor(mainColor);
        thumbnailView = (ImageView) findViewById(R.id.fragment_list_music_v3_ivThumbnail);
        findViewById(R.id.fragment_list_music_v3_actionbar_ivBack).setOnClickListener(v -> onBackClicked(v));
        actionBarTitle = (TextViewExt) findViewById(R.id.fragment_list_music_v3_actionbar_tvTitle);
        searchEditText = (AppCompatEditText) findViewById(R.id.fragment_list_music_v3_actionbar_etSearch);
        searchIcon = (ImageView) findViewById(R.id.fragment_list_music_v3_actionbar_ivSearch);
        moreButton = (ImageView) findViewById(R.id.fragment_list_music_v3_ivMore);
        moreButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        moreButton.setOnClickListener(v -> onMoreClicked(v));
        // Toggles search mode. When the field has focus, it is hidden, the title comes back and
        // the keyboard closes. Otherwise the field is shown, focused and the keyboard is forced
        // open.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchEditText.hasFocus()) {
                    searchEditText.setVisibility(View.GONE);
                    actionBarTitle.setVisibility(View.VISIBLE);
                    searchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } else {
                    searchEditText.setVisibility(View.VISIBLE);
                    actionBarTitle.setVisibility(View.GONE);
                    searchEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });
        // Keeps the icon (close versus search) and the field and title visibility in step with
        // focus, however focus changes.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    searchIcon.setImageResource(R.drawable.ic_close_white_48dp);
                    searchEditText.setVisibility(View.VISIBLE);
                    actionBarTitle.setVisibility(View.GONE);
                } else {
                    searchIcon.setImageResource(R.drawable.ic_search_white_48dp);
                    searchEditText.setVisibility(View.GONE);
                    actionBarTitle.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text changes that arrive while the field is unfocused start no search.
                if (searchEditText.isFocused()) {
                    // The keyword is normalized with the same FileUtils.normalizeText flags that
                    // SearchTask applies to display names, so both sides are compared in the same
                    // form.
                    String keyword = FileUtils.normalizeText(searchEditText.getText().toString(), true, true);
                    // An empty keyword cancels any running search and restores the full list at
                    // once, without a background task.
                    if (keyword.isEmpty()) {
                        if (searchTask != null) searchTask.cancel(true);
                        displayedSongs.clear();
                        displayedSongs.addAll(allSongs);
                        musicAdapter.notifyDataSetChanged();
                        return;
                    } else if (searchTask != null && !searchTask.isCancelled()) {
                        searchTask.cancel(true);
                    }
                    searchTask = new SearchTask();
                    searchTask.execute(keyword);
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The search key only closes the field and keyboard. The filtered list stays as it
                // is.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        // Loads the songs and header for the chosen type. Any exception here is swallowed, which
        // leaves the rest of the block undone, including the sizePrefix reset, while the screen
        // still opens with whatever was loaded.
        try {
            if (listType == 0) {
                sizePrefix = getString(R.string.list_music_size_playlist);
                // The key "$$$" skips the lookup, leaving playlist null and the list empty.
                if (!itemKey.equals("$$$")) {
                    // A non-numeric key throws NumberFormatException here, and the outer catch
                    // absorbs it.
                    long playlistId = Long.parseLong(itemKey);
                    for (Playlist p : Playlist.getAll(app.database.playlistDao(), context)) {
                        if (p.getId() == playlistId) {
                            playlist = p;
                            break;
                        }
                    }
                    // If no playlist has the parsed id, playlist is still null, so this line
                    // throws and the remaining playlist setup is skipped.
                    allSongs.addAll(playlist.getSongs());
                    title = playlist.name;
                    loadThumbnail();
                }
            } else if (listType == 1) {
                sizePrefix = getString(R.string.list_music_size_folder);
                allSongs.addAll(DataHolderNew.listMusicByFolder.get(itemKey));
                // Only the last path segment is shown. For example, "/storage/Music/Rock" becomes
                // "Rock".
                title = new File(title).getName();
                musicList = new FolderInfo();
                musicList.setKey(itemKey);
                musicList.setSongs(DataHolderNew.listMusicByFolder.get(itemKey));
                musicList.setType(1);
                // The folder favorites playlist has id -3. The artist branch uses -1 and the album
                // branch -2, the same ids the heart button's listener picks.
                Playlist favoritePlaylist = null;
                for (Playlist p : Playlist.getAll(app.database.playlistDao(), this)) {
                    if (p.getId() == -3) {
                        favoritePlaylist = p;
                        break;
                    }
                }
                // Without that favorites playlist the heart is hidden. Otherwise a filled or
                // outlined icon shows whether itemKey is in it.
                if (favoritePlaylist != null) {
                    favoriteButton.setVisibility(View.VISIBLE);
                    if (favoritePlaylist.hasItem(this, itemKey)) {
                        favoriteButton.setImageResource(R.drawable.ext_ic_favorite_circle);
                    } else {
                        favoriteButton.setImageResource(R.drawable.ext_ic_favorite_border_circle);
                    }
                } else {
                    favoriteButton.setVisibility(View.GONE);
                }
                loadThumbnail();
            } else if (listType == 2) {
                sizePrefix = getString(R.string.list_music_size_artist);
                allSongs.addAll(DataHolderNew.listMusicByArtist.get(itemKey));
                musicList = new FolderInfo();
                musicList.setKey(itemKey);
                musicList.setSongs(DataHolderNew.listMusicByArtist.get(itemKey));
                musicList.setType(2);
                Playlist favoritePlaylist = null;
                for (Playlist eachPlaylist : Playlist.getAll(app.database.playlistDao(), this)) {
                    if (eachPlaylist.getId() == -1) {
                        favoritePlaylist = eachPlaylist;
                        break;
                    }
                }
                if (favoritePlaylist != null) {
                    favoriteButton.setVisibility(View.VISIBLE);
                    if (favoritePlaylist.hasItem(this, itemKey)) {
                        favoriteButton.setImageResource(R.drawable.ext_ic_favorite_circle);
                    } else {
                        favoriteButton.setImageResource(R.drawable.ext_ic_favorite_border_circle);
                    }
                } else {
                    favoriteButton.setVisibility(View.GONE);
                }
                loadThumbnail();
            } else if (listType == 3) {
                sizePrefix = getString(R.string.list_music_size_album);
                allSongs.addAll(DataHolderNew.listMusicByAlbum.get(itemKey));
                musicList = new FolderInfo();
                musicList.setKey(itemKey);
                musicList.setSongs(DataHolderNew.getListMusicByAlbum().get(itemKey));
                musicList.setType(3);
                Playlist favoritePlaylist = null;
                for (Playlist eachPlaylist : Playlist.getAll(app.database.playlistDao(), this)) {
                    if (eachPlaylist.getId() == -2) {
                        favoritePlaylist = eachPlaylist;
                        break;
                    }
                }
                if (favoritePlaylist != null) {
                    favoriteButton.setVisibility(View.VISIBLE);
                    if (favoritePlaylist.hasItem(this, itemKey)) {
                        favoriteButton.setImageResource(R.drawable.ext_ic_favorite_circle);
                    } else {
                        favoriteButton.setImageResource(R.drawable.ext_ic_favorite_border_circle);
                    }
                } else {
                    favoriteButton.setVisibility(View.GONE);
                }
                loadThumbnail();
            }
            // The action bar shows the kind label. Clearing sizePrefix afterwards keeps that label
            // out of the count line.
            if (actionBarTitle != null) {
                actionBarTitle.setText(sizePrefix);
            }
            sizePrefix = "";
        } catch (Exception e) {}

        // Runs after the try block, so the list starts unfiltered even when loading failed
        // partway.
        displayedSongs.addAll(allSongs);
        // Toggles itemKey in the favorites playlist that matches the screen: -3 for folders, -1
        // for artists, -2 for albums. Playlist screens return at once. If the playlist cannot be
        // found, nothing changes.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listType != 2 && listType != 3 && listType != 1) {
                    return;
                }
                long playlistId;
                if (listType == 1) {
                    playlistId = -3;
                } else if (listType == 2) {
                    playlistId = -1;
                } else {
                    playlistId = -2;
                }
                Playlist favoritePlaylist = null;
                for (Playlist playlistObj : Playlist.getAll(app.database.playlistDao(), ListMusicActivity.this)) {
                    if (playlistObj.getId() == playlistId) {
                        favoritePlaylist = playlistObj;
                        break;
                    }
                }
                if (favoritePlaylist != null) {
                    // The icon flips before the playlist is updated, and a toast names the kind of
                    // item that was removed or added.
                    if (favoritePlaylist.hasItem(ListMusicActivity.this, itemKey)) {
                        favoriteButton.setImageResource(R.drawable.ext_ic_favorite_border_circle);
                        favoritePlaylist.removeItem(ListMusicActivity.this, itemKey);
                        if (playlistId == -1) {
                            Toast.makeText(ListMusicActivity.this.context, ListMusicActivity.this.getString(R.string.list_item234_popup_love_msg_remove_artist), Toast.LENGTH_SHORT).show();
                        } else if (playlistId == -2) {
                            Toast.makeText(ListMusicActivity.this.context, ListMusicActivity.this.getString(R.string.list_item234_popup_love_msg_remove_album), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ListMusicActivity.this.context, ListMusicActivity.this.getString(R.string.list_item234_popup_love_msg_remove_folder), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        favoriteButton.setImageResource(R.drawable.ext_ic_favorite_circle);
                        favoritePlaylist.addItem(ListMusicActivity.this, itemKey);
                        if (playlistId == -1) {
                            Toast.makeText(ListMusicActivity.this.context, ListMusicActivity.this.getString(R.string.list_item234_popup_love_msg_add_artist), Toast.LENGTH_SHORT).show();
                        } else if (playlistId == -2) {
                            Toast.makeText(ListMusicActivity.this.context, ListMusicActivity.this.getString(R.string.list_item234_popup_love_msg_add_album), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ListMusicActivity.this.context, ListMusicActivity.this.getString(R.string.list_item234_popup_love_msg_add_folder), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // The adapter gets listType, the shared displayedSongs list and the row callbacks below.
        musicAdapter = new PlaylistLocalAdapter(listType, context, displayedSongs, new AudioActionListener() {
            @Override
            public void onAudioClick(final AudioData audio) {
                try {
                    int itemCount = displayedSongs.size();
                    long[] songIds = new long[itemCount];
                    int selectedIndex = 0;
                    for (int i = 0; i < itemCount; i++) {
                        songIds[i] = displayedSongs.get(i).getId();
                        if (songIds[i] == audio.getId()) {
                            selectedIndex = i;
                        }
                    }
                    // The queue follows the filtered list, so during a search only the matching
                    // songs are queued.
                    PlaybackControl.playAll(ListMusicActivity.this, songIds, selectedIndex);
                    // The list key, type and song id are stored so that refreshSubPlayer can fall
                    // back to lastPlayedStore.lastAudioId when the current track cannot be bound.
                    lastPlayedStore.setItemKey(itemKey);
                    lastPlayedStore.setListType(listType);
                    lastPlayedStore.setLastAudioId(songIds[selectedIndex]);
                } catch (Exception e) {
                }
            }

            @Override
            public void onMoreClick(final AudioData audio) {
                // The final argument is true only on playlist screens.
                PopupHelper.showSongMenu(context, audio, recyclerView, new PopupHelper.SongMenuListener() {
                    @Override
                    public void onRefresh() {
                        // Redraws the rows after the menu reports a change to the song.
                        if (musicAdapter != null) {
                            musicAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onRemoveFromPlaylist() {
                        // Applies only to a loaded playlist. Other screens, and the "$$$" key,
                        // ignore the request.
                        if (listType != 0 || itemKey.equals("$$$")) return;

                        // The song is removed from the stored playlist first, then from both
                        // in-memory lists, so the rows, the count and a later search all lose it.
                        playlist.removeSong(audio.getId());
                        displayedSongs.remove(audio);
                        allSongs.remove(audio);
                        musicAdapter.notifyDataSetChanged();

                        try {
                            sizeView.setText((sizePrefix.isEmpty() ? "" : sizePrefix + " - ") + displayedSongs.size() + " " + getString(R.string.list_music_size_item));
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onDelete() {
                        try {
                            displayedSongs.remove(audio);
                            allSongs.remove(audio);
                            musicAdapter.notifyDataSetChanged();
                            sizeView.setText((sizePrefix.isEmpty() ? "" : sizePrefix + " - ") + displayedSongs.size() + " " + getString(R.string.list_music_size_item));
                        } catch (Exception e) {
                        }
                    }
                }, listType == 0);
            }

            @Override
            public void onArtistClick(AudioData audio) {
                if (listType != 2) {
                    Intent intent = new Intent(context, ListMusicActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("name", audio.getArtist());
                    startActivity(intent);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpacingDecoration(context));
        recyclerView.setAdapter(musicAdapter);
        titleView.setText(title);
        if (displayedSongs != null) {
            // For a folder of 12 songs, the line reads "12 <items>", since sizePrefix was cleared
            // during loading.
            sizeView.setText((sizePrefix.isEmpty() ? "" : sizePrefix + " - ") + displayedSongs.size() + " " + getString(R.string.list_music_size_item));
        }
        titleView.setTypeface(BaseTypeface.getInstance().getMedium());
        sizeView.setTypeface(BaseTypeface.getInstance().getRegular());
        // Sets the first mini-player state. It binds app.currentAudio only while something is
        // playing and otherwise stops the rotation.
        try {
            if (MediaPlaybackService.instance != null) {
                if (PlaybackControl.isPlaying()) {
                    bottomBar.bindAudio(app.currentAudio, true, true);
                } else {
                    bottomBar.stopRotation();
                }
            } else {
                bottomBar.stopRotation();
            }
        } catch (Exception e) {
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when AlbumArtUtil.isClickAllowed() returns false.
                if (AlbumArtUtil.isClickAllowed()) {
                    PlaybackControl.next(ListMusicActivity.this);
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AlbumArtUtil.isClickAllowed()) {
                    try {
                        // Without a running service, the button only stops the disc rotation.
                        if (MediaPlaybackService.instance != null) {
                            PlaybackControl.previous(ListMusicActivity.this);
                        } else {
                            bottomBar.stopRotation();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Both the mini-player area and the bar itself open the full player.
        findViewById(R.id.subPlayerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PlayerActivity.class);
                startActivity(intent);
            }
        });
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlayerActivity.class);
                startActivity(intent);
            }
        });
        // Plays allSongs from index 0, ignoring any search filter, and records the list and first
        // id as the last played. An empty list does nothing.
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AlbumArtUtil.isClickAllowed()) return;
                if (allSongs == null || allSongs.size() <= 0) return;
                try {
                    int songCount = allSongs.size();
                    long[] songIds = new long[songCount];
                    for (int i = 0; i < songCount; i++) {
                        songIds[i] = allSongs.get(i).getId();
                    }
                    PlaybackControl.playAll(ListMusicActivity.this, songIds, 0);
                    lastPlayedStore.setItemKey(itemKey);
                    lastPlayedStore.setListType(listType);
                    lastPlayedStore.setLastAudioId(songIds[0]);
                } catch (Exception e) {}
            }
        });
        // Any downward movement (dy > 0) hides the shuffle button. Any other value, including dy
        // 0, shows it again.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    slideShuffleButton(false);
                } else {
                    slideShuffleButton(true);
                }
            }
        });
        // Queues allSongs in list order and starts at a random index. For 10 songs, nextInt(10)
        // yields 0 to 9. It then stores the list and the started id as the last played.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AlbumArtUtil.isClickAllowed()) return;
                try {
                    AppSettings appSettings = AppSettings.getInstance(app.database.settingDao());
                    if (allSongs != null && allSongs.size() > 0) {
                        int songCount = allSongs.size();
                        long[] songIds = new long[songCount];
                        for (int i = 0; i < songCount; i++) {
                            songIds[i] = allSongs.get(i).getId();
                        }
                        int randomIndex = new Random().nextInt(songIds.length);
                        PlaybackControl.playAll(ListMusicActivity.this, songIds, randomIndex);
                        appSettings.setListType(listType);
                        appSettings.setItemKey(itemKey);
                        appSettings.setLastAudioId(songIds[randomIndex]);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Actions other than the two popup ones are left to the base class.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent actionEvent) {
        // The base class handles the event first, then the two popup actions fade the dim layer.
        // An exception is logged instead of being thrown.
        super.onMessageEvent(actionEvent);
        try {
            String event = actionEvent.getAction();
            switch (event) {
                case "action_list_file_open_popup":
                    // The layer becomes visible when the fade-in starts, so the alpha change can
                    // be seen.
                    popupBackground.animate().setDuration(400L).alpha(1.0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            popupBackground.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                    return;
                case "action_list_file_close_popup":
                    // The layer is hidden only when the fade-out ends, so it stays visible while
                    // fading.
                    popupBackground.animate().setDuration(400L).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            popupBackground.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            Logger.log("error event bus playerActivity result: " + e.getMessage());
        }
    }

    /**
     * The mini player is rebound with force true, and the list is redrawn so changes made on other
     * screens show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds only when the playback service exists. Otherwise the bar keeps the state set in
        // onCreate.
        if (MediaPlaybackService.instance != null) {
            refreshSubPlayer(true);
        }
        if (musicAdapter != null) {
            musicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared first, because scheduleProgressUpdate drops the tick while it is
        // set. updateProgress runs once right away, so the bar is current before the first delayed
        // tick.
        updatesPaused = false;
        scheduleProgressUpdate(updateProgress());
        // Each receiver listens on the local broadcast manager for one playback command action.
        LocalBroadcastManager.getInstance(context).registerReceiver(playReceiver, new IntentFilter("com.android.music.musicservicecommand.play"));
        LocalBroadcastManager.getInstance(context).registerReceiver(pauseReceiver, new IntentFilter("com.android.music.musicservicecommand.pause"));
        LocalBroadcastManager.getInstance(context).registerReceiver(nextReceiver, new IntentFilter("com.android.music.musicservicecommand.next"));
        LocalBroadcastManager.getInstance(context).registerReceiver(previousReceiver, new IntentFilter("com.android.music.musicservicecommand.previous"));
    }

    /**
     * Removing the pending tick stops the progress loop while the screen is not visible, and the
     * receivers are unregistered. onStart starts and registers them again.
     */
    @Override
    protected void onStop() {
        // The flag is set first, so a tick that still runs will not queue another.
        updatesPaused = true;
        handler.removeMessages(1);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pauseReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(nextReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(previousReceiver);
        super.onStop();
    }

    /**
     * Filters allSongs on a background thread by checking whether each normalized display name
     * contains the keyword in params[0]. On the main thread, onPostExecute then replaces
     * displayedSongs with the matches. Cancelled tasks skip onPostExecute.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<AudioData>> {
        @Override
        protected ArrayList<AudioData> doInBackground(String[] params) {
            ArrayList<AudioData> results = new ArrayList<>();
            Iterator<AudioData> it = allSongs.iterator();
            while (it.hasNext()) {
                AudioData data = it.next();
                // A plain substring test on normalized text. The keyword "love" matches any name
                // whose normalized form contains "love", at any position.
                if (FileUtils.normalizeText(data.getDisplayName(), true, true).contains(params[0])) {
                    results.add(data);
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<AudioData> result) {
            super.onPostExecute(result);
            // Clearing and refilling the same list object keeps the adapter's reference valid, and
            // notifyDataSetChanged then redraws all rows.
            displayedSongs.clear();
            displayedSongs.addAll(result);
            musicAdapter.notifyDataSetChanged();
        }
    }
}
