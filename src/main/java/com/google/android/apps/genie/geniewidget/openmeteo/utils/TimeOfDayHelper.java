package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Utility class for providing time-of-day specific info.
 */
public class TimeOfDayHelper {

    private static final Logger log = Logger.LogFactory.getLogger();

    private TimeOfDayHelper() {
        // utility class -- do not allow instantiation.
    }

    /**
     * Gets the dow for the supplied current time in milliseconds. Returns the
     * result as a constant from the Calendar class.
     * 
     * @param calendar
     *            Calendar used for the computation.
     * @param now
     *            Current time in milliseconds since epoch.
     * @return Day of week for the current time as a constant from Calendar.
     */
    public static int getDayOfWeek(Calendar calendar, long now) {
        calendar.setTimeInMillis(now);
        // The result is 1 to 7, Sunday through Saturday, in the calendar's own time zone. The
        // calendar passed in is left set to now.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static String getDayOfWeekName(int dow) {
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String[] weekdays = dateFormatSymbols.getWeekdays();

        // Index 0 of getWeekdays is empty, and 1 to 7 match the Calendar constants, so
        // getDayOfWeek results index directly. Any other value throws.
        return(weekdays[dow]);
    }

}
