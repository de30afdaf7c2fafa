package com.midadex.usage.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * This class provides a number of date/time conversion methods, mostly between ISO 8601 UTC date/time strings and
 * Java Date objects. All timestamps given the class are assumed to be in UTC timezone and timestamps are returned
 * in UTC timezone.
 * </p>
 */
public class DateUtil
{
    /**
     * Only static helpers are offered, so instances cannot be created.
     */
    private DateUtil ()
    {
    }
    
    // ISO 8601 UTC compliant date formatters 
    private static final DateFormat utcDateTimeFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * A date-only string parses to midnight UTC of that day.
     */
    private static final DateFormat utcDateFormat = new SimpleDateFormat ("yyyy-MM-dd");
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone ("UTC");

    /**
     * Both formatters are pinned to UTC here, so output and parsing never depend on the JVM
     * default time zone.
     */
    static
    {
        utcDateTimeFormat.setTimeZone (utcTimeZone);
        utcDateFormat.setTimeZone (utcTimeZone);
    }

    /**
     * Provides the ISO 8601 UTC date/time string for given timestamp.
     * 
     * @param timestamp  Timestamp
     * @return Timestamp as an IS0 8601 UTC date/time string.
     */
    public static synchronized String getUtcDateTimeString (long timestamp)
    {
        // For example, 0 formats as "1970-01-01T00:00:00Z".
        return utcDateTimeFormat.format (new Date (timestamp));
    }

    /**
     * Parses an ISO 8601 UTC date/time string as a Java Date.
     * 
     * @param date  IS0 8601 UTC date/time string
     * @return  Equivalent Date object.
     * @throws ParseException If the string cannot be parsed.
     */
    public static synchronized Date parseDateTime (String date)
            throws ParseException
    {
        // The 'Z' is a literal, so input must end in "Z". A numeric offset such as "+01:00" is not
        // accepted.
        return utcDateTimeFormat.parse (date);
    }

    /**
     * Parses an ISO 8601 UTC date string as a Java Date. 
     * 
     * @param date  ISO 8601 UTC date string
     * @return Equivalent Date object
     * @throws ParseException If the string cannot be parsed.
     */
    public static synchronized Date parseDateOnly (String date)
            throws ParseException
    {
        return utcDateFormat.parse (date);
    }

    /**
     * Provides the ISO 8601 UTC date string for the given Date. Time part is omitted.
     * @param date  Date object
     * @return IS0 8601 UTC date string for given Date.
     */
    public static synchronized String getDateStringOnly (Date date)
    {
        return utcDateFormat.format (date);
    }

    /**
     * Provides the ISO 8601 UTC date/time string for given Date.
     * 
     * @param date Date object
     * @return IS0 8601 UTC date/time string for given Date.
     */
    public static synchronized String getUtcDateTimeString (Date date)
    {
        return utcDateTimeFormat.format (date);
    }
    
    /**
     * Provides the ISO 8601 UTC date/time string for the current time.
     * 
     * @return ISO 8601 UTC date/time string for the current time.
     */
    public static synchronized String getCurrentUtcTimeStampString ()
    {
        return utcDateTimeFormat.format (new Date ());
    }

    /**
     * Provides the Date that represents the first day of month for the given Date.
     * 
     * @param input Date object
     * @return Date that represents the first day of month for the given Date.
     */
    public static Date getMonthStartDate (Date input)
    {
        Calendar calendar = getUsCalendar ();
        calendar.setTime (input);
        // Only the day changes. The time of day from the input is kept in the result.
        calendar.set (Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime ();
    }

    /**
     * Provides the Date that represents the last day of month for the given Date.
     * 
     * @param input Date object
     * @return Date that represents the last day of month for the given Date.
     */
    public static Date getMonthEndDate (Date input)
    {
        Calendar calendar = getUsCalendar ();
        calendar.setTime (input);
        // The maximum is taken from the input's own month and year. For example, February 2024
        // gives 29 and February 2023 gives 28.
        calendar.set (Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime ();
    }

    /**
     * Provides the Date that represents the first day of year for the given Date.
     * 
     * @param input Date object
     * @return Date that represents the first day of year for the given Date.
     */
    public static Date getYearStartDate (Date input)
    {
        Calendar calendar = getUsCalendar ();
        calendar.setTime (input);
        // Both fields are resolved together at getTime, so setting the day before the month still
        // gives January 1.
        calendar.set (Calendar.DAY_OF_MONTH, 1);
        calendar.set (Calendar.MONTH, Calendar.JANUARY);
        return calendar.getTime ();
    }

    /**
     * Provides the Date that represents the last day of year for the given Date.
     * 
     * @param input Date object
     * @return Date that represents the last day of year for the given Date.
     */
    public static Date getYearEndDate (Date input)
    {
        Calendar calendar = getUsCalendar ();
        calendar.setTime (input);
        // December always has 31 days, so a fixed 31 is valid once the month is set to December.
        calendar.set (Calendar.DAY_OF_MONTH, 31);
        calendar.set (Calendar.MONTH, Calendar.DECEMBER);
        return calendar.getTime ();
    }

    /**
     * Provides the Date that represents the first day of the week for the given Date.
     * 
     * @param input Date object
     * @return Date that represents the first day of the week for the given Date.
     */
    public static Date getWeekStartDate (Date input)
    {
        Calendar calendar = getUsCalendar ();
        calendar.setTime (input);
        // With Locale.US weeks start on Sunday, so the result stays in the input's week, possibly
        // in the previous month.
        calendar.set (Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return calendar.getTime ();
    }

    /**
     * Provides the Date that represents the last day of the week for the given Date.
     * 
     * @param input Date object
     * @return Date that represents the last day of the week for the given Date.
     */
    public static Date getWeekEndDate (Date input)
    {
        Calendar calendar = getUsCalendar ();
        calendar.setTime (input);
        calendar.set (Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // Adding 6 days from Sunday gives Saturday. add carries into the next month or year when
        // the week crosses a boundary.
        calendar.add (Calendar.DAY_OF_MONTH, 6);
        return calendar.getTime ();
    }

    /**
     * Provides a Calendar instance for US locale in the UTC timezone.
     * 
     * @return A Calendar instance for US locale in the UTC timezone.
     */
    public static Calendar getUsCalendar ()
    {
        // A new Calendar is returned on each call, so callers may change it freely.
        return Calendar.getInstance (utcTimeZone, Locale.US);
    }
}
