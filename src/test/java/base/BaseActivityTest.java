/*
 * Checks that a BaseActivity subclass gets EventBus action events only while it is started. A
 * minimal subclass counts how often its theme and data refresh hooks run as events are posted
 * before and after a pause and stop.
 */
package base;

import static org.junit.Assert.assertEquals;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import common.ActionEvent;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    public static class Screen extends BaseActivity {
        int themeRefreshes;
        int dataRefreshes;

        @Override
        public void refreshAll() {
            super.refreshAll();
            themeRefreshes++;
        }

        @Override
        public void onDataRefresh() {
            dataRefreshes++;
        }
    }

    @Test
    public void eventsReachTheScreenOnlyWhileItIsStarted() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();

        EventBus.getDefault().post(new ActionEvent("action_change_theme"));
        EventBus.getDefault().post(new ActionEvent("action_gen_new_data"));
        // After stop, the second theme event must be ignored, which is why themeRefreshes is
        // expected to stay at 1 rather than 2.
        controller.pause().stop();
        EventBus.getDefault().post(new ActionEvent("action_change_theme"));

        assertEquals(1, screen.themeRefreshes);
        assertEquals(1, screen.dataRefreshes);
        controller.destroy();
    }
}
