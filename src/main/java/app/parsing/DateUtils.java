/*
 * Static range checks for calendar dates and times of day, plus a conversion that scales a seconds
 * count to milliseconds and adds a fixed offset.
 */
package app.parsing;

import java.util.Date;

public class DateUtils {
    // Converts seconds since 1904-01-01 UTC into a Date.
    public static Date fromMacTime(long macTime) {
        return new Date(macTime * 1000L + -2082844800000L);
    }

    public static int[] DAYS_IN_MONTH = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public static boolean isValidDate(int year, int month, int day)
    {
        // Month is zero-based, from 0 to 11. February gets 29 days when the year is divisible by 4
        // and not by 100, or divisible by 400, so year 400 accepts day 29 and year 100 does not.
        if (year < 1 || year > 9999 || month < 0 || month > 11)
            return false;

        int daysInThisMonth = DAYS_IN_MONTH[month];
        if (month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
            daysInThisMonth++;
        return day >= 1 && day <= daysInThisMonth;
    }

    public static boolean isValidTime(int hour, int minute, int second)
    {
        return hour >= 0 && hour < 24 && minute >= 0 && minute < 60 && second >= 0 && second < 60;
    }

}
