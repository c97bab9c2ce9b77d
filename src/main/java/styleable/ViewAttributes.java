package styleable;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

/**
 * Attribute sets of the app's custom views, from res/values/attrs.xml.
 */
public class ViewAttributes {
    /**
     * HomeBottomBarCenter's attributes; index 0 is the progress colour.
     */
    public static final int[] HOME_BOTTOM_BAR_CENTER = R.styleable.HomeBottomBarCenter;
}
