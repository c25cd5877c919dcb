/*
 * Static int copies of R.layout ids. The vertical layouts stack the modal's buttons and the
 * destructive ones colour the title, as NotificationModalDialogTest checks for each layout.
 */
package app.notification;

/**
 * The four modal layouts: layout resource ids.
 */
public final class NotificationLayoutRes {

    public static final int horizontalModal = R.layout.notification_modal_horizontal;

    public static final int verticalModal = R.layout.notification_modal_vertical;

    public static final int horizontalDestructiveModal = R.layout.notification_modal_horizontal_destructive;

    public static final int verticalDestructiveModal = R.layout.notification_modal_vertical_destructive;
}
