// Stands in for the maker's base library (com.huyanh.base): its settings, i.e. the purchases (unpaid
// unless setPurChase recorded one) and the times of the last cross-promotion popup and update prompt,
// kept in SharedPreferences.
package com.huyanh.base.model;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String PREFS_NAME = "base_settings";
    private static final String KEY_PURCHASE = "purchase_";
    private static final String KEY_TIME_LAST_POPUP_SPLASH = "time_last_popup_splash";
    private static final String KEY_TIME_SHOW_UPDATE = "time_show_update";

    private static Settings instance;

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return CurrentApp.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Whether the product with this id was bought; nothing is bought until setPurChase says so. */
    public boolean isPurChase(String sku) {
        return prefs().getBoolean(KEY_PURCHASE + sku, false);
    }

    public void setPurChase(String sku, boolean purchased) {
        prefs().edit().putBoolean(KEY_PURCHASE + sku, purchased).apply();
    }

    /** Time in ms when the cross-promotion popup was last shown, 0 if never. */
    public long timeLastPopupSplash() {
        return prefs().getLong(KEY_TIME_LAST_POPUP_SPLASH, 0L);
    }

    public void timeLastPopupSplash(long time) {
        prefs().edit().putLong(KEY_TIME_LAST_POPUP_SPLASH, time).apply();
    }

    /** Time in ms when the update prompt was last shown, 0 if never. */
    public long getTimeShowUpdate() {
        return prefs().getLong(KEY_TIME_SHOW_UPDATE, 0L);
    }

    public void setTimeShowUpdate(long time) {
        prefs().edit().putLong(KEY_TIME_SHOW_UPDATE, time).apply();
    }
}
