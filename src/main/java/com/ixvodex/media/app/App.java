/*
 * Sets up the app's shared state once per process. onCreate stores the instance for getInstance,
 * opens AppDatabase, sets up the settings, playlists and background settings, and starts the theme
 * timer. The 108 theme colours are built once from 18 base colours and six shade pages, and every
 * colour getter reads that table by index. The timer runs on the main thread and reschedules
 * itself after each run. Through changeTheme it moves to the next colour index or bundled image,
 * then posts an ActionEvent and asks widgets to redraw.
 */
package com.ixvodex.media.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.ixvodex.media.media.AudioData;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import common.ActionEvent;
import common.TutorialManager;
import data.AppDatabase;
import data.AppSettings;
import data.Playlist;
import helper.AppHelper;
import model.VideoItem;
import settings.BackgroundSettings;
import util.AlbumArtUtil;

/**
 * The application: it opens the storage, holds the song playing now and the shared video list, and
 * owns the theme colours and the automatic theme change.
 */
public class App extends Application {
    private static final int[] BASE_COLORS = {
            0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A,
            0xFFCDDC39, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFFF44336, 0xFFE91E63,
            0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF795548, 0xFF607D8B, 0xFF9E9E9E};
    // One page of 18 colours for each shade: below 0 towards black, above 0 towards white.
    private static final float[] PAGE_SHADES = {0f, -0.3f, -0.5f, 0.25f, -0.15f, -0.65f};
    /**
     * Built once when the class loads, with 18 × 6 = 108 entries.
     */
    private static final int[] THEME_COLORS = buildThemeColors();

    private static final String LOCAL_PUSH_CHANNEL = "local_push";
    private static final int LOCAL_PUSH_ID = 7001;

    private static App instance;

    public AppDatabase database;
    public AudioData currentAudio;
    private final ArrayList<VideoItem> items = new ArrayList<>();

