// Stands in for the maker's base library (com.huyanh.base): its remote config. There is no config
// server here: the config is read from a local JSON file, files/base_config.json in the app's data
// folder when one is there (a test or a user puts it there), otherwise res/raw/base_config.json that
// ships with the app.
package com.huyanh.base.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;

public class BaseConfig {
    private static final String TAG = "BaseConfig";
    /** Name of the config file in the app's files folder, read instead of the shipped one. */
    public static final String CONFIG_FILE_NAME = "base_config.json";

    private static volatile BaseConfig instance;

    private ThumnailConfig thumnail_config = new ThumnailConfig();
    private ArrayList<more_apps> list_popup_home_music = new ArrayList<>();
    private ArrayList<more_apps> list_more_apps = new ArrayList<>();
    private ArrayList<ig_games> list_ig_games = new ArrayList<>();
    private Update update = new Update();
    private ConfigApps config_apps = new ConfigApps();

    /** The config last read; the first call reads it, with empty lists and zeros if that fails. */
    public static BaseConfig getInstance() {
        if (instance == null) {
            synchronized (BaseConfig.class) {
                if (instance == null) {
                    BaseConfig config = read(CurrentApp.get());
                    instance = config != null ? config : new BaseConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the config again on a background thread and calls the listener there: onSuccess once the
     * new values are in place, onFailed if the file is missing or is not a config. Each call reads the
     * file, so force changes nothing here.
     */
    public void loadNewConfig(final BaseConfigListener listener, boolean force) {
        final Context context = CurrentApp.get();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BaseConfig config = read(context);
                if (config == null) {
                    if (listener != null) listener.onFailed();
                    return;
                }
                instance = config;
                if (listener != null) listener.onSuccess();
            }
        }, "BaseConfig").start();
    }

    private static BaseConfig read(Context context) {
        File file = new File(context.getFilesDir(), CONFIG_FILE_NAME);
        InputStream in = null;
        try {
            in = file.exists() ? new FileInputStream(file) : context.getResources().openRawResource(R.raw.base_config);
            BaseConfig config = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), BaseConfig.class);
            if (config == null) {
                Log.w(TAG, "empty config");
                return null;
            }
            return config;
        } catch (Exception e) {
            Log.w(TAG, "cannot read config", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public ThumnailConfig getThumnail_config() {
        return thumnail_config;
    }

    /** The apps the home screen may promote in its popup. */
    public ArrayList<more_apps> getList_popup_home_music() {
        return list_popup_home_music;
    }

    /** The apps the slide menu promotes. */
    public ArrayList<more_apps> getList_more_apps() {
        return list_more_apps;
    }

    /** The games the slide menu promotes. */
    public ArrayList<ig_games> getList_ig_games() {
        return list_ig_games;
    }

    public Update getUpdate() {
        return update;
    }

    public ConfigApps getConfig_apps() {
        return config_apps;
    }

    public static class ThumnailConfig {
        /** Least time in seconds between two popups of a promoted app on the home screen. */
        private int offset_show_popup_home_music;

        public int getOffset_show_popup_home_music() {
            return offset_show_popup_home_music;
        }
    }

    public static class Update {
        /** Least time in seconds between two update prompts. */
        private int offset_show;
        /** 0 no prompt, 1 prompt when version is above the installed versionCode, 2 forced prompt. */
        private int status;
        /** The latest versionCode, as a decimal string. */
        private String version = "0";

        public int getOffset_show() {
            return offset_show;
        }

        public int getStatus() {
            return status;
        }

        public String getVersion() {
            return version;
        }
    }

    public static class ConfigApps {
        /** 1 turns the daily local notification on. */
        private int local_push_notify;

        public int getLocal_push_notify() {
            return local_push_notify;
        }
    }

    /** A promoted app. */
    public static class more_apps implements Serializable {
        private String icon;
        private String title;
        private String packagename;

        public String getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getPackagename() {
            return packagename;
        }
    }

    /** A promoted game. */
    public static class ig_games implements Serializable {
        private String icon;
        private String title;
        private String packagename;

        public String getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getPackagename() {
            return packagename;
        }
    }
}
