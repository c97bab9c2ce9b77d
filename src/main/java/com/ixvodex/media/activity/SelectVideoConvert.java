/*
 * Lists device videos from the media store, optionally only those in one folder, and lets the user
 * filter them by path and open one in either a converter or a player screen. The query runs on a
 * background thread and fills the list returned by app.getItems(); the UI thread then copies that
 * list into videos, which the adapter displays. Each search edit starts a SearchTask that filters
 * app.getItems() off the UI thread and swaps the result into videos. A popup backdrop fades in and
 * out in response to bus events.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huyanh.base.model.BaseTypeface;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;

import app.util.FileUtils;
import util.Logger;
import utils.ThreadUtils;

import base.BaseActivity;

import app.adapter.VideoClickListener;
import app.adapter.VideoListAdapter;

import model.VideoItem;

import popup.PopupMenuHelper;

import common.ActionEvent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectVideoConvert extends BaseActivity {
    private App app;
    private View popupBackground;
    private RecyclerView recyclerView;
    /**
     * Empty or null means no folder filter; otherwise only videos whose parent directory equals
     * this path exactly are kept.
     */
    private String folderPath = "";
    /**
     * Backs the adapter and holds the currently shown subset; app.getItems() keeps the full loaded
     * set that searches filter from.
     */
    private ArrayList<VideoItem> videos = new ArrayList<>();
    private VideoListAdapter adapter;
    private int style = 0;//0-converter, 1-videoplayer
    private ProgressBar progressBar;
    private TextView noDataView;
    private ImageView searchButton;
    private EditText searchInput;
    private TextView titleView;
    /**
     * Kept so that each new keystroke can cancel the previous search before starting another.
     */
    private SearchTask searchTask = null;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_select_video_converter_actionbar);
    }

    /**
     * Clearing the text also fires the text watcher, so a new search starts before the field is
     * hidden.
     */
    public void hideSearch() {
        searchInput.setText("");
        searchInput.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchButton.setImageResource(R.drawable.ic_search_white_48dp);
    }

    public void showSearch() {
        searchInput.setText("");
        searchInput.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open because focus alone on a field that just became visible may not
        // raise it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        searchButton.setImageResource(R.drawable.ic_close_white_48dp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video_converter);

        app = application;
        popupBackground = findViewById(R.id.activity_select_video_converter_bgPopup);
        // With no extras, getExtras() returns null and the exception leaves style 0 and folderPath
        // empty; extras without "path" give a null folderPath, which loadVideos treats the same as
        // empty.
        try {
            style = getIntent().getExtras().getInt("style");
            folderPath = getIntent().getExtras().getString("path");
        } catch (Exception e) {
        }
        progressBar = (ProgressBar) findViewById(R.id.activity_video_pb);
        noDataView = (TextView) findViewById(R.id.activity_video_tvNoData);
        // The last argument passes whether the list is in player mode, so the adapter gets the
        // same mode flag used on click.
        adapter = new VideoListAdapter(context, videos, new VideoClickListener() {
            @Override
            public void onItemClick(int position) {
                // Guards against a position from a stale adapter after videos was shrunk by a
                // search or a removal.
                if (videos.size() > position) {
                    if (style == 1) {
                        VideoItem videoItem = videos.get(position);

                        // The player screen gets the item's index in the full list rather than in
                        // the filtered one, so position 0 of a filtered list may map to, say,
                        // index 7; indexOf returns -1 if the item is not found.
                        int index = app.getItems().indexOf(videoItem);
                        Intent i = new Intent(context, VideoActivity.class);
                        i.putExtra("position", index);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(context, VideoConverter.class);
                        i.putExtra("videoItem", videos.get(position));
                        startActivity(i);
                    }
                }
            }

            @Override
            public void onMoreClick(final VideoItem item) {
                PopupMenuHelper.showItemMenu(SelectVideoConvert.this, item, recyclerView, new PopupMenuHelper.OnMenuActionListener() {
                    @Override
                    public void onAction() {
                        try {
                            // Removes from both lists so the item stays gone after the next
                            // search, which filters app.getItems().
                            app.getItems().remove(item);
                            videos.remove(item);
                        } catch (Exception e) {
                        }
                        if (adapter != null) adapter.refresh();
                    }
                });
            }
        }, style == 1);
        recyclerView = findViewById(R.id.activity_video_rcView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        titleView = (TextView) findViewById(R.id.activity_select_video_converter_actionbar_tvTitle);
        titleView.setTypeface(BaseTypeface.getInstance().getMedium());
        if(style==1){
            titleView.setText(getString(R.string.video_title));
        }
        findViewById(R.id.activity_select_video_converter_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        searchButton = (ImageView) findViewById(R.id.activity_select_video_converter_actionbar_ivSearch);
        searchInput = (EditText) findViewById(R.id.activity_select_video_converter_actionbar_etSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button toggles: it closes the search when the field is on screen and
                // opens it otherwise.
                if (searchInput.isShown()) {
                    hideSearch();
                } else {
                    showSearch();
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Cancelling with interruption stops the older filter from posting its result,
                // since a cancelled AsyncTask skips onPostExecute.
                if (searchTask != null && !searchTask.isCancelled()) {
                    searchTask.cancel(true);
                }
                searchTask = new SearchTask(SelectVideoConvert.this);
                // The query goes through the same normalizeText call as each path in SearchTask,
                // so both sides are compared in one form.
                searchTask.execute(FileUtils.normalizeText(searchInput.getText().toString(), true, true));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        loadVideos();
    }

    @SuppressLint("Recycle")
    private void loadVideos() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Delays the query by 400 ms before touching the media store.
                    Thread.sleep(400);
                } catch (Exception e) {
                }
                String[] columns = {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.ALBUM,
                        MediaStore.Video.Media.ARTIST,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DATE_ADDED
                };

                // Newest videos come first because the query sorts by DATE_ADDED descending;
                // columns are read back by index, 0 to 6 matching the array order.
                Cursor
                        cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                if (cursor != null) {
                    // The shared list is cleared only when the query returned a cursor, so a null
                    // cursor leaves the previous items in place.
                    app.getItems().clear();
                    if (cursor.moveToFirst()) {
                        do {
                            // For a DATA value of /sdcard/Movies/a.mp4 the folder is
                            // /sdcard/Movies, which matches a folderPath of /sdcard/Movies but not
                            // /sdcard.
                            String folder = new File(cursor.getString(1)).getParent();
                            if (TextUtils.isEmpty(folderPath) || folderPath.equals(folder)) {
                                VideoItem item = new VideoItem(cursor.getLong(0),
                                        cursor.getString(1),
                                        cursor.getString(2),
                                        cursor.getString(3),
                                        cursor.getString(4),
                                        cursor.getLong(5),
                                        cursor.getLong(6)
                                );
                                try {
                                    // Builds a content URI from the row id; if that fails the item
                                    // is still added without a URI.
                                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.getId());
                                    item.setUri(contentUri);
                                } catch (Exception e) {
                                }
                                app.getItems().add(item);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                // Views may only be touched on the UI thread, so the copy into videos and the
                // refresh are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The query can finish after the activity is destroyed, in which case its
                        // views are no longer updated.
                        if (isDestroyed())
                            return;
                        videos.clear();
                        videos.addAll(app.getItems());
                        if (videos.size() == 0) {
                            noDataView.setVisibility(View.VISIBLE);
                        } else {
                            noDataView.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.GONE);
                        adapter.refresh();
                        // A search typed while loading runs again over the whole list.
                        if (searchInput.length() > 0) searchInput.setText(searchInput.getText());
                    }
                });
            }
        });

    }

    /**
     * Receives bus events on the main thread; only the two popup actions are handled and any other
     * action is ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        try {
            switch (event.getAction()) {
                case "action_list_file_open_popup":
                    // The backdrop is made visible when the fade-in starts so the 400 ms alpha
                    // change can be seen.
                    popupBackground.animate().setDuration(400).alpha(1.0f).setListener(new Animator.AnimatorListener() {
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
                    break;
                case "action_list_file_close_popup":
                    // The backdrop is set to GONE only when the fade-out ends, so it stays visible
                    // while fading.
                    popupBackground.animate().setDuration(400).alpha(0.0f).setListener(new Animator.AnimatorListener() {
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
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Filters the full loaded list by normalized path in the background and replaces the shown
     * list with the matches.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<VideoItem>> {
        /**
         * The weak reference lets onPostExecute detect an activity that has been collected and
         * skip the update.
         */
        private WeakReference<SelectVideoConvert> activityRef;

        SearchTask(SelectVideoConvert activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(String... params) {
            ArrayList<VideoItem> arr = new ArrayList<>();
            try {
                for (VideoItem f : app.getItems()) {
                    // Items with an empty path always pass the filter; any exception while
                    // iterating ends the filter with the matches collected so far.
                    if (TextUtils.isEmpty(f.getPath()) || FileUtils.normalizeText(f.getPath(), true, true).contains(params[0])) {
                        arr.add(f);
                    }
                }
            } catch (Exception e) {
            }
            return arr;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> files) {
            super.onPostExecute(files);
            // When the activity is gone the result is dropped and an error is logged instead.
            SelectVideoConvert activity = activityRef.get();
            if (activity != null) {
                Logger.info("mainActivity c\u00f2n nguy\u00ean");
                activity.videos.clear();
                activity.videos.addAll(files);
                activity.adapter.refresh();
            } else {
                Logger.error("m\u1ea5t cmn mainActivity r\u1ed3i");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
