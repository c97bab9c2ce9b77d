/*
 * Launches the app under Robolectric on a 411x891 dp xxhdpi screen and reports what the home
 * screen shows. AppStart.device must run before AppStart.launch. The visible texts are then read
 * from the activity's decor view, and that same view is drawn into a bitmap and written as a PNG.
 * AppStart.stopServices is called last.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixvodex.media.activity.MainActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the app on the sample media, or on the folder given as
 * -Dmedia=DIR, prints what the home screen shows and saves a screenshot to target/start.png.
 * Not part of the test run (pom.xml excludes it); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("media");
        // An unset property and an empty -Dmedia= are treated alike: both pass null rather than a
        // File with an empty path.
        AppStart.device(folder == null || folder.isEmpty() ? null : new File(folder));
        MainActivityNew main = AppStart.launch();
        View root = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + " shows:");
        for (String text : AppStart.texts(root)) {
            System.out.println("  " + text);
        }
        // The bitmap takes the decor view's laid-out size, about 1233x2673 px at xxhdpi (3x). A
        // view with width or height 0 would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
        // Only reached when nothing above threw; an exception skips this call.
        AppStart.stopServices();
    }
}
