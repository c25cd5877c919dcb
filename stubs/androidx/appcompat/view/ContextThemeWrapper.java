package androidx.appcompat.view;

import android.content.Context;

/**
 * Stand-in for androidx.appcompat's ContextThemeWrapper: the platform ContextThemeWrapper does the
 * work.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
