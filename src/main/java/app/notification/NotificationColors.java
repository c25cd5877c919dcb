/*
 * Static int copies of R.drawable ids: three button backgrounds, one per button style, and four
 * variant icons. The variant icons point at the same drawables as the kind icons in ButtonColors.
 */
package app.notification;

/**
 * Button backgrounds and NotificationVariant icons: drawable resource ids.
 */
public final class NotificationColors {

    /**
     * BaseButtonTest expects this drawable behind the primary button of the horizontal modal.
     */
    public static final int primaryBackground = R.drawable.button_background_primary;

    public static final int secondaryBackground = R.drawable.button_background_secondary;

    public static final int tertiaryBackground = R.drawable.button_background_tertiary;

    public static final int confirmVariant = R.drawable.notification_icon_confirm;

    public static final int neutralVariant = R.drawable.notification_icon_neutral;

    public static final int notifyVariant = R.drawable.notification_icon_notify;

    public static final int alertVariant = R.drawable.notification_icon_alert;
}
