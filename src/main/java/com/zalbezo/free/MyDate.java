package com.zalbezo.free;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Calendar objects are mutable, so helpers without "InPlace" in their name clone their argument
 * first and leave the caller's Calendar unchanged.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MyDate {
    public static String TAG = "MyDate";

    // NOTES:
    // 1. Calendar objects are non-immutable!

    public static String kMonthYearPrefix = "my_";
    public static String kWeekYearPrefix = "wy_";

    /** Returns the date, represented as YYYYMMDD, stored in the
     * calendar.
     *
     * @param c - the date, stored in a Calendar object.
     * @return - the date, in the format YYYYMMDD.
     */
    public static int getYYYYMMDD(Calendar c) {
        // The month part is zero-based, as Calendar.MONTH is. For example, 15 March 2024 gives
        // 2024 * 10000 + 2 * 100 + 15 = 20240215. setYYYYMMDD reads the same encoding back, so the
        // two round-trip.
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    public static String getYYYYMMDDString(Calendar c) {
        int yyyymmdd = MyDate.getYYYYMMDD(c);

        return "" + yyyymmdd;
    }

    /** Sets the date in the calendar.
     *
     * @param c - the Calendar, into which to set the date.
     * @param yyyymmdd  - the date in YYYYMMDD.
     */
    public static Calendar setYYYYMMDD(Calendar c, int yyyymmdd) {
        // Works on a copy and leaves the caller's Calendar unchanged. Time-of-day fields are kept.
        c = (Calendar)c.clone();
        // Splits 20240215 into year 2024, zero-based month 2 and day 15. Values outside a field's
        // range are rolled over by the lenient Calendar.
        c.set(yyyymmdd / 10000, (yyyymmdd / 100) % 100, yyyymmdd % 100);
        return c;
    }

    // Same as setYYYYMMDD, but mutates and returns the Calendar that was passed in.
    public static Calendar setYYYYMMDDInPlace(Calendar c, int yyyymmdd) {
        c.set(yyyymmdd / 10000, (yyyymmdd / 100) % 100, yyyymmdd % 100);
        return c;
    }

    /** Returns the time, represented as the minutes passed from
     * the beginning of the day (0:00), stored in the calendar.
     *
     * @param c - the date, stored in a Calendar object.
     * @return - the time, in minutes.
     */
    public static int getMinutes(Calendar c) {
        // For example, 10:15 gives 10 * 60 + 15 = 615. Seconds are ignored.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Sets the time in the calendar.
     *
     * @param c - the Calendar, into which to set the time.
     * @param minutes - the time, in minutes passed from 0:00.
     */
    public static Calendar setMinutesInPlace(Calendar c, int minutes) {
        // 615 gives hour 10 and minute 15. Seconds and milliseconds are zeroed, so two values with
        // equal minutes compare equal.
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Calendar setMinutes(Calendar c, int minutes) {
        c = (Calendar)c.clone();
        return setMinutesInPlace(c, minutes);
    }

    public static Calendar setLastMinutesInPlace(Calendar c) {
        // 23 * 60 + 59 = 1439, which is 23:59:00. The last minute of the day is therefore not
        // covered.
        return setMinutesInPlace(c, 23 * 60 + 59);
    }

    public static Calendar setLastMinutes(Calendar c) {
        return MyDate.setMinutes(c, 23 * 60 + 59);
    }

    // Returns a new Calendar holding the current time on every call, in the default time zone and
    // locale.
    public static Calendar todayDate() {
        return GregorianCalendar.getInstance();
    }

    /**
     * Converts a long to a Calendar object.
     *
     * @param d - the number representing a date in ms.
     * @return Calendar object with the date set.
     */
    public static Calendar date(Number d) {
        // The value is taken as epoch milliseconds and read in the default time zone.
        Calendar res = GregorianCalendar.getInstance();
        res.setTimeInMillis(d.longValue());
        return res;
    }

    /** Converts a date to a string, based on the device's
     * localization settings.
     *
     * @param c - the date, stored as a Calendar object.
     * @return - the date, as a string.
     */
    public static String dateString(Calendar c) {
        // The format follows the device's date settings and needs AppService to supply a Context.
        java.text.DateFormat localizedDateFormat =
            android.text.format.DateFormat.getDateFormat(AppService.getInstance().getContext());
        return localizedDateFormat.format(c.getTime());
    }

    public static String localizedDateString(Calendar c) {
        java.text.DateFormat localizedDateFormat =
            android.text.format.DateFormat.getDateFormat(AppService.getInstance().getContext());
        return localizedDateFormat.format(c.getTime());
    }

    public static String timeString(Calendar c) {
        java.text.DateFormat localizedTimeFormat =
            android.text.format.DateFormat.getTimeFormat(AppService.getInstance().getContext());
        return localizedTimeFormat.format(c.getTime());
    }

    // Only the time part is formatted. The date is today's, with seconds cleared.
    public static String timeString(int minutes) {
        Calendar c = MyDate.todayDate();
        c = MyDate.setMinutes(c, minutes);
        return timeString(c);
    }


    public static String localizedTimeString(Calendar c) {
        java.text.DateFormat localizedTimeFormat =
            android.text.format.DateFormat.getTimeFormat(AppService.getInstance().getContext());
        return localizedTimeFormat.format(c.getTime());
    }

    public static String dateTimeString(Calendar c) {
        return (MyDate.dateString(c) + " " + MyDate.timeString(c));
    }

    public static String weekYearString(Calendar c, String prefix) {
        // A null prefix falls back to the "wy_" default. For example, this gives "wy_2024_7". The
        // year is the week's own: a late-December date in week 1 counts in the next year, and an
        // early-January date in week 52 or 53 in the previous one.
        if (prefix == null)
            prefix = MyDate.kWeekYearPrefix;
        int week = c.get(Calendar.WEEK_OF_YEAR), month = c.get(Calendar.MONTH);
        return prefix + (c.get(Calendar.YEAR) + (week == 1 && month == Calendar.DECEMBER ? 1 : 0)
            - (week >= 52 && month == Calendar.JANUARY ? 1 : 0)) +
            "_" + week;
    }

    public static String monthYearString(Calendar c, String prefix) {
        // The month is zero-based, so January 2024 gives "my_2024_0".
        if (prefix == null)
            prefix = MyDate.kMonthYearPrefix;
        return prefix + c.get(Calendar.YEAR) +
            "_" + c.get(Calendar.MONTH);
    }

    /** Adds days to a date.
     *
     * @param date - the date.
     * @param numDays - the number of days to add.
     * @return New date with adjusted value.
     */
    public static Calendar addDays(Calendar date, int numDays) {
        // Works on a copy. Adding past a month end rolls into the next month.
        date = (Calendar)date.clone();
        date.add(Calendar.DAY_OF_MONTH, numDays);

        return date;
    }

    /** Calculates the number of full days between two dates.
     *
     * @param from - first date.
     * @param to - second date.
     * @return Number of full days between the specified dates. If the result
     *         is negative, it indicates that specified date is earlier than
     *         the current date. For example, if from == Jan-05 and to ==
     *         Jan-07, result == 2.
     */
    public static long numberOfDaysUntil(Calendar from,
                                         Calendar to) {
        boolean negative = false;

        // The dates are swapped so the subtraction below is never negative, and the sign is
        // restored at the end.
        if (from.getTimeInMillis() > to.getTimeInMillis()) {
            negative = true;
            Calendar swap = from; from = to; to = swap;
        }

        // The start is moved to 00:00:00.000 of its day. clear() resets every field, including
        // milliseconds.
        Calendar fromDay = (Calendar)from.clone();
        fromDay.clear();
        fromDay.set(Calendar.YEAR, from.get(Calendar.YEAR));
        fromDay.set(Calendar.MONTH, from.get(Calendar.MONTH));
        fromDay.set(Calendar.DAY_OF_MONTH, from.get(Calendar.DAY_OF_MONTH));
        fromDay.set(Calendar.HOUR_OF_DAY, 0);

        // The end is moved to 23:59:59 of its day, so any calendar-day gap counts fully. For
        // example, Jan-05 00:00 to Jan-07 23:59:59 is 2 days 23:59:59, which truncates to 2. The
        // same day gives 0.
        Calendar toDay = (Calendar)to.clone();
        toDay.clear();
        toDay.set(Calendar.YEAR, to.get(Calendar.YEAR));
        toDay.set(Calendar.MONTH, to.get(Calendar.MONTH));
        toDay.set(Calendar.DAY_OF_MONTH, to.get(Calendar.DAY_OF_MONTH));
        toDay.set(Calendar.HOUR_OF_DAY, 23);
        toDay.set(Calendar.MINUTE, 59);
        toDay.set(Calendar.SECOND, 59);

        // Each end is taken in local time, so a daylight-saving change in between does not add or
        // take away an hour.
        long msTo = toDay.getTimeInMillis() + toDay.get(Calendar.ZONE_OFFSET) + toDay.get(Calendar.DST_OFFSET);
        long msFrom = fromDay.getTimeInMillis() + fromDay.get(Calendar.ZONE_OFFSET) + fromDay.get(Calendar.DST_OFFSET);
        // TimeUnit.convert truncates toward zero, which drops the extra 23:59:59.
        long days = TimeUnit.DAYS.convert(msTo - msFrom,
            TimeUnit.MILLISECONDS);

        if (negative)
            return (0 - days);
        else
            return days;
    }

    public static Calendar getFirstDayOfWeek(Calendar currentDate) {
        currentDate = (Calendar)currentDate.clone();
        // Moves to the locale's first weekday within the same week. This can land in the previous
        // month or year.
        currentDate.set(Calendar.DAY_OF_WEEK, currentDate.getFirstDayOfWeek());
        return currentDate;
    }

    /** Returns the number of weeks between two dates.
     *
     * @param from - The first date.
     * @param to - The second date.
     */
    public static long numberOfWeeksUntil(Calendar from, Calendar to) {
        // Both dates are moved to the start of their own week on copies, so the day count below is
        // a whole number of weeks.
        from = (Calendar)from.clone();
        from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());

        to = (Calendar)to.clone();
        to.set(Calendar.DAY_OF_WEEK, to.getFirstDayOfWeek());

        long numDays = MyDate.numberOfDaysUntil(from, to);
        if (numDays < 0) {
            // Divides the magnitude so the result is truncated toward zero for both signs.
            return 0 - (0 - numDays) / 7;
        }
        else
            return numDays / 7;
    }

    public static Calendar addMonths(Calendar currentDate, int numMonths) {
        currentDate = (Calendar)currentDate.clone();
        currentDate.add(Calendar.MONTH, numMonths);

        return currentDate;
    }

    /** Returns the number of months that passed between two dates.
     *
     * @param currentDate - current date.
     * @param targetDate - target date.
     * @return Number of months between the two dates. */
    public static long numberOfMonthsUntil(Calendar currentDate,
                                           Calendar targetDate) {
        // Only year and month are compared, and the day of month is ignored. For example, Nov 2023
        // (month 10) to Feb 2024 (month 1) gives 0 * 12 + 1 + 12 - 10 = 3.
        if (targetDate.get(Calendar.YEAR) > currentDate.get(Calendar.YEAR))
            return (targetDate.get(Calendar.YEAR) - currentDate.get(Calendar.YEAR) -
                    1) * 12 + targetDate.get(Calendar.MONTH) + 12 -
                    currentDate.get(Calendar.MONTH);
        else if (targetDate.get(Calendar.YEAR) < currentDate.get(Calendar.YEAR))
            return (0 - ((currentDate.get(Calendar.YEAR) - targetDate.get(Calendar.YEAR) -
                    1) * 12 + currentDate.get(Calendar.MONTH) + 12 -
                    targetDate.get(Calendar.MONTH)));
        else
            return targetDate.get(Calendar.MONTH) -
                   currentDate.get(Calendar.MONTH);
    }

    public static boolean sameDate(Calendar date1, Calendar date2) {
        // A null on either side counts as not the same.
        if (date1 == null || date2 == null)
            return false;
        // Compares calendar days only, so different times on one day are equal.
        return (MyDate.getYYYYMMDD(date1) == MyDate.getYYYYMMDD(date2));
    }

    public static int getWeekDay(Calendar c) {
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static String getMonthName(Calendar c) {
        int month = c.get(Calendar.MONTH);
        // Uses the zero-based month as an index into the default locale's month names.
        return DateFormatSymbols.getInstance().getMonths()[month];
    }

    public static int getMonthDay(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH);
    }

    public static int getLastMonthDay(Calendar c) {
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Returns the day of the month index.
     *
     * @param c - the date in a month.
     * @param dayOfMonthIndex - the index (1 == first, -1 == last).
     * @return The day of the month number (e.g. 28).
     */
    public static int getDayOf(Calendar c,
                               int dayOfMonthIndex) {
        // An index of 1 or more is returned as is, without checking it against the month length.
        // Zero or negative means the last day.
        if (dayOfMonthIndex >= 1)
            return dayOfMonthIndex;
        else
            return MyDate.getLastMonthDay(c);
    }

    public static Calendar getLastDayOfMonth(Calendar currentDate) {
        currentDate = (Calendar)currentDate.clone();
        currentDate.set(Calendar.DAY_OF_MONTH,
            currentDate.getActualMaximum(Calendar.DAY_OF_MONTH));

        return currentDate;
    }

    public static Calendar getFirstDayOfMonth(Calendar currentDate) {
        currentDate = (Calendar)currentDate.clone();
        currentDate.set(Calendar.DAY_OF_MONTH, 1);

        return currentDate;
    }

    public static Calendar getDayOfMonth(Calendar currentDate, int dayOfMonth) {
        currentDate = (Calendar)currentDate.clone();
        currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        return currentDate;
    }

    /** Returns the day of the month of the n-th working day (Monday to
     * Friday) of the month.
     *
     * @param currentDate - the date.
     * @param weekDayIndex - the index of the working day in the month
     * (1 == first working day); a negative index means the last working day.
     * @return - the day of the month, at which that working day falls.
     */
    public static int getWeekDayOf(Calendar currentDate, int weekDayIndex) {
        int dayOfMonth;

        // An index of 0 returns day 1, because the loop never runs.
        if (weekDayIndex >= 0) {
            dayOfMonth = 1;
            Calendar firstDayOfMonth = MyDate.getFirstDayOfMonth(currentDate);
            // Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7). It is advanced by hand
            // below and wraps at the ends.
            int currentDay = MyDate.getWeekDay(firstDayOfMonth);
            int numDays = 0;
            if (currentDay != Calendar.SUNDAY && currentDay != Calendar.SATURDAY)
                ++numDays;
            // For example, in a month starting on a Saturday, index 1 skips days 1 and 2 and
            // returns 3. An index past the month's working days returns a day past the month end.
            while (numDays < weekDayIndex) {
                ++dayOfMonth;
                ++currentDay;
                if (currentDay > Calendar.SATURDAY)
                    currentDay = Calendar.SUNDAY;
                if (currentDay != Calendar.SATURDAY &&
                    currentDay != Calendar.SUNDAY) {
                    ++numDays;
                }
            }
        } else {
            // Steps back from the last day until it reaches a weekday. Any negative index means
            // the last one.
            Calendar lastDayOfMonth = MyDate.getLastDayOfMonth(currentDate);
            dayOfMonth = MyDate.getMonthDay(lastDayOfMonth);
            int currentDay = MyDate.getWeekDay(lastDayOfMonth);
            while (true) {
                if ((currentDay != Calendar.SATURDAY) &&
                    (currentDay != Calendar.SUNDAY))
                    break;
                --currentDay;
                if (currentDay < Calendar.SUNDAY)
                    currentDay = Calendar.SATURDAY;
                --dayOfMonth;
            }
        }

        return dayOfMonth;
    }

    // Mirror of getWeekDayOf that counts only Saturdays and Sundays. It follows the same rules for
    // index 0, negative indexes and indexes past the month.
    public static int getWeekEndOf(Calendar currentDate, int weekDayIndex) {
        int dayOfMonth;

        if (weekDayIndex >= 0) {
            dayOfMonth = 1;
            Calendar firstDayOfMonth = MyDate.getFirstDayOfMonth(currentDate);
            int currentDay = MyDate.getWeekDay(firstDayOfMonth);
            int numDays = 0;
            if (currentDay == Calendar.SUNDAY || currentDay == Calendar.SATURDAY)
                ++numDays;
            while (numDays < weekDayIndex) {
                ++dayOfMonth;
                ++currentDay;
                if (currentDay > Calendar.SATURDAY)
                    currentDay = Calendar.SUNDAY;
                if (currentDay == Calendar.SATURDAY ||
                    currentDay == Calendar.SUNDAY)
                    ++numDays;
            }
        } else {
            Calendar lastDayOfMonth = MyDate.getLastDayOfMonth(currentDate);
            dayOfMonth = MyDate.getMonthDay(lastDayOfMonth);
            int currentDay = MyDate.getWeekDay(lastDayOfMonth);
            while (true) {
                if ((currentDay == Calendar.SATURDAY) ||
                    (currentDay == Calendar.SUNDAY))
                    break;
                --currentDay;
                if (currentDay < Calendar.SUNDAY)
                    currentDay = Calendar.SATURDAY;
                --dayOfMonth;
            }
        }

        return dayOfMonth;
    }

   }
