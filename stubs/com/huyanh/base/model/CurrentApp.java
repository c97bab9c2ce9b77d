// Part of the stand-in for the maker's base library (com.huyanh.base): the library's singletons take
// no Context, so this finds the running Application for them.
package com.huyanh.base.model;

import android.content.Context;

final class CurrentApp {
    private CurrentApp() {
    }

    /** The running Application, as the framework's ActivityThread knows it. */
    static Context get() {
        Object app = null;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("The running Application cannot be reached", e);
        }
        if (app == null) {
            throw new IllegalStateException("No Application is running yet");
        }
        return (Context) app;
    }
}
