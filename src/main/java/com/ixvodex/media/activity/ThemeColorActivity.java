/*
 * Lets the user choose a theme color from a paged grid and previews it on a demo background before
 * saving. Paging selections only change selectedColor and the preview; nothing is stored until a
 * set action runs. Opened without "showBack", a bottom Set button saves the choice and finishes
 * with RESULT_OK. Opened with "showBack", the action bar Set button shows a reload panel whose
 * confirm button saves the choice and restarts the app process.
 */
package com.ixvodex.media.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.view.VPFixed;
import com.rd.PageIndicatorView;

import app.adapter.IndexSelectListener;
import app.adapter.ThemePagerAdapter;

import settings.BackgroundSettings;

public class ThemeColorActivity extends AppCompatActivity {

    private RelativeLayout actionBar;
    private View demoBackground;
    private ImageView backButton;
    private TextView actionBarSetButton;
    private TextView setButton;
    private ThemePagerAdapter colorAdapter;
    private PageIndicatorView indicator;
    private VPFixed viewPager;
    /**
     * Chooses the layout mode from the launching intent; false when the extra or the extras are
     * absent.
     */
    private boolean showBack = false;
    /**
     * Index into the theme color list, not a color value; applyColor converts it through the app's
     * color table.
     */
    private int selectedColor;
    private RelativeLayout reloadLayout;
    private CardView cancelCard;
    private ImageView demoImage;
    private ProgressBar progressBar;
    private CardView reloadButton;

    /**
     * Called on start and after each selection, so the preview always matches selectedColor.
     */
    private void applyColor() {
        demoBackground.setBackgroundColor(App.getInstance().getColorForTheme(selectedColor));
    }

    /**
     * Runs the settings' first-show policy check before leaving, the same call the bottom Set
     * button makes.
     */
    @Override
    public void onBackPressed() {
        BackgroundSettings.getInstance().checkFirstShowPolicy();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#27314f"));
        }
        setContentView(R.layout.activity_theme_color_v3);
        demoBackground = findViewById(R.id.activity_theme_color_bgDemo);
        actionBar = (RelativeLayout) findViewById(R.id.activity_theme_color_actionbar);
        indicator = (PageIndicatorView) findViewById(R.id.activity_theme_color_indicator);
        viewPager = (VPFixed) findViewById(R.id.activity_theme_color_vp);
        reloadLayout = (RelativeLayout) findViewById(R.id.activity_theme_color_reload);
        // Tapping the dimmed panel outside its buttons dismisses it, the same as the cancel card.
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
            }
        });
        reloadButton = (CardView) findViewById(R.id.activity_theme_color_cvReload);
        // Saves the choice the same way as the bottom Set button, then shows progress while a
        // restart is scheduled one second later.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
                BackgroundSettings.getInstance().setBackgroundType(BackgroundSettings.BackgroundType.COLOR);
                BackgroundSettings.getInstance().setColorIndex(selectedColor);
                progressBar.setVisibility(View.VISIBLE);
                // Restart the app shortly so the new theme color is applied everywhere
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mStartActivity = new Intent(ThemeColorActivity.this, MainActivityNew.class);
                        int mPendingIntentId = 123456;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(ThemeColorActivity.this, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires at the current time, so the launch intent for
                        // MainActivityNew runs right after System.exit ends this process.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                        System.exit(0);
                    }
                }, 1000);
            }
        });
        cancelCard = (CardView) findViewById(R.id.activity_theme_color_cvCancel);
        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.activity_theme_color_pb);
        backButton = (ImageView) findViewById(R.id.activity_theme_color_actionbar_ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setButton = (TextView) findViewById(R.id.activity_theme_color_tvSet);
        // Saving here needs no restart; the caller learns of the change through RESULT_OK.
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundSettings.getInstance().setBackgroundType(BackgroundSettings.BackgroundType.COLOR);
                BackgroundSettings.getInstance().setColorIndex(selectedColor);
                BackgroundSettings.getInstance().checkFirstShowPolicy();
                setResult(RESULT_OK);
                finish();
            }
        });
        actionBarSetButton = (TextView) findViewById(R.id.activity_theme_color_actionbar_tvSet);
        // Only opens the confirmation panel; saving happens in the reload button's handler.
        actionBarSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.VISIBLE);
            }
        });

        demoImage = (ImageView) findViewById(R.id.activity_theme_color_ivDemo);
        demoImage.setImageResource(R.drawable.theme_demo_new_v3);

        if (getIntent() != null && getIntent().getExtras() != null) {
            showBack = getIntent().getExtras().getBoolean("showBack", false);
        }
        // In back mode the indicator moves to the bottom of its parent and the action bar Set
        // replaces the bottom one.
        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
            setButton.setVisibility(View.GONE);
            actionBarSetButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indicator.setLayoutParams(layoutParams);
        } else {
            actionBar.setVisibility(View.GONE);
            setButton.setVisibility(View.VISIBLE);
        }
        // Starts from the stored index so the preview and the opened page show the current theme.
        selectedColor = BackgroundSettings.getInstance().getColorIndex();
        colorAdapter = new ThemePagerAdapter(this);
        // The adapter reports a page's color by index; the choice is kept in memory only.
        colorAdapter.setOnThemeSelectedListener(new IndexSelectListener() {
            @Override
            public void onThemeSelected(int index) {
                selectedColor = index;
                applyColor();
            }
        });
        viewPager.setAdapter(colorAdapter);
        // With 18 colors per page, an index of 40 is above 35 and at most 53, so page 2 opens;
        // every index above 89 opens page 5.
        indicator.setViewPager(viewPager);
        // Each page shows 18 colors; open the page holding the current one
        if (selectedColor <= 17) {
            viewPager.setCurrentItem(0);
        } else if (selectedColor <= 35) {
            viewPager.setCurrentItem(1);
        } else if (selectedColor <= 53) {
            viewPager.setCurrentItem(2);
        } else if (selectedColor <= 71) {
            viewPager.setCurrentItem(3);
        } else if (selectedColor <= 89) {
            viewPager.setCurrentItem(4);
        } else {
            viewPager.setCurrentItem(5);
        }
        applyColor();
    }

}
