package screen;

/**
 * Screen width in pixels, the same value as AppHelper.screenWidth; set by AppHelper.init.
 */
public class ScreenSize {
    public static int width;
}
