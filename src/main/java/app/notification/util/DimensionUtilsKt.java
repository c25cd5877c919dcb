/*
 * Reads a dimension resource in pixels and truncates it toward zero, so 10.7 px becomes 10.
 */
package app.notification.util;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class DimensionUtilsKt {

    public static final int getDimensionAsInt(Context context, int dimenRes) {
        Intrinsics.checkParameterIsNotNull(context, "$this$getDimensionAsInt");
        return (int) context.getResources().getDimension(dimenRes);
    }
}
