/*
 * Pairs each button style with a background resource id from NotificationColors and a text
 * resource id from ButtonColors, exposed both as public final fields and through getters returning
 * the same values.
 */
package app.notification.model;

import app.notification.ButtonColors;
import app.notification.NotificationColors;

public enum ButtonStyle {
    PRIMARY(NotificationColors.primaryBackground, ButtonColors.primaryText),
    SECONDARY(NotificationColors.secondaryBackground, ButtonColors.secondaryText),
    TERTIARY(NotificationColors.tertiaryBackground, ButtonColors.tertiaryText);

    public final int backgroundRes;
    public final int textRes;

    ButtonStyle(int backgroundRes, int textRes) {
        this.backgroundRes = backgroundRes;
        this.textRes = textRes;
    }

    public final int getTextRes() {
        return textRes;
    }

    public final int getBackgroundRes() {
        return backgroundRes;
    }
}
