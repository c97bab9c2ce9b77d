/*
 * Hosts the home screen: a splash overlay, a left drawer with the slide menu, and a frame that
 * receives HomeFragment. onCreate asks for storage and audio permissions. Once they are granted,
 * either at once or in onRequestPermissionsResult, DataHolderNew.load runs. Its callback notifies
 * loadTasks and then shows the fragment and restores the last played track. onPostCreate fetches
 * remote config for the update dialog and local notifications, and shows either the first-run
 * policy screen or the more-apps popup. wasServicePlaying is set in onPrepareNavigation and read
 * in onEventReceived, so playback can resume when an Intent event is launched.
 */
package com.ixvodex.media.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import app.home.HomeFragment;
import app.theme.SlideMenuListener;


import com.huyanh.base.activity.MoreAppActivity;
import com.huyanh.base.model.BaseConfig;
import com.huyanh.base.model.BaseConfigListener;
import com.huyanh.base.model.Settings;
import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.ixvodex.media.purchase.InAppBillingActivity;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.ixvodex.media.view.SlideMenu;
import com.ixvodex.media.view.TutorialView;

import util.Logger;

import base.BaseHomeActivity;

import java.util.ArrayList;
import java.util.Random;

import listener.PlayerListener;

import settings.BackgroundSettings;
import helper.RateHelper;
import app.theme.VideoPage;

import playback.PlaybackControl;

import data.AppSettings;

public class MainActivityNew extends BaseHomeActivity
{
    private App app;
    private DrawerLayout drawerLayout;
    private SlideMenu slideMenu;
    private ProgressBar progressBar;
    private FrameLayout frameHolder;
    /**
     * Each listener gets onLoaded once, in list order, when the data load finishes. Listeners
     * added after that point are not called by this class.
     */
    public ArrayList<PlayerListener> loadTasks = new ArrayList<>();
    /**
     * Increased each time the main fragment replacement is queued; it counts attempts, since the
     * commit below can still fail.
     */
    public int transactionCount = 0;
    public HomeFragment mainFragment = new HomeFragment();
    private RelativeLayout splashLayout;
    private TextView startButton;
    private TextView policyText;
    private TextView policyLinkText;
    private TutorialView tutorialView;
    private TextViewExt loadingText;
    private ProgressBar loadingProgress;
    /**
     * Playback state captured in onPrepareNavigation; it is consumed and reset to false when an
     * Intent event arrives.
     */
    private boolean wasServicePlaying = false;

