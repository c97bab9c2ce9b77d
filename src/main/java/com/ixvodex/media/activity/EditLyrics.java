/*
 * Lets the user edit a song's lyrics text and save it to a per-song file in the app's private
 * lyrics folder. The starting text, artist and track name come from intent extras. The text size
 * follows the shared BackgroundSettings font size, which the decrease and increase buttons change.
 * Saving asks for confirmation, writes the file, hides the keyboard and finishes with RESULT_OK.
 */
package com.ixvodex.media.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import base.BaseActivity;

import java.io.File;
import java.io.IOException;

import settings.BackgroundSettings;

import app.util.FileUtils;
import util.Logger;


public class EditLyrics extends BaseActivity {

    private AppCompatEditText lyricsEditText;
    private String artist;
    private String trackName;
    private String lyrics;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_edit_lyrics_actionbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lyrics);
        findViewById(R.id.activity_edit_lyrics_actionbar_ivBack).setOnClickListener(view -> onBackClick(view));
        findViewById(R.id.activity_edit_lyrics_actionbar_ivDecrease).setOnClickListener(view -> onDecreaseClick(view));
        findViewById(R.id.activity_edit_lyrics_actionbar_ivIncrease).setOnClickListener(view -> onIncreaseClick(view));
        findViewById(R.id.activity_edit_lyrics_actionbar_tvSave).setOnClickListener(view -> onSaveClick(view));
        lyricsEditText = (AppCompatEditText) findViewById(R.id.activity_edit_lyrics_et);
        lyricsEditText.setHintTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        lyricsEditText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        // getExtras() must be non-null for the activity to start; an absent key gives null, which
        // string concatenation in the save path turns into the text "null" in the file name.
        lyrics = getIntent().getExtras().getString("lyrics");
        artist = getIntent().getExtras().getString("artist");
        trackName = getIntent().getExtras().getString("trackname");
        // The size comes from the shared setting in scaled pixels, so it persists with that
        // setting rather than with this screen.
        lyricsEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BackgroundSettings.getInstance().getFontSize());
        lyricsEditText.setText(lyrics);
        lyricsEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the soft keyboard has a target; SHOW_IMPLICIT is only a
        // request, and the system may ignore it.
        imm.showSoftInput(lyricsEditText, InputMethodManager.SHOW_IMPLICIT);
        // Puts the cursor at the start of the text, not the end.
        lyricsEditText.setSelection(0);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Changes the shared setting first and then reads it back, so the view always shows the size
     * the setting ended up keeping.
     */
    private void onDecreaseClick(View view) {
        BackgroundSettings.getInstance().decreaseFontSize();
        lyricsEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BackgroundSettings.getInstance().getFontSize());
    }

    private void onIncreaseClick(View view) {
        BackgroundSettings.getInstance().increaseFontSize();
        lyricsEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BackgroundSettings.getInstance().getFontSize());
    }

    private void onSaveClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.edit_lyrics_save));
        builder.setMessage(getString(R.string.edit_lyrics_dialog_msg));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The file name is "<trackName> - <artist>.txt" inside files/lyrics.
                    String lyricPath = EditLyrics.this.getFilesDir().getPath() + "/lyrics/" + trackName + " - " + artist + ".txt";
                    File lyricsDir = new File(EditLyrics.this.getFilesDir(), "lyrics");
                    File lyricFile = new File(lyricPath);
                    // The canonical check rejects names that escape the folder: trackName "../x"
                    // with artist "a" resolves to files/x - a.txt, which does not start with
                    // files/lyrics/ and throws. The trailing separator also stops a sibling such
                    // as files/lyricsX from passing.
                    if (!lyricFile.getCanonicalPath().startsWith(lyricsDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("lyric file is outside the lyrics folder: " + lyricPath);
                    }
                    FileUtils.writeText(lyricFile, lyricsEditText.getText().toString());
                } catch (Exception e) {
                    Logger.log("error write lyric file edit: " + e.getMessage());
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(lyricsEditText.getWindowToken(), 0);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // The dialog cannot be cancelled, so back or a touch outside does not dismiss it; the user
        // must choose cancel or yes.
        builder.setCancelable(false);
        builder.create().show();
    }
}
