/*
 * One-method callback for a click on a player control.
 */
package callback;

public interface ControlPlayerListener {
    void onClicked();
}
