package application;

import android.app.Application;

/**
 * The application as the views and the home screen see it.
 */
public abstract class AppContext extends Application {
    /** Schedules the daily local reminder. */
    public abstract void setUpLocalNotification();
}
