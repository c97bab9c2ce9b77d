/*
 * Shows the play history read from the database. refresh is overridden to clear and refill the
 * history list before redrawing, so every redraw reads the database again, including the one from
 * applyTheme and the one from the default reload. A tap builds a queue of song ids from the whole
 * history and hands it to PlaybackControl; the more button opens the song menu for the entry's
 * song.
 */
package app.theme;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;

import app.adapter.AudioClickListener;
import app.adapter.AudioListAdapter;
import app.home.HomeFragment;
import app.queue.QueueItem;
import playback.PlaybackControl;
import popup.PopupHelper;

/**
 * The History tab: the songs played, newest first. A click plays the history from that entry.
 */
public class HistoryPage extends BasePage {
    private ArrayList<QueueItem> history = new ArrayList<>();

    public HistoryPage(Context context, HomeFragment homeFragment) {
        super(context, homeFragment);
        inflatePage(R.layout.page_list, R.string.page_empty_history);
        AudioListAdapter adapter = new AudioListAdapter(context, history, new AudioClickListener() {
            @Override
            public void onItemClick(int position) {
                play(position);
            }

            @Override
            public void onMoreClick(int position) {
                AudioData audio = history.get(position).getAudioData();
                // An entry whose song has left the library gets no menu.
                if (audio == null) {
                    return;
                }
                PopupHelper.showSongMenu(getContext(), audio, recyclerView, new PopupHelper.SongMenuListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }

                    @Override
                    public void onRemoveFromPlaylist() {
                    }

                    @Override
                    public void onDelete() {
                        refresh();
                    }
                }, false);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Calls refresh rather than reload because the overridden refresh is what loads the
        // history.
        refresh();
    }

    /**
     * Reads the history again, since the player adds to it.
     */
    @Override
    public void refresh() {
        history.clear();
        history.addAll(App.getInstance().database.historyDao().getAll());
        super.refresh();
    }

    /**
     * Queues the history's songs in the order shown and starts at the clicked entry. Entries whose
     * song has left the library are skipped, and a click on one does nothing.
     */
    private void play(int position) {
        // Without this guard, a click on an entry whose song is gone would start the queue at
        // index 0.
        if (history.get(position).getAudioData() == null) {
            return;
        }
        ArrayList<Long> ids = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < history.size(); i++) {
            AudioData audio = history.get(i).getAudioData();
            if (audio == null) {
                continue;
            }
            if (i == position) {
                // Taken before the add, so it counts only the kept entries. With history A, gone,
                // B, C and a click at position 2, the ids become A, B, C and the index is 1.
                index = ids.size();
            }
            ids.add(audio.getId());
        }
        // playAll takes a primitive array, so the boxed ids are copied over.
        long[] audioIds = new long[ids.size()];
        for (int i = 0; i < audioIds.length; i++) {
            audioIds[i] = ids.get(i);
        }
        PlaybackControl.playAll(homeFragment.getMainActivity(), audioIds, index);
    }
}
