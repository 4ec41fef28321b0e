/*
 * Converts between the packed 16-bit DOS date and time fields and Java milliseconds or Date, using
 * a Calendar in the default time zone. In the date, bits 0-4 hold the day, bits 5-8 the month and
 * bits 9-15 the years since 1980. In the time, bits 0-4 hold seconds divided by two, bits 5-10 the
 * minutes and bits 11-15 the hours. A zero date and time maps to 0 milliseconds, and 0
 * milliseconds maps back to zero fields.
 */
package it.medieval.castle.archive.zip;

import java.util.Calendar;
import java.util.Date;

final class DosDateTime
{
    public static final long toJavaTime(short dosDate, short dosTime)
    {
        long result = 0L;

        // Both fields zero means no timestamp, so the result stays 0.
        if (dosDate != 0 || dosTime != 0)
        {
            // The masks also drop the sign extension of the short, so dates with bit 15 set still
            // decode. Example: 0x50CF gives day 15, month (0xC0 >>> 5) = 6 and year 40 + 1980 =
            // 2020.
            final int day   = (dosDate & 0x1F        );
            final int month = (dosDate & 0x1E0) >>> 5;
            final int year  = (((dosDate & 0xFE00) >>> 9) + 1980);

            // Seconds are stored halved, so the decoded value is always even.
            final int seconds = ((dosTime & 0x1F) << 1);
            final int minutes = ((dosTime >>> 5) & 0x3F);
            final int hours   = ((dosTime >>> 11) & 0x1F);

            try
            {
                final Calendar cal = Calendar.getInstance();

                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.MONTH, (month - 1));
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.HOUR_OF_DAY, hours);
                cal.set(Calendar.MINUTE, minutes);
                cal.set(Calendar.SECOND, seconds);
                cal.set(Calendar.MILLISECOND, 0);

                // Any exception from the Calendar leaves the result at 0.
                result = cal.getTimeInMillis();
            }
            catch(Exception ex)
            {
            }
        }
        return result;
    }

    public static final short toDosTime(Date javaTime)
    {
        final short result;

        if (javaTime.getTime() == 0) result = 0;
        else
        {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(javaTime);
            // Seconds are halved, so 13:45:31 packs as 13<<11 | 45<<5 | 15, and the odd second is
            // lost.
            result = (short) ((cal.get(Calendar.HOUR_OF_DAY) << 11) | (cal.get(Calendar.MINUTE) << 5) | (((cal.get(Calendar.SECOND)>>>1) & 0x1F)));
        }
        return result;
    }

    public static final short toDosDate(Date javaTime)
    {
        final short result;

        if (javaTime.getTime() == 0) result = 0;
        else
        {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(javaTime);
            // Calendar months start at 0, hence the +1. For example, 15 June 2020 packs as 40<<9 |
            // 6<<5 | 15.
            result = (short) (((cal.get(Calendar.YEAR) - 1980) << 9) | ((cal.get(Calendar.MONTH) + 1) << 5) | (cal.get(Calendar.DAY_OF_MONTH)));
        }
        return result;
    }

    public static final short toDosLength(byte[] data)
    {
        // Null gives 0. The cast keeps only the low 16 bits of the length.
        return (short) ((data != null) ? data.length : 0);
    }
}
