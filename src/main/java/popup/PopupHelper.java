/*
 * Builds every context menu of the music screens as an AlertDialog list through the inner Menu
 * class. Every dialog goes through showDialog, which keeps a static list of open dialogs and posts
 * the open and close events on EventBus only when that list turns non-empty or empty. Menu actions
 * reach playback through PlaybackControl, playlists through Playlist and the playlist DAO, and
 * song files through the media store. After a deletion or a new cover, reloadLibrary reloads
 * DataHolderNew and then posts action_gen_new_data on the main thread. The artwork search runs its
 * network work on background threads and posts results back through MAIN.
 */
package popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ixvodex.media.activity.InformationActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.adapter.ArtworkAdapter;
import app.adapter.ArtworkClickListener;
import app.adapter.GridSpacingDecoration;
import common.ActionEvent;
import data.Playlist;
import helper.AlarmHelper;
import model.FolderInfo;
import playback.PlaybackControl;
import util.Logger;
import utils.ThreadUtils;

/**
 * The menus of a song, a playlist, an artist/album/folder group and the player, and the artwork
 * search. While any of them shows, the screens dim behind it (action_list_file_open_popup /
 * action_list_file_close_popup) and isShowing() is true.
 */
public class PopupHelper {
    /**
     * Main-thread handler; background downloads and the library reload post back through it before
     * touching views, dialogs or listeners.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Every dialog opened through showDialog, added once shown and removed on dismissal or by
     * forgetClosedScreens; whether it is empty decides the dim events.
     */
    private static final ArrayList<Dialog> dialogs = new ArrayList<>();

    public interface PlaylistPickerListener {
        void onPlaylistSelected(long playlistId);

        void onAddNewPlaylist();

        void onCancel();
    }

    public interface FolderPickerListener {
        void onCancel();

        void onUpdated();

        void onClose();
    }

    public interface SongMenuListener {
        void onRefresh();

        void onRemoveFromPlaylist();

        void onDelete();
    }

    public interface PopupCallback {
        void onDismissed();

        void onCancelled();

        void onArtworkChanged();
    }

    public static boolean isShowing() {
        // Prunes first, so a dialog stranded by a finished activity cannot keep the screens dimmed
        // for good.
        forgetClosedScreens();
        return !dialogs.isEmpty();
    }

