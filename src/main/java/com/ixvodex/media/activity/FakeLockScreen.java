/*
 * Shows a full-screen music player over the device lock screen, with a clock, a sleep-timer
 * readout and playback controls, and dismisses itself when the user drags the content upward by
 * more than a third of the screen. onCreate wires the views, the controls, the seek bar and a
 * delayed tonearm setup. onPostCreate then starts a once-per-second main-thread loop that
 * refreshes the clock, timer and progress, and dims the screen after idle time. dispatchTouchEvent
 * shares the idleSeconds counter with that loop. Play and pause broadcasts, received only between
 * onStart and onStop, swap the play icon, the track text, the disc art and the tonearm angle.
 */
package com.ixvodex.media.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import views.FlLayout;
import views.MainLayout;
import views.MainListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.huyanh.base.model.BaseTypeface;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.VPFixed;

import helper.AppHelper;

import app.util.FileUtils;
import util.Logger;

import base.BaseActivity;

import settings.BackgroundSettings;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import playback.PlaybackControl;
import playback.TimeFormatter;

import data.AppSettings;

import util.AlbumArtUtil;

import java.util.Calendar;

public class FakeLockScreen extends BaseActivity {

    /**
     * The layout that follows the finger during the upward dismiss drag in handleSlideTouch.
     */
    private RelativeLayout moveLayout;
    private ImageView btnPlayPause, btnPrev, btnNext, btnShuffle, btnRepeat;
    private TextView tvCurrentTime, tvTotalTime;
    private SeekBar progressBar;
    /**
     * Created in onPostCreate and cleared in onDestroy; the tick loop reschedules itself only
     * while this is non-null.
     */
    private Handler handler;
    private ImageView slideIcon;
    private TextView slideText;
    /**
     * Seconds counted by the tick loop; the screen dims when it reaches exactly 4. It starts at 10
     * so that no dim fires before the first touch.
     */
    private int idleSeconds = 10;
    /**
     * Y of the last ACTION_DOWN; each later drag offset is measured from it.
     */
    private float touchStartY;
    private VPFixed viewPager;
    private MainLayout mainView;
    private FlLayout flView;
    private Window window;
    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = getWindow();
        // These flags let the activity appear above the keyguard, turn the screen on and keep it
        // on while shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_fake_lockscreen);
        app = application;

        mainView = new MainLayout(this);
        // The main page's action moves the pager to the second page (flView), animated; any
        // failure is swallowed.
        mainView.setFlMainListener(new MainListener() {
            @Override
            public void onMainAction() {
                try {
                    viewPager.setCurrentItem(1, true);
                } catch (Exception e) {
                }
            }
        });

        flView = new FlLayout(this);
        flView.setFL(true);

        viewPager = findViewById(R.id.activity_fl_vp);
        MainPagerAdapter pagerAdapter = new MainPagerAdapter();
        // Page 0 holds mainView and page 1 holds flView; see MainPagerAdapter.
        viewPager.setAdapter(pagerAdapter);

        try {
            // The settings singleton is first obtained here with the DAO. Every later call in this
            // class passes null and relies on this call having run first.
            AppSettings.getInstance(app.database.settingDao());
        } catch (Exception e) {
        }


        slideText = findViewById(R.id.fake_lockscreen_tvSlide);
        slideText.setTypeface(BaseTypeface.getInstance().getMedium());

        slideIcon = findViewById(R.id.fake_lockscreen_ivSlide);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideIcon.startAnimation(animation);

        moveLayout = findViewById(R.id.fake_screen_rlMove);

        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnShuffle = findViewById(R.id.fake_lockscreen_controller_btnShuffle);
        btnRepeat = findViewById(R.id.btnRepeat);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvCurrentTime.setTypeface(BaseTypeface.getInstance().getRegular());
        progressBar = findViewById(R.id.progressBar);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        tvTotalTime.setTypeface(BaseTypeface.getInstance().getRegular());

        // The player overlay is hidden on this screen.
        findViewById(R.id.fragment_player_overlay).setVisibility(View.GONE);


