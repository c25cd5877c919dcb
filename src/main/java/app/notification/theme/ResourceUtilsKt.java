/*
 * Collects helpers that look up drawables, theme attributes and dimensions, and convert between
 * dp, px and sp. The drawable helpers wrap results with DrawableCompat, and getVectorDrawable
 * routes through tintDrawable so vector icons come back already tinted. Lookups that find nothing
 * either throw IllegalStateException or return a fixed fallback, as noted at each method.
 */
package app.notification.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import kotlin.jvm.internal.Intrinsics;

public final class ResourceUtilsKt {

    public static final Drawable tintDrawable(Context context, Drawable drawable, int colorRes) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(drawable, "drawable");
        Drawable wrapped = DrawableCompat.wrap(drawable);
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable mutate = wrapped.mutate();
        Intrinsics.checkExpressionValueIsNotNull(mutate, "drawableCompat.mutate()");
        DrawableCompat.setTintList(mutate, AppCompatResources.getColorStateList(context, colorRes));
        return mutate;
    }

    public static final float dpToPixels(Resources resources, int dp) {
        Intrinsics.checkParameterIsNotNull(resources, "resources");
        // For example, 16 dp at density 2.0 gives 32.0 px; the result is not rounded.
        return dp * resources.getDisplayMetrics().density;
    }

    public static final int resolveThemeAttr(Context context, int attr) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so a reference attribute is followed to its final value; the
        // boolean result of resolveAttribute is not read, so an attribute the theme lacks returns
        // the data of the freshly created TypedValue.
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public static final Drawable getThemeDrawable(Context context, int drawableRes) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable != null) {
            Drawable wrapped = DrawableCompat.wrap(drawable);
            Intrinsics.checkExpressionValueIsNotNull(wrapped, "DrawableCompat.wrap(drawable)");
            return wrapped;
        }
        throw new IllegalStateException("Unable to resolve drawable");
    }

    public static final Drawable getVectorDrawable(Context context, int drawableRes, int colorRes) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Passes a null theme, so the vector is inflated without resolving theme attributes.
        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(context.getResources(), drawableRes, null);
        if (vectorDrawable != null) {
            return tintDrawable(context, vectorDrawable, colorRes);
        }
        throw new IllegalStateException("Unable to resolve vector drawable");
    }

    public static final float getThemeDimension(Context context, int attrRes) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(new int[]{attrRes});
        Intrinsics.checkExpressionValueIsNotNull(obtainStyledAttributes, "context.obtainStyledAttr…utes(intArrayOf(attrRes))");
        try {
            // Returns -1.0f when the theme does not define the attribute; the finally block
            // recycles the TypedArray even if getDimension throws.
            return obtainStyledAttributes.getDimension(0, -1.0f);
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    public static final float pxToSp(Resources resources, float px) {
        Intrinsics.checkParameterIsNotNull(resources, "resources");
        // For example, 30 px with scaledDensity 1.5 gives 20 sp.
        return px / getScaledDensity(resources);
    }

    public static final float getScaledDensity(Resources resources) {
        float scaledDensity = resources.getDisplayMetrics().scaledDensity;
        // A zero scaledDensity falls back to 1.0, so pxToSp never divides by zero and returns px
        // unchanged in that case.
        if (scaledDensity == 0.0f) {
            return 1.0f;
        }
        return scaledDensity;
    }
}