    /**
     * Shows the dialog and counts it as a popup until it is dismissed. The open and close events go
     * out for the first and the last, so a menu that leads to a confirmation keeps the dimming.
     */
    public static AlertDialog showDialog(AlertDialog.Builder builder, final DialogInterface.OnDismissListener onDismiss) {
        // This replaces any dismiss listener already set on the builder, so callers pass their own
        // through onDismiss, which runs after the bookkeeping.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removed before the check, so dismissing the last dialog leaves the list empty
                // and posts the close event.
                dialogs.remove(dialog);
                if (!isShowing()) {
                    EventBus.getDefault().post(new ActionEvent("action_list_file_close_popup"));
                }
                if (onDismiss != null) {
                    onDismiss.onDismiss(dialog);
                }
            }
        });
        AlertDialog dialog = builder.show();
        // Checked before adding, so only the first open dialog posts the open event. E.g. a menu
        // is open (size 1) and its item shows a confirmation: no second open event is posted. The
        // menu then dismisses itself, leaving the confirmation, so no close is posted either.
        // Dismissing the confirmation empties the list and posts close.
        if (!isShowing()) {
            EventBus.getDefault().post(new ActionEvent("action_list_file_open_popup"));
        }
        dialogs.add(dialog);
        return dialog;
    }

    /** A dialog whose screen was closed under it is never dismissed: it no longer counts. */
    private static void forgetClosedScreens() {
        for (Iterator<Dialog> it = dialogs.iterator(); it.hasNext(); ) {
            // A dialog built on a non-activity context has no owner, so it is only ever removed by
            // its own dismissal.
            Activity owner = it.next().getOwnerActivity();
            if (owner != null && (owner.isFinishing() || owner.isDestroyed())) {
                it.remove();
            }
        }
    }

    /** Menu of the open playlist: edit its songs; rename and delete for the user's own playlists. */
    public static void showPlaylistPicker(boolean isGroup, final Context context, final Playlist playlist, View anchor,
                                          final PlaylistPickerListener listener) {
        Menu menu = new Menu();
        menu.add(context.getString(R.string.popup_playlist_edit_songs), new Runnable() {
            @Override
            public void run() {
                listener.onPlaylistSelected(playlist.getId());
            }
        });
        // 1 is the favourite songs and below 0 the favourite groups: they stay.
        if (playlist.getId() > 1) {
            menu.add(context.getString(R.string.popup_playlist_rename), new Runnable() {
                @Override
                public void run() {
                    // Rename is handed to the screen through onAddNewPlaylist; this class shows no
                    // name field.
                    listener.onAddNewPlaylist();
                }
            });
            menu.add(context.getString(R.string.popup_playlist_delete), new Runnable() {
                @Override
                public void run() {
                    // The confirmation opens while this menu is still counted, so the screens stay
                    // dimmed across both dialogs.
                    confirm(context, context.getString(R.string.popup_playlist_delete_msg, playlist.getName()), new Runnable() {
                        @Override
                        public void run() {
                            // The DAO also drops it from Playlist's cached list.
                            App.getInstance().database.playlistDao().delete(playlist.getId());
                            // Then the same object is taken out of the list Playlist.getAll
                            // returns; List.remove does nothing when it is absent.
                            Playlist.getAll(null, context).remove(playlist);
                            // The screen learns of the deletion through onCancel.
                            listener.onCancel();
                        }
                    });
                }
            });
        }
        menu.show(context, playlist.getName(), null);
    }

    /** Menu of an artist (type 2), album (type 3) or folder (type 1) group. */
    public static void showFolderPicker(boolean isGroup, final Context context, final FolderInfo folder, View anchor,
                                        final FolderPickerListener listener) {
        // A copy, so Play all and delete act on the songs shown when the menu opened. A null list
        // becomes empty, which hides Play all, Add to playlist and Delete.
        final ArrayList<AudioData> songs = folder.getSongs() == null ? new ArrayList<AudioData>() : new ArrayList<>(folder.getSongs());
        // Folder groups are titled by their last path segment, e.g. key /storage/Music/Rock gives
        // "Rock"; artists and albums use the key as it is.
        final String name = folder.getType() == 1 ? new File(folder.getPath()).getName() : folder.getName();
        Menu menu = new Menu();
        if (!songs.isEmpty()) {
            menu.add(context.getString(R.string.popup_play_all), new Runnable() {
                @Override
                public void run() {
                    PlaybackControl.playAll(context, ids(songs), 0);
                }
            });
            menu.add(context.getString(R.string.popup_add_to_playlist), new Runnable() {
                @Override
                public void run() {
                    addToPlaylist(context, ids(songs));
                }
            });
        }
        // The favourite artists, albums and folders are the playlists -1, -2 and -3.
        final Playlist favorites = find(context, folder.getType() == 2 ? -1 : folder.getType() == 3 ? -2 : -3);
        // Type 2 maps to -1, type 3 to -2, and any other type, folders included, to -3. With no
        // such playlist the favourite item is left out.
        if (favorites != null) {
            // Read once when the menu is built; the action toggles from this captured value and
            // picks the matching toast below.
            final boolean favorite = favorites.hasItem(context, folder.getName());
            menu.add(context.getString(favorite ? R.string.popup_remove_favorite : R.string.popup_add_favorite), new Runnable() {
                @Override
                public void run() {
                    if (favorite) {
                        favorites.removeItem(context, folder.getName());
                    } else {
                        favorites.addItem(context, folder.getName());
                    }
                    int msg;
                    if (folder.getType() == 2) {
                        msg = favorite ? R.string.list_item234_popup_love_msg_remove_artist : R.string.list_item234_popup_love_msg_add_artist;
                    } else if (folder.getType() == 3) {
                        msg = favorite ? R.string.list_item234_popup_love_msg_remove_album : R.string.list_item234_popup_love_msg_add_album;
                    } else {
                        msg = favorite ? R.string.list_item234_popup_love_msg_remove_folder : R.string.list_item234_popup_love_msg_add_folder;
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Only artists and albums get a cover of their own, and the search grid needs an activity.
        if ((folder.getType() == 2 || folder.getType() == 3) && context instanceof Activity) {
            menu.add(context.getString(R.string.popup_change_artwork), new Runnable() {
                @Override
                public void run() {
                    String prefix = folder.getType() == 2 ? "ext_artist_" : "ext_album_";
                    // E.g. album Foo is saved as files/img/ext_album_Foo.png and searched for as
                    // "album Foo".
                    File target = new File(context.getFilesDir(), "img/" + prefix + folder.getName() + ".png");
                    showArtworkSearch((Activity) context, (folder.getType() == 2 ? "artist " : "album ") + folder.getName(), target,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Runs after the image is written; no library reload happens
                                    // for group covers.
                                    listener.onUpdated();
                                }
                            }, null, null);
                }
            });
        }
        if (folder.getType() == 1 && !songs.isEmpty()) {
            menu.add(context.getString(R.string.popup_delete_folder), new Runnable() {
                @Override
                public void run() {
                    confirm(context, context.getString(R.string.popup_delete_folder_msg, songs.size(), name), new Runnable() {
                        @Override
                        public void run() {
                            // Each song is tried even after one fails, and every failure shows its
                            // own toast from delete. The library reloads and the screen closes
                            // when at least one file was removed.
                            boolean deleted = false;
                            for (AudioData audio : songs) {
                                deleted |= delete(context, audio);
                            }
                            if (deleted) {
                                reloadLibrary(context, null);
                                listener.onClose();
                            }
                        }
                    });
                }
            });
        }
        // Back or a tap outside calls onCancel; picking an item dismisses without cancelling, so
        // onCancel does not run then.
        menu.show(context, name, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }

    /** Menu of one song; "remove from playlist" only inside a playlist. */
    public static void showSongMenu(final Context context, final AudioData audio, View anchor, final SongMenuListener listener,
                                    boolean inPlaylist) {
        Menu menu = new Menu();
        menu.add(context.getString(R.string.popup_add_to_playlist), new Runnable() {
            @Override
            public void run() {
                addToPlaylist(context, new long[]{audio.getId()});
            }
        });
        // Id 1 is the favourite songs; without that playlist no favourite item is offered.
        final Playlist favorites = find(context, 1);
        if (favorites != null) {
            // Captured when the menu opens, like the group favourites above.
            final boolean favorite = contains(favorites, audio.getId());
            menu.add(context.getString(favorite ? R.string.popup_remove_favorite : R.string.popup_add_favorite), new Runnable() {
                @Override
                public void run() {
                    if (favorite) {
                        favorites.removeSong(audio.getId());
                    } else {
                        favorites.addSong(audio.getId());
                    }
                    Toast.makeText(context, favorite ? R.string.list_audio_library_popup_love_msg_remove
                            : R.string.list_audio_library_popup_love_msg, Toast.LENGTH_SHORT).show();
                    // onRefresh runs after both adding and removing.
                    listener.onRefresh();
                }
            });
        }
        addSongItems(menu, context, audio);
        menu.add(context.getString(R.string.popup_delete), new Runnable() {
            @Override
            public void run() {
                confirm(context, context.getString(R.string.popup_delete_song_msg, audio.getDisplayName()), new Runnable() {
                    @Override
                    public void run() {
                        // onDelete and the reload run only when the media store removed a row; the
                        // screen is told before the reload starts.
                        if (delete(context, audio)) {
                            listener.onDelete();
                            reloadLibrary(context, null);
                        }
                    }
                });
            }
        });
        if (inPlaylist) {
            menu.add(context.getString(R.string.popup_remove_from_playlist), new Runnable() {
                @Override
                public void run() {
                    listener.onRemoveFromPlaylist();
                }
            });
        }
        menu.show(context, audio.getDisplayName(), null);
    }

    /**
     * Searches artwork for the query and saves the picked image as files/img/&lt;audioId&gt;.png, the
     * song's own cover; the library is then read again so that the song carries it.
     */
    public static void showPopup(final Activity activity, final String audioId, String query, ImageView anchor,
                                 final PopupCallback callback) {
        // The file name is the audio id as given, e.g. "42" gives files/img/42.png.
        final File target = new File(activity.getFilesDir(), "img/" + audioId + ".png");
        showArtworkSearch(activity, query, target, new Runnable() {
            @Override
            public void run() {
                reloadLibrary(activity, new Runnable() {
                    @Override
                    public void run() {
                        App app = App.getInstance();
                        // After the reload the playing song is swapped for the freshly loaded
                        // object with the same id, so the player sees the new cover. The id is
                        // compared as a string since audioId arrives as one; a song missing from
                        // listMusicById keeps the old object.
                        if (app.currentAudio != null && String.valueOf(app.currentAudio.getId()).equals(audioId)
                                && DataHolderNew.listMusicById.get(app.currentAudio.getId()) != null) {
                            app.currentAudio = DataHolderNew.listMusicById.get(app.currentAudio.getId());
                        }
                        // Runs whether or not the current song was swapped.
                        callback.onArtworkChanged();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onCancelled();
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onDismissed();
            }
        });
    }

    /** The player's menu for the song playing now. */
    public static void showMorePopup(final Activity activity, final ImageView anchor, final PopupCallback callback) {
        // May be null when nothing is current; the menu then holds only the sleep timer and has no
        // title.
        final AudioData audio = App.getInstance().currentAudio;
        Menu menu = new Menu();
        menu.add(activity.getString(R.string.alarm_timer), new Runnable() {
            @Override
            public void run() {
                AlarmHelper.open(activity);
            }
        });
        if (audio != null) {
            addSongItems(menu, activity, audio);
            menu.add(activity.getString(R.string.popup_change_artwork), new Runnable() {
                @Override
                public void run() {
                    // The search prefers the album name and falls back to the display name when
                    // the album is null or empty.
                    String name = audio.getAlbum() != null && !audio.getAlbum().isEmpty() ? audio.getAlbum() : audio.getDisplayName();
                    showPopup(activity, "" + audio.getId(), "album " + name, anchor, callback);
                }
            });
        }
        menu.show(activity, audio != null ? audio.getDisplayName() : null, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        });
    }

    /** Details and share, in the song menu and the player's menu. */
    private static void addSongItems(Menu menu, final Context context, final AudioData audio) {
        menu.add(context.getString(R.string.popup_details), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, InformationActivity.class);
                // The song id goes as a long extra named "id".
                intent.putExtra("id", audio.getId());
                context.startActivity(intent);
            }
        });
        menu.add(context.getString(R.string.popup_share), new Runnable() {
            @Override
            public void run() {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                // The stream is the song's uri string parsed back into a Uri.
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(audio.getUri()));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(share, context.getString(R.string.popup_share)));
            }
        });
    }

    /** A chooser of the song playlists (the favourites included); the songs are appended to the pick. */
    private static void addToPlaylist(final Context context, final long[] ids) {
        final List<Playlist> playlists = Playlist.getAll(null, context, false);
        // With no playlist a toast shows instead of an empty chooser.
        if (playlists.isEmpty()) {
            Toast.makeText(context, R.string.popup_no_playlist, Toast.LENGTH_SHORT).show();
            return;
        }
        Menu menu = new Menu();
        for (final Playlist playlist : playlists) {
            menu.add(playlist.getName(), new Runnable() {
                @Override
                public void run() {
                    // Every id is appended to the picked playlist, and the toast follows at once.
                    playlist.addAudioIds(ids);
                    Toast.makeText(context, R.string.list_audio_library_popup_add_playlist_msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
        menu.show(context, context.getString(R.string.popup_add_to_playlist), null);
    }

    private static void confirm(Context context, String message, final Runnable onYes) {
        // Only yes runs onYes; cancel just dismisses, and both go through showDialog's
        // bookkeeping.
        showDialog(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onYes.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null), null);
    }

    /** Deletes the song's file through the media store; false, with a toast, when it cannot. */
    private static boolean delete(Context context, AudioData audio) {
        try {
            // The audio id names the row in the external audio collection.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio.getId());
            if (context.getContentResolver().delete(uri, null, null) > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger.error("delete " + audio.getData(), e);
        }
        // Reached both when no row was deleted and when the resolver threw, so every failure shows
        // the toast.
        Toast.makeText(context, R.string.popup_delete_failed, Toast.LENGTH_SHORT).show();
        return false;
    }

    /** Reads the library again, then tells the screens (action_gen_new_data) and runs then, on the main thread. */
    private static void reloadLibrary(Context context, final Runnable then) {
        DataHolderNew.load(context, App.getInstance().database, new DataHolderNewListener() {
            @Override
            public void onLoaded() {
                // Posted to MAIN so the event and then run on the main thread, whatever thread
                // onLoaded is called on.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ActionEvent("action_gen_new_data"));
                        if (then != null) {
                            then.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * A 4-column grid of the images the search service finds for the query. A pick is downloaded
     * and saved to target as PNG, then onSaved runs and the grid closes.
     */
    private static void showArtworkSearch(final Activity activity, String query, final File target, final Runnable onSaved,
                                          final Runnable onCancelled, final Runnable onDismissed) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_artwork, null);
        final TextView status = view.findViewById(R.id.popup_artwork_tvStatus);
        final View progress = view.findViewById(R.id.popup_artwork_pb);
        RecyclerView grid = view.findViewById(R.id.popup_artwork_rcView);
        final ArtworkAdapter adapter = new ArtworkAdapter(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        grid.addItemDecoration(new GridSpacingDecoration(activity));
        grid.setAdapter(adapter);
        status.setText(R.string.popup_artwork_searching);

        // Shown before the search starts so the searching status is visible; the reference lets
        // the pick handler dismiss the dialog after saving.
        final AlertDialog dialog = showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.popup_artwork_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel first runs onCancelled, then the dialog dismisses and onDismissed
                        // runs too; a successful pick dismisses without onCancelled.
                        if (onCancelled != null) {
                            onCancelled.run();
                        }
                    }
                }), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissed != null) {
                    onDismissed.run();
                }
            }
        });

        adapter.setListener(new ArtworkClickListener() {
            @Override
            public void onArtworkClick(final String url) {
                // The spinner stays on while the pick downloads and is hidden again on the main
                // thread.
                progress.setVisibility(View.VISIBLE);
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Saving and the disk cache clearing both run here, off the main thread,
                        // as Glide requires for clearDiskCache. The disk cache is cleared even
                        // when saving failed, while clearMemory waits for the main thread below.
                        final boolean saved = save(url, target);
                        // The screens load the artwork from its fixed path: Glide forgets the old picture.
                        Glide.get(activity).clearDiskCache();
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.setVisibility(View.GONE);
                                if (saved) {
                                    Glide.get(activity).clearMemory();
                                    onSaved.run();
                                    // Dismissed after onSaved; a failed pick leaves the grid open
                                    // so another image can be tried.
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(activity, R.string.popup_artwork_save_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });

        final String address = activity.getString(R.string.artwork_search_url);
        final String search = query;
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                String[] found = null;
                try {
                    // The query is URL encoded and appended to the search address, e.g. "album
                    // Foo" becomes "album+Foo". The answer must be a JSON array of strings, and
                    // any network, status or parse error leaves found null.
                    found = new Gson().fromJson(new String(fetch(address + URLEncoder.encode(search, "UTF-8")), "UTF-8"), String[].class);
                } catch (Exception e) {
                    Logger.error("artwork search " + search, e);
                }
                final String[] urls = found;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        // Null means the search failed and an empty array shows the none text.
                        // Otherwise the status shows the query and the URLs are appended to the
                        // adapter.
                        if (urls == null) {
                            status.setText(R.string.popup_artwork_search_failed);
                            Toast.makeText(activity, R.string.popup_artwork_search_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        status.setText(urls.length == 0 ? activity.getString(R.string.popup_artwork_none) : search);
                        adapter.getUrls().addAll(Arrays.asList(urls));
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /** The image behind a URL or a data URI, saved to target as PNG. */
    private static boolean save(String url, File target) {
        try {
            // A data URI is decoded from the base64 text after its first comma; anything else is
            // downloaded through fetch.
            byte[] bytes = url.startsWith("data:") ? Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT) : fetch(url);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Null when BitmapFactory cannot read the bytes as an image; nothing is written then.
            if (bitmap == null) {
                return false;
            }
            // Creates files/img on first use.
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try {
                // Always re-encoded as PNG whatever the source format; the quality argument does
                // not change PNG output.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closed even when compress throws.
                out.close();
            }
        } catch (Exception e) {
            Logger.error("save artwork " + target, e);
            return false;
        }
    }

    private static byte[] fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Allows at most 10 s to connect and 15 s per read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 throws, so callers treat it like a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }

    private static Playlist find(Context context, long id) {
        // Linear scan of the cached playlists; returns null when no playlist has the id.
        for (Playlist playlist : Playlist.getAll(null, context)) {
            if (playlist.getId() == id) {
                return playlist;
            }
        }
        return null;
    }

    private static boolean contains(Playlist playlist, long audioId) {
        for (long id : playlist.getSongArray()) {
            if (id == audioId) {
                return true;
            }
        }
        return false;
    }

    private static long[] ids(List<AudioData> songs) {
        // Keeps the order of songs, so Play all starts at the first song shown.
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    /** A titled list dialog whose items run their action. */
    private static class Menu {
        /**
         * Parallel lists: the label and the action at the same position belong together.
         */
        private final ArrayList<String> labels = new ArrayList<>();
        private final ArrayList<Runnable> actions = new ArrayList<>();

        void add(String label, Runnable action) {
            labels.add(label);
            actions.add(action);
        }

        void show(Context context, String title, DialogInterface.OnCancelListener onCancel) {
            // Goes through showDialog like every popup; choosing an item runs its action, after
            // which the list dialog dismisses itself.
            showDialog(new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            actions.get(which).run();
                        }
                    })
                    .setOnCancelListener(onCancel), null);
        }
    }
}
