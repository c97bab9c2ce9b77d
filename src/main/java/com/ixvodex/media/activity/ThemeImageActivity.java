/*
 * Previews a background image that can be blurred and darkened by an overlay, then saves the
 * choice and restarts the app. The image comes either from a horizontal list of bundled files or
 * from the system image picker. The two path fields are shared state: wherever a path must be
 * chosen, a non-empty customImagePath wins over defaultImagePath. Both sliders only change the
 * preview. Nothing reaches BackgroundSettings until the reload card is tapped, which writes all
 * values and then relaunches the app through an alarm before exiting the process.
 */
package com.ixvodex.media.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.adapter.ThemeImageAdapter;
import app.adapter.ThemeImageListener;

import util.Logger;

import settings.BackgroundSettings;

import util.AlbumArtUtil;
import util.BlurTransformation;
import helper.ItemSpacingDecoration;

public class ThemeImageActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ThemeImageAdapter adapter;
    private RelativeLayout reloadLayout;
    private CardView reloadCard, cancelCard;
    private View overlayView;
    private ImageView backgroundImageView;
    private SeekBar overlaySeekBar, blurSeekBar;

    /**
     * An empty string means there is no such image. The custom path is a picked photo copied into
     * app storage, and the default path is a file chosen from the list.
     */
    private String defaultImagePath = "", customImagePath = "";

    /**
     * The blur slider loads into this shared target instead of the ImageView, so each drawable is
     * handed to AlbumArtUtil.setImageDrawable for the preview view.
     */
    private CustomTarget<Drawable> imageTarget = new CustomTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
            AlbumArtUtil.setImageDrawable(drawable, backgroundImageView);
        }

        // Clearing is a no-op, so the preview keeps whatever drawable it last showed.
        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) { }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12345 must match the request code passed to startActivityForResult in onPickImage, or
        // picked images are ignored.
        if (requestCode == 12345 && resultCode == RESULT_OK) {
            if (null == data) return;
            if (data.getData() == null) return;
            // The file name comes from the current time in milliseconds, so each pick gets a new
            // file. The field points at that file before the bitmap has even been saved.
            customImagePath = getFilesDir().getPath() + "/img/" + System.currentTimeMillis() + ".jpg";

            Glide.with(this).asBitmap().load(data.getData()).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    // A recycled bitmap cannot be compressed, so the save and the preview are both
                    // skipped.
                    if (bitmap.isRecycled()) return;
                    try {
                        OutputStream outputStream = new FileOutputStream(customImagePath);
                        // JPEG at quality 100, written to the path built above.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception ex) {
                        Logger.error("save file glide " + ex.getMessage());
                    }
                    // Blur progress 0 means the image is shown unblurred; any other value is
                    // passed straight to BlurTransformation.
                    if (blurSeekBar.getProgress() == 0) {
                        Glide.with(ThemeImageActivity.this)
                                .load(customImagePath)
                                .into(backgroundImageView);
                    } else {
                        Glide.with(ThemeImageActivity.this)
                                .load(customImagePath)
                                .apply(RequestOptions.bitmapTransform(new BlurTransformation(blurSeekBar.getProgress())))
                                .into(backgroundImageView);
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) { }
            });
            // This runs as soon as the load is queued, before the bitmap arrives. It clears the
            // list highlight because the custom image now takes precedence over any list item.
            adapter.setSelectedIndex(-1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_image);
        backgroundImageView = findViewById(R.id.activity_theme_image_bgDemo);
        overlayView = findViewById(R.id.activity_theme_image_overlay);

        reloadLayout = findViewById(R.id.activity_theme_image_reload);
        // Tapping the dimmed confirm layout outside its cards dismisses it, the same as the cancel
        // card.
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
            }
        });
        reloadCard = findViewById(R.id.activity_theme_image_cvReload);
        cancelCard = findViewById(R.id.activity_theme_image_cvCancel);
        reloadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
                // All five values are written before the restart, so the relaunched process reads
                // the previewed state.
                BackgroundSettings.getInstance().setBackgroundType(BackgroundSettings.BackgroundType.IMAGE);
                BackgroundSettings.getInstance().setCustomImagePath(customImagePath);
                BackgroundSettings.getInstance().setDefaultImagePath(defaultImagePath);
                BackgroundSettings.getInstance().setBlurProgress(blurSeekBar.getProgress());
                BackgroundSettings.getInstance().setOverlayProgress(overlaySeekBar.getProgress());

                // After 400 ms, an RTC alarm set for the current time fires a PendingIntent for
                // MainActivityNew, and System.exit(0) ends this process. The alarm is what brings
                // the app back.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mStartActivity = new Intent(ThemeImageActivity.this, MainActivityNew.class);
                        PendingIntent mPendingIntent = PendingIntent.getActivity(ThemeImageActivity.this, 123456,
                                mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                        System.exit(0);
                    }
                }, 400);
            }
        });
        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.activity_theme_image_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Done only shows the confirm layout; the settings are saved from the reload card.
        findViewById(R.id.activity_theme_image_actionbar_tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.VISIBLE);
            }
        });

        overlaySeekBar = findViewById(R.id.activity_theme_image_llOverlay_sb);
        overlaySeekBar.setProgress(BackgroundSettings.getInstance().getOverlayProgress());
        // Progress is mapped to alpha by dividing by 100, so a saved 40 gives an overlay alpha of
        // 0.4.
        overlayView.setAlpha(BackgroundSettings.getInstance().getOverlayProgress() / 100F);
        overlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the preview, and the overlay value is read back from the
                // slider when saving.
                if (fromUser) {
                    overlayView.setAlpha(progress / 100F);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        blurSeekBar = findViewById(R.id.activity_theme_image_llBlur_sb);
        blurSeekBar.setProgress(BackgroundSettings.getInstance().getBlurProgress());
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every user move starts a new load of the current image, the custom one if set
                // and otherwise the default. Progress 0 loads it plain; any other value is used as
                // the blur argument.
                if (fromUser) {
                    if (progress == 0) {
                        Glide.with(ThemeImageActivity.this)
                                .load(TextUtils.isEmpty(customImagePath) ? defaultImagePath : customImagePath)
                                .into(imageTarget);
                    } else {
                        Glide.with(ThemeImageActivity.this)
                                .load(TextUtils.isEmpty(customImagePath) ? defaultImagePath : customImagePath)
                                .apply(RequestOptions.bitmapTransform(new BlurTransformation(progress)))
                                .into(imageTarget);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The saved paths are read before the list selection and the first preview are set up. A
        // custom path whose file no longer exists, including an empty one, is reset to empty and
        // saved, so the default image is used.
        customImagePath = BackgroundSettings.getInstance().getCustomImagePath();
        defaultImagePath = BackgroundSettings.getInstance().getDefaultImagePath();
        File file = new File(customImagePath);
        if (!file.exists()) {
            customImagePath = "";
            BackgroundSettings.getInstance().setCustomImagePath(customImagePath);
        }

        recyclerView = findViewById(R.id.activity_theme_image_rcView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView.addItemDecoration(new ItemSpacingDecoration(this));

        // Choosing a list item clears customImagePath, so from then on the list file wins in every
        // later load and on save.
        adapter = new ThemeImageAdapter(this, new ThemeImageListener() {
            @Override
            public void onImageSelected(File file) {
                customImagePath = "";
                defaultImagePath = file.getPath();
                if (blurSeekBar.getProgress() == 0) {
                    Glide.with(ThemeImageActivity.this)
                            .load(defaultImagePath)
                            .into(backgroundImageView);
                } else {
                    Glide.with(ThemeImageActivity.this)
                            .load(defaultImagePath)
                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(blurSeekBar.getProgress())))
                            .into(backgroundImageView);
                }
            }

            @Override
            public void onPickImage() {
                // Opens a picker over external images. Its result comes back in onActivityResult
                // under request code 12345.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                Intent chooserIntent = Intent.createChooser(photoPickerIntent, getString(R.string.theme_image_select_image));
                startActivityForResult(chooserIntent, 12345);
            }
        });
        // With a custom image active, no list item is highlighted (-1). Otherwise the adapter is
        // asked to highlight the entry matching defaultImagePath.
        if (!TextUtils.isEmpty(customImagePath)) {
            adapter.setSelectedIndex(-1);
        } else {
            adapter.selectPath(defaultImagePath);
        }
        recyclerView.setAdapter(adapter);

        // The first preview applies the saved blur progress, using the same choice of path as the
        // slider.
        if (blurSeekBar.getProgress() == 0) {
            Glide.with(this)
                    .load(TextUtils.isEmpty(customImagePath) ? defaultImagePath : customImagePath)
                    .into(backgroundImageView);
        } else {
            Glide.with(this)
                    .load(TextUtils.isEmpty(customImagePath) ? defaultImagePath : customImagePath)
                    .apply(RequestOptions.bitmapTransform(new BlurTransformation(blurSeekBar.getProgress())))
                    .into(backgroundImageView);
        }
    }
}
