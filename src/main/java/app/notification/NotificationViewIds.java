package app.notification;

/**
 * The views that NotificationModalDialog looks up in each modal layout: view ids.
 */
public final class NotificationViewIds {

    public static final int modalImage = R.id.notification_modal_image;

    public static final int modalTitle = R.id.notification_modal_title;

    public static final int modalDescription = R.id.notification_modal_description;

    public static final int positiveButton = R.id.notification_modal_positive_button;

    public static final int negativeButton = R.id.notification_modal_negative_button;
}
