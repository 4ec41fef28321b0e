package it.medieval.castle.obex;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parser of OBEX times (ISO 8601 basic form "YYYYMMDDTHHMMSS", UTC when a "Z" follows,
 * local time otherwise), as found in TIME headers and in folder-listing dates.
 */
public final class DateParser {

    /**
     * @param value the OBEX time text
     * @return the time in milliseconds since the epoch, or -1 if the value is missing or malformed
     */
    public static long parseDate(final String value) {
        if (value == null) {
            return -1L;
        }
        final String text = value.trim();
        final boolean utc = text.endsWith("Z") || text.endsWith("z");
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        format.setLenient(false);
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        final ParsePosition position = new ParsePosition(0);
        final Date date = format.parse(text, position);
        // The whole text must be the date, with nothing but the UTC mark after it.
        if (date == null || position.getIndex() != text.length() - (utc ? 1 : 0)) {
            return -1L;
        }
        return date.getTime();
    }
}
