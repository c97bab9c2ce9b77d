/*
 * Builds the app's slide-out side menu. It inflates the menu layout, tints every icon and label
 * with the accent colour, and wires each row either to the SlideMenuListener or to a direct
 * action: share, rate, feedback mail, policy page or alarm. The background is a theme-coloured
 * header plus either a colour resource or a Glide-loaded image, optionally blurred and covered by
 * an overlay, and it is reloaded when a theme-change ActionEvent arrives over EventBus. The
 * headset and screen-on switches mirror AppSettings only after a main-thread retry loop finds the
 * activity, settings and playback service ready; until then toggles are ignored. Bus registration
 * and the pending retry both end in onDetachedFromWindow.
 */
package com.ixvodex.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.huyanh.base.model.BaseConfig;
import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.MediaPlaybackService;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import helper.AlarmHelper;
import settings.BackgroundSettings;
import helper.RateHelper;

import data.AppSettings;

import common.ActionEvent;
import util.AlbumArtUtil;
import util.BlurTransformation;
import common.TutorialManager;

import app.theme.MoreAppItemView;
import app.theme.SlideMenuListener;
import app.theme.TutorialCallback;

import app.util.FileUtils;

public class SlideMenu extends RelativeLayout {

    /**
     * Application context cast to App. initViews throws ClassCastException if the application
     * class is not App; it is read later for the colour-mode background resource.
     */
    private App app;
    private LinearLayout contentLayout;
    private LinearLayout instagramLayout;
    private LinearLayout adsLayout;
    private LinearLayout headerLayout;
    private ImageView iconView;
    private ImageView artistIcon;
    private ImageView folderIcon;
    private ImageView videoIcon;
    private ImageView alarmIcon;
    private ImageView driveModeIcon;
    private ImageView themeIcon;
    private ImageView videoConverterIcon;
    private ImageView audioConvertedIcon;
    private ImageView upgradeIcon;
    private ImageView rateIcon;
    private ImageView feedbackIcon;
    private ImageView shareIcon;
    private ImageView policyIcon;
    private ImageView versionIcon;
    private ImageView adsIcon;
    private ImageView instagramIcon;
    private View adsLine;
    private ImageView widgetIcon;
    private TextViewExt artistLabel;
    private TextViewExt folderLabel;
    private TextViewExt videoLabel;
    private TextViewExt alarmLabel;
    private TextViewExt driveModeLabel;
    private TextViewExt themeLabel;
    private TextViewExt videoConverterLabel;
    private TextViewExt audioConvertedLabel;
    private TextViewExt upgradeLabel;
    private TextViewExt rateLabel;
    private TextViewExt feedbackLabel;
    private TextViewExt shareLabel;
    private TextViewExt policyLabel;
    private TextViewExt versionLabel;
    private TextViewExt adsLabel;
    private TextViewExt instagramLabel;
    private TextViewExt widgetLabel;
    private ImageView backgroundImage;
    private View overlay;
    private TextViewExt titleLabel;
    /**
     * Null until setSlideMenuListener is called; every click that delegates to it checks for null
     * first, so earlier clicks do nothing.
     */
    private SlideMenuListener listener;
    /**
     * Set only by refreshRunnable; the switch listeners treat null as not ready and drop the
     * toggle.
     */
    private AppSettings settings;
    private SwitchCompat headsetSwitch;
    private SwitchCompat screenSwitch;
    private LinearLayout upgradeLayout;
    /**
     * Assigned by refreshRunnable on each pass, not in the constructor, so it stays null until the
     * first pass runs one second after construction.
     */
    private MainActivityNew mainActivity;
    /**
     * Bound to the main looper so refreshRunnable runs on the UI thread and may touch the switches
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // Retries every second until the activity, settings and playback service are ready, then syncs the switches.
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Requires the menu's context to be MainActivityNew; any other context throws
            // ClassCastException inside the runnable, on the UI thread.
            mainActivity = (MainActivityNew) getContext();
            try {
                // Any exception from AppSettings.getInstance leaves settings null, which just means
                // another retry one second later.
                settings = AppSettings.getInstance(null);
            } catch (Exception ignored) {
            }
            // All three must be non-null together. Until then the runnable reposts itself every
            // 1000 ms until the menu is detached, and the switches are synced from settings only
            // once, on the first pass that succeeds.
            if (mainActivity == null || settings == null || MediaPlaybackService.instance == null) {
                handler.postDelayed(this, 1000);
            } else {
                // setChecked fires the listeners below only when the state actually changes. By
                // now all three readiness checks pass, so a changed switch writes the same value
                // back to settings, and the screen switch also applies it to the activity.
                headsetSwitch.setChecked(settings.headsetEnabled);
                screenSwitch.setChecked(settings.screenOnEnabled);
            }
        }
    };

    /**
     * XML-inflation constructor; all wiring happens in initViews, so a menu created in code with
     * only a Context is not supported.
     */
    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Returns the installed package's versionName. Any exception from the package lookup yields
     * the empty string, so the version label then reads just the prefix and ": ".
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ignore) {
        }

        return version;
    }

    private void initViews() {
        app = (App) (getContext().getApplicationContext());
        // Inflated with a null root, so the layout's own root params are dropped; addView supplies
        // MATCH_PARENT in both directions instead.
        View view = RelativeLayout.inflate(getContext(), R.layout.view_slide_menu, null);
        addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contentLayout = view.findViewById(R.id.view_slide_menu_ll);
        instagramLayout = view.findViewById(R.id.view_slide_menu_ig);
        adsLayout = view.findViewById(R.id.view_slide_menu_ads);
        headerLayout = view.findViewById(R.id.view_slide_menu_header);
        iconView = view.findViewById(R.id.view_slide_menu_ivIcon);
        upgradeLayout = view.findViewById(R.id.view_slide_menu_upgrade);
        // Runs as soon as upgradeLayout is found. The click handler it may install reads listener
        // only when clicked, so a listener set later still receives onUpgrade.
        updateUpgradeVisibility();
        // findViewById on this finds views inside the inflated tree only because addView ran
        // first; it is equivalent to view.findViewById here.
        artistIcon = findViewById(R.id.view_slide_menu_artist_iv);
        folderIcon = findViewById(R.id.view_slide_menu_folder_iv);
        videoIcon = findViewById(R.id.view_slide_menu_video_iv);
        alarmIcon = findViewById(R.id.view_slide_menu_alarm_iv);
        driveModeIcon = findViewById(R.id.view_slide_menu_drive_mode_iv);
        themeIcon = findViewById(R.id.view_slide_menu_theme_iv);
        videoConverterIcon = findViewById(R.id.view_slide_menu_video_converter_iv);
        audioConvertedIcon = findViewById(R.id.view_slide_menu_audio_converted_iv);
        upgradeIcon = findViewById(R.id.view_slide_menu_upgrade_iv);
        rateIcon = findViewById(R.id.view_slide_menu_rate_iv);
        feedbackIcon = findViewById(R.id.view_slide_menu_feedback_iv);
        shareIcon = findViewById(R.id.view_slide_menu_share_iv);
        policyIcon = findViewById(R.id.view_slide_menu_policy_iv);
        versionIcon = findViewById(R.id.view_slide_menu_version_iv);
        adsIcon = findViewById(R.id.view_slide_menu_ads_iv);
        instagramIcon = findViewById(R.id.view_slide_menu_ig_iv);
        adsLine = view.findViewById(R.id.view_slide_menu_ads_line);
        widgetIcon = view.findViewById(R.id.view_slide_menu_widget_iv);

        artistLabel = findViewById(R.id.view_slide_menu_artist_tv);
        folderLabel = findViewById(R.id.view_slide_menu_folder_tv);
        videoLabel = findViewById(R.id.view_slide_menu_video_tv);
        alarmLabel = findViewById(R.id.view_slide_menu_alarm_tv);
        driveModeLabel = findViewById(R.id.view_slide_menu_drive_mode_tv);
        themeLabel = findViewById(R.id.view_slide_menu_theme_tv);
        videoConverterLabel = findViewById(R.id.view_slide_menu_video_converter_tv);
        audioConvertedLabel = findViewById(R.id.view_slide_menu_audio_converted_tv);
        upgradeLabel = findViewById(R.id.view_slide_menu_upgrade_tv);
        rateLabel = findViewById(R.id.view_slide_menu_rate_tv);
        feedbackLabel = findViewById(R.id.view_slide_menu_feedback_tv);
        shareLabel = findViewById(R.id.view_slide_menu_share_tv);
        policyLabel = findViewById(R.id.view_slide_menu_policy_tv);
        versionLabel = findViewById(R.id.view_slide_menu_version_tv);
        adsLabel = findViewById(R.id.view_slide_menu_ads_tv);
        instagramLabel = findViewById(R.id.view_slide_menu_ig_tv);
        widgetLabel = findViewById(R.id.view_slide_menu_widget_tv);

        backgroundImage = findViewById(R.id.view_slide_menu_ivBg);
        overlay = findViewById(R.id.view_slide_menu_overlay);
        titleLabel = findViewById(R.id.view_slide_menu_tvTitle);

        headsetSwitch = view.findViewById(R.id.view_slide_menu_swHeadset);
        screenSwitch = view.findViewById(R.id.view_slide_menu_swScreen);

        // SRC_IN keeps each icon's shape and replaces its colours with the accent colour, so every
        // menu icon renders in the same tint.
        artistIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        folderIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        videoIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        alarmIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        driveModeIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        themeIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        videoConverterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        audioConvertedIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        upgradeIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        rateIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        feedbackIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        shareIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        policyIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        versionIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        adsIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        instagramIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        widgetIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        int color = ContextCompat.getColor(getContext(), R.color.colorAccent);

        artistLabel.setTextColor(color);
        folderLabel.setTextColor(color);
        videoLabel.setTextColor(color);
        alarmLabel.setTextColor(color);
        driveModeLabel.setTextColor(color);
        themeLabel.setTextColor(color);
        videoConverterLabel.setTextColor(color);
        audioConvertedLabel.setTextColor(color);
        upgradeLabel.setTextColor(color);
        rateLabel.setTextColor(color);
        feedbackLabel.setTextColor(color);
        shareLabel.setTextColor(color);
        policyLabel.setTextColor(color);
        versionLabel.setTextColor(color);
        adsLabel.setTextColor(color);
        instagramLabel.setTextColor(color);
        widgetLabel.setTextColor(color);

        iconView.setVisibility(VISIBLE);
        headerLayout.setBackgroundColor(App.getInstance().getThemeColor());
        // The cast requires titleLabel's parent to be a LinearLayout. The title is centred
        // horizontally with no left margin and an 8sdp top margin.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleLabel.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen._8sdp);
        titleLabel.setLayoutParams(layoutParams);
        headsetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggles made before refreshRunnable succeeds are not saved, and that first
                // successful pass then resets the switch from settings.
                if (mainActivity == null || settings == null || MediaPlaybackService.instance == null) return;
                settings.setHeadsetEnabled(b);
            }
        });

        screenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mainActivity == null || settings == null || MediaPlaybackService.instance == null) return;
                settings.setKeepScreenOn(b);
                // Passes the value read back from settings rather than b, so the activity follows
                // whatever setKeepScreenOn actually stored.
                mainActivity.setScreenOn(settings.screenOnEnabled);
            }
        });
        versionLabel.setText(getContext().getString(R.string.slide_menu_version) + ": " + getVersionName(getContext()));

        view.findViewById(R.id.view_slide_menu_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text embeds getPackageName, so it names the package of whichever
                // build is running.
                FileUtils.shareText(getContext(), "Let me recommend you this application\nhttps://play.google.com/store/apps/details?id=" + getContext().getPackageName(),
                        getContext().getString(R.string.app_name), "Choose one");
            }
        });
        view.findViewById(R.id.view_slide_menu_rate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rating needs an Activity; from any other context the click does nothing.
                if (getContext() instanceof Activity)
                    RateHelper.rateApp(((Activity) getContext()));
            }
        });
        view.findViewById(R.id.view_slide_menu_feedback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Support " + getContext().getString(R.string.app_name));
                // resolveActivity returns null when no installed app handles the mail intent.
                // Skipping startActivity in that case avoids ActivityNotFoundException, and the
                // click is silently ignored.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(intent);
                }
            }
        });
        view.findViewById(R.id.view_slide_menu_policy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.openUrl(getContext(), "http://policy.example/android/apps/policy/apps.php?id=4");
            }
        });

        view.findViewById(R.id.view_slide_menu_video).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video, converters, artist, folder, theme, widget, drive mode and upgrade all
                // follow this pattern: the menu only forwards the click, and the listener decides
                // what opens.
                if (listener != null) {
                    listener.onVideo();
                }
            }
        });
        view.findViewById(R.id.view_slide_menu_video_converter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVideoConverter();
                }
            }
        });
        view.findViewById(R.id.view_slide_menu_audio_converted).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAudioConverted();
                }
            }
        });
        view.findViewById(R.id.view_slide_menu_artist).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onArtist();
                }
            }
        });
        view.findViewById(R.id.view_slide_menu_folder).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFolder();
                }
            }
        });
        view.findViewById(R.id.view_slide_menu_theme).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTheme();
                }
            }
        });
        view.findViewById(R.id.view_slide_menu_widget).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWidget();
                }
            }
        });
        view.findViewById(R.id.view_slide_menu_alarm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other rows, this casts the context to MainActivityNew, so it throws
                // ClassCastException in any other host.
                AlarmHelper.open((MainActivityNew)getContext());
            }
        });
        view.findViewById(R.id.view_slide_menu_drive_mode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDriveMode();
                }
            }
        });
        // First readiness check one second after construction; refreshRunnable reposts itself
        // until it succeeds or the view detaches.
        handler.postDelayed(refreshRunnable, 1000);

        // Applies the stored background once at construction; later changes arrive through
        // onMessageEvent.
        refreshBackground();
        // The isRegistered check prevents EventBus from throwing on a second register of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void refreshBackground() {
        // The header colour is reapplied on every refresh, so a theme change recolours it even in
        // image mode.
        headerLayout.setBackgroundColor(App.getInstance().getThemeColor());
        // Colour mode shows a bundled resource and hides the overlay; any other background type
        // takes the image path below.
        if (BackgroundSettings.getInstance().getBackgroundType() == BackgroundSettings.BackgroundType.COLOR) {
            backgroundImage.setImageResource(app.getBackgroundResId());
            overlay.setVisibility(GONE);
        } else {
            String path = BackgroundSettings.getInstance().getCustomImagePath();
            // TextUtils.isEmpty also covers null. A custom path that is empty or points to a
            // deleted file falls back to the default image path.
            if (TextUtils.isEmpty(path) || !new File(path).exists())
                path = BackgroundSettings.getInstance().getDefaultImagePath();
            // If neither file exists, no image is loaded and backgroundImage keeps whatever it
            // showed before, but the overlay below is still shown.
            if (new File(path).exists()) {
                // A blur progress of 0 loads the image untouched; any other value is passed to
                // BlurTransformation as its strength.
                if (BackgroundSettings.getInstance().getBlurProgress() == 0)
                    Glide.with(getContext()).load(path).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // The decoded drawable is handed to AlbumArtUtil to place on
                            // backgroundImage rather than set directly.
                            AlbumArtUtil.setImageDrawable(resource, backgroundImage);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
                else
                    Glide.with(getContext()).load(path).apply(RequestOptions.bitmapTransform(new BlurTransformation(BackgroundSettings.getInstance().getBlurProgress()))).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            AlbumArtUtil.setImageDrawable(resource, backgroundImage);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
            }
            // The cast applies to the progress before dividing, so the division is done in float:
            // a progress of 40 gives alpha 0.4, where integer division would give 0 and a fully
            // transparent overlay.
            overlay.setAlpha((float) BackgroundSettings.getInstance().getOverlayProgress() / 100);
            overlay.setVisibility(VISIBLE);
        }
    }

    /** Fills the promoted apps and games from the fresh config; a section shows only when it has rows. */
    public void onRelease() {
        // Rows are appended to the sections' existing children; nothing here removes rows added by
        // an earlier call.
        for (BaseConfig.more_apps item : BaseConfig.getInstance().getList_more_apps()) {
            MoreAppItemView row = new MoreAppItemView(getContext());
            row.setItem(item);
            adsLayout.addView(row);
        }
        for (BaseConfig.ig_games item : BaseConfig.getInstance().getList_ig_games()) {
            MoreAppItemView row = new MoreAppItemView(getContext());
            row.setItem(item);
            instagramLayout.addView(row);
        }
        // A section is shown only when it holds more than one child: with one child it is GONE,
        // with two or more it is VISIBLE. Children already in the layout count toward this.
        adsLayout.setVisibility(adsLayout.getChildCount() > 1 ? VISIBLE : GONE);
        // The divider copies adsLayout's final visibility, so it must be set after the line above.
        adsLine.setVisibility(adsLayout.getVisibility());
        instagramLayout.setVisibility(instagramLayout.getChildCount() > 1 ? VISIBLE : GONE);
    }

    /**
     * Runs only when hosted by MainActivityNew. It shows at most one step per call, theme first,
     * then alarm.
     */
    public void showTutorial() {
        if (getContext() instanceof MainActivityNew) {
            if (TutorialManager.getInstance().shouldShow("slide_menu_theme")) {
                ((MainActivityNew) getContext()).getTutorialView().show(
                        themeIcon, getContext().getString(R.string.tutorial_msg_slide_menu_theme),
                        "slide_menu_theme",
                        new TutorialCallback() {
                            @Override
                            public void onDone() {
                                // Re-entering lets the alarm step follow once the theme step
                                // finishes. This relies on TutorialManager no longer reporting the
                                // theme key as pending, or the theme step would show again.
                                showTutorial();
                            }
                        });
            } else if (TutorialManager.getInstance().shouldShow("slide_menu_alarm")) {
                ((MainActivityNew) getContext()).getTutorialView().show(
                        alarmIcon, getContext().getString(R.string.tutorial_msg_slide_menu_alarm),
                        "slide_menu_alarm", null);
            }
        }
    }

    public void updateUpgradeVisibility() {
        // Returns quietly when the upgrade row was not found, leaving nothing to show or hide.
        if (upgradeLayout == null) return;

        // The upgrade row stays clickable until the "upgrade_premium" purchase is reported, and
        // then it is hidden.
        boolean unPaidVersion = !com.huyanh.base.model.Settings.getInstance().isPurChase("upgrade_premium");
        if (unPaidVersion) {
            upgradeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUpgrade();
                    }
                }
            });
        } else {
            // This branch only hides the row. Nothing here makes it visible again or removes a
            // click listener set by an earlier call.
            upgradeLayout.setVisibility(GONE);
        }
    }

    /**
     * Delivered on the main thread, so refreshBackground may touch views directly. Only
     * "action_change_theme" triggers work; other actions fall through.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        try {
            String action = event.getAction();
            // Switching on a null action throws NullPointerException, which the catch below
            // swallows along with any failure from refreshBackground.
            switch (action) {
                case "action_change_theme":
                    refreshBackground();
                    break;
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Replaces any earlier listener; passing null turns the delegated rows back into no-ops.
     */
    public void setSlideMenuListener(SlideMenuListener listener) {
        this.listener = listener;
    }

    /**
     * The menu leaves the window with its screen: the bus and the retry loop let go of it.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the register call in initViews, which runs only at construction; a later
        // reattach does not register again.
        EventBus.getDefault().unregister(this);
        // Cancels a pending readiness retry so the runnable stops reposting itself and stops
        // touching this view.
        handler.removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }
}
