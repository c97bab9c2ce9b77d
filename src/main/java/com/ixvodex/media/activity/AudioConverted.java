/*
 * Lists the library's songs whose folder key is Music/AudioConverted in public external storage.
 * The list is read again from DataHolderNew on every onResume, on every library refresh event
 * passed down by BaseActivity, and after the song menu deletes a song. A tap builds the ids of the
 * whole list in order and plays them from the tapped song.
 */
package com.ixvodex.media.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.File;
import java.util.ArrayList;

import app.adapter.AudioActionListener;
import app.adapter.PlaylistLocalAdapter;
import base.BaseActivity;
import playback.PlaybackControl;
import popup.PopupHelper;

/**
 * The songs VideoConverter wrote to Music/AudioConverted, as the library holds them. A tap plays
 * the list from that song; the more button opens the song menu (share, delete, ...).
 */
public class AudioConverted extends BaseActivity {
    /**
     * Shared with the adapter by reference, so reload edits it in place and then notifies the
     * adapter.
     */
    private final ArrayList<AudioData> songs = new ArrayList<>();
    private PlaylistLocalAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;

    @Override
    public View getActionBarView() {
        // BaseActivity paints this view in the theme colour.
        return findViewById(R.id.simple_list_actionbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        ((TextView) findViewById(R.id.simple_list_tvTitle)).setText(R.string.video_converted_title);
        emptyView = (TextView) findViewById(R.id.simple_list_tvEmpty);
        emptyView.setText(R.string.audio_converted_empty);
        findViewById(R.id.simple_list_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.simple_list_rcView);
        adapter = new PlaylistLocalAdapter(2, context, songs, new AudioActionListener() {
            @Override
            public void onAudioClick(AudioData audio) {
                // Example: ids 10, 20, 30 with 20 tapped give {10, 20, 30} and index 1. If the
                // tapped id is not in the list, index stays 0 and playback starts at the first
                // song.
                long[] ids = new long[songs.size()];
                int index = 0;
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = songs.get(i).getId();
                    if (ids[i] == audio.getId()) {
                        index = i;
                    }
                }
                PlaybackControl.playAll(context, ids, index);
            }

            @Override
            public void onArtistClick(AudioData audio) {
            }

            @Override
            public void onMoreClick(AudioData audio) {
                PopupHelper.showSongMenu(context, audio, recyclerView, new PopupHelper.SongMenuListener() {
                    @Override
                    public void onRefresh() {
                        // Menu actions that keep the song in the list only need a redraw.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onRemoveFromPlaylist() {
                    }

                    @Override
                    public void onDelete() {
                        // After a delete, the list is read again from the library, not edited
                        // locally.
                        reload();
                    }
                }, false);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The list stays empty until onResume, which always follows onCreate, runs the first
        // reload.
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDataRefresh() {
        reload();
    }

    private void reload() {
        songs.clear();
        // The library's folder key is the parent directory of the file, as VideoConverter writes it.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioConverted");
        // The key must match the folder path exactly; the lookup gives null when the library holds
        // no song there.
        ArrayList<AudioData> converted = DataHolderNew.getListMusicByFolder().get(folder.getAbsolutePath());
        if (converted != null) {
            songs.addAll(converted);
        }
        adapter.notifyDataSetChanged();
        // The empty message shows only when no converted songs were found.
        emptyView.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
