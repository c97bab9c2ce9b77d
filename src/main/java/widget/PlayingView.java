/*
 * Shows the playback queue as a list that mirrors PlaybackControl. refresh rebuilds the rows from
 * the queued ids and marks the current index; it runs once in the constructor and again on every
 * play, pause, next or previous local broadcast. Taps and drags go to PlaybackControl first and
 * then update the adapter directly, so no full rebuild is needed for them. The receiver registered
 * in the constructor stays registered until release is called, so the owner must call release when
 * it drops the view.
 */
package widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import app.adapter.PlayingListAdapter;
import app.adapter.PlayingListListener;
import model.PlayingItem;
import playback.PlaybackControl;
import util.ItemMoveHelper;
import util.Logger;

/**
 * The player's queue page. A tap plays that song and a drag on the handle moves it in the queue;
 * the playing row follows the service's play, pause, next and previous broadcasts. Checking rows
 * to delete them is left to the queue screen, so the check marks are hidden here.
 */
public class PlayingView extends RelativeLayout {
    /**
     * The adapter holds this same list, so refresh clears and refills it instead of replacing it.
     */
    private final ArrayList<PlayingItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private PlayingListAdapter adapter;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Any of the four actions only triggers a full refresh; nothing in the intent is read.
     */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public PlayingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_playing, this, true);
        recyclerView = findViewById(R.id.widget_playing_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new PlayingListAdapter(context, items, new PlayingListListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // The service plays the tapped entry first, and the highlight moves only if
                    // that doesn't throw; a failure is logged and the list is left as it was.
                    PlaybackControl.playAt(getContext(), position);
                    adapter.setPlayingPosition(position);
                    adapter.refresh();
                } catch (Exception e) {
                    Logger.error("error play queue item: " + e.getMessage());
                }
            }

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Called when a row's handle is pressed; itemTouchHelper is set later in the
                // constructor, but this runs only on a touch, by which time it exists.
                itemTouchHelper.startDrag(viewHolder);
            }

            @Override
            public void onSelectClick(int position) {
            }
        });
        recyclerView.setAdapter(adapter);
        itemTouchHelper = new ItemTouchHelper(new ItemMoveHelper(new ItemMoveHelper.ItemMoveListener() {
            @Override
            public void onMove(int fromPosition, int toPosition) {
                try {
                    // The queue is moved in the service before the row moves, and the playing
                    // index is then read back from the service, since moving a row across the
                    // playing one can change that index.
                    PlaybackControl.moveQueueItem(getContext(), fromPosition, toPosition);
                    adapter.setPlayingPosition(PlaybackControl.getCurrentIndex());
                    adapter.moveItem(fromPosition, toPosition);
                } catch (Exception e) {
                    Logger.error("error move queue item: " + e.getMessage());
                }
            }

            @Override
            public void onItemSelected(int position) {
            }
        }));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The check mark is hidden each time a row attaches, which covers rows recycled during
        // scrolling as well as the first ones laid out.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.findViewById(R.id.activity_playing_list_item_ivSelect).setVisibility(GONE);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaPlaybackService.ACTION_PLAY);
        filter.addAction(MediaPlaybackService.ACTION_PAUSE);
        filter.addAction(MediaPlaybackService.ACTION_NEXT);
        filter.addAction(MediaPlaybackService.ACTION_PREVIOUS);
        // Registered with the local broadcast manager, so only broadcasts sent inside the app
        // through it reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackReceiver, filter);
        // First fill, so the list shows the queue before any broadcast arrives.
        refresh();
    }

    /** Rebuilds the list from the service's queue and moves the highlight to the current song. */
    public void refresh() {
        items.clear();
        // An id missing from the library is skipped, as on the queue screen.
        for (long id : PlaybackControl.getPlayingIds()) {
            // Ids are looked up in DataHolderNew.listMusicById, so the rows show the library's
            // current data for each queued song.
            AudioData audioData = DataHolderNew.listMusicById.get(id);
            if (audioData != null) {
                items.add(new PlayingItem(audioData, false));
            }
        }
        // The index comes from the service and can be -1 or past the end when no song is current
        // or ids were skipped; the adapter gets it unchecked, but only an index inside the list is
        // scrolled to.
        int position = PlaybackControl.getCurrentIndex();
        adapter.setPlayingPosition(position);
        adapter.setRunning(PlaybackControl.isPlaying());
        adapter.refresh();
        if (position >= 0 && position < items.size()) {
            recyclerView.scrollToPosition(position);
        }
    }

    /** Stops listening to the service's broadcasts. */
    public void release() {
        // Must be the same receiver instance the constructor registered; after this the list no
        // longer follows playback.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playbackReceiver);
    }
}
