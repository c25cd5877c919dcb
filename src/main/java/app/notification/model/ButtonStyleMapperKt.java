/*
 * Turns an int into a ButtonStyle by fixed numbers, independent of enum ordinals.
 */
package app.notification.model;

public final class ButtonStyleMapperKt {

    static public ButtonStyle fromValue(int value) {
        switch (value) {
            case 0:
                return ButtonStyle.PRIMARY;
            case 1:
                return ButtonStyle.SECONDARY;
            case 2:
                return ButtonStyle.TERTIARY;
            // Any other value, including negatives, falls back to PRIMARY, so 7 yields PRIMARY.
            default:
                return ButtonStyle.PRIMARY;
        }
    }
}
