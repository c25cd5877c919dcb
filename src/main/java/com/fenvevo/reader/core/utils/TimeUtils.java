package com.fenvevo.reader.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utils providing various functions to display different version of time
 */
public class TimeUtils {

    public static final SimpleDateFormat GMT_FORMAT_FULL;

    static {
        // "ZZZ" renders the offset as +0000 rather than Z or +00:00.
        GMT_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);
        // One static formatter is shared by every caller of getGMTFormatFullDate, which takes
        // them in turn.
        GMT_FORMAT_FULL.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static synchronized String getGMTFormatFullDate(Date d) {
        return GMT_FORMAT_FULL.format(d);
    }
}
