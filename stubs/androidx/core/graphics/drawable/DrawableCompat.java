package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for androidx.core's DrawableCompat: platform drawables tint themselves, so wrap
 * returns the drawable as it is and setTintList hands on to it.
 */
public final class DrawableCompat {

    private DrawableCompat() {
    }

    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }
}
