/*
 * Gives each notification kind an explicit index, an id from ButtonColors stored as iconRes, and
 * an id from Dimens stored as labelRes. The explicit indexes 0 to 3 equal the declaration order,
 * so reordering the constants would make index and ordinal disagree.
 */
package app.notification.model;

import app.notification.ButtonColors;
import app.notification.Dimens;

public enum NotificationKind {
    Confirm(0, ButtonColors.confirmKind, Dimens.confirmLabel),
    Neutral(1, ButtonColors.neutralKind, Dimens.neutralKindLabel),
    Notify(2, ButtonColors.notifyKind, Dimens.notifyLabel),
    Alert(3, ButtonColors.alertKind, Dimens.alertLabel);

    public final int index;
    public final int iconRes;
    public final int labelRes;

    NotificationKind(int index, int iconRes, int labelRes) {
        this.index = index;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
    }

    public final int getIndex() {
        return index;
    }

    public final int getIconRes() {
        return iconRes;
    }

    public final int getLabelRes() {
        return labelRes;
    }
}