    /**
     * Does nothing when the handler is null. Otherwise the work runs 200 ms later on the handler,
     * and is reached only from the data-load callbacks, so DataHolderNew is already filled.
     */
    private void showMainFragment()
    {
        if(this.handler != null)
        {
            this.handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.mainFrameHolder, mainFragment);
                    ++transactionCount;
                    transaction.addToBackStack(null);
                    // commit throws once the activity's state has been saved. The fallback
                    // commitAllowingStateLoss still shows the fragment; if that fails too, the
                    // fragment is not shown, but the track restore and widget update below still
                    // run.
                    try
                    {
                        transaction.commit();
                    }
                    catch(Exception e)
                    {
                        try
                        {
                            transaction.commitAllowingStateLoss();
                        }
                        catch(Exception ee){}
                    }
                    try
                    {
                        // lastAudioId of -1 means no saved track. An id that is not in the loaded
                        // list gives null, so currentAudio can be null afterwards. Any parse error
                        // is logged and the method continues.
                        AppSettings settings = AppSettings.parse(app.database.getSavedSettings());
                        long musicId = settings.lastAudioId;
                        if (musicId != -1)
                            app.currentAudio = DataHolderNew.listMusicById.get(musicId);
                    }
                    catch(Exception e)
                    {
                        Logger.error("initServiceConnected mainActivity " + e.getMessage());
                    }
                    // Widgets and the fragment are refreshed after currentAudio is set, so they
                    // show the restored track.
                    app.updateWidgets();
                    if(mainFragment != null)
                        mainFragment.updateUi();
                }
            }, 200);
        }
    }

    /**
     * Hides the splash at once, then after 2 s runs a chain of checks in which the first one that
     * matches stops the popup.
     */
    private void showMoreAppsPopup()
    {
        // MORE APPS POPUP
        if(splashLayout != null)
            splashLayout.setVisibility(View.GONE);
        if(mainFragment != null && handler != null)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if(mainFragment != null)
                        {
                            // When the fragment shows its tutorial, the popup is skipped for this
                            // call.
                            if (mainFragment.showTutorial())
                                return;
                        }
                        if(Settings.getInstance().isPurChase("upgrade_premium"))
                        {
                            Logger.debug("da purchase. khong hien popup splash");
                            return;
                        }
                        // The config offset is in seconds and is multiplied by 1000 to compare
                        // with milliseconds. For example, an offset of 600 gives 600000 ms; if the
                        // last popup was 300000 ms ago, nothing is shown.
                        if(System.currentTimeMillis() - Settings.getInstance().timeLastPopupSplash() < BaseConfig.getInstance().getThumnail_config().getOffset_show_popup_home_music() * 1000)
                        {
                            Logger.debug("chua du thoi gian offset, khong hien popup splash");
                            return;
                        }
                        BaseConfig.more_apps more_apps = null;
                        // The size check matters because Random.nextInt(0) throws. For a list of 3
                        // entries, the index is 0, 1 or 2.
                        if(BaseConfig.getInstance().getList_popup_home_music().size() > 0)
                        {
                            Random random = new Random();
                            int randomIndex = random.nextInt(BaseConfig.getInstance().getList_popup_home_music().size());
                            more_apps = BaseConfig.getInstance().getList_popup_home_music().get(randomIndex);
                        }
                        if(more_apps != null)
                        {
                            Intent i_splash = new Intent(context, MoreAppActivity.class);
                            i_splash.putExtra("more_app", more_apps);
                            startActivity(i_splash);
                            // The timestamp is saved only when a popup actually starts, so skipped
                            // attempts do not restart the offset.
                            Settings.getInstance().timeLastPopupSplash(System.currentTimeMillis());
                        }
                        else Logger.debug("không còn more_apps item, không hiện popup splash");
                    }
                    catch(Exception e){}
                }
            },2000);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // application is supplied by the base class; this field must be set before the data-load
        // callbacks and showMainFragment read app.database.
        app = application;
        setContentView(R.layout.activity_main);

        tutorialView = (TutorialView)findViewById(R.id.activity_main2_tutorial);
        loadingText = (TextViewExt)findViewById(R.id.activity_splash_tvLoading);
        loadingProgress = (ProgressBar)findViewById(R.id.activity_splash_pb_loading);
        loadingText.setText(getString(R.string.app_name) + " " + getString(R.string.splash_loading));
        splashLayout = (RelativeLayout)findViewById(R.id.activity_main2_splash);
        startButton = (TextView)findViewById(R.id.activity_splash_tvStart);
        policyText = (TextView)findViewById(R.id.tvPolicy);
        startButton.setBackgroundResource(R.drawable.activity_splash_bg_bt_start_v3);
        policyLinkText = (TextView)findViewById(R.id.tvPolicyLink);

        progressBar = (ProgressBar)findViewById(R.id.activity_main2_pb);

        frameHolder = (FrameLayout)findViewById(R.id.mainFrameHolder);
        drawerLayout = (DrawerLayout)findViewById(R.id.activity_main2_drawer_layout);
        slideMenu = (SlideMenu)findViewById(R.id.activity_main2_rlMenu);

        // If any one of the four permissions is missing, all four are requested with request code
        // 1. The data load then waits for onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, 1);
        else
            DataHolderNew.load(this, app.database, new DataHolderNewListener()
            {
                @Override
                public void onLoaded()
                {
                    // Views are touched only inside runOnUiThread, because the load callback is
                    // not assumed to arrive on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            progressBar.setVisibility(View.GONE);
                            frameHolder.setVisibility(View.VISIBLE);

                            for (final PlayerListener task : loadTasks)
                                task.onLoaded();

                            showMainFragment();
                        }
                    });
                }
            });

        // Each time the drawer opens, the menu refreshes its upgrade entry and may show its own
        // tutorial.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener(){
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                if(slideMenu != null)
                {
                    slideMenu.updateUpgradeVisibility();
                    slideMenu.showTutorial();
                }
            }
        });

        // Artist, theme, folder, upgrade and drive-mode close the drawer before starting their
        // screen. Video, audio-converted, video-converter and widget leave it open.
        slideMenu.setSlideMenuListener(new SlideMenuListener()
        {
            @Override
            public void onVideo()
            {
                Intent i = new Intent(context, ListVideoActivity.class);
                startActivity(i);
            }

            @Override
            public void onAudioConverted()
            {
                Intent i = new Intent(context, AudioConverted.class);
                startActivity(i);
            }

            @Override
            public void onArtist()
            {
                drawerLayout.closeDrawer(Gravity.LEFT);
                Intent intent = new Intent(context, ArtistActivity.class);
                MainActivityNew.this.startActivity(intent);
            }

            @Override
            public void onVideoConverter()
            {
                Intent openVideos = new Intent(context, SelectVideoConvert.class);
                startActivity(openVideos);
            }

            @Override
            public void onWidget()
            {
                Intent intent = new Intent(context, HelpWidget.class);
                MainActivityNew.this.startActivity(intent);
            }

            @Override
            public void onTheme()
            {
                drawerLayout.closeDrawer(Gravity.LEFT);
                Intent settings = new Intent(context, ThemeSettingsActivity.class);
                settings.putExtra("showBack", true);
                MainActivityNew.this.startActivity(settings);
            }

            @Override
            public void onFolder()
            {
                drawerLayout.closeDrawer(Gravity.LEFT);
                Intent i = new Intent(context, FolderActivity.class);
                startActivity(i);
            }

            @Override
            public void onUpgrade()
            {
                drawerLayout.closeDrawer(Gravity.LEFT);
                Intent i = new Intent(context, InAppBillingActivity.class);
                startActivity(i);
            }

            @Override
            public void onDriveMode()
            {
                drawerLayout.closeDrawer(Gravity.LEFT);
                Intent i = new Intent(context, DriveModeActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The UI part of onSuccess checks isDestroyed first, because the screen may have closed
        // while the config was loading.
        BaseConfig.getInstance().loadNewConfig(new BaseConfigListener()
        {
            @Override
            public void onSuccess()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(isDestroyed()) return;
                        slideMenu.onRelease();
                        // Stays "0" if the package lookup fails, so any configured version above 0
                        // then counts as newer.
                        String installedVersionCode = "0";
                        try
                        {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            installedVersionCode = pInfo.versionCode + "";
                        }
                        catch(PackageManager.NameNotFoundException e){}

                        // Offset is in seconds, as above. Status 1 shows the dialog only when the
                        // installed version is lower, e.g. installed 12 and config "13". Status 2
                        // shows it without comparing versions. Both save the time shown.
                        if(System.currentTimeMillis() - Settings.getInstance().getTimeShowUpdate() > BaseConfig.getInstance().getUpdate().getOffset_show() * 1000)
                        {
                            if(BaseConfig.getInstance().getUpdate().getStatus() == 1)
                            {
                                if(Integer.parseInt(installedVersionCode) < Integer.parseInt(BaseConfig.getInstance().getUpdate().getVersion()))
                                {
                                    AlertDialog dialog = createUpdateDialog(true);
                                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                    dialog.show();
                                    Settings.getInstance().setTimeShowUpdate(System.currentTimeMillis());
                                }
                                else Logger.debug("version manifest lon hơn. khong update app");
                            }
                            else if(BaseConfig.getInstance().getUpdate().getStatus() == 2)
                            {
                                AlertDialog dialog = createUpdateDialog(false);
                                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                dialog.show();
                                Settings.getInstance().setTimeShowUpdate(System.currentTimeMillis());
                            }
                        }
                        else
                            Logger.debug("offset time show update app");
                    }
                });

                // This check runs on the callback's own thread, outside the runOnUiThread block.
                if(BaseConfig.getInstance().getConfig_apps().getLocal_push_notify() == 1)
                    application.setUpLocalNotification();
                else Logger.info("không set up local notification");
            }

            @Override
            public void onFailed()
            {}
        }, false);

        // On the first policy display, the loading indicator is swapped for the Start button and
        // the policy text. The more-apps popup is then deferred until the theme picker returns.
        if(BackgroundSettings.getInstance().isFirstShowPolicy())
        {
            loadingText.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            policyText.setVisibility(View.VISIBLE);
            policyLinkText.setVisibility(View.VISIBLE);

            // The URL span covers the whole string; LinkMovementMethod is needed for a tap on the
            // span to open it.
            SpannableString links = new SpannableString(getString(R.string.policyLink));
            links.setSpan(new URLSpan("http://policy.example/android/apps/policy/apps.php?id=4"), 0, links.length(), 0);
            policyLinkText.setMovementMethod(LinkMovementMethod.getInstance());
            policyLinkText.setText(links);

            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, ThemeColorActivity.class);
                    // Request code 123 is matched in onActivityResult. The splash is hidden 1 s
                    // later, behind the opened screen.
                    startActivityForResult(intent, 123);

                    if(splashLayout != null)
                        splashLayout.postDelayed(new Runnable()
                        {@Override
                        public void run()
                        {
                        if(splashLayout != null) splashLayout.setVisibility(View.GONE);
                        }}, 1000);
                }
            });
        }
        else
        {
            showMoreAppsPopup();
        }
    }

    /**
     * For request 123 the more-apps popup is attempted whatever the result. The background,
     * tutorial and theme are refreshed only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 123)
        {
            showMoreAppsPopup();
            if(resultCode == RESULT_OK)
            {
                if(slideMenu != null)
                {
                    slideMenu.refreshBackground();
                }
                onTutorialDismissed();
                if(mainFragment != null)
                    mainFragment.refreshTheme();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1, the code used in onCreate, is handled here.
        if(requestCode != 1) return;
        // Only the first result is checked, which is READ_EXTERNAL_STORAGE in the requested array;
        // the other three results are not examined.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Same load path as onCreate: hide the progress bar, notify loadTasks, then show the
            // main fragment.
            DataHolderNew.load(this, app.database, new DataHolderNewListener()
            {
                @Override
                public void onLoaded()
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            progressBar.setVisibility(View.GONE);
                            frameHolder.setVisibility(View.VISIBLE);

                            for (final PlayerListener task : loadTasks)
                                task.onLoaded();

                            showMainFragment();
                        }
                    });
                }
            });
        }
        else
        {
            // On denial the activity closes, so the app never runs without the data load.
            Toast.makeText(context, getString(R.string.permision_request), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onFragmentResumed()
    {
        super.onFragmentResumed();
        if(mainFragment != null)
            mainFragment.refreshLists();
    }

    /**
     * All work is posted to the handler; without a handler the event is dropped.
     */
    @Override
    public void onEventReceived(final Object event)
    {
        super.onEventReceived(event);
        if(this.handler != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A "splash" event hides the overlay and shows the fragment tutorial 2 s
                    // later.
                    if(event instanceof String && event.equals("splash") && splashLayout != null)
                    {
                        splashLayout.setVisibility(View.GONE);
                        if(mainFragment != null && handler != null)
                        {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(mainFragment != null)
                                        mainFragment.showTutorial();
                                }
                            },2000);
                        }
                    }
                    // Before an Intent event is started, playback resumes if it was playing when
                    // navigation was prepared. The flag is then cleared, so the next Intent event
                    // does not resume playback again.
                    if(event instanceof Intent)
                    {
                        try
                        {
                            if(wasServicePlaying)
                                PlaybackControl.play(MainActivityNew.this);
                        }
                        catch(Exception e){}
                        wasServicePlaying = false;
                        startActivity((Intent) event);
                    }
                }});
        }}

    /**
     * Records whether playback is running, but only while the service instance exists. An
     * exception leaves the previous value in place.
     */
    @Override
    public boolean onPrepareNavigation(Object data)
    {
        try
        {
            if(MediaPlaybackService.instance != null)
                wasServicePlaying = PlaybackControl.isPlaying();
            else
                wasServicePlaying = false;
        }
        catch(Exception e){}
        return super.onPrepareNavigation(data);
    }

    @Override
    public TutorialView getTutorialView()
    {
        return tutorialView;
    }

    @Override
    public void onTutorialDismissed()
    {
        super.onTutorialDismissed();
        if(tutorialView != null)
            tutorialView.refresh();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // The rate prompt is considered only after the splash has been hidden. A null
            // splashLayout throws here and the prompt is skipped.
            if (splashLayout.getVisibility() == View.GONE)
                RateHelper.showIfNeeded(context);
        }
        catch(Exception e){}
    }

    /**
     * Sets keep-screen-on on the frame holder; the flag takes effect only while that view is
     * visible in the window.
     */
    public void setScreenOn(boolean enabled)
    {
        if (frameHolder == null) return;
        frameHolder.setKeepScreenOn(enabled);
    }

    /**
     * Opens or closes only the left drawer, based on its current state.
     */
    public void toggleDrawer()
    {
        if (drawerLayout == null) return;

        if (drawerLayout.isDrawerOpen(Gravity.LEFT))
            drawerLayout.closeDrawer(Gravity.LEFT);
        else
            drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onBackPressed()
    {
        // VideoPage gets the first chance to handle back. The activity finishes only when
        // goToFirstTab returns false or there is no fragment. super.onBackPressed is never called.
        if(VideoPage.handleBackPressed()) return;
        if(mainFragment == null || !mainFragment.goToFirstTab())
        {
            finish();
        }
    }
}
