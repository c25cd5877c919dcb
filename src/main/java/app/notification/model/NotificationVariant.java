/*
 * Gives each notification variant an explicit index from 0 to 5 in declaration order, an id from
 * NotificationColors stored as iconRes, and an id from Dimens stored as labelRes.
 */
package app.notification.model;

import app.notification.Dimens;
import app.notification.NotificationColors;

public enum NotificationVariant {
    Confirm(0, NotificationColors.confirmVariant, Dimens.confirmLabel),
    Neutral(1, NotificationColors.neutralVariant, Dimens.neutralVariantLabel),
    Notify(2, NotificationColors.notifyVariant, Dimens.notifyLabel),
    Alert(3, NotificationColors.alertVariant, Dimens.alertLabel),
    /**
     * Promo and Special reuse Confirm's colour id, so iconRes alone cannot tell these three
     * variants apart; their index can.
     */
    Promo(4, NotificationColors.confirmVariant, Dimens.promoLabel),
    Special(5, NotificationColors.confirmVariant, Dimens.specialLabel);

    public final int index;
    public final int iconRes;
    public final int labelRes;

    NotificationVariant(int index, int iconRes, int labelRes) {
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
