/*
 * Static int copies of R ids: seven label strings and four theme attributes, with no dimension
 * values of its own. The neutral kind label and the neutral variant label name one and the same
 * string.
 */
package app.notification;

/**
 * Label string ids, and the theme attributes that set the button's text size, width and heights.
 */
public final class Dimens {

    public static final int confirmLabel = R.string.notification_label_confirm;

    public static final int neutralKindLabel = R.string.notification_label_neutral;

    public static final int neutralVariantLabel = R.string.notification_label_neutral;

    public static final int notifyLabel = R.string.notification_label_notify;

    public static final int alertLabel = R.string.notification_label_alert;

    public static final int promoLabel = R.string.notification_label_promo;

    public static final int specialLabel = R.string.notification_label_special;

    /**
     * These are attribute ids, not values, so they must be resolved against a theme;
     * ResourceUtilsKtTest resolves gigaHeight this way to 48 dp.
     */
    public static final int textSize = R.attr.textSize;

    public static final int maxWidth = R.attr.maxWidth;

    public static final int gigaHeight = R.attr.gigaHeight;

    public static final int kiloHeight = R.attr.kiloHeight;
}
