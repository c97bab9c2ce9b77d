/*
 * Callbacks for the entries of a slide-out menu, one method per entry.
 */
package app.theme;

public interface SlideMenuListener {
    void onVideo();

    void onVideoConverter();

    void onAudioConverted();

    void onArtist();

    void onFolder();

    void onTheme();

    void onWidget();

    void onDriveMode();

    void onUpgrade();
}
