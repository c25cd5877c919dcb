/*
 * Callback a modal dialog runs when one of its buttons is clicked, before dismissing.
 */
package app.notification.model;

public interface ModalAction {
    void onAction();
}
