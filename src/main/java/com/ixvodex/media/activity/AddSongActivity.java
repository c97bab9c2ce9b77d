/*
 * Lets the user choose which songs from the whole sorted library belong to one playlist, then
 * saves that choice. onCreate finds the playlist by the id in the intent extras and wraps every
 * library track in a PlayingItem, marked selected when the playlist already holds it. The items
 * are shown through SongAdapter. allItems holds every wrapper, while displayedItems is the
 * filtered subset the adapter shows. Both lists hold the same PlayingItem objects, so a row
 * checked in a filtered view changes the selection that the add button and the counter read from
 * allItems. Typing in the search box runs a SearchTask in the background, and its result replaces
 * displayedItems.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.app.Activity;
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

import com.huyanh.base.model.BaseTypeface;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

import app.util.FileUtils;

import base.BaseActivity;

import app.adapter.SongItemAnimationListener;
import app.adapter.SongAdapter;

import model.PlayingItem;

import java.util.ArrayList;

import data.Playlist;

import util.AlbumArtUtil;

public class AddSongActivity extends BaseActivity {

    /**
     * Every library track, wrapped once, in the order of DataHolderNew.listMusicAllSorted. The
     * selected count and the saved list are always read from here, not from the filtered list.
     */
    private ArrayList<PlayingItem> allItems = new ArrayList<>();
    /**
     * This exact list instance is handed to the adapter, so it is only ever cleared and refilled
     * in place, never reassigned.
     */
    private ArrayList<PlayingItem> displayedItems = new ArrayList<>();

    private RecyclerView recyclerView;
    private RelativeLayout rootLayout;
    private TextView addButton;

    private AppCompatCheckBox selectAllCheckBox;
    private TextView titleView;

    private AppCompatEditText searchEditText;
    private ImageView searchIcon;

    /**
     * The most recent background filter, kept so that a newer keystroke or an emptied box can
     * cancel it.
     */
    private SearchTask searchTask = null;

    private App app;
    private Playlist playlist;
    private SongAdapter adapter;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_add_song_actionbar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The caught exception covers an early return from onCreate, where searchEditText was
        // never assigned and is still null.
        try {
            searchEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_song);

        app = application;

        rootLayout = findViewById(R.id.activity_add_song_all);
        recyclerView = findViewById(R.id.activity_add_song_rcView);

        // With no extras, getExtras returns null and the caught exception leaves the id at 1. With
        // extras that lack the key, getLong returns 0 instead.
        long playlistId = 1;
        try {
            Bundle bundle = getIntent().getExtras();
            playlistId = bundle.getLong("playlistId");
        } catch (Exception e) {
        }

        // The first playlist whose id matches wins.
        for (Playlist p : Playlist.getAll(app.database.playlistDao(), this, false)) {
            if (p.getId() == playlistId) {
                playlist = p;
                break;
            }
        }

        // With no match, onCreate returns before the adapter, listeners and addButton are set up,
        // so the screen shows only the inflated layout.
        if (playlist == null) {
            return;
        }

        // loadSongs must run before getSongs so the membership check sees the stored tracks.
        // contains compares with AudioData.equals.
        playlist.loadSongs();
        for (AudioData audioData : DataHolderNew.listMusicAllSorted) {
            if (playlist.getSongs().contains(audioData)) {
                allItems.add(new PlayingItem(audioData, true));
            } else {
                allItems.add(new PlayingItem(audioData, false));
            }
        }

        titleView = findViewById(R.id.activity_add_song_actionbar_tvName);
        titleView.setTypeface(BaseTypeface.getInstance().getRegular());

        titleView.setText(playlist.getName());

        displayedItems.clear();
        displayedItems.addAll(allItems);
        adapter = new SongAdapter(context, displayedItems, new SongItemAnimationListener() {
            @Override
            public void onItemChecked(PlayingItem playingItem, float cbX, float cbY, float translateX, float translateY) {
                // A newly checked item gets a temporary thumbnail that flies toward the add button
                // and fades over 600 ms. The count updates only when the animation ends. An
                // unchecked item updates the count at once.
                if (playingItem.isSelected()) {
                    ImageView imageViewThumb = new ImageView(context);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size),
                            getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size)
                    );
                    AlbumArtUtil.loadThumbnail(context, playingItem.getAudioData(), imageViewThumb, getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
                    // Animation
                    imageViewThumb.setX(cbX + translateX);
                    imageViewThumb.setY(cbY + translateY + FileUtils.dpToPx(context, 56));
                    rootLayout.addView(imageViewThumb, layoutParams);
                    imageViewThumb.animate().translationX(addButton.getX()).translationY(addButton.getY()).alpha(0.0f).setDuration(600).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removing the temporary view keeps repeated checks from piling up
                            // thumbnails in rootLayout.
                            rootLayout.removeView(imageViewThumb);
                            updateSelectedCount();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
                } else {
                    updateSelectedCount();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.activity_add_song_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // addButton is assigned after the adapter is built. The callback reads it only when a row
        // is checked, which happens after onCreate has finished.
        addButton = findViewById(R.id.activity_add_song_tvAdd);
        addButton.setTypeface(BaseTypeface.getInstance().getMedium());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gathers from allItems, so rows hidden by the current search still count. For
                // example, with a search showing 2 of 50 songs and 7 selected overall, all 7 are
                // saved.
                ArrayList<AudioData> listSelected = new ArrayList<>();
                for (PlayingItem playingItem : allItems) {
                    if (playingItem.isSelected()) {
                        listSelected.add(playingItem.getAudioData());
                    }
                }

                // saveSongs receives the complete selected set in library order. RESULT_OK tells
                // the caller that the playlist changed, and onBackPressed then closes the screen.
                playlist.saveSongs(listSelected);
                Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();

                setResult(Activity.RESULT_OK);
                onBackPressed();
            }
        });

        // Sets the first label from the playlist's existing members. A playlist that already holds
        // 3 songs shows 3.
        updateSelectedCount();

        selectAllCheckBox = findViewById(R.id.activity_add_song_actionbar_cb);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the rows now displayed change. With a search showing 4 of 200 songs,
                // checking the box selects those 4 and leaves the other 196 as they were.
                for (PlayingItem playingItem : displayedItems) {
                    playingItem.setSelected(isChecked);
                }
                adapter.refresh();

                updateSelectedCount();
            }
        });

        searchEditText = findViewById(R.id.activity_add_song_actionbar_etSearch);
        searchIcon = findViewById(R.id.activity_add_song_actionbar_ivSearch);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus on the search box means search is open, so this click closes it.
                // clearFocus also fires the focus listener, which empties the text.
                if (searchEditText.hasFocus()) {
                    searchEditText.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    searchEditText.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                } else {
                    searchEditText.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                    searchEditText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard open after requestFocus, because requesting focus alone
                    // may not show it.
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
                    titleView.setVisibility(View.GONE);
                } else {
                    searchIcon.setImageResource(R.drawable.ic_search_white_48dp);
                    searchEditText.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    // Clearing the text fires afterTextChanged with an empty keyword, which
                    // restores the full list. So closing search always brings every row back.
                    searchEditText.setText("");
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same normalizeText flags as SearchTask, so the keyword and the song
                // names are compared in the same form.
                String keyword = FileUtils.normalizeText(searchEditText.getText().toString(), true, true);
                // An empty keyword restores the full list on the main thread. It also cancels a
                // pending task so that a late result cannot overwrite the restored list.
                if (keyword.isEmpty()) {
                    if (searchTask != null) searchTask.cancel(true);
                    displayedItems.clear();
                    displayedItems.addAll(allItems);
                    adapter.refresh();
                    return;
                }
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the
                // newest keyword's result reaches displayedItems.
                if (searchTask != null && !searchTask.isCancelled()) {
                    searchTask.cancel(true);
                }
                searchTask = new SearchTask();
                searchTask.execute(keyword);
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. It closes the keyboard but keeps
                // the filtered list, because clearing focus routes through the focus listener.
                // Other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void updateSelectedCount() {
        int count = 0;
        for (PlayingItem playingItem : allItems) {
            if (playingItem.isSelected()) {
                count++;
            }
        }
        // The count replaces the placeholder in the string resource. For example, 5 selected songs
        // turns the placeholder into "5".
        addButton.setText(getString(R.string.add_song_text_add).replace("xxxxxx", count + ""));
    }

    /**
     * An inner, non-static class, so it reads the activity's allItems and writes displayedItems
     * directly.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<PlayingItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<PlayingItem> doInBackground(String... params) {
            ArrayList<PlayingItem> list = new ArrayList<>();
            for (PlayingItem playingItem : allItems) {
                // Substring match on the normalized display name. params[0] has already been
                // normalized by afterTextChanged, so it is not normalized again here.
                if (FileUtils.normalizeText(playingItem.getAudioData().getDisplayName(), true, true).contains(params[0])) {
                    list.add(playingItem);
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<PlayingItem> list) {
            super.onPostExecute(list);

            // Runs on the main thread and refills the adapter's list in place rather than
            // replacing it.
            displayedItems.clear();
            displayedItems.addAll(list);
            adapter.refresh();
        }
    }
}
