/*
 * Carries one action string, fixed at construction, from the poster to its subscribers.
 */
package common;

/**
 * The EventBus message the screens post to each other; the action names what happened.
 */
public class ActionEvent {
    private String action;

    public ActionEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
