/*
 * Static int copies of R.dimen ids, read in place of R; the giga and kilo paddings pair with the
 * two button sizes.
 */
package app.notification;

/**
 * Button paddings and widths: dimension resource ids.
 */
public final class ButtonDimens {

    public static final int gigaPadding = R.dimen.button_giga_padding;

    public static final int kiloPadding = R.dimen.button_kilo_padding;

    public static final int minWidth = R.dimen.button_min_width;

    public static final int iconPadding = R.dimen.button_icon_padding;
}
