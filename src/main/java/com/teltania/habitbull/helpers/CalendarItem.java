package com.teltania.habitbull.helpers;

/**
 *
 * Class to create an Object which has an integer which is going to be the number of this day and an
 * boolean which tells whether that number relates to this month or last/next month.

 */
public class CalendarItem {

    public int day;
    public boolean thisMonth;

    public CalendarItem (int day, boolean thisMonth) {
        this.day = day;
        this.thisMonth = thisMonth;
    }

    /**
     * A day built from the number alone counts as not belonging to the shown month.
     */
    public CalendarItem (int day) {
        this (day, false);
    }

}
