/*
 * Shows the playback queue as a list the user can reorder and select from, and controls playback
 * from it. onCreate builds playingItems from the queue ids given by PlaybackControl, matching each
 * id against DataHolderNew.listMusicAllSorted, and hands that list to PlayingListAdapter. Taps,
 * drags and deletes send each queue change to PlaybackControl first, then mirror it in
 * playingItems and the adapter. Selecting rows puts the action bar into a selection mode that
 * resetActionBar undoes. Four local broadcast receivers, active between onStart and onStop, keep
 * the play icon and the highlighted row in step, while the shuffle and repeat buttons read and
 * write AppSettings.
 */
package com.ixvodex.media.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huyanh.base.model.BaseTypeface;
import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;

import util.Logger;

import base.BaseActivity;

import java.util.ArrayList;

import app.adapter.PlayingListAdapter;
import app.adapter.PlayingListListener;

import model.PlayingItem;

import playback.PlaybackControl;

import data.Playlist;
import data.AppSettings;

import util.AlbumArtUtil;
import util.ItemMoveHelper;

public class PlayingListActicity extends BaseActivity {

    private ImageView closeButton;
    private TextViewExt playlistButton;
    private TextView titleView, deleteView;
    private RecyclerView recyclerView;
    private ImageView playButton, nextButton, prevButton, shuffleButton, repeatButton;
    /**
     * Handed to the adapter in onCreate; code here adds, removes and reselects entries in place
     * and then calls adapter.refresh() instead of passing a new list.
     */
    private ArrayList<PlayingItem> playingItems = new ArrayList<>();
    private PlayingListAdapter adapter;
    /**
     * Drives drag reordering; assigned near the end of onCreate and used by onStartDrag.
     */
    private ItemTouchHelper itemTouchHelper;
    private App app;
    /**
     * Stays null if AppSettings.getInstance throws in onCreate, and then the shuffle and repeat
     * buttons get neither an icon nor a click listener.
     */
    private AppSettings settings;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_playing_list_actionbar);
    }

    /**
     * Fills the "xxxxxx" placeholder of the title string with the queue length, so 12 entries put
     * "12" in its place; called once the list is built and whenever selection mode ends.
     */
    private void updateTitle() {
        titleView.setText(getString(R.string.playing_list_title).replace("xxxxxx", playingItems.size() + ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = application;
        try {
            // A failure here is only logged, and settings stays null; the guard further down
            // relies on that.
            settings = AppSettings.getInstance(app.database.settingDao());
        } catch (Exception e) {
            Logger.error("error get setting: " + e.getMessage());
        }
        setContentView(R.layout.activity_playing_list);

        titleView = (TextView) findViewById(R.id.activity_playing_list_actionbar_tvTitle);
        titleView.setTypeface(BaseTypeface.getInstance().getMedium());
        recyclerView = (RecyclerView) findViewById(R.id.activity_playing_list_rcView);
        playButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivPlay);
        nextButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivNext);
        prevButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivPrev);
        closeButton = (ImageView) findViewById(R.id.activity_playing_list_actionbar_ivMenuLeft);
        deleteView = (TextView) findViewById(R.id.activity_playing_list_actionbar_tvDelete);
        playlistButton = (TextViewExt) findViewById(R.id.activity_playing_list_actionbar_tvPlaylist);
        shuffleButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivShuffle);
        repeatButton = (ImageView) findViewById(R.id.activity_playing_list_controller_ivRepeat);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        // Three row gestures come back through this listener: a row tap jumps playback to that
        // row, the drag handle starts a reorder, and the select control toggles the row's
        // checkbox.
        adapter = new PlayingListAdapter(context, playingItems, new PlayingListListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // The service switches track first, so a throwing playAt is caught before the
                    // highlight moves.
                    PlaybackControl.playAt(PlayingListActicity.this, position);
                    adapter.setPlayingPosition(position);
                    adapter.refresh();
                } catch (Exception e) {
                    Logger.error("error set new currentPosition: " + e.getMessage());
                }
            }

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // itemTouchHelper is assigned further down in onCreate. A drag can only start from
                // a touch, which comes after onCreate has returned.
                itemTouchHelper.startDrag(viewHolder);
            }

            @Override
            public void onSelectClick(int position) {
                boolean checked = false;
                // Flips only the tapped entry; the loop below then decides the action bar state
                // from all entries.
                playingItems.get(position).setSelected(!playingItems.get(position).isSelected());
                adapter.refresh();

                // While any item is checked the action bar switches to selection mode:
                // the left button checks all items, the title clears the selection
                for(PlayingItem item: playingItems) {
                    // Only the first selected entry found matters; break stops after selection
                    // mode is set up once for this tap.
                    if (item.isSelected()) {
                        checked = true;
                        closeButton.setImageResource(R.drawable.playing_list_ic_unselected);
                        // In selection mode the left button no longer closes the screen but marks
                        // every entry selected.
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (PlayingItem playingItem : playingItems) {
                                    playingItem.setSelected(true);
                                }
                                adapter.refresh();

                            }
                        });
                        titleView.setText(getString(R.string.playing_list_unchecked));
                        // Tapping the title clears every selection and puts the action bar back to
                        // normal.
                        titleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (PlayingItem playingItem : playingItems) {
                                    playingItem.setSelected(false);
                                }
                                adapter.refresh();
                                resetActionBar();

                            }
                        });
                        // While anything is selected, delete takes the place of the playlist
                        // button.
                        deleteView.setVisibility(View.VISIBLE);
                        playlistButton.setVisibility(View.GONE);
                        break;
                    }
                }

                // Unchecking the last selected entry leaves checked false, so the bar returns to
                // normal.
                if(!checked){
                    resetActionBar();
                }
            }
        });

        // Stays 0 when the service is not running or the build below throws, and the list then
        // opens at the top with row 0 highlighted.
        int playingPosition = 0;
        try{
            if (MediaPlaybackService.instance != null) {
                long[] queue = PlaybackControl.getPlayingIds();
                // Each queue id is looked up in the full sorted library. An id with no match gets
                // an empty entry, so list positions stay queue indices. The lookup costs queue
                // length times library size.
                for (long id : queue) {
                    // Placeholder for a queue id with no library match: it keeps the id with empty
                    // text fields and zero numbers.
                    AudioData match = new AudioData(id, "", "", "", "", "", "", 0, 0, 0, "");
                    for (AudioData audioData : DataHolderNew.listMusicAllSorted) {
                        if (audioData.getId() == id) {
                            match = audioData;
                            break;
                        }
                    }
                    playingItems.add(new PlayingItem(match, false));
                }
                // Used directly as a list position, which works because every queue id got exactly
                // one entry above.
                playingPosition = PlaybackControl.getCurrentIndex();

                // Sets the icon and running flag for the state at open time; later changes arrive
                // through playReceiver and pauseReceiver.
                if(PlaybackControl.isPlaying()){
                    playButton.setImageResource(R.drawable.ext_ic_media_pause);
                    adapter.setRunning(true);
                }else{
                    playButton.setImageResource(R.drawable.ext_ic_media_play);
                    adapter.setRunning(false);
                }
            }
        }catch (Exception e){
            Logger.error("error gen current list audioData: " + e.getMessage());
        }
        // Runs even if the build threw, so the title shows however many entries were added before
        // the failure.
        updateTitle();
        // Highlight is set before setAdapter so the first layout already shows it.
        adapter.setPlayingPosition(playingPosition);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(playingPosition);

        // ItemMoveHelper reports each drag step through onMove; onItemSelected does nothing here.
        ItemMoveHelper itemMoveCallbackHelper = new ItemMoveHelper(new ItemMoveHelper.ItemMoveListener() {
            @Override
            public void onMove(int fromPosition, int toPosition) {
                try {
                    // The service reorders its queue first; the highlight is then re-read from
                    // PlaybackControl instead of computed here, because the move can shift where
                    // the playing track sits, and only after that is the row moved in the adapter.
                    PlaybackControl.moveQueueItem(PlayingListActicity.this, fromPosition, toPosition);
                    adapter.setPlayingPosition(PlaybackControl.getCurrentIndex());
                    adapter.moveItem(fromPosition, toPosition);
                } catch (Exception e) {
                    Logger.error("error move item: " + e.getMessage());
                }
            }

            @Override
            public void onItemSelected(int position) {
            }

        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The playing track's id is captured before removal shifts indices; the
                    // service's current index is used as a list position, so if it is out of range
                    // the catch logs the error and nothing is deleted.
                    long id = playingItems.get(PlaybackControl.getCurrentIndex()).getAudioData().getId();

                    int i = 0;
                    // The index advances only when an entry stays, so neighbouring selected
                    // entries are not skipped: with rows 1 and 2 selected, removing row 1 moves
                    // the old row 2 to position 1, which is checked on the next pass.
                    while (i < playingItems.size()) {
                        if (playingItems.get(i).isSelected()) {
                            playingItems.remove(i);
                        } else {
                            i++;
                        }
                    }

                    // Restart the queue with the remaining tracks, keeping the track that was playing
                    if (playingItems.size() > 0) {
                        // The surviving ids are collected in their new list order and the queue
                        // restarts from them through playAll.
                        long[] audioIds = new long[playingItems.size()];
                        // Stays -1 when the playing track was itself among the deleted items, and
                        // that -1 is passed to setPlayingPosition and playAll.
                        int currentIndex = -1;
                        for (i = 0; i < playingItems.size(); i++) {
                            audioIds[i] = playingItems.get(i).getAudioData().getId();
                            if (audioIds[i] == id) {
                                currentIndex = i;
                            }
                        }
                        adapter.setPlayingPosition(currentIndex);
                        PlaybackControl.playAll(PlayingListActicity.this, audioIds, currentIndex);
                    } else {
                        // When every entry was deleted, the queue restarts with only the track
                        // that had been playing, while playingItems stays empty.
                        long[] audioIds = new long[]{
                                id
                        };
                        PlaybackControl.playAll(PlayingListActicity.this, audioIds, 0);
                    }
                    adapter.refresh();
                } catch (Exception e) {
                    Logger.error("error delete playinglist " + e.getMessage());
                }

                // Outside the try, so the action bar leaves selection mode even when the delete
                // failed.
                resetActionBar();
            }
        });

        // Created after the listeners that use it; attaching routes drags on this RecyclerView
        // through ItemMoveHelper.
        itemTouchHelper = new ItemTouchHelper(itemMoveCallbackHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends the command; the icon changes when the play or pause broadcast comes
                // back.
                if (PlaybackControl.isPlaying()) {
                    PlaybackControl.pause(PlayingListActicity.this);
                } else {
                    PlaybackControl.play(PlayingListActicity.this);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When AlbumArtUtil.isClickAllowed() returns false, the tap is dropped.
                if (AlbumArtUtil.isClickAllowed()) {
                    PlaybackControl.next(PlayingListActicity.this);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AlbumArtUtil.isClickAllowed()) {
                    PlaybackControl.previous(PlayingListActicity.this);
                }
            }
        });

        // Without settings the shuffle and repeat buttons keep their layout image and ignore taps.
        if(settings!=null){
            switch (settings.shuffleMode) {
                case 0: {
                    shuffleButton.setImageResource(R.drawable.ext_ic_media_play_normal);
                    break;
                }
                // Modes 1 and 2 share the random icon, and a tap from either goes to 0.
                case 1:
                case 2: {
                    shuffleButton.setImageResource(R.drawable.ext_ic_media_play_random);
                    break;
                }
            }

            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between 0 and 1, writing the stored setting before telling the
                    // service; a service failure is ignored, so the icon and setting change
                    // anyway.
                    switch (settings.shuffleMode) {
                        case 0: {
                            shuffleButton.setImageResource(R.drawable.ext_ic_media_play_random);
                            settings.setShuffleMode(1);
                            Toast.makeText(context, getString(R.string.player_toast_shuffle_all), Toast.LENGTH_SHORT).show();
                            try {
                                PlaybackControl.setShuffleMode(PlayingListActicity.this, 1);
                            } catch (Exception ignored) {
                            }
                            break;
                        }
                        case 1:
                        case 2: {
                            shuffleButton.setImageResource(R.drawable.ext_ic_media_play_normal);
                            settings.setShuffleMode(0);
                            Toast.makeText(context, getString(R.string.player_toast_shuffle_none), Toast.LENGTH_SHORT).show();
                            try {
                                PlaybackControl.setShuffleMode(PlayingListActicity.this, 0);
                            } catch (Exception ignored) {
                            }
                            break;
                        }
                    }
                    // Runs after every shuffle tap so widgets show the new mode.
                    app.updateWidgets();
                }
            });

            // A value matching none of the three cases leaves the layout image unchanged.
            switch (settings.repeatMode) {
                case MediaPlaybackService.REPEAT_ALL: {
                    repeatButton.setImageResource(R.drawable.ext_ic_media_loop_all);
                    break;
                }
                case MediaPlaybackService.REPEAT_ONE: {
                    repeatButton.setImageResource(R.drawable.ext_ic_media_loop_one);
                    break;
                }
                case MediaPlaybackService.REPEAT_NONE: {
                    repeatButton.setImageResource(R.drawable.ext_ic_media_no_loop);
                    break;
                }
            }

            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycles NONE to ONE to ALL and back to NONE, updating the icon, toast, stored
                    // setting and service in that order.
                    switch (settings.repeatMode) {
                        case MediaPlaybackService.REPEAT_NONE: {
                            repeatButton.setImageResource(R.drawable.ext_ic_media_loop_one);
                            Toast.makeText(context, getString(R.string.player_toast_repeat_one), Toast.LENGTH_SHORT).show();
                            settings.setRepeatMode(MediaPlaybackService.REPEAT_ONE);
                            try {
                                PlaybackControl.setRepeatMode(PlayingListActicity.this, MediaPlaybackService.REPEAT_ONE);
                            } catch (Exception ignored) {
                            }
                            break;
                        }
                        case MediaPlaybackService.REPEAT_ALL: {
                            repeatButton.setImageResource(R.drawable.ext_ic_media_no_loop);
                            Toast.makeText(context, getString(R.string.player_toast_repeat_none), Toast.LENGTH_SHORT).show();
                            settings.setRepeatMode(MediaPlaybackService.REPEAT_NONE);
                            try {
                                PlaybackControl.setRepeatMode(PlayingListActicity.this, MediaPlaybackService.REPEAT_NONE);
                            } catch (Exception ignored) {
                            }
                            break;
                        }
                        case MediaPlaybackService.REPEAT_ONE: {
                            repeatButton.setImageResource(R.drawable.ext_ic_media_loop_all);
                            Toast.makeText(context, getString(R.string.player_toast_repeat_all), Toast.LENGTH_SHORT).show();
                            settings.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
                            try {
                                PlaybackControl.setRepeatMode(PlayingListActicity.this, MediaPlaybackService.REPEAT_ALL);
                            } catch (Exception ignored) {
                            }
                            break;
                        }
                    }
                }
            });
        }
        // Starting close icon; selection mode swaps it and resetActionBar puts it back.
        closeButton.setImageResource(R.drawable.ic_close_white_48dp);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // With setCancelable(false), back and outside taps do not dismiss the dialog; only
                // Cancel or a valid OK close it.
                builder.setCancelable(false);
                View sheetView = getLayoutInflater().inflate(R.layout.view_dialog_add, null);

                builder.setView(sheetView);
                final EditText editText = (EditText) sheetView.findViewById(R.id.view_dialog_add_et);
                final TextView tvCancel = (TextView) sheetView.findViewById(R.id.view_dialog_add_tvCancel);
                final TextView tvOk = (TextView) sheetView.findViewById(R.id.view_dialog_add_tvOk);
                ((TextView) sheetView.findViewById(R.id.view_dialog_add_tvDone)).setText("");
                tvOk.setText(getString(R.string.done));
                final AlertDialog dialog = builder.create();
                dialog.show();

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                });
                tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty name shows a toast and leaves the dialog open for another try.
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            Toast.makeText(context, getString(R.string.play_list_add_et_null), Toast.LENGTH_SHORT).show();
                        } else {
                            Playlist playlist = new Playlist();
                            playlist.setName(editText.getText().toString());
                            // The id returned by insert is stored on the playlist, the dao is
                            // attached, and the playlist is appended to the list returned by
                            // Playlist.getAll before the tracks are added.
                            playlist.id = app.database.playlistDao().insert(playlist);
                            playlist.dao = app.database.playlistDao();
                            Playlist.getAll(playlist.dao, context).add(playlist);
                            // Every queue entry is copied in its current order, selected or not.
                            int numberTrack = playingItems.size();
                            long[] audioIds = new long[numberTrack];
                            for (int i = 0; i < numberTrack; i++) {
                                audioIds[i] = playingItems.get(i).getAudioData().getId();
                            }
                            playlist.addAudioIds(audioIds);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            dialog.dismiss();
                            Toast.makeText(context, getString(R.string.list_audio_library_popup_created_playlist) + " " + editText.getText().toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Focuses the field and forces the keyboard open so typing can start at once;
                // Cancel and OK hide it again using the field's window token.
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    /**
     * Restores the normal action bar: close icon and back behaviour on the left button, the count
     * title, delete hidden and the playlist button shown.
     */
    private void resetActionBar(){
        closeButton.setImageResource(R.drawable.ic_close_white_48dp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        updateTitle();

        deleteView.setVisibility(View.GONE);
        playlistButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the pause icon and marks the adapter running when playback starts; each view is
     * checked for null before use.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ext_ic_media_pause);
            }
            if (adapter != null) {
                adapter.setRunning(true);
                adapter.refresh();
            }
        }
    };

    /**
     * Mirror of playReceiver for a pause: play icon and running flag cleared.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ext_ic_media_play);
            }
            if (adapter != null) {
                adapter.setRunning(false);
                adapter.refresh();
            }
        }
    };

    /**
     * Re-reads the current index after a skip; any exception is ignored and the highlight stays
     * where it was.
     */
    private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                adapter.setPlayingPosition(PlaybackControl.getCurrentIndex());
                adapter.refresh();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Same as nextReceiver, for a skip back.
     */
    private BroadcastReceiver previousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                adapter.setPlayingPosition(PlaybackControl.getCurrentIndex());
                adapter.refresh();
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered through LocalBroadcastManager, so only broadcasts sent through it inside this
        // app reach these receivers, one receiver per action, and only while the activity is
        // started.
        LocalBroadcastManager.getInstance(context).registerReceiver(playReceiver, new IntentFilter("com.android.music.musicservicecommand.play"));
        LocalBroadcastManager.getInstance(context).registerReceiver(pauseReceiver, new IntentFilter("com.android.music.musicservicecommand.pause"));
        LocalBroadcastManager.getInstance(context).registerReceiver(nextReceiver, new IntentFilter("com.android.music.musicservicecommand.next"));
        LocalBroadcastManager.getInstance(context).registerReceiver(previousReceiver, new IntentFilter("com.android.music.musicservicecommand.previous"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // One try covers all four calls, so if one throws, the ones after it are skipped.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(playReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(pauseReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(nextReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(previousReceiver);
        } catch (Exception ignored) {}
    }
}
