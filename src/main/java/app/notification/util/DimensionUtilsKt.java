package app.notification.util;

import android.content.Context;

import j.a0.d.i_2;

public final class DimensionUtilsKt {

    /**
     * The cast truncates toward zero, so 12.7 px becomes 12.
     */
    public static final int getDimensionAsInt(Context context, int dimenRes) {
        i_2.f(context, "$this$getDimensionAsInt");
        return (int) context.getResources().getDimension(dimenRes);
    }
}
