/*
 * Reads the device's videos from MediaStore in the background and groups them into PlaylistItem
 * folders by parent directory. One RecyclerView shows either the folder list or one folder's
 * videos, and switching between them only swaps adapters. Opening a folder copies its videos into
 * the shared App.getItems() list, and refresh keeps that list and the open folder in step after
 * other screens change it. The static current gives handleBackPressed and refreshCurrent the most
 * recently built page. reload hands its results to the main thread, then finds the open folder
 * again by path.
 */
package app.theme;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixvodex.media.activity.VideoActivity;
import com.ixvodex.media.app.App;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.File;
import java.util.ArrayList;

import app.adapter.PlaylistAdapter;
import app.adapter.PlaylistClickListener;
import app.adapter.VideoClickListener;
import app.adapter.VideoListAdapter;
import app.home.HomeFragment;
import common.VideoActionDialog;
import dialogs.PlaylistDialog;
import model.PlaylistItem;
import model.VideoItem;
import util.Logger;
import utils.ThreadUtils;

/**
 * The Videos tab, in two levels: the folders that hold videos, then the videos of one folder. The
 * videos shown are App.getItems(), the list the video player takes its positions from.
 */
public class VideoPage extends BasePage {
    /**
     * Set to the most recently constructed page and never cleared here; both static methods act on
     * it.
     */
    static VideoPage current;

    /**
     * Bound to folderAdapter by reference, so reload clears and refills it in place rather than
     * assigning a new list.
     */
    private ArrayList<PlaylistItem> folders = new ArrayList<>();
    private PlaylistAdapter folderAdapter;
    private VideoListAdapter videoAdapter;
    /** The folder shown at the second level, or null at the first. */
    private PlaylistItem openFolder;
    private TextView folderView;
    /**
     * reload posts its results here because the adapters and views are touched only on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoPage(Context context, HomeFragment homeFragment) {
        super(context, homeFragment);
        current = this;
        inflatePage(R.layout.page_video, R.string.page_empty_videos);
        folderView = (TextView) findViewById(R.id.page_video_tvFolder);
        folderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolders();
            }
        });
        folderAdapter = new PlaylistAdapter(context, folders, new PlaylistClickListener() {
            @Override
            public void onPlaylistClick(PlaylistItem playlistItem) {
                showVideos(playlistItem);
            }

            @Override
            public void onPlaylistMoreClick(final PlaylistItem playlistItem) {
                PlaylistDialog.showDeleteDialog(getContext(), playlistItem, recyclerView, new PlaylistDialog.OnDeleteListener() {
                    @Override
                    public void onDeleted() {
                        folders.remove(playlistItem);
                        refresh();
                    }
                });
            }
        });
        // Given the App list object itself, so showVideos changes what this adapter shows by
        // editing that list, with no new adapter.
        videoAdapter = new VideoListAdapter(context, App.getInstance().getItems(), new VideoClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), VideoActivity.class);
                // The position indexes App.getItems(), which has the same order as this adapter's
                // rows.
                intent.putExtra("position", position);
                getContext().startActivity(intent);
            }

            @Override
            public void onMoreClick(final VideoItem videoItem) {
                VideoActionDialog.show(VideoPage.this.homeFragment.getMainActivity(), videoItem, recyclerView, new VideoActionDialog.DeleteCallback() {
                    @Override
                    public void onDeleted() {
                        // Removing the video from both lists keeps the shared list a subset of the
                        // open folder, so refresh takes its retainAll branch.
                        App.getInstance().getItems().remove(videoItem);
                        if (openFolder != null) {
                            openFolder.getVideos().remove(videoItem);
                        }
                        refresh();
                    }
                });
            }
        }, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The page always starts at the folder level; the videos arrive later, from the
        // asynchronous reload.
        recyclerView.setAdapter(folderAdapter);
        reload();
    }

    /**
     * Back on the second level goes to the folders; returns whether it did.
     */
    public static boolean handleBackPressed() {
        // Back is consumed only at the second level; at the folder level it returns false so the
        // caller handles it.
        if (current != null && current.openFolder != null) {
            current.showFolders();
            return true;
        }
        return false;
    }

