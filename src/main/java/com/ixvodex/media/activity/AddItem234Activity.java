/*
 * Lets the user pick artist, album or folder groups of audio tracks and add their names to a
 * playlist. onCreate reads a playlist id from the launching intent, builds one FolderInfo per
 * group from DataHolderNew, preselects groups the playlist already holds, and shows them through
 * SongGroupAdapter. allItems keeps every group while displayedItems holds the ones on screen; both
 * lists hold the same FolderInfo objects, so a selection made under a search filter survives when
 * the filter changes. Searching runs in a background task that filters allItems and refills
 * displayedItems. The add button writes every selected name, shown or not, to the playlist and
 * returns RESULT_OK.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.huyanh.base.model.BaseTypeface;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

import helper.AppHelper;

import app.util.FileUtils;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import app.adapter.ItemAnimationListener;
import app.adapter.SongGroupAdapter;

import model.FolderInfo;

import data.Playlist;

import util.AlbumArtUtil;

public class AddItem234Activity extends BaseActivity {
    private RelativeLayout actionBarLayout;
    private RelativeLayout contentLayout;
    private RecyclerView recyclerView;
    private AppCompatCheckBox selectAllCheckBox;
    private TextView addButton;
    private SongGroupAdapter adapter;
    private ImageView searchIcon;
    private AppCompatEditText searchEditText;
    private TextView titleText;
    private App app;

    /**
     * Every group built in onCreate; counting and adding always read this list, never the filtered
     * one.
     */
    private ArrayList<FolderInfo> allItems = new ArrayList<>();
    /**
     * Rows currently handed to the adapter, refilled in place on each search rather than
     * reassigned.
     */
    private ArrayList<FolderInfo> displayedItems = new ArrayList<>();

    private Playlist playlist;
    /**
     * Stays -1 if the intent carries no extras, and -1 also selects the artist grouping below.
     */
    private long playlistId = -1;
    /**
     * The most recently started search, kept so a newer keystroke can cancel it.
     */
    private SearchTask searchTask = null;

    /**
     * Counts selections across allItems, so groups hidden by a search still count; with 3 selected
     * the placeholder "xxxxxx" in the string becomes "3".
     */
    private void updateAddCount() {
        int selectedCount = 0;
        for (final FolderInfo folderInfo : allItems) {
            if (folderInfo.isSelected()) {
                ++selectedCount;
            }
        }

        addButton.setText(getString(R.string.add_song_text_add).replace("xxxxxx", "" + selectedCount));
    }

    @Override
    public View getActionBarView() {
        return actionBarLayout;
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden after the default back handling.
        super.onBackPressed();
        // If onCreate returned early for lack of a playlist, searchEditText is still null here,
        // and the catch absorbs the resulting exception.
        try {
            searchEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        } catch (Exception e) {
            // Nothing
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_add_item234);

        actionBarLayout = findViewById(R.id.activity_add_item234_actionbar);
        app = application;

        contentLayout = findViewById(R.id.activity_add_item234_all);
        recyclerView = findViewById(R.id.activity_add_item234_rcView);

        try {
            // With no extras the bundle is null and the id stays -1; with extras but no such key
            // getLong yields 0, which picks the folder grouping.
            Bundle bundle = getIntent().getExtras();
            playlistId = bundle.getLong("playlistId");
        } catch (Exception e) {
            // Not found playlist id
        }

        // Find playlist
        for (final Playlist p : Playlist.getAll(app.database.playlistDao(), context)) {
            // Only a playlist whose id equals the extra is accepted, so the artist and album
            // branches below run only for playlists stored with id -1 or -2.
            if (p.getId() == playlistId) {
                playlist = p;
                break;
            }
        }

        // No matching playlist
        if (playlist == null) {
            // Setup stops here, so the title, adapter, button and search listeners are never
            // attached.
            return;
        }

        // Load data: -1 groups by artist, -2 by album, anything else by folder
        if (playlistId == -1L) {
            for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByArtist()
                    .entrySet()) {
                final FolderInfo folderInfo = new FolderInfo(entry.getKey(), entry.getValue());
                folderInfo.setType(2);
                // A group starts checked when the playlist already holds its key, so reopening the
                // screen shows earlier choices.
                folderInfo.setSelected(playlist.hasItem(
                        context,
                        entry.getKey()));
                allItems.add(folderInfo);
            }
        } else if (playlistId == -2L) {
            for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew
                    .getListMusicByAlbum().entrySet()) {
                final FolderInfo folderInfo = new FolderInfo(entry.getKey(),
                        entry.getValue());
                folderInfo.setType(3);
                folderInfo.setSelected(playlist.hasItem(
                        context,
                        entry.getKey()));
                allItems.add(folderInfo);
            }
        } else {
            for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew
                    .getListMusicByFolder().entrySet()) {
                final FolderInfo folderInfo = new FolderInfo(entry.getKey(),
                        entry.getValue());
                folderInfo.setType(1);
                folderInfo.setSelected(playlist.hasItem(
                        context,
                        entry.getKey()));
                allItems.add(folderInfo);
            }
        }

        titleText = findViewById(R.id.activity_add_item234_actionbar_tvName);
        titleText.setTypeface(BaseTypeface.getInstance().getRegular());
        titleText.setText(playlist.getName());

        displayedItems.clear();
        // Starts with every group shown; the list holds the same objects as allItems rather than
        // copies.
        displayedItems.addAll(allItems);

        // The callback runs on user taps, after addButton is assigned further down, so
        // updateAddCount can rely on it here.
        adapter = new SongGroupAdapter(context, displayedItems, new ItemAnimationListener() {
            @Override
            public void onItemAnimate(FolderInfo folderInfo, float cbX, float cbY, float translateX, float translateY) {

                // Selecting a row sends a copy of its artwork flying to the add button;
                // deselecting only refreshes the count at once.
                if (folderInfo.isSelected()) {
                    // Tạo thumbnail bay
                    final ImageView thumbnail = new ImageView(context);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            (int) getResources().getDimension(R.dimen.list_audio_view_library_item_thumbnail_size),
                            (int) getResources().getDimension(R.dimen.list_audio_view_library_item_thumbnail_size)
                    );

                    if (folderInfo.getType() == 3) {
                        // Album art saved under the app's files directory as
                        // img/ext_album_<name>.png is preferred; it is loaded through the disk
                        // cache while skipping the memory cache.
                        String albumArtPath = AppHelper.getContext().getFilesDir().getPath() + "/img/ext_album_" + folderInfo.getName() + ".png";
                        if (new File(albumArtPath).exists()) {
                            Glide
                                    .with(AddItem234Activity.this).load(new File(albumArtPath))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)
                                    .thumbnail(Glide.with(AddItem234Activity.this).load(AlbumArtUtil.getDefaultArtwork(folderInfo.getName())))
                                    .into(thumbnail);
                        } else {
                            // Without a saved file, the art recorded for the album in
                            // DataHolderNew is used, with the default artwork for the name
                            // requested as the thumbnail.
                            Glide
                                    .with(AddItem234Activity.this)
                                    .load(DataHolderNew.getFolderArtByAlbum().get(folderInfo.getName()))
                                    .thumbnail(Glide.with(AddItem234Activity.this).load(AlbumArtUtil.getDefaultArtwork(folderInfo.getName())))
                                    .into(thumbnail);
                        }
                    } else if (folderInfo.getType() == 2) {
                        // Artists follow the same lookup as albums, using the ext_artist_ prefix
                        // and the artist art map.
                        String artistArtPath = AppHelper.getContext().getFilesDir().getPath() + "/img/ext_artist_" + folderInfo.getName() + ".png";
                        if (new File(artistArtPath).exists()) {
                            Glide
                                    .with(AddItem234Activity.this).load(new File(artistArtPath))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)
                                    .thumbnail(Glide.with(AddItem234Activity.this).load(AlbumArtUtil.getDefaultArtwork(folderInfo.getName())))
                                    .into(thumbnail);
                        } else {
                            Glide
                                    .with(AddItem234Activity.this)
                                    .load(DataHolderNew.getFolderArtByArtist().get(folderInfo.getName()))
                                    .thumbnail(Glide.with(AddItem234Activity.this).load(AlbumArtUtil.getDefaultArtwork(folderInfo.getName())))
                                    .into(thumbnail);
                        }
                    } else {
                        // Folder groups (type 1) have no artwork and always show the folder icon.
                        thumbnail.setImageResource(R.drawable.ext_ic_song_folder);
                    }

                    // Setup vị trí thumbnail
                    thumbnail.setX(cbX + translateX);
                    // The checkbox position plus the adapter's translation places the thumbnail
                    // over the tapped row, with a fixed 56 dp added vertically.
                    thumbnail.setY(cbY + translateY + FileUtils.dpToPx(context, 56));
                    contentLayout.addView(thumbnail, params);

                    // anim
                    thumbnail.animate()
                            .translationX(addButton.getX())
                            .translationY(addButton.getY())
                            .alpha(0)
                            .setDuration(600)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    contentLayout.removeView(thumbnail);
                                    // For a selection the count changes only when the 600 ms
                                    // flight ends and the temporary view has been removed.
                                    updateAddCount();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }
                            })
                            .start();
                } else {
                    updateAddCount();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.activity_add_item234_actionbar_ivBack).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        addButton = findViewById(R.id.activity_add_item234_tvAdd);
        addButton.setTypeface(BaseTypeface.getInstance().getMedium());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<String> addedItems = new ArrayList<>();
                // Walks allItems, so selections hidden by the current search are still added.
                for (final FolderInfo folderInfo : allItems) {
                    if (folderInfo.isSelected()) {
                        addedItems.add(folderInfo.getName());
                    }
                }

                playlist.addItems(context, addedItems);
                Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();

                // The result is set before going back so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                onBackPressed();
            }
        });

        // Runs after addButton is found, giving the button its initial count from the preselected
        // groups.
        updateAddCount();

        selectAllCheckBox = findViewById(R.id.activity_add_item234_actionbar_cb);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Đổi trạng thái checkbox
                for (final FolderInfo folderInfo : displayedItems) {
                    // Only the rows currently displayed change, so under a search the hidden
                    // groups keep their state.
                    folderInfo.setSelected(isChecked);
                }
                adapter.notifyDataSetChanged();

                updateAddCount();
            }
        });

        searchEditText = findViewById(R.id.activity_add_item234_actionbar_etSearch);

        searchIcon = findViewById(R.id.activity_add_item234_actionbar_ivSearch);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A focused field means search is open: this closes it, and the focus listener
                // then clears the text, which restores the full list.
                if (searchEditText.hasFocus()) {
                    searchEditText.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    searchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                } else {
                    searchEditText.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.GONE);
                    searchEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Requesting focus alone does not raise the keyboard, so it is forced open
                    // here.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchIcon.setImageResource(R.drawable.ic_close_white_48dp);
                    searchEditText.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.GONE);
                } else {
                    searchIcon.setImageResource(R.drawable.ic_search_white_48dp);
                    searchEditText.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    // Emptying the text fires afterTextChanged with an empty keyword, which
                    // cancels any search and shows every group again.
                    searchEditText.setText("");
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The keyword is normalized with the same flags SearchTask applies to each name,
                // so both sides of the contains test are comparable.
                final String keyword = FileUtils.normalizeText(searchEditText.getText().toString(), true, true);
                if (keyword.isEmpty()) {
                    // A cancelled AsyncTask does not call onPostExecute, so a late result cannot
                    // overwrite the restored list.
                    if (searchTask != null) searchTask.cancel(true);
                    displayedItems.clear();
                    displayedItems.addAll(allItems);
                    adapter.notifyDataSetChanged();
                } else {
                    // Each keystroke replaces the previous search; only the newest task may
                    // deliver results.
                    if (searchTask != null && !searchTask.isCancelled()) {
                        searchTask.cancel(true);
                    }
                    searchTask = new SearchTask();
                    searchTask.execute(keyword);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handled = true;
                    // Clearing focus triggers the focus listener, which hides the field and
                    // empties it, so pressing search on the keyboard also returns the list to all
                    // groups.
                    searchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }

                return handled;
            }
        });
    }

    /**
     * Filters groups by name off the UI thread; it reads allItems, which is only filled during
     * onCreate.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<FolderInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<FolderInfo> doInBackground(String... params) {
            ArrayList<FolderInfo> list = new ArrayList<>();
            // The keyword arrives already normalized
            for (FolderInfo item : allItems) {
                // Matching is a substring test on the normalized name, so "rock" matches a name
                // whose normalized form contains "rock" anywhere.
                final String value = FileUtils.normalizeText(item.getName(), true, true);
                if (value.contains(params[0])) {
                    list.add(item);
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<FolderInfo> result) {
            super.onPostExecute(result);

            // Runs on the UI thread and refills the list object the adapter was built with, then
            // redraws it.
            displayedItems.clear();
            displayedItems.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }
}
