/*
 * A single callback that hands over a url string when an artwork tap is handled.
 */
package app.adapter;

public interface ArtworkClickListener {
    void onArtworkClick(String url);
}
