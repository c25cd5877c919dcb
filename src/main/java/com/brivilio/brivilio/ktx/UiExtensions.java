package com.brivilio.brivilio.ktx;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UiExtensions {
    /**
     * Runs block with receiver on the main (UI) thread, posted from whichever thread calls it.
     */
    public static final <T> void ktxRunOnUi(final T receiver, final Function1<? super T, Unit> block) {
        new Handler(Looper.getMainLooper()).post(() -> block.invoke(receiver));
    }
}
