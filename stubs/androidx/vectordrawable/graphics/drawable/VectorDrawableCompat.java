package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Stand-in for androidx.vectordrawable's VectorDrawableCompat: wraps the platform VectorDrawable
 * that Resources inflates from the resource.
 */
public class VectorDrawableCompat extends DrawableWrapper {

    private VectorDrawableCompat(Drawable drawable) {
        super(drawable);
    }

    public static VectorDrawableCompat create(Resources res, int resId, Resources.Theme theme) {
        return new VectorDrawableCompat(res.getDrawable(resId, theme));
    }
}
