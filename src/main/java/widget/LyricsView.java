/*
 * Shows the lyrics stored for the song App is playing now, with Search and Edit buttons that start
 * LyricsWebview or EditLyrics for that song. load reads App.currentAudio, builds the file path
 * from its display name and artist, reads the file as UTF-8 and then sets the text, its size, the
 * empty message and the buttons. Both click handlers use the audio and lyrics fields that the last
 * load call set, so they do nothing before the first load.
 */
package widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvodex.media.activity.EditLyrics;
import com.ixvodex.media.activity.LyricsWebview;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import settings.BackgroundSettings;
import util.Logger;

/**
 * The player's lyrics page for the current song. The text comes from
 * files/lyrics/&lt;title&gt; - &lt;artist&gt;.txt, the file LyricsWebview and EditLyrics write.
 * "Search" looks the song up on the web, "Edit" opens the text for editing.
 */
public class LyricsView extends RelativeLayout {
    private TextView lyricsText;
    private TextView emptyText;
    private View buttonsLayout;
    /**
     * Set only by load; it is null before the first load or when nothing plays, and then both
     * buttons return early.
     */
    private AudioData audio;
    /**
     * Text from the last load, handed to EditLyrics so editing starts from what is shown; it stays
     * empty when the file is missing or can't be read.
     */
    private String lyrics = "";

    public LyricsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_lyrics, this, true);
        lyricsText = findViewById(R.id.widget_lyrics_tvLyrics);
        emptyText = findViewById(R.id.widget_lyrics_tvEmpty);
        buttonsLayout = findViewById(R.id.widget_lyrics_llButtons);
        findViewById(R.id.widget_lyrics_tvSearch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audio == null) {
                    return;
                }
                Intent intent = new Intent(getContext(), LyricsWebview.class);
                // The web query joins title and artist with one space, so title "A" and artist "B"
                // give "A B".
                intent.putExtra("q", audio.getDisplayName() + " " + audio.getArtist());
                intent.putExtra("artist", audio.getArtist());
                intent.putExtra("trackname", audio.getDisplayName());
                getContext().startActivity(intent);
            }
        });
        findViewById(R.id.widget_lyrics_tvEdit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audio == null) {
                    return;
                }
                Intent intent = new Intent(getContext(), EditLyrics.class);
                intent.putExtra("lyrics", lyrics);
                intent.putExtra("artist", audio.getArtist());
                intent.putExtra("trackname", audio.getDisplayName());
                getContext().startActivity(intent);
            }
        });
    }

    /** Shows the lyrics saved for App.currentAudio, in the lyrics font size. */
    public void load() {
        audio = App.getInstance().currentAudio;
        // Reset first so that a song without a file, or no song at all, doesn't keep the previous
        // song's text.
        lyrics = "";
        if (audio != null) {
            // For title X and artist Y this is <filesDir>/lyrics/X - Y.txt; the name must match
            // the one the writing screens use, or saved lyrics won't be found.
            File file = new File(getContext().getFilesDir().getPath() + "/lyrics/" + audio.getDisplayName() + " - " + audio.getArtist() + ".txt");
            if (file.isFile()) {
                lyrics = readText(file);
            }
        }
        lyricsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BackgroundSettings.getInstance().getFontSize());
        lyricsText.setText(lyrics);
        emptyText.setText(audio == null ? R.string.player_views_nothing_playing : R.string.player_views_lyrics_empty);
        emptyText.setVisibility(TextUtils.isEmpty(lyrics.trim()) ? VISIBLE : GONE);
        // Search and Edit need a song, so they are hidden when nothing plays.
        buttonsLayout.setVisibility(audio == null ? GONE : VISIBLE);
    }

    /**
     * Reads the whole file in 8 KB chunks into memory and decodes it as UTF-8; a read error is
     * logged and gives an empty string, which load shows as no lyrics.
     */
    private static String readText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error("read lyrics " + file.getPath(), e);
            return "";
        } finally {
            // in is still null when opening the file fails, so only a stream that was opened gets
            // closed; an error on close is ignored because the text has already been read.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
