/*
 * Reads a single attribute as it resolves under a given theme, by wrapping the context in a
 * ContextThemeWrapper for themeRes.
 */
package app.notification.theme;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.appcompat.view.ContextThemeWrapper;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeAttributesKt {

    /**
     * Returns a one-entry TypedArray with the attribute at index 0, which the caller must recycle.
     */
    public static final TypedArray obtainThemedAttributes(int attr, Context context, int themeRes) {
        TypedArray obtainStyledAttributes = new ContextThemeWrapper(context, themeRes).obtainStyledAttributes(new int[]{attr});
        Intrinsics.checkExpressionValueIsNotNull(obtainStyledAttributes, "contextThemeWrapper.obtainStyledAttributes(attrs)");
        return obtainStyledAttributes;
    }

    public static final int getThemedColor(int attr, Context context, int themeRes) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        TypedArray obtainThemedAttributes = obtainThemedAttributes(attr, context, themeRes);
        // -1 is the fallback when the themed attribute is missing; as an ARGB int it is opaque
        // white.
        int color = obtainThemedAttributes.getColor(0, -1);
        obtainThemedAttributes.recycle();
        return color;
    }
}