        // The accent color tints the time labels, every control icon and the slide hint. The seek
        // bar below uses the app's theme color instead.
        int themeColor = ContextCompat.getColor(this, R.color.colorAccent);
        tvCurrentTime.setTextColor(themeColor);
        tvTotalTime.setTextColor(themeColor);
        btnShuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        btnPrev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        btnPlayPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        btnNext.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        btnRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        findViewById(R.id.fake_screen_rlAll).setBackgroundColor(Color.parseColor("#f2f2f2"));
        findViewById(R.id.fake_lockscreen_time).setBackgroundColor(Color.WHITE);
        findViewById(R.id.fake_lockscreen_controller).setBackgroundColor(Color.WHITE);

        slideText.setTextColor(themeColor);
        slideIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        progressBar.setThumb(getResources().getDrawable(R.drawable.player_fragment_seekbar_thumb_v3));
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.player_fragment_seekbar_style_v3));
        // setProgressTintList and setThumbTintList exist only from Lollipop on, so older devices
        // keep the plain drawables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(App.getInstance().getThemeColor()));
            progressBar.setThumbTintList(ColorStateList.valueOf(App.getInstance().getThemeColor()));
        }
        // Touches anywhere on the root layout feed the slide-to-dismiss logic.
        findViewById(R.id.fake_screen_rlAll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug("onTouch rlAll " + event.getAction());
                return handleSlideTouch(event);
            }
        });

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlaybackControl.isPlaying()) {
                    PlaybackControl.pause(FakeLockScreen.this);
                } else {
                    PlaybackControl.play(FakeLockScreen.this);
                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previous and next are gated by AlbumArtUtil.isClickAllowed(), which can drop
                // rapid repeated taps.
                if (AlbumArtUtil.isClickAllowed()) {
                    PlaybackControl.previous(FakeLockScreen.this);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AlbumArtUtil.isClickAllowed()) {
                    PlaybackControl.next(FakeLockScreen.this);
                }
            }
        });

        btnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any non-zero shuffle mode counts as on, so a stored 2 also turns off to 0.
                    // The stored setting, the playback service and the icon are all updated
                    // together. Widgets are refreshed even when this block throws.
                    if (AppSettings.getInstance(null).shuffleMode != 0) {
                        AppSettings.getInstance(null).setShuffleMode(0);
                        PlaybackControl.setShuffleMode(FakeLockScreen.this, 0);
                        btnShuffle.setImageResource(R.drawable.ext_ic_media_play_normal);
                        Toast.makeText(context, getString(R.string.player_toast_shuffle_none), Toast.LENGTH_SHORT).show();
                    } else {
                        AppSettings.getInstance(null).setShuffleMode(1);
                        PlaybackControl.setShuffleMode(FakeLockScreen.this, 1);
                        btnShuffle.setImageResource(R.drawable.ext_ic_media_play_random);
                        Toast.makeText(context, getString(R.string.shuffle_on_notif), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
                app.updateWidgets();
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Steps the repeat mode through 0, 1, 2 and back to 0. Example: stored 2 gives
                    // (2 + 1) % 3 = 0. The icon and toast are then chosen from the value just
                    // stored, with any value other than the two named constants treated as no
                    // repeat.
                    int repeatMode = (AppSettings.getInstance(null).repeatMode + 1) % 3;
                    AppSettings.getInstance(null).setRepeatMode(repeatMode);
                    PlaybackControl.setRepeatMode(FakeLockScreen.this, repeatMode);
                    switch (AppSettings.getInstance(null).repeatMode) {
                        case MediaPlaybackService.REPEAT_ALL:
                            btnRepeat.setImageResource(R.drawable.ext_ic_media_loop_all);
                            Toast.makeText(context, getString(R.string.repeat_all_notif), Toast.LENGTH_SHORT).show();
                            break;
                        case MediaPlaybackService.REPEAT_ONE:
                            btnRepeat.setImageResource(R.drawable.ext_ic_media_loop_one);
                            Toast.makeText(context, getString(R.string.repeat_current_notif), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            btnRepeat.setImageResource(R.drawable.ext_ic_media_no_loop);
                            Toast.makeText(context, getString(R.string.repeat_off_notif), Toast.LENGTH_SHORT).show();
                            break;
                    }

                } catch (Exception e) {
                }
            }
        });
        // Sets the starting shuffle and repeat icons from the stored settings, using the same
        // mapping as the click handlers.
        try {
            if (AppSettings.getInstance(null).shuffleMode != 0) {
                btnShuffle.setImageResource(R.drawable.ext_ic_media_play_random);
            } else {
                btnShuffle.setImageResource(R.drawable.ext_ic_media_play_normal);
            }
            switch (AppSettings.getInstance(null).repeatMode) {
                case MediaPlaybackService.REPEAT_ALL:
                    btnRepeat.setImageResource(R.drawable.ext_ic_media_loop_all);
                    break;
                case MediaPlaybackService.REPEAT_ONE:
                    btnRepeat.setImageResource(R.drawable.ext_ic_media_loop_one);
                    break;
                default:
                    btnRepeat.setImageResource(R.drawable.ext_ic_media_no_loop);
            }
        } catch (Exception e) {
        }

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here; programmatic updates come from the tick
                // loop, which sets the text itself. Progress is treated as per-mille of a
                // millisecond duration, so dividing by 1000 * 1000 yields seconds. Example:
                // duration 200000, progress 250 gives 200000 * 250 / 1000000 = 50 seconds.
                if (fromUser) {
                    tvCurrentTime.setText(TimeFormatter.INSTANCE.format(context, ((PlaybackControl.getDuration() * progress) / (1000 * 1000))));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the per-mille progress back to milliseconds once the finger lifts, so
                // only one seek is sent per drag. Example: duration 200000 and progress 250 seek
                // to 50000.
                long seek = PlaybackControl.getDuration() * seekBar.getProgress() / 1000;
                PlaybackControl.seekTo(FakeLockScreen.this, seek);
            }
        });

        try {
            // The screen starts dimmed at once. The first ACTION_DOWN in dispatchTouchEvent
            // restores normal brightness.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
            getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }

        flView.refresh();
        // Fills title and artist from the app's current track, if any. Later track changes arrive
        // through playReceiver.
        if (app.currentAudio != null) {
            mainView.titleText.setText(app.currentAudio.getDisplayName());
            mainView.artistText.setText(app.currentAudio.getArtist());
        }
        try {
            // The initial art loads with fromCreate set, so it is never skipped. It spins only
            // when audio is already playing, otherwise any disc animation is cleared.
            if (PlaybackControl.isPlaying()) {
                setAlbumArt(app.currentAudio, true, true);
                btnPlayPause.setImageResource(R.drawable.ext_ic_media_pause);
            } else {
                setAlbumArt(app.currentAudio, true, false);
                mainView.discView.clearAnimation();
            }
        } catch (Exception e) {
        }

        // Runs 400 ms later so that discView has been laid out and reports a real width and
        // height. The whole block is skipped when the tonearm is absent or GONE.
        mainView.discView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mainView.tonearmView == null || mainView.tonearmView.getVisibility() == View.GONE) {
                    return;
                }
                try {
                    // Sizes the tonearm in proportion to the disc's measured size. Example: a
                    // 394-pixel-wide disc gives scaleX = 394 / 788 = 0.5, so the arm width is
                    // (int) (371 * 0.5) = 185. The pivot is then placed at 76% of that width and
                    // 27% of the height.
                    float scaleX = mainView.discView.getWidth() * 1f / 788f;
                    float scaleY = mainView.discView.getHeight() * 1f / 789f;

                    mainView.tonearmView.getLayoutParams().width = (int) (371 * scaleX);
                    mainView.tonearmView.getLayoutParams().height = (int) (336 * scaleY);
                    mainView.tonearmView.setPivotX(mainView.tonearmView.getLayoutParams().width * 76f / 100);
                    mainView.tonearmView.setPivotY(mainView.tonearmView.getLayoutParams().height * 27f / 100);
                    // -45 degrees is the resting position; rotateTonearm moves it between this
                    // and 0.
                    mainView.tonearmView.setRotation(-45f);
                    mainView.tonearmView.requestLayout();
                    mainView.tonearmView.setVisibility(View.VISIBLE);
                    // If audio is already playing, the arm swings from rest onto the disc.
                    if (PlaybackControl.isPlaying()) {
                        rotateTonearm(true);
                    }

                } catch (Exception e) {
                    Logger.error("player ivAlbum set: " + e.getMessage());
                }
            }
        }, 400);
    }

    /**
     * Animates the arm over 1200 ms to 0 degrees when playing or to -45 when paused. It does
     * nothing when the layout has no tonearm view.
     */
    private void rotateTonearm(boolean play) {
        if (mainView.tonearmView == null) {
            return;
        }
        float to = play ? 0 : -45;
        mainView.tonearmView.animate().rotation(to).setDuration(1200).start();
    }

    private String getDayOfMonthText() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
    }

    /**
     * Maps the current weekday to its string resource. "N/A" is returned when getString throws or
     * a value matches no case.
     */
    private String getDayOfWeekName() {
        try {
            switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t2);
                case Calendar.TUESDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t3);
                case Calendar.WEDNESDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t4);
                case Calendar.THURSDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t5);
                case Calendar.FRIDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t6);
                case Calendar.SATURDAY:
                    return getString(R.string.lock_screen_main_day_of_week_t7);
                case Calendar.SUNDAY:
                    return getString(R.string.lock_screen_main_day_of_week_cn);
            }
        } catch (Exception ignore) {
        }
        return "N/A";
    }

    /**
     * Maps the zero-based Calendar month to its string resource, with the same "N/A" fallback as
     * the weekday lookup.
     */
    private String getMonthName() {
        try {
            switch (Calendar.getInstance().get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    return getString(R.string.lock_screen_main_month_1); // Tháng 1
                case Calendar.FEBRUARY:
                    return getString(R.string.lock_screen_main_month_2);
                case Calendar.MARCH:
                    return getString(R.string.lock_screen_main_month_3);
                case Calendar.APRIL:
                    return getString(R.string.lock_screen_main_month_4);
                case Calendar.MAY:
                    return getString(R.string.lock_screen_main_month_5);
                case Calendar.JUNE:
                    return getString(R.string.lock_screen_main_month_6);
                case Calendar.JULY:
                    return getString(R.string.lock_screen_main_month_7);
                case Calendar.AUGUST:
                    return getString(R.string.lock_screen_main_month_8);
                case Calendar.SEPTEMBER:
                    return getString(R.string.lock_screen_main_month_9);
                case Calendar.OCTOBER:
                    return getString(R.string.lock_screen_main_month_10);
                case Calendar.NOVEMBER:
                    return getString(R.string.lock_screen_main_month_11);
                case Calendar.DECEMBER:
                    return getString(R.string.lock_screen_main_month_12);
            }
        } catch (Exception ignore) {
        }
        return "N/A";
    }


    /**
     * Drives the slide-to-dismiss gesture. The trigger is a negative offset of a third of the
     * screen height, using integer division. Example: a height of 1800 gives -600, so a drag from
     * Y 1500 up to 800 (offset -700) finishes the activity, while a drag to 1000 (offset -500)
     * springs back.
     */
    private boolean handleSlideTouch(MotionEvent motionEvent) {
        int triggerHeight = -AppHelper.screenHeight / 3;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = motionEvent.getY();
                // Returning true on DOWN claims the gesture, so the later MOVE, UP and CANCEL
                // events reach this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Downward drags are clamped to no offset, so the layout can only move upward.
                if (motionEvent.getY() >= touchStartY) {
                    moveLayout.setTranslationY(0);
                } else {
                    moveLayout.setTranslationY(motionEvent.getY() - touchStartY);
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // CANCEL is judged like UP, so an interrupted drag past the threshold still
                // finishes the activity.
                if ((motionEvent.getY() - touchStartY) < triggerHeight) {
                    finish();
                } else {
                    moveLayout.animate().translationY(0).setDuration(200).start();
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Sees every touch before the views do, so any touch counts as activity, including touches on
     * the controls.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Restarts the idle count on release, so the tick loop dims the screen about four
                // ticks after the last finger lifts.
                idleSeconds = 0;
                break;
            case MotionEvent.ACTION_DOWN:
                // While a finger is down the count sits at 10 and only grows, so it never equals 4
                // and no dim fires mid-touch.
                idleSeconds = 10;
                try {
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    // This drops the brightness override and returns to the normal screen
                    // brightness.
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    getWindow().setAttributes(layoutParams);
                } catch (Exception e) {
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // Stops the slide-hint animation and ends the tick loop. Removing all callbacks and
        // nulling the handler keeps a tick that is already running from rescheduling itself.
        super.onDestroy();
        if (slideIcon != null) {
            slideIcon.getAnimation().cancel();
            slideIcon.clearAnimation();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Posting right away fills the clock, timer and progress on the first frame instead of one
        // second later.
        handler = new Handler(Looper.getMainLooper());
        handler.post(updateTimeRunnable);
    }

    /**
     * Runs once per second on the main thread. Each section sits in its own try block, so a
     * failure in one does not stop the others or the rescheduling at the end.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mainView.sleepTimerText != null) {
                // A timer end of 0 means no sleep timer is set. An end already passed shows the
                // last-song text only when that mode is on. Otherwise it shows the time remaining.
                // Example: an end 90000 ms from now shows a formatted 90 seconds.
                if (BackgroundSettings.getInstance().getSleepTimerEnd() == 0) {
                    mainView.sleepTimerText.setText("");
                } else if (BackgroundSettings.getInstance().getSleepTimerEnd() <= System.currentTimeMillis()) {
                    if (BackgroundSettings.getInstance().isLastSongTimer()) {
                        mainView.sleepTimerText.setText(getString(R.string.alarm_last_one_timer));
                    } else {
                        mainView.sleepTimerText.setText("");
                    }
                } else {
                    mainView.sleepTimerText.setText(getString(R.string.alarm_timer) + ": " + TimeFormatter.INSTANCE.format(context, (BackgroundSettings.getInstance().getSleepTimerEnd() - System.currentTimeMillis()) / 1000));
                }
            }
            try {
                // Counts one idle tick. See dispatchTouchEvent for how touches reset this counter.
                idleSeconds++;
                // Dim the screen a few seconds after the last touch
                if (idleSeconds == 4) {
                    if (window == null) {
                        window = getWindow();
                    }
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                    window.setAttributes(layoutParams);
                }
            } catch (Exception ignore) {
            }

            try {
                // Clock and date are recomputed on every tick, so they roll over without any extra
                // listener.
                mainView.timeText.setText(FileUtils.formatDate(System.currentTimeMillis(), "kk:mm"));
                mainView.dateText.setText(getDayOfWeekName() + ", " + getMonthName() + " - " + getDayOfMonthText());
            } catch (Exception ignore) {
            }

            try {
                // Position and duration are in milliseconds and are shown as seconds. Progress is
                // set as per-mille of the duration. Example: position 50000 of 200000 gives 250.
                // When the duration is 0 the integer division throws, and the catch leaves the bar
                // unchanged for that tick.
                tvCurrentTime.setText(TimeFormatter.INSTANCE.format(context, (PlaybackControl.getPosition() / 1000)));
                tvTotalTime.setText(TimeFormatter.INSTANCE.format(context, PlaybackControl.getDuration() / 1000));
                progressBar.setProgress((int) (PlaybackControl.getPosition() * 1000 / PlaybackControl.getDuration()));
            } catch (Exception ignore) {
            }

            if (handler != null) {
                handler.postDelayed(this, 1000);// Schedule this task in another 1000ms
            }
        }
    };
    /**
     * Fires on the local play broadcast. It sets the pause icon and looks up the now-current track
     * in the holder's id map. When found, it refreshes the title, artist and spinning art, then
     * lowers the arm onto the disc. The arm moves even when the lookup fails.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (btnPlayPause != null) {
                btnPlayPause.setImageResource(R.drawable.ext_ic_media_pause);
            }
            try {
                AudioData data = DataHolderNew.listMusicById.get(PlaybackControl.getCurrentId());
                if (data != null) {
                    mainView.titleText.setText(data.getDisplayName());
                    mainView.artistText.setText(data.getArtist());
                    setAlbumArt(data, false, true);
                    flView.refresh();
                }
            } catch (Exception ex) {
            }
            rotateTonearm(true);
        }
    };
    /**
     * Fires on the local pause broadcast. It sets the play icon, stops the disc animation and
     * lifts the arm back to -45 degrees.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (btnPlayPause != null) {
                btnPlayPause.setImageResource(R.drawable.ext_ic_media_play);
            }
            mainView.discView.clearAnimation();
            rotateTonearm(false);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Receivers are live only while the activity is started. State changes that happen while
        // it is stopped are not shown until the next broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(playReceiver, new IntentFilter("com.android.music.musicservicecommand.play"));
        LocalBroadcastManager.getInstance(context).registerReceiver(pauseReceiver, new IntentFilter("com.android.music.musicservicecommand.pause"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(playReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(pauseReceiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * Id of the track whose art was last requested. setAlbumArt uses it to skip repeat requests.
     */
    private long lastAudioId;

    /**
     * Loads the track's art as a circle into discView. A call is skipped when it is not from
     * onCreate, requests no animation and names the same track as the last one. The source is the
     * track's own album-art string when non-empty. Otherwise, on Android Q and newer, a 256x256
     * content-resolver thumbnail is used, falling back to the album-art URI by id when that fails.
     * Older versions go straight to that URI.
     */
    public void setAlbumArt(final AudioData audio, boolean fromCreate, final boolean animate) {
        if (audio == null) {
            return;
        }

        try {
            if (!fromCreate && lastAudioId == audio.getId() && !animate) {
                return;
            }

            lastAudioId = audio.getId();
            RequestBuilder<Drawable> request;
            if (TextUtils.isEmpty(audio.getAlbumArt())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        Bitmap bmp = context.getContentResolver().loadThumbnail(Uri.parse(audio.getUri()), new Size(256, 256), null);
                        // A null or recycled thumbnail is turned into an exception, so it takes
                        // the same album-art-URI fallback as a failed load.
                        if (bmp == null || bmp.isRecycled()) {
                            throw new RuntimeException("bitmap error");
                        } else {
                            request = Glide.with(context).load(bmp);
                        }
                    } catch (Exception exception) {
                        request = Glide.with(context).load(AlbumArtUtil.getAlbumArtUri(audio.getId()));
                    }
                } else {
                    request = Glide.with(context).load(AlbumArtUtil.getAlbumArtUri(audio.getId()));
                }
            } else {
                request = Glide.with(context).load(audio.getAlbumArt());
            }
            // Results are cached on disk but not in memory, and the disc drawable shows while
            // loading. The custom target applies the result and starts spinning only when animate
            // was requested.
            request.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)
                    .apply(RequestOptions.circleCropTransform()
                            .placeholder(R.drawable.ic_disc))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            if (mainView.discView != null) {
                                mainView.discView.setImageDrawable(resource);
                                if (animate) {
                                    mainView.discView.startSpin();
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        } catch (Exception e) {
            Logger.error("setAlbumArt", e);
        }
    }

    /**
     * Serves the two pages from views built once in onCreate rather than inflating new ones.
     * instantiateItem adds the stored view to the pager and destroyItem removes it, so each view
     * lives in the container at most once at a time.
     */
    class MainPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RelativeLayout layout;
            if (position == 0) {
                layout = mainView;
            } else {
                layout = flView;
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is its own view, so identity is the match test.
            return view == o;
        }
    }

}
