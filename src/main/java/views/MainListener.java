/*
 * Called by MainLayout when its next arrow is tapped and a listener is set.
 */
package views;

public interface MainListener {
    void onMainAction();
}
