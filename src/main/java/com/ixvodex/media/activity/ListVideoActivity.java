/*
 * Lists the device's videos grouped into folders, and opens a folder in SelectVideoConvert when it
 * is tapped. loadVideoFolders queries MediaStore on a background thread, newest first, and groups
 * rows by parent directory into PlaylistItem objects. Then, on the UI thread, it replaces the
 * contents of videoFolders, the list the adapter was built on. The more-action opens a delete
 * dialog whose callback removes the folder from that same list. onMessageEvent fades a popup
 * background in or out for two ActionEvent actions.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huyanh.base.model.BaseTypeface;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

import app.adapter.PlaylistAdapter;
import app.adapter.PlaylistClickListener;

import model.PlaylistItem;
import model.VideoItem;

import dialogs.PlaylistDialog;

import utils.ThreadUtils;
import common.ActionEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListVideoActivity extends BaseActivity {
    /**
     * The adapter is built on this list object, so its contents are replaced in place rather than
     * reassigned, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<PlaylistItem> videoFolders = new ArrayList<>();
    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView noDataView;
    private View popupBackground;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_list_video_actionbar);
    }

    @SuppressLint("Recycle")
    private void loadVideoFolders() {
        // The query and grouping run off the main thread into a local list, which is only copied
        // into videoFolders on the UI thread.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<PlaylistItem> folders = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // The cursor indices below follow this order: 0 id, 1 path, 2 album, 3 artist,
                    // 4 display name, 5 duration, 6 size. DATE_ADDED is only used for sorting.
                    String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED};
                    // Sorting by DATE_ADDED descending keeps videos newest-first within each
                    // folder. Folders are listed in the order of their newest video, because a
                    // folder is added when its first row appears.
                    cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Group videos by the folder that contains them
                            do {
                                File videoFile = new File(cursor.getString(1));
                                // getParent gives the grouping key; for example,
                                // /sdcard/Movies/a.mp4 gives /sdcard/Movies.
                                String folderPath = videoFile.getParent();
                                boolean isAdd = false;
                                // A linear scan over the folders found so far, so n rows and f
                                // folders cost about n times f path comparisons.
                                for (PlaylistItem folder : folders) {
                                    if (folder.getPath().equals(folderPath)) {
                                        VideoItem video = new VideoItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6));
                                        try {
                                            // A failed URI build is ignored, and the video is
                                            // still added to the folder.
                                            video.setUri(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.getId()));
                                        } catch (Exception ignored) {
                                        }
                                        folder.getVideos().add(video);
                                        isAdd = true;
                                    }
                                }
                                // The first video seen in a directory starts a new folder entry
                                // for that path.
                                if (!isAdd) {
                                    PlaylistItem folder = new PlaylistItem(folderPath);
                                    folder.getVideos().add(new VideoItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6)));
                                    folders.add(folder);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                } catch (Exception ignored) {
                    // A row that fails part way leaves the cursor open; it is closed here.
                    if (cursor != null) cursor.close();
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The activity may already be destroyed when the background work ends; its
                        // views are then left untouched.
                        if (isDestroyed()) return;
                        progressBar.setVisibility(View.GONE);
                        videoFolders.clear();
                        videoFolders.addAll(folders);
                        adapter.notifyDataSetChanged();
                        // The empty-state text shows when no folder was collected, for example
                        // when the query throws before the first row.
                        if (videoFolders.size() == 0) noDataView.setVisibility(View.VISIBLE);
                        else noDataView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_video);
        popupBackground = findViewById(R.id.activity_list_video_bgPopup);
        progressBar = findViewById(R.id.activity_list_video_pb);
        noDataView = findViewById(R.id.activity_list_video_tvNoData);
        // The adapter gets the listener before recyclerView is bound, which works because
        // recyclerView is read only later, when a more-click opens the dialog.
        adapter = new PlaylistAdapter(context, videoFolders, new PlaylistClickListener() {
            @Override
            public void onPlaylistClick(PlaylistItem item) {
                Intent intent = new Intent(context, SelectVideoConvert.class);
                intent.putExtra("style", 1);
                intent.putExtra("path", item.getPath());
                startActivity(intent);
            }

            @Override
            public void onPlaylistMoreClick(PlaylistItem item) {
                // The delete callback removes this same PlaylistItem object from videoFolders and
                // refreshes the list.
                PlaylistDialog.showDeleteDialog(context, item, recyclerView, new PlaylistDialog.OnDeleteListener() {
                    @Override
                    public void onDeleted() {
                        try {
                            // ArrayList.remove(Object) returns false instead of throwing when the
                            // item is already gone, so the refresh below still runs.
                            videoFolders.remove(item);
                        } catch (Exception ignored) {
                        }
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        recyclerView = findViewById(R.id.activity_list_video_rcView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        titleView = findViewById(R.id.activity_list_video_actionbar_tvTitle);
        titleView.setTypeface(BaseTypeface.getInstance().getMedium());
        findViewById(R.id.activity_list_video_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Loading starts only after progressBar, noDataView and adapter are bound, because the
        // UI-thread step uses all three.
        loadVideoFolders();
    }

    /**
     * Receives ActionEvents on the main thread, which the view animations need. Other actions are
     * ignored, and any exception during the set-up is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(ActionEvent event) {
        try {
            switch (event.getAction()) {
                case "action_list_file_close_popup":
                    // Fades to transparent over 400 ms and sets the view to GONE only when the
                    // fade ends, so it stops taking touches only after it has faded out.
                    popupBackground.animate().setDuration(400L)
                            .alpha(0.0f).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(@NonNull Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(@NonNull Animator animation) {
                                    popupBackground.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(@NonNull Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(@NonNull Animator animation) {
                                }
                            }).start();
                    break;
                case "action_list_file_open_popup":
                    // Sets the view VISIBLE as the fade starts. After a close has left alpha at 0,
                    // it then fades back to opaque over 400 ms.
                    popupBackground.animate().setDuration(400L)
                            .alpha(1.0f).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(@NonNull Animator animation) {
                                    popupBackground.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(@NonNull Animator animation) {
                                }

                                @Override
                                public void onAnimationCancel(@NonNull Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(@NonNull Animator animation) {
                                }
                            }).start();
                    break;
            }
        } catch (Exception ignored) {
        }
    }
}
