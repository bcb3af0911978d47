/*
 * Converts millisecond and second values into display strings: calendar timestamps, clock-style
 * durations, worded durations and a locale-aware time of day. formatTime and formatMillisClock
 * both truncate to whole seconds and hand off to formatSecondsClock, which does the split into
 * hours, minutes and seconds. formatHumanDuration builds its words through formatCount, which adds
 * the plural suffix. Only formatTimeOfDay needs the application context, which it uses for the
 * device's 12- or 24-hour setting.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.app.BibleApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils
{
    public static String formatTimestamp(long timeMilliseconds)
    {
        // "HH" is a 24-hour hour. The calendar uses the device's default time
        // zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMilliseconds);

        Date calendarDate = calendar.getTime();
        return fmt.format(calendarDate);
    }

    public static String formatTime(long milliseconds, boolean usePadding)
    {
        return formatMillisClock(milliseconds, usePadding);
    }

    public static String formatMillisClock(long milliseconds, boolean usePadding)
    {
        // Integer division drops the fraction, so 59,999 ms shows as "0:59".
        long seconds = milliseconds / 1000;
        return formatSecondsClock(seconds, usePadding);
    }

    public static String formatHumanDuration(long milliseconds)
    {
        // Example: 5,400,000 ms gives 1 hour, then (5,400,000 - 3,600,000) / 60,000 = 30 minutes,
        // which reads as "1 hour, 30 minutes". Seconds are dropped entirely.
        long hours = milliseconds / (60 * 60 * 1000);
        long minutes = (milliseconds - (hours * 60 * 60 * 1000)) / (60 * 1000);

        String result;
        if (hours == 0)
        {
            result = formatCount(minutes, "minute");
        }
        else
        {
            result = formatCount(hours, "hour");
            if (minutes > 0)
            {
                result += ", " + formatCount(minutes, "minute");
            }
        }
        return result;
    }

    public static String formatTimeOfDay(long timeMilliseconds)
    {
        // Formatting in UTC makes the value read as an offset from midnight instead of a local
        // wall-clock instant. For example, 3,600,000 ms shows as 1:00 (or 1:00 AM) whatever the
        // device's time zone is.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(utc);
        calendar.setTimeInMillis(timeMilliseconds);

        // getTimeFormat follows the user's 12- or 24-hour setting, so the shape of the output
        // varies by device.
        java.text.DateFormat fmt = android.text.format.DateFormat.getTimeFormat(BibleApplication.getAppContext());
        fmt.setTimeZone(calendar.getTimeZone());

        Date calendarDate = calendar.getTime();
        return fmt.format(calendarDate);
    }

    public static String formatSecondsClock(long seconds, boolean usePadding)
    {
        long hours = 0;
        // Repeated subtraction leaves seconds between 0 and 59 for non-negative input. For
        // example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
        while (seconds >= 3600)
        {
            hours++;
            seconds -= 3600;
        }
        long minutes = 0;
        while (seconds >= 60)
        {
            minutes++;
            seconds -= 60;
        }
        // Hours appear only when nonzero, and padding only affects the leading field. For example,
        // 3725 s gives "01:02:05" padded or "1:02:05" unpadded, and 65 s gives "01:05" or "1:05".
        if (hours > 0)
        {
            return usePadding
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return usePadding
            ? String.format(Locale.US, "%02d:%02d", minutes, seconds)
            : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static String formatCount(long count, String name)
    {
        // The "s" is added only for counts above 1: 3 and "hour" give "3 hours", while 1 gives "1
        // hour".
        return count + " " + name + (count > 1 ? "s" : "");
    }
}
