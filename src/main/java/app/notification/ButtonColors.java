/*
 * Static int copies of R ids, read in place of R itself. The four kind icons name the same
 * drawables as the variant icons in NotificationColors, so a kind and a variant of one name show
 * one icon.
 */
package app.notification;

/**
 * Button text colours, NotificationKind icons and the chevron: resource ids.
 */
public final class ButtonColors {

    public static final int primaryText = R.color.button_text_primary;

    public static final int secondaryText = R.color.button_text_secondary;

    public static final int tertiaryText = R.color.button_text_tertiary;

    public static final int confirmKind = R.drawable.notification_icon_confirm;

    public static final int neutralKind = R.drawable.notification_icon_neutral;

    public static final int notifyKind = R.drawable.notification_icon_notify;

    public static final int alertKind = R.drawable.notification_icon_alert;

    public static final int chevronIcon = R.drawable.button_chevron;
}
