package app.notification.log;

import android.util.Log;

/**
 * The design library's log, under one tag.
 */
public final class Log2 {

    private static final String TAG = "Notification";

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
