// Stands in for the maker's base library (com.huyanh.base): the app's two typefaces, loaded from the
// font files shipped in assets/fonts.
package com.huyanh.base.model;

import android.graphics.Typeface;

public class BaseTypeface {
    private static final String REGULAR_FONT = "fonts/regular.ttf";
    private static final String MEDIUM_FONT = "fonts/medium.ttf";

    private static BaseTypeface instance;

    private Typeface regular;
    private Typeface medium;

    public static synchronized BaseTypeface getInstance() {
        if (instance == null) {
            instance = new BaseTypeface();
        }
        return instance;
    }

    public synchronized Typeface getRegular() {
        if (regular == null) {
            regular = Typeface.createFromAsset(CurrentApp.get().getAssets(), REGULAR_FONT);
        }
        return regular;
    }

    public synchronized Typeface getMedium() {
        if (medium == null) {
            medium = Typeface.createFromAsset(CurrentApp.get().getAssets(), MEDIUM_FONT);
        }
        return medium;
    }
}
