/*
 * Chooses which of four modal layout resources the dialog inflates.
 */
package app.notification.model;

public enum ModalLayout {
    HORIZONTAL,
    VERTICAL,
    HORIZONTAL_DESTRUCTIVE,
    VERTICAL_DESTRUCTIVE
}
