/*
 * Shows the details of one audio item, chosen by the "id" extra, and lets the user edit its name,
 * artist and album. onCreate looks the item up in DataHolderNew's map and closes at once if it is
 * absent. Otherwise it loads a cover image and fills the editable fields and the read-only size,
 * duration, date, path and codec texts. onPostCreate then focuses the name field and asks for the
 * keyboard. Saving checks the three fields and asks for confirmation when any differs from the
 * stored value. It then writes the edits as JSON under the app's files directory and reloads
 * DataHolderNew, and once that load ends it posts an ActionEvent and closes.
 */
package com.ixvodex.media.activity;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.huyanh.base.view.EditTextExt;
import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;

import base.BaseActivity;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import app.util.FileUtils;
import model.AudioInfo;
import common.ActionEvent;
import util.AlbumArtUtil;

public class InformationActivity extends BaseActivity {
    private ImageView albumIcon;
    private EditTextExt nameEdit;
    private EditTextExt artistEdit;
    private EditTextExt albumEdit;
    private TextViewExt durationText;
    private TextViewExt dateText;
    private TextViewExt pathText;
    private TextViewExt codecText;
    /**
     * The item being shown and edited. It is looked up in onCreate, compared against in
     * onSaveClick and updated by the save dialog before the file is written.
     */
    private AudioData audioData = null;
    private TextViewExt sizeText;
    private TextViewExt saveButton;
    private App mediaApp;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_information_actionbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaApp = application;
        setContentView(R.layout.activity_information);
        albumIcon = findViewById(R.id.acitivity_information_ivIcon);
        nameEdit = findViewById(R.id.acitivity_information_name_et);
        sizeText = findViewById(R.id.acitivity_information_size_tvDes);
        durationText = findViewById(R.id.acitivity_information_duration_tvDes);
        artistEdit = findViewById(R.id.acitivity_information_artist_et);
        dateText = findViewById(R.id.acitivity_information_date_tvDes);
        pathText = findViewById(R.id.acitivity_information_path_tvDes);
        codecText = findViewById(R.id.acitivity_information_codec_tvDes);
        albumEdit = findViewById(R.id.acitivity_information_album_et);
        saveButton = findViewById(R.id.activity_information_actionbar_tvSave);
        findViewById(R.id.activity_information_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Bundle.getLong returns 0 when the "id" key is absent, so the lookup then uses id 0.
        long id = getIntent().getExtras().getLong("id");
        audioData = DataHolderNew.getListMusicById().get(id);
        // An id missing from the map ends the activity before any field is filled or the save
        // listener is set.
        if (audioData == null) {
            finish();
            return;
        }
        saveButton.setOnClickListener(this::onSaveClick);
        if (TextUtils.isEmpty(audioData.getAlbumArt())) {
            // Without album art, try the system thumbnail first and fall back to the app's own loader
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // Requests a square thumbnail 80sdp on each side. A null or recycled result is
                    // turned into an exception, so the catch uses the same fallback as a load
                    // failure.
                    Bitmap bitmap = context.getContentResolver().loadThumbnail(
                            Uri.parse(audioData.getUri()), new Size(context.getResources().getDimensionPixelSize(R.dimen._80sdp), context.getResources().getDimensionPixelSize(R.dimen._80sdp)), null);
                    if (bitmap == null || bitmap.isRecycled()) throw new RuntimeException("bitmap error");
                    albumIcon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    AlbumArtUtil.loadArtwork(context, audioData.getId(), albumIcon, false);
                }
            } else AlbumArtUtil.loadArtwork(context, audioData.getId(), albumIcon, false);
        } else
            Glide.with(context).load(audioData.getAlbumArt()).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).apply(RequestOptions.placeholderOf(R.drawable.ext_ic_song)).into(albumIcon);
        nameEdit.setText(audioData.getDisplayName());
        sizeText.setText(FileUtils.formatSize(audioData.getSize()));
        // The stored duration is divided by 1000 before formatting; for example, 245000 becomes
        // 245.
        durationText.setText(FileUtils.formatDuration(audioData.getDuration() / 1000));
        artistEdit.setText(audioData.getArtist());
        albumEdit.setText(audioData.getAlbum());
        // The L suffix keeps the product in long even if getDateAdd returns an int, so large
        // values cannot overflow. For example, 1000 becomes 1000000 before the pattern is applied.
        dateText.setText(FileUtils.formatDate(audioData.getDateAdd() * 1000L, "yyyy-MM-dd HH:mm:ss"));
        pathText.setText(audioData.getData());
        codecText.setText(audioData.getCodec());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once onCreate has bound nameEdit. It focuses the name field and asks for the soft
        // keyboard with an implicit request.
        nameEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onSaveClick(View v) {
        // Each empty field stops the save with its own toast, checked in the order name, artist,
        // album, so only the first empty one is reported.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(context, R.string.information_activity_et_name_null, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(artistEdit.getText().toString())) {
            Toast.makeText(context, R.string.information_activity_et_artist_null, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(albumEdit.getText().toString())) {
            Toast.makeText(context, R.string.information_activity_et_album_null, Toast.LENGTH_SHORT).show();
            return;
        }
        // When all three texts equal the stored values, nothing happens: no dialog, no file and no
        // message.
        if (!audioData.getDisplayName().equals(nameEdit.getText().toString()) || !audioData.getArtist().equals(artistEdit.getText().toString()) || !audioData.getAlbum().equals(albumEdit.getText().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.information_activity_save_dialog_title));
            builder.setMessage(getString(R.string.information_activity_save_dialog_msg));
            // Cancel has an empty handler, so the dialog closes and the edits stay in the fields
            // unsaved.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The item is updated before the file is written, so the JSON carries the new
                    // values.
                    audioData.setDisplayName(nameEdit.getText().toString());
                    audioData.setArtist(artistEdit.getText().toString());
                    audioData.setAlbum(albumEdit.getText().toString());
                    // Edited tags are stored as JSON in a file named after the audio id
                    File file = new File(getFilesDir().getPath() + "/txt/info/" + audioData.getId() + ".txt");
                    FileUtils.writeText(file, new Gson().toJson(new AudioInfo(audioData.getDisplayName(), audioData.getArtist(), audioData.getAlbum())));
                    // The progress bar stays up while the reload runs, and the activity finishes
                    // when the reload callback completes.
                    findViewById(R.id.activity_information_pb).setVisibility(View.VISIBLE);
                    // The reload and close happen only when both storage permissions are granted.
                    // Otherwise the file is still written, the progress bar goes and the screen
                    // stays open.
                    if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                            // Reloads with the app's database. The callback hops to the UI thread
                            // with runOnUiThread because it shows a toast, touches views and
                            // finishes the activity.
                            DataHolderNew.load(context, mediaApp.database, new DataHolderNewListener() {

                                @Override
                                public void onLoaded() {
                                    runOnUiThread(() -> onSaveComplete());
                                }

                                private void onSaveComplete() {
                                    // Announces the reload on the default EventBus under this
                                    // action name. It then hides the keyboard opened in
                                    // onPostCreate and closes the screen.
                                    EventBus.getDefault().post(new ActionEvent("action_gen_new_data"));
                                    Toast.makeText(context, R.string.information_activity_save_done, Toast.LENGTH_SHORT).show();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                                    finish();
                                }
                            });
                        } else {
                            findViewById(R.id.activity_information_pb).setVisibility(View.GONE);
                        }
                    } else {
                        findViewById(R.id.activity_information_pb).setVisibility(View.GONE);
                    }
                }
            });
            // Not cancelable, so the dialog can only be left through Cancel or Yes.
            builder.setCancelable(false);
            builder.create().show();
        }
    }
}
