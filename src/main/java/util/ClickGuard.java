package util;

/**
 * The same 600 ms tap debounce as AlbumArtUtil.isClickAllowed, sharing its timestamp.
 */
public class ClickGuard {

    public static boolean isAvailable() {
        return AlbumArtUtil.isClickAllowed();
    }
}
