/*
 * Holds a sorted copy of the library's name-ordered song list and shows it through a
 * PlaylistLocalAdapter. reload replaces the contents of listAudioNormal with sort's result, so the
 * adapter and any caller of getListAudioNormal keep the same list object. A song tap goes up
 * through onAudioClickListener with this page's sourceType, an artist tap opens that artist's
 * songs, and the more button opens the song menu.
 */
package app.theme;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.adapter.AudioActionListener;
import app.adapter.PlaylistLocalAdapter;
import app.home.HomeFragment;
import popup.PopupHelper;
import settings.BackgroundSettings;

/**
 * The Songs tab: every song of the library in the order chosen with the sort button.
 */
public class LibraryPage extends BasePage {
    private int sourceType;
    private ArrayList<AudioData> listAudioNormal = new ArrayList<>();

    public LibraryPage(Context context, int sourceType, HomeFragment homeFragment) {
        super(context, homeFragment);
        this.sourceType = sourceType;
        inflatePage(R.layout.page_list, R.string.page_empty_songs);
        PlaylistLocalAdapter adapter = new PlaylistLocalAdapter(1, context, listAudioNormal, new AudioActionListener() {
            @Override
            public void onAudioClick(AudioData audio) {
                // HomeFragment queues getListAudioNormal() from the clicked song.
                if (onAudioClickListener != null) {
                    onAudioClickListener.onAudioClick(audio, LibraryPage.this.sourceType, "");
                }
            }

            @Override
            public void onArtistClick(AudioData audio) {
                // The artist name is the song list's key, as on ArtistPage.
                openSongList(2, audio.getArtist());
            }

            @Override
            public void onMoreClick(final AudioData audio) {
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
                        // Only the shown list loses the song; the library list is read again only
                        // on reload.
                        listAudioNormal.remove(audio);
                        refresh();
                    }
                }, false);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        reload();
    }

    /**
     * The songs as shown, in the chosen order.
     */
    public ArrayList<AudioData> getListAudioNormal() {
        // Returns the live list, not a copy, and its contents change on every reload and delete.
        return listAudioNormal;
    }

    /**
     * Takes the library again in the current sort order; HomeFragment calls it after a sort change.
     */
    @Override
    public void reload() {
        listAudioNormal.clear();
        // getSortType is read on every reload, so a changed sort takes effect on the next call.
        listAudioNormal.addAll(sort(DataHolderNew.listMusicAllSorted, BackgroundSettings.getInstance().getSortType()));
        refresh();
    }

    /**
     * Sort types come in pairs: name 0/1, length 2/3, date added 4/5, size 6/7, the odd one
     * descending. songs must be in name order, as the library keeps them; the sorts are stable, so
     * songs of equal length, date or size stay in name order (reversed with the order).
     */
    static ArrayList<AudioData> sort(List<AudioData> songs, int sortType) {
        // Sorts a copy, so the library's list keeps its name order for the next sort.
        ArrayList<AudioData> sorted = new ArrayList<>(songs);
        Comparator<AudioData> order = null;
        // sortType / 2 picks the key. A result of 0, or of 4 and above, gets no comparator and
        // keeps name order.
        switch (sortType / 2) {
            case 1:
                order = new Comparator<AudioData>() {
                    @Override
                    public int compare(AudioData a, AudioData b) {
                        // Uses compare rather than subtraction, so large values cannot overflow
                        // the difference.
                        return Integer.compare(a.getDuration(), b.getDuration());
                    }
                };
                break;
            case 2:
                order = new Comparator<AudioData>() {
                    @Override
                    public int compare(AudioData a, AudioData b) {
                        return Long.compare(a.getDateAdd(), b.getDateAdd());
                    }
                };
                break;
            case 3:
                order = new Comparator<AudioData>() {
                    @Override
                    public int compare(AudioData a, AudioData b) {
                        return Long.compare(a.getSize(), b.getSize());
                    }
                };
                break;
        }
        if (order != null) {
            Collections.sort(sorted, order);
        }
        // Odd types reverse whatever order was built. Type 5 sorts by date added ascending and
        // then reverses it to newest first, and type 1 turns name order into reverse name order.
        if (sortType % 2 == 1) {
            Collections.reverse(sorted);
        }
        return sorted;
    }
}
