package com.ixvazo.pandasuitesdk.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class PSCDateUtil {
    private static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};

    /**
     * Milliseconds since the epoch of a server date (ISO 8601 in UTC, with or without
     * milliseconds); 0 for a missing or unreadable date.
     */
    public static long getDateLong(String date) {
        if (date != null) {
            for (String format : FORMATS) {
                // A new parser on each call, since SimpleDateFormat is not thread-safe.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                // The 'Z' is matched as literal text, not as a zone, so UTC must be set here.
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    return parser.parse(date).getTime();
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return 0;
    }
}
