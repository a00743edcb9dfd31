/*
 * parse tries each pattern in FORMATS in order, each with a fresh US-locale UTC formatter, and
 * returns the first date that uses up the whole text. format and getCurrentDate write dates in the
 * app's own pattern, also in UTC, and patterns without a zone are read as UTC.
 */
package com.dorvarel.quranalluhaidan;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores them ("yyyy-MM-dd HH:mm:ss" in UTC, so that text order is time order)
 * and as feeds write them (RFC 822 in RSS, RFC 3339 in Atom).
 */
final class DateParser {

    private static final String APP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Tried in this order, and a match must use the whole text, so "Tue, 2 Jan 2024 10:00:00
     * +0000" fails the first pattern at "Tue" and is taken by the second.
     */
    private static final String[] FORMATS = {
        APP_FORMAT,
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm z",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mmZ",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    };

    private DateParser() {}

    private static SimpleDateFormat formatter(String pattern) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps day and month names in English.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns the date of the text, or null when it is in none of the known forms. The whole text
     * must match, so "2024-01-02T10:00:00Z" is not taken as the date alone.
     */
    static Date parse(String text) {
        if (text == null)
            return null;
        // RFC 3339 offsets ("Z", "+02:00") are written the RFC 822 way ("+0000", "+0200").
        text = text.trim().replaceFirst("(T.*)Z$", "$1+0000").replaceFirst("(T.*[+-]\\d\\d):(\\d\\d)$", "$1$2");
        // For example, "2024-01-02T10:00:00+02:00" has become "2024-01-02T10:00:00+0200" here. The
        // ".SSSZ" pattern fails on the "+", and "yyyy-MM-dd'T'HH:mm:ssZ" then reads it.
        for (String pattern : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = formatter(pattern).parse(text, position);
            if (date != null && position.getIndex() == text.length())
                return date;
        }
        return null;
    }

    static String format(Date date) {
        // The output is in UTC, so parsing it again gives back the same instant to the second.
        return formatter(APP_FORMAT).format(date);
    }

    static String getCurrentDate() {
        return format(new Date());
    }
}