    /**
     * Bound to the main looper, so theme changes and the settings they write run on the UI thread.
     */
    private final Handler themeHandler = new Handler(Looper.getMainLooper());
    private final Runnable themeTimer = new Runnable() {
        @Override
        public void run() {
            // The daily mode changes in setUpThemeTimer, once the date has moved on.
            if (BackgroundSettings.getInstance().getChangeMode() != BackgroundSettings.ChangeMode.DAILY) {
                changeTheme();
            }
            // Each run schedules the next; removeCallbacks in setUpThemeTimer keeps only one run
            // pending.
            setUpThemeTimer();
        }
    };

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance works for anything the later steps call.
        instance = this;
        AppHelper.init(this);
        database = new AppDatabase(this);
        AppSettings.getInstance(database.settingDao());
        // Loaded before any screen adds a new playlist to the list.
        Playlist.getAll(database.playlistDao(), this);
        // Must come before setUpThemeTimer, which reads the change mode from BackgroundSettings.
        BackgroundSettings.init(this);
        // The screens save picked images and artwork into files/img.
        new File(getFilesDir(), "img").mkdirs();
        TutorialManager.init(this);
        setUpThemeTimer();
    }

    private static int[] buildThemeColors() {
        int[] colors = new int[BASE_COLORS.length * PAGE_SHADES.length];
        for (int i = 0; i < colors.length; i++) {
            // Index i takes base colour i % 18 on shade page i / 18. Example: i = 20 gives base
            // colour 2 with shade -0.3.
            colors[i] = shade(BASE_COLORS[i % BASE_COLORS.length], PAGE_SHADES[i / BASE_COLORS.length]);
        }
        return colors;
    }

    private static int shade(int color, float amount) {
        // Each channel moves the fraction |amount| of the way to 0 or 255. Example: a channel of
        // 100 with 0.25 becomes 100 + 155 × 0.25 = 138.75, rounded to 139; with -0.5 it becomes
        // 50. Color.rgb makes the result opaque.
        int target = amount < 0 ? 0 : 255;
        float f = Math.abs(amount);
        return Color.rgb(Math.round(Color.red(color) + (target - Color.red(color)) * f),
                Math.round(Color.green(color) + (target - Color.green(color)) * f),
                Math.round(Color.blue(color) + (target - Color.blue(color)) * f));
    }

    /** The colour of the chosen theme. */
    public int getThemeColor() {
        return getColorForTheme(BackgroundSettings.getInstance().getColorIndex());
    }

    /** The colour of theme index 0-107. */
    public int getColorForTheme(int index) {
        // There is no range check, so an index outside 0-107 throws
        // ArrayIndexOutOfBoundsException.
        return THEME_COLORS[index];
    }

    /** The swatch of theme index 0-107: its colour fading to a darker shade. */
    public Drawable getGradientBackground(int index) {
        int color = getColorForTheme(index);
        // The darker end is shade -0.4 of the theme colour, which may itself already be a shaded
        // page colour.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color, shade(color, -0.4f)});
    }

    /** The drawable, tinted with the theme colour. */
    public Drawable tintDrawable(Drawable drawable) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource. SRC_IN keeps the drawable's shape and fills it
        // with the colour.
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /** The picture behind the slide menu when the background is a colour. */
    public int getBackgroundResId() {
        return R.drawable.app_color_background;
    }

    /** The videos of the list being shown; players take positions in this list. */
    public ArrayList<VideoItem> getItems() {
        return items;
    }

    /** Schedules the next automatic background change for the chosen change mode. */
    public void setUpThemeTimer() {
        // Any pending run is dropped first, so calling this again after a mode change never leaves
        // two timers.
        themeHandler.removeCallbacks(themeTimer);
        BackgroundSettings settings = BackgroundSettings.getInstance();
        BackgroundSettings.ChangeMode mode = settings.getChangeMode();
        if (mode == BackgroundSettings.ChangeMode.NO) {
            return;
        }
        long delay;
        if (mode == BackgroundSettings.ChangeMode.DAILY) {
            // The date is formatted with Locale.US so the stored string compares the same whatever
            // the device language.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (!today.equals(settings.getDailyDate())) {
                settings.setDailyDate(today);
                changeTheme();
            }
            // The next run is set for 00:00:01 tomorrow, so the date has moved on when it fires.
            // Example: at 23:00 the delay is one hour and one second.
            Calendar midnight = Calendar.getInstance();
            midnight.add(Calendar.DAY_OF_YEAR, 1);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 1);
            delay = midnight.getTimeInMillis() - System.currentTimeMillis();
        } else {
            // Example: a mode of 1 hour 30 minutes gives (60 + 30) × 60000 = 5,400,000 ms.
            delay = (mode.getHours() * 60L + mode.getMinutes()) * 60000L;
        }
        themeHandler.postDelayed(themeTimer, delay);
    }

    /** Moves to the next theme colour, or the next bundled background image. */
    private void changeTheme() {
        BackgroundSettings settings = BackgroundSettings.getInstance();
        if (settings.getBackgroundType() == BackgroundSettings.BackgroundType.COLOR) {
            // The index wraps round, so 107 goes back to 0.
            settings.setColorIndex((settings.getColorIndex() + 1) % THEME_COLORS.length);
        } else {
            ArrayList<File> images = AlbumArtUtil.getImageFiles();
            if (images.isEmpty()) {
                return;
            }
            // If the current image isn't among the files, next stays 0 and the first image is
            // used.
            int next = 0;
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getPath().equals(settings.getDefaultImagePath())) {
                    next = (i + 1) % images.size();
                    break;
                }
            }
            settings.setCustomImagePath("");
            settings.setDefaultImagePath(images.get(next).getPath());
        }
        // Screens listening on EventBus for action_change_theme can redraw; widgets are told
        // separately.
        EventBus.getDefault().post(new ActionEvent("action_change_theme"));
        updateWidgets();
    }

    /** Asks the app's home-screen widgets, if it has any, to redraw. */
    public void updateWidgets() {
        Intent query = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(getPackageName());
        // Only receivers in this package that handle APPWIDGET_UPDATE are found. Each gets an
        // explicit broadcast with all of its own widget ids.
        for (ResolveInfo info : getPackageManager().queryBroadcastReceivers(query, 0)) {
            ComponentName provider = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(provider);
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
    }

    public void setUpLocalNotification() {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so calling this
        // again replaces the alarm rather than adding a second one.
        PendingIntent reminder = PendingIntent.getBroadcast(this, 0, new Intent(this, LocalNotificationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. The first reminder comes a day from now and then about
        // daily, since the system may batch inexact alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, reminder);
    }

    /** Shows the daily reminder; a tap opens the app. */
    public static class LocalNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from Android O. Creating a channel that already
                // exists leaves it as it is, so this can run on every broadcast.
                manager.createNotificationChannel(new NotificationChannel(LOCAL_PUSH_CHANNEL,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LOCAL_PUSH_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.local_notification_text))
                    .setAutoCancel(true);
            // Without a launch intent the notification still shows but does nothing when tapped.
            if (open != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // The fixed id makes each reminder replace the previous one instead of piling up.
            manager.notify(LOCAL_PUSH_ID, builder.build());
        }
    }
}
