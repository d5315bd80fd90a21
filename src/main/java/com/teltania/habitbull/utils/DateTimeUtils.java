/*
 * Turns dates, times and weekday selections into display or storage strings, and fills the grid of
 * days for the calendar. The helpers work independently, except that the formatTime and
 * formatTimeInterval overloads taking numbers or a Date build a Calendar and pass its values on.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.util.MonthDisplayHelper;

import com.teltania.habitbull.R;
import com.teltania.habitbull.helpers.CalendarItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT_24 = "HH:mm";
    public static final String TIME_FORMAT_12 = "h:mm a";

    // month is zero based (as in Calendar.MONTH)
    public static String dayMonthYearToString(int day, int month, int year) {
        // Locale.US keeps ASCII digits whatever the device language. The month is shifted by one
        // and the year padded to four digits, so month 0 becomes "01".
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    public static String dateToString(String format, Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(date);
    }

    public static String formatTime(boolean is24HourFormat, int hour, int minute) {
        // Only hour and minute are set on the current date and time; neither pattern shows the
        // leftover seconds.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return formatTime(is24HourFormat, calendar.getTime());
    }

    public static String formatTime(boolean is24HourFormat, Date date) {
        // Uses the default locale, so the AM/PM marker of the 12-hour pattern follows the device
        // language.
        SimpleDateFormat formatter = new SimpleDateFormat(is24HourFormat ? TIME_FORMAT_24 : TIME_FORMAT_12, Locale.getDefault());
        return formatter.format(date);
    }

    public static String formatTimeInterval(Context context, int hour, int minute) {
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(hour).append(" ").append(context.getString(R.string.time_interval_hours_abbr));
        }
        // Minutes also appear when the hour is 0, so 0 h 0 min gives "0" with the minute
        // abbreviation. 2 h 0 min shows only hours, and 1 h 30 min shows both parts.
        if (minute > 0 || hour == 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(minute).append(" ").append(context.getString(R.string.time_interval_minutes_abbr));
        }
        return sb.toString();
    }

    public static String formatTimeInterval(Context context, Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return formatTimeInterval(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /*
     * Writes the marked days, separated by commas and a final "and", into sb.
     */
    public static CharSequence constructWeekdayText(Context context, boolean[] markedDays, String[] daysOfWeek, StringBuilder sb, int currentIndex) {
        int numberOfTrues = 0;

        if (currentIndex == markedDays.length) {
            return sb;
        } else {
            if (markedDays[currentIndex]) {
                sb.append(daysOfWeek[currentIndex]);
                // Counts the marked days from this one to the end, itself included. More than two
                // means a comma follows, exactly two means the "and" text, and one means it is the
                // last day, so it gets a space.
                for (int i = currentIndex; i < markedDays.length; i++) {
                    if (markedDays[i]) {
                        numberOfTrues++;
                    }
                }
                if (numberOfTrues > 2) {
                    sb.append(", ");
                } else if (numberOfTrues == 2) {
                    sb.append(context.getString(R.string.item_habit_info_goal_and_text));
                } else {
                    sb.append(" ");
                }
            }
            // With days 0, 2 and 4 marked, the counts 3, 2 and 1 give name 0, a comma, name 2, the
            // "and" text, then name 4 and a space. markedDays and daysOfWeek are indexed together,
            // and an empty array returns sb unchanged.
            return constructWeekdayText(context, markedDays, daysOfWeek, sb, currentIndex + 1);
        }
    }

    /*
     * The days shown by the calendar: all rows of the month, or in weekly mode the row holding rightNow.
     */
    public static CalendarItem[][] initTempCalArray(int nrOfRows, int nrOfCols, MonthDisplayHelper monthDisplayHelper, Calendar rightNow, boolean weeklyMode) {
        CalendarItem[][] tempCalArray = new CalendarItem[nrOfRows][nrOfCols];
        // Weekly mode starts at the row holding today's day of the month; otherwise it starts at
        // the first row of the month.
        int firstRow = weeklyMode ? monthDisplayHelper.getRowOf(rightNow.get(Calendar.DAY_OF_MONTH)) : 0;

        for (int i = 0; i < nrOfRows; i++) {
            int[] digits = monthDisplayHelper.getDigitsForRow(firstRow + i);
            for (int j = 0; j < nrOfCols; j++) {
                // Cells from the previous or next month keep their day number but are flagged as
                // outside the current month.
                tempCalArray[i][j] = new CalendarItem(digits[j], monthDisplayHelper.isWithinCurrentMonth(firstRow + i, j));
            }
        }
        return tempCalArray;
    }
}
