package com.elnotra.cvr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Helpers for parsing and formatting ISO-8601 timestamps.
 */
public final class Iso8601Utils {
    /**
     * Expects "yyyy-MM-ddTHH:mm:ss" followed by "Z" or "±hh:mm", with no fractional seconds. "Z"
     * becomes "+00:00", then the colon at index 22 is cut to fit the Z pattern. Too-short input is
     * logged and parsed as is. Input that does not parse throws IllegalArgumentException.
     */
    public static Calendar parseIso8601(String timestamp) {
        Calendar toCalendar = GregorianCalendar.getInstance();
        timestamp = timestamp.replace("Z", "+00:00");
        try {
            // Remove the colon in the zone offset.
            timestamp = timestamp.substring(0, 22) + timestamp.substring(23);
        } catch (IndexOutOfBoundsException e) {
            System.err.println("ISO8601 date toCalendar(): Invalid length");
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date dateObj = null;
        try {
            dateObj = fmt.parse(timestamp);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        toCalendar.setTime(dateObj);
        return toCalendar;
    }

    /**
     * Format in ISO-8601. Note "Z" suffix for UTC timezone.
     */
    public static String formatIso8601(long timestamp) {
        // Output is UTC with whole seconds, so milliseconds are dropped.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(timestamp));
    }
}
