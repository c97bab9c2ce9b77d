/*
 * Plays a video item passed in the launching intent and, once the user confirms an output name,
 * extracts its audio into an mp3 in the AudioConverted folder under the public Music directory,
 * then registers that file with MediaStore. onCreate reads the item, sizes the player and wires
 * the check button to a name dialog whose OK button starts ConvertTask. The task creates the
 * folder and runs the extraction on a background thread, using one of two storage routes chosen by
 * API level. It then reloads DataHolderNew and shows a completion dialog only while the activity
 * is started, which isStarted tracks through onStart and onStop.
 */
package com.ixvodex.media.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.huyanh.base.model.BaseTypeface;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.ixvodex.media.view.VideoViewConverter;

import helper.AppHelper;
import util.Logger;
import base.BaseActivity;
import audio.AudioExtractor;
import model.VideoItem;

import listener.VideoViewExtListener;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoConverter extends BaseActivity {
    private VideoViewConverter videoView;
    private VideoItem videoItem;
    private ProgressBar progressBar;
    /**
     * Set in onStart and cleared in onStop; ConvertTask reads it after the data reload to decide
     * whether the completion dialog may be shown.
     */
    private boolean isStarted = false;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_video_converter_actionbar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_converter);
        // Kept so that ConvertTask can pass app.database to DataHolderNew.load after a successful
        // conversion.
        app = application;

        // The item arrives as the "videoItem" extra; when that maps to null the activity backs out
        // before any view is set up, so progressBar and videoView stay unassigned.
        videoItem = (VideoItem) getIntent().getExtras().get("videoItem");
        if(videoItem == null) {
            onBackPressed();
            return;
        }
        progressBar = findViewById(R.id.activity_video_converter_pb);

        findViewById(R.id.activity_video_converter_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.activity_video_converter_actionbar_ivCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle(R.string.out_put_file_name);
                final EditText editText = new EditText(context);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                try {
                    // The default name is the title up to its first dot, so "clip.final.mp4"
                    // becomes "clip"; any exception, such as a null title, falls back to "audio_"
                    // plus the current milliseconds.
                    editText.setText(videoItem.getTitle().split("\\.")[0]);
                } catch (Exception e) {
                    editText.setText("audio_" + System.currentTimeMillis());
                }
                b.setView(editText);
                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is passed unchanged and becomes strings[0] in
                        // doInBackground, which is both the file's base name and its media title.
                        new ConvertTask(VideoConverter.this).execute(editText.getText().toString());
                    }
                });
                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                b.show();
            }
        });

        videoView = findViewById(R.id.activity_video_converter_vvConverter);
        videoView.getLayoutParams().width = AppHelper.screenWidth;
        // The height keeps a 16:9 frame using integer math, so a width of 1080 gives 1080 * 9 / 16
        // = 607 after truncation.
        videoView.getLayoutParams().height = AppHelper.screenWidth * 9 / 16;
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.toggleControls(true);
            }
        });

        videoView.setVideoViewExtListener(new VideoViewExtListener() {

            @Override
            public void onPlay() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onPrepared() {
                // The item is handed to the player only after the player reports that it is
                // prepared.
                videoView.setVideoItem(videoItem);
            }

            @Override
            public void onBack() {

            }
        });

        ((TextView)findViewById(R.id.activity_video_converter_actionbar_tvTitle)).setTypeface(BaseTypeface.getInstance().getMedium());
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * Neither button does more than close the dialog or open AudioConverted. Because the dialog is
     * not cancelable, one of the buttons must close it, and either way the dismiss listener
     * finishes the activity that was passed in.
     */
    private void showConvertedDialog(final VideoConverter activity) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.vc_dialog_title);
        // The message template's "xxxxxx" placeholder is replaced with the converted-title string.
        b.setMessage(getString(R.string.vc_dialog_msg).replace("xxxxxx", getString(R.string.video_converted_title)));
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.setNegativeButton(R.string.vc_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(context, AudioConverted.class));
            }
        });
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
        b.setCancelable(false);
        b.create().show();
    }

    private App app;

    /**
     * Takes the output base name as its only parameter and returns whether the extraction and
     * registration finished. onPostExecute reaches the activity through activityRef and returns
     * early once that reference has been cleared.
     */
    class ConvertTask extends AsyncTask<String, String, Boolean> {
        private WeakReference<VideoConverter> activityRef;

        public ConvertTask(VideoConverter a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Creates the target folder on the UI thread before the background work starts; the
            // result of mkdirs is not checked.
            final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                    + File.separator + "AudioConverted" + File.separator);
            dir.mkdirs();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                final File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                        + File.separator + "AudioConverted" + File.separator + strings[0] + ".mp3");
                // If the name is already taken, the current seconds are appended once, so "song"
                // becomes "song_" followed by a number. The new name is not checked again, and
                // later branches use the updated strings[0].
                if(f.exists()) {
                    strings[0] += "_" + System.currentTimeMillis() / 1000;
                }

                // From API 29 the file is created as a MediaStore entry and written through its
                // descriptor; older versions write to an absolute path and register the file
                // afterwards.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: create the entry through MediaStore and write into its descriptor
                    final String filePath = Environment.DIRECTORY_MUSIC + File.separator + "AudioConverted" + File.separator + strings[0] + ".mp3";
                    Logger.debug("filePath 0 " + filePath);

                    ContentValues v = new ContentValues();
                    // The MIME type is only put on API 30 and later.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
                    }
                    v.put(MediaStore.Audio.Media.TITLE, strings[0]);
                    v.put(MediaStore.Audio.Media.DISPLAY_NAME, strings[0]);
                    v.put(MediaStore.Audio.Media.ALBUM, videoItem.getAlbum());
                    v.put(MediaStore.Audio.Media.ARTIST, videoItem.getArtist());
                    v.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + "AudioConverted");
                    v.put(MediaStore.Audio.Media.DURATION, videoItem.getDuration());

                    // The insert creates the entry under Music/AudioConverted, taken from
                    // RELATIVE_PATH, and returns the content Uri that the extractor writes into
                    // below.
                    Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

                    // Without a source Uri there is nothing to read, so the entry just inserted is
                    // deleted before failing. The outer catch turns the exception into a false
                    // result.
                    if (videoItem.getUri() == null) {
                        getContentResolver().delete(newUri, null, null);
                        throw new NullPointerException("video item null uri");
                    }

                    // The entry opens in "rw" mode so the extractor can write into the file just
                    // created by the insert above. A failed extraction deletes the entry again.
                    try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(newUri, "rw")) {
                        AudioExtractor.extractFromUri(videoItem.getUri(), pfd.getFileDescriptor(), -1,
                                -1, true, false);
                    } catch (Exception e) {
                        getContentResolver().delete(newUri, null, null);
                        throw e;
                    }
                } else {
                    // Here the extractor writes straight to the absolute path, and the MediaStore
                    // insert runs only afterwards. A failed extraction throws before anything is
                    // registered.
                    final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                            + File.separator + "AudioConverted" + File.separator + strings[0] + ".mp3";
                    Logger.debug("filePath 1 " + filePath);
                    AudioExtractor.extractFromPath(videoItem.getPath(), filePath, -1, -1, true, false);

                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Audio.Media.DATA, filePath);
                    v.put(MediaStore.Audio.Media.TITLE, strings[0]);
                    v.put(MediaStore.Audio.Media.DISPLAY_NAME, strings[0]);
                    v.put(MediaStore.Audio.Media.ALBUM, videoItem.getAlbum());
                    v.put(MediaStore.Audio.Media.ARTIST, videoItem.getArtist());
                    v.put(MediaStore.Audio.Media.DURATION, videoItem.getDuration());
                    Uri newUri = getContentResolver().insert(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
                    // The returned Uri is only logged and is not used again.
                    Logger.debug("mNewUri ------- " + newUri);
                }

                // Reached only when every step above finished without an exception; any exception
                // is logged and yields false.
                return true;
            } catch (Exception e) {
                Logger.error("convert video to audio: " + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(activityRef == null || activityRef.get() == null) return;
            final VideoConverter activity = activityRef.get();
            if(activity == null) return;

            if(aBoolean) {
                // On success the progress bar stays visible until DataHolderNew.load reports
                // onLoaded, and the callback's UI work is posted to the main thread through
                // runOnUiThread.
                DataHolderNew.load(context, app.database, new DataHolderNewListener() {
                    @Override
                    public void onLoaded() {
                        activity.runOnUiThread(() -> {
                            activity.progressBar.setVisibility(View.GONE);
                            // If the activity is stopped when loading finishes, no dialog appears,
                            // so nothing calls finish and the activity remains.
                            if(isStarted) {
                                activity.showConvertedDialog(activity);
                            }
                        });
                    }
                });
            } else {
                // On failure the activity stays open with the bar hidden, so the check button can
                // start another attempt.
                Toast.makeText(activity, "Conversion Failed", Toast.LENGTH_SHORT).show();
                activity.progressBar.setVisibility(View.GONE);
            }
        }
    }
}
