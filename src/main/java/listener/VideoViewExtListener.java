/*
 * Callback interface for video view events, each with an empty default body.
 */
package listener;

/**
 * Events of the video views; a screen overrides only those it needs.
 */
public interface VideoViewExtListener {
    default void onPlay() {
    }

    default void onPause() {
    }

    default void onPrepared() {
    }

    default void onBack() {
    }

    default void onFullScreen() {
    }

    default void onMinimize() {
    }

    default void onReady() {
    }
}
