/*
 * Callback interface with a single method, run when the library load finishes.
 */
package listener;

/**
 * Told each time the media library finishes loading.
 */
public interface PlayerListener {
    void onLoaded();
}
