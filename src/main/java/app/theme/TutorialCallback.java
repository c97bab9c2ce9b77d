/*
 * One-method callback that reports a tutorial has reached its end.
 */
package app.theme;

public interface TutorialCallback {
    void onDone();
}