    public static void refreshCurrent() {
        try {
            // When no page has been built, the NullPointerException from a null current lands in
            // this empty catch, as does any exception refresh throws.
            current.refresh();
        } catch (Exception e) {
        }
    }

    private void showVideos(PlaylistItem folder) {
        openFolder = folder;
        // The contents are replaced in place, not the list object, because videoAdapter and the
        // player's positions both read this same list.
        App.getInstance().getItems().clear();
        App.getInstance().getItems().addAll(folder.getVideos());
        folderView.setText(getContext().getString(R.string.page_video_folder, folder.getName()));
        folderView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(videoAdapter);
        updateEmptyView();
    }

    private void showFolders() {
        // With openFolder null, refresh skips its folder check and handleBackPressed returns
        // false.
        openFolder = null;
        folderView.setVisibility(View.GONE);
        recyclerView.setAdapter(folderAdapter);
        updateEmptyView();
    }

    @Override
    public void refresh() {
        if (openFolder != null) {
            ArrayList<VideoItem> items = App.getInstance().getItems();
            // Example: the folder holds A, B, C and the player deleted B, so items is A, C;
            // containsAll is true and retainAll drops B. If another screen left X, Y in items,
            // containsAll is false and items becomes A, B, C again.
            if (openFolder.getVideos().containsAll(items)) {
                // The player may have deleted some of them.
                openFolder.getVideos().retainAll(items);
            } else {
                // Another screen has filled the shared list with its own videos.
                items.clear();
                items.addAll(openFolder.getVideos());
            }
        }
        super.refresh();
    }

    /**
     * Reads the device's videos again, off the main thread, grouped by the folder that holds them,
     * newest first.
     */
    @Override
    public void reload() {
        final Context context = getContext().getApplicationContext();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Built entirely on the background thread; folders only receives it inside the
                // posted runnable.
                final ArrayList<PlaylistItem> found = new ArrayList<>();
                try {
                    // The reads below use these column positions: 0 id, 1 path, 2 album, 3 artist,
                    // 4 display name, 5 duration, 6 size.
                    String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
                    // Sorting by DATE_ADDED descending orders the videos newest first within each
                    // folder, and the folders by their newest video.
                    Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // A row with a null path makes File throw, which ends the scan in the
                            // catch below while keeping the folders found so far.
                            String folderPath = new File(cursor.getString(1)).getParent();
                            PlaylistItem folder = null;
                            // A linear search by path, so each row scans every folder found so
                            // far.
                            for (PlaylistItem f : found) {
                                if (f.getPath().equals(folderPath)) {
                                    folder = f;
                                    break;
                                }
                            }
                            if (folder == null) {
                                folder = new PlaylistItem(folderPath);
                                found.add(folder);
                            }
                            VideoItem video = new VideoItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6));
                            // The playable URI is built from the row id, not from the file path.
                            video.setUri(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.getId()));
                            folder.getVideos().add(video);
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    // The error is only logged; the runnable below still posts whatever was
                    // collected before it.
                    Logger.error("load videos", e);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        folders.clear();
                        folders.addAll(found);
                        // openFolder still points at an object from the previous load, so the
                        // fresh folder with the same path replaces it.
                        if (openFolder != null) {
                            // Stays in the open folder while it still has videos.
                            PlaylistItem reopened = null;
                            for (PlaylistItem f : folders) {
                                if (f.getPath().equals(openFolder.getPath())) {
                                    reopened = f;
                                    break;
                                }
                            }
                            if (reopened != null) {
                                // showVideos refills the shared list from the fresh folder, so
                                // videos added or removed since the last load show up.
                                showVideos(reopened);
                            } else {
                                // The folder no longer holds any videos, so the page falls back to
                                // the folder list.
                                showFolders();
                            }
                        }
                        // After showVideos the shared list equals the folder's videos, so
                        // refresh's containsAll branch changes nothing.
                        refresh();
                    }
                });
            }
        });
    }
}
