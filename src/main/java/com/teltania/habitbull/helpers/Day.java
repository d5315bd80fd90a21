package com.teltania.habitbull.helpers;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Class which combines all the information a calendar day could have. For example it makes it
 * easier to just get the date by just calling "getDate()"-method, rather than caring every time
 * about that a date has to have year, month and day (and to every time concatenate those three
 * parts). But besides this, the the Day-object also clusters much more information to the date
 * such as for example to which habit this day belongs and the value of this date.
 */
public class Day {

    private Habit habit;
    private int year;
    private int month;
    private int day;
    private double value;

    /**
     * Constructor.
     * @param habit the habit this day belongs to.
     * @param day the date in the form "year-month-day".
     * @param value the value of this day.
     */
    public Day(Habit habit, String day, double value) {
        this.habit = habit;
        String[] parts = day.split("-");
        year = new Integer(parts[0]);
        month = new Integer(parts[1]);
        this.day = new Integer(parts[2]);
        this.value = value;
    }

    /**
     * Month and day are padded to two digits but year is not: 2015, 3, 7 gives "2015-03-07".
     */
    public String getDate() {
        String monthString = new Integer(month).toString();
        if (monthString.length()==1) {
            monthString = "0"+month;
        }
        String dayString = new Integer(day).toString();
        if (dayString.length()==1) {
            dayString = "0"+day;
        }
        String result = year+"-"+monthString+"-"+dayString;
        return result;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Joda throws if the fields are not a real date; the time is midnight in the default zone.
     */
    public DateTime getJodaDateTime() {
        return new LocalDate(year, month, day).toDateTimeAtStartOfDay();
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public Habit getHabit() {
        return habit;
    }

    public void setHabit(Habit habit) {
        this.habit = habit;
    }

    /**
     * The date goes through Joda so month and year roll over: 2015-12-31 becomes 2016-01-01.
     */
    public void plusOne() {
        DateTime dt = getJodaDateTime().plusDays(1);
        setYear(dt.getYear());
        setMonth(dt.getMonthOfYear());
        setDay(dt.getDayOfMonth());
    }

    public void minusOne() {
        DateTime dt = getJodaDateTime().minusDays(1);
        setYear(dt.getYear());
        setMonth(dt.getMonthOfYear());
        setDay(dt.getDayOfMonth());
    }

}
