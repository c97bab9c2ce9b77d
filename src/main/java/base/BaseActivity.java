/*
 * Subclasses override the hook methods, and the base class calls them. The theme colour is applied
 * in onPostCreate, after the subclass's onCreate has set its content, and again each time an
 * "action_change_theme" ActionEvent arrives. EventBus registration spans onStart to onStop, so a
 * screen that is stopped receives no events.
 */
package base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvodex.media.app.App;
import com.ixvodex.media.view.IVFilterColor;
import com.ixvodex.media.view.TutorialView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import common.ActionEvent;

/**
 * Base of the app's screens. It gives them the activity, the App and a main-thread handler,
 * paints the screen's action bar and filter views in the theme colour, and passes EventBus
 * events to onMessageEvent while the screen is started.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * context and activity both refer to this activity, so anonymous listeners can pass it without
     * writing the outer class name.
     */
    protected BaseActivity context = this;
    protected BaseActivity activity = this;
    protected App application;
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only while the application class is App; otherwise it throws
        // ClassCastException.
        application = (App) getApplication();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Running here rather than in onCreate means the subclass's views already exist when
        // getActionBarView and getFilterViews look them up.
        applyTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop means no event is delivered once stopping has begun.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The screen's action bar, painted in the theme colour; null when it has none.
     */
    public View getActionBarView() {
        return null;
    }

    /**
     * Icons tinted with the theme colour.
     */
    public ArrayList<IVFilterColor> getFilterViews() {
        return new ArrayList<>();
    }

    /**
     * The screen's tutorial overlay, if it has one.
     */
    public TutorialView getTutorialView() {
        return null;
    }

    /**
     * Applies the theme colour again to the action bar and the filter views.
     */
    public void refreshAll() {
        applyTheme();
    }

    private void applyTheme() {
        // The colour is read again on every call, so a theme change is picked up without any
        // cached value.
        int color = App.getInstance().getThemeColor();
        View actionBar = getActionBarView();
        if (actionBar != null) {
            actionBar.setBackgroundColor(color);
        }
        for (IVFilterColor view : getFilterViews()) {
            // Null entries are skipped, so a subclass may list views that its layout does not
            // contain.
            if (view != null) {
                view.setColorFilter(color);
            }
        }
    }

    /**
     * Called when the media library has been loaded again.
     */
    public void onDataRefresh() {
    }

    /**
     * Delivered on the main thread, so handlers may touch views directly; actions other than these
     * two are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        if ("action_change_theme".equals(event.getAction())) {
            refreshAll();
        } else if ("action_gen_new_data".equals(event.getAction())) {
            onDataRefresh();
        }
    }
}
