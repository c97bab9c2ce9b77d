/*
 * Shows which background type is active and lets the user pick how often the background changes,
 * through three checkboxes that act as a single-choice group. The color and image rows open their
 * editor activities. onResume rebuilds every check mark and label from BackgroundSettings, so
 * returning from an editor shows its saved result. Tapping None or Daily saves the mode
 * immediately and then asks App to set up the theme timer again.
 */
package com.ixvodex.media.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;

import app.util.FileUtils;

import base.BaseActivity;

import settings.BackgroundSettings;
import common.ChangeModeCallback;
import common.ChangeModeDialog;

public class ThemeSettingsActivity extends BaseActivity {

    private RelativeLayout colorLayout, imageLayout;
    private ImageView colorCheckIcon, imageCheckIcon;
    private AppCompatCheckBox noneCheckBox, dailyCheckBox, customCheckBox;
    /**
     * The application object cast to App, used to rebuild the theme timer after a mode change.
     */
    private App app;

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_theme_settings_actionbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_settings);
        app = (App) getApplication();

        findViewById(R.id.activity_theme_settings_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        colorLayout = findViewById(R.id.activity_theme_settings_rlColor);
        imageLayout = findViewById(R.id.activity_theme_settings_rlImage);

        colorCheckIcon = findViewById(R.id.activity_theme_settings_rlColor_ivCheck);
        imageCheckIcon = findViewById(R.id.activity_theme_settings_rlImage_ivCheck);

        noneCheckBox = findViewById(R.id.activity_theme_settings_change_cbNo);
        dailyCheckBox = findViewById(R.id.activity_theme_settings_change_cbDaily);
        customCheckBox = findViewById(R.id.activity_theme_settings_change_cbCustom);

        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ThemeColorActivity.class);
                // ThemeColorActivity receives "showBack" set to true.
                intent.putExtra("showBack", true);
                startActivity(intent);
            }
        });
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ThemeImageActivity.class));
            }
        });

        noneCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that would uncheck the box checks it again, so the chosen box stays
                // checked and the other two are cleared.
                if (noneCheckBox.isChecked()) {
                    dailyCheckBox.setChecked(false);
                    customCheckBox.setChecked(false);
                } else {
                    noneCheckBox.setChecked(true);
                }
                // The mode is saved and the timer rebuilt even when the box was already selected.
                BackgroundSettings.getInstance().setChangeMode(BackgroundSettings.ChangeMode.NO);
                app.setUpThemeTimer();
            }
        });
        dailyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dailyCheckBox.isChecked()) {
                    noneCheckBox.setChecked(false);
                    customCheckBox.setChecked(false);
                } else {
                    dailyCheckBox.setChecked(true);
                }
                BackgroundSettings.getInstance().setChangeMode(BackgroundSettings.ChangeMode.DAILY);
                // Daily mode also stores the current date as "yyyy-MM-dd", formatted by FileUtils.
                BackgroundSettings.getInstance().setDailyDate(FileUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
                app.setUpThemeTimer();
            }
        });
        customCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom box is unchecked at once and only checked again when the dialog
                // reports a chosen mode, so dismissing the dialog leaves it unchecked.
                customCheckBox.setChecked(false);
                ChangeModeDialog.show(context, new ChangeModeCallback() {
                    @Override
                    public void onModeSelected(BackgroundSettings.ChangeMode mode) {
                        customCheckBox.setChecked(true);
                        noneCheckBox.setChecked(false);
                        dailyCheckBox.setChecked(false);
                        // The message's "xxx" and "yyy" placeholders are replaced by the mode's
                        // hours and minutes.
                        customCheckBox.setText(getString(R.string.theme_settings_change_custom_msg)
                                .replace("xxx", mode.getHours() + "")
                                .replace("yyy", mode.getMinutes() + ""));
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any failure while restoring the checks is swallowed, leaving the views as they were.
        try {
            // Every background type other than COLOR shows the check on the image row.
            if (BackgroundSettings.getInstance().getBackgroundType() == BackgroundSettings.BackgroundType.COLOR) {
                colorCheckIcon.setVisibility(View.VISIBLE);
                imageCheckIcon.setVisibility(View.GONE);
            } else {
                colorCheckIcon.setVisibility(View.GONE);
                imageCheckIcon.setVisibility(View.VISIBLE);
            }

            BackgroundSettings.ChangeMode mode = BackgroundSettings.getInstance().getChangeMode();
            if (mode == BackgroundSettings.ChangeMode.NO) {
                noneCheckBox.setChecked(true);
                dailyCheckBox.setChecked(false);
                customCheckBox.setChecked(false);
                customCheckBox.setText(getString(R.string.theme_settings_change_custom));
            } else if (mode == BackgroundSettings.ChangeMode.DAILY) {
                noneCheckBox.setChecked(false);
                dailyCheckBox.setChecked(true);
                customCheckBox.setChecked(false);
                customCheckBox.setText(getString(R.string.theme_settings_change_custom));
            } else {
                noneCheckBox.setChecked(false);
                dailyCheckBox.setChecked(false);
                customCheckBox.setChecked(true);
                customCheckBox.setText(getString(R.string.theme_settings_change_custom_msg)
                        .replace("xxx", mode.getHours() + "")
                        .replace("yyy", mode.getMinutes() + ""));
            }
        } catch (Exception ex) {}
    }
}
