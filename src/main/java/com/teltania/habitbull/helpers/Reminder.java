/*
 * Describes one habit reminder on one weekday: the start and end of its time window, its
 * recurrence intervals, sound and vibration, and the conditions under which it stays enabled. The
 * class serves as a Comparator that orders reminders by start time. It is also a Comparable whose
 * compareTo only reports whether two reminders share the same settings. ReturnReminder uses the
 * first to sort a day's reminders and the second to find reminders repeated on every goal day.
 * getReminderUniqueIntId folds the long id into an int.
 */
package com.teltania.habitbull.helpers;

import java.util.Comparator;

public class Reminder implements Comparator<Reminder>, Comparable<Reminder> {
	
	/**
	 * Set to 0 by both value constructors; the real id is assigned later through setReminderId.
	 */
	private long reminderId;
	private Habit habit;
	
	/**
	 * ReturnReminder matches this value against the Calendar day constants, where SUNDAY is 1 and
	 * SATURDAY is 7.
	 */
	private int weekday; //1-7
	
	private boolean isRecurring;
	private boolean isSoundEnabled; //Enable sound notification
	private boolean isVibrateEnabled; //Enable vibration
	private boolean isEnabledOnSuccessfulDay;
	private boolean isEnabledOnRepeatingOffDays;
	private boolean isEnabledOnXPerYSuccessfulPeriods;
	private boolean isActive;
	
	private int startHour; //start of reminder availability hour
	private int startMinute; //start of reminder availability minute
	private int endHour; //end of reminder availability hour
	private int endMinute; //end of reminder availability minute
	/**
	 * Both intervals are stored as given; the simple constructor sets each of them to
	 * Long.MAX_VALUE.
	 */
	private long dailyRecurringInterval;
	private long intraDayRecurringInterval;
	
	private String reminderSoundURI; //uri of the reminder sound
	
    public void setHabit(Habit habit) {
        this.habit = habit;
    }
	
    //Constructors
	public Reminder() {
		// Leaves every field at its default value; ReturnReminder creates an instance this way
		// only to use its compare method.
		super();
	}

	/**
	 * Full constructor that copies every setting as given and starts reminderId at 0.
	 */
	public Reminder(Habit habit, int weekday, boolean isRecurring, boolean isSoundEnabled, boolean isVibrateEnabled, boolean isEnabledOnSuccessfulDay, boolean isActive, 
			int startHour, int startMinute, int endHour, int endMinute, long dailyRecurringInterval, long intraDayRecurringInterval, String reminderSoundURI, boolean isEnabledOnRepeatingOffDays, boolean isEnabledOnXPerYSuccessfulPeriods) {
		super();
		this.reminderId = 0;
		this.habit = habit;
		this.weekday = weekday;
		this.isRecurring = isRecurring;
		this.isSoundEnabled = isSoundEnabled;
		this.isVibrateEnabled = isVibrateEnabled;
		this.isEnabledOnSuccessfulDay = isEnabledOnSuccessfulDay;
		this.isActive = isActive;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.dailyRecurringInterval = dailyRecurringInterval;
		this.intraDayRecurringInterval = intraDayRecurringInterval; 
		this.reminderSoundURI = reminderSoundURI;
		this.isEnabledOnRepeatingOffDays = isEnabledOnRepeatingOffDays;
		this.isEnabledOnXPerYSuccessfulPeriods = isEnabledOnXPerYSuccessfulPeriods;
	}
	
	//simple reminder constructor
	public Reminder(Habit habit, int weekday, boolean isSoundEnabled, boolean isVibrateEnabled, boolean isEnabledOnSuccessfulDay, boolean isActive, 
			int startHour, int startMinute, String reminderSoundURI, boolean isEnabledOnRepeatingOffDays, boolean isEnabledOnXPerYSuccessfulPeriods) {
		// Builds a non-recurring reminder whose window runs from the given start time to 23:59,
		// with both intervals set to Long.MAX_VALUE.
		super();
		this.reminderId = 0;
		this.habit = habit;
		this.weekday = weekday;
		this.isRecurring = false;
		this.isSoundEnabled = isSoundEnabled;
		this.isVibrateEnabled = isVibrateEnabled;
		this.isEnabledOnSuccessfulDay = isEnabledOnSuccessfulDay;
		this.isActive = isActive;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = 23;
		this.endMinute = 59;
		this.dailyRecurringInterval = Long.MAX_VALUE;
		this.intraDayRecurringInterval = Long.MAX_VALUE; 
		this.reminderSoundURI = reminderSoundURI;
		this.isEnabledOnRepeatingOffDays = isEnabledOnRepeatingOffDays;
		this.isEnabledOnXPerYSuccessfulPeriods = isEnabledOnXPerYSuccessfulPeriods;
	}
	
	public int getWeekday() {
		return weekday;
	}

	public void setWeekday(int weekday) {
		this.weekday = weekday;
	}

	public boolean isRecurring() {
		return isRecurring;
	}

	public void setRecurring(boolean isRecurring) {
		this.isRecurring = isRecurring;
	}

	public boolean isSoundEnabled() {
		return isSoundEnabled;
	}

	public void setSoundEnabled(boolean isSoundEnabled) {
		this.isSoundEnabled = isSoundEnabled;
	}

	public boolean isVibrateEnabled() {
		return isVibrateEnabled;
	}

	public void setVibrateEnabled(boolean isVibrateEnabled) {
		this.isVibrateEnabled = isVibrateEnabled;
	}

	public boolean isEnabledOnSuccessfulDay() {
		return isEnabledOnSuccessfulDay;
	}

	public void setEnabledOnSuccessfulDay(boolean isEnabledOnSuccessfulDay) {
		this.isEnabledOnSuccessfulDay = isEnabledOnSuccessfulDay;
	}

	public boolean isEnabledOnRepeatingOffDays() {
		return isEnabledOnRepeatingOffDays;
	}

	public void setEnabledOnRepeatingOffDays(boolean isEnabledOnRepeatingOffDays) {
		this.isEnabledOnRepeatingOffDays = isEnabledOnRepeatingOffDays;
	}

	public boolean isEnabledOnXPerYSuccessfulPeriods() {
		return isEnabledOnXPerYSuccessfulPeriods;
	}

	public void setEnabledOnXPerYSuccessfulPeriods(boolean isEnabledOnXPerYSuccessfulPeriods) {
		this.isEnabledOnXPerYSuccessfulPeriods = isEnabledOnXPerYSuccessfulPeriods;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}

	public long getDailyRecurringInterval() {
		return dailyRecurringInterval;
	}

	public void setDailyRecurringInterval(long dailyRecurringInterval) {
		this.dailyRecurringInterval = dailyRecurringInterval;
	}

	public long getIntraDayRecurringInterval() {
		return intraDayRecurringInterval;
	}

	public void setIntraDayRecurringInterval(long intraDayRecurringInterval) {
		this.intraDayRecurringInterval = intraDayRecurringInterval;
	}
	
	public Habit getHabit() {
		return habit;
	}
	
	public long getReminderId() {
		return reminderId;
	}

	public void setReminderId(long reminderId) {
		this.reminderId = reminderId;
	}
	
	/**
	 * Applies the static conversion below to this reminder's own id.
	 */
	public int getReminderUniqueIntId() {
		return getReminderUniqueIntId(reminderId);
	}
	
	/**
	 * The cast binds before %, so the long is first cut to its low 32 bits and only then taken
	 * modulo Integer.MAX_VALUE. For example, id 5 gives 5, id 2147483647 gives 0, and id
	 * 4294967301 (2^32 + 5) gives 5, so distinct ids can share a result. A value that is negative
	 * after the cast stays negative.
	 */
	public static int getReminderUniqueIntId(long reminderId) {
		return ((int) reminderId % Integer.MAX_VALUE);
	}
	
	public String getReminderSoundURI() {
		return reminderSoundURI;
	}

	public void setReminderSoundURI(String reminderSoundURI) {
		this.reminderSoundURI = reminderSoundURI;
	}

	/**
	 * Orders reminders by start time in seconds since midnight: 8:30 gives 30600 and 9:00 gives
	 * 32400, so 8:30 sorts first with -1. Weekday, end time and all other settings are ignored, so
	 * two reminders starting in the same minute compare 0.
	 */
	@Override
	public int compare(Reminder reminder1, Reminder reminder2) {
		if ((reminder1.getStartHour()*60*60+reminder1.getStartMinute()*60) > (reminder2.getStartHour()*60*60+reminder2.getStartMinute()*60)) { 
            return 1;
        } else if ((reminder1.getStartHour()*60*60+reminder1.getStartMinute()*60) < (reminder2.getStartHour()*60*60+reminder2.getStartMinute()*60)) {
            return -1;
        } else {
        	return 0;
        }
	}
	
	/**
	 * Works as a settings-equality test rather than an ordering: it returns 0 when every listed
	 * flag, the time window and both intervals match, and -1 otherwise, never 1. Habit, weekday,
	 * reminderId and sound URI are not compared, so identical reminders on Monday and Friday
	 * compare 0.
	 */
	@Override
	public int compareTo(Reminder reminderToCompare) { //used in ReturnReminder.getGoalDayReminders()
		if (this.isRecurring == reminderToCompare.isRecurring()
				&& this.isSoundEnabled == reminderToCompare.isSoundEnabled()
				&& this.isVibrateEnabled == reminderToCompare.isVibrateEnabled()
				&& this.isEnabledOnSuccessfulDay == reminderToCompare.isEnabledOnSuccessfulDay()
				&& this.isActive == reminderToCompare.isActive()
				&& this.startHour == reminderToCompare.getStartHour()
				&& this.startMinute == reminderToCompare.getStartMinute()
				&& this.endHour == reminderToCompare.getEndHour()
				&& this.endMinute == reminderToCompare.getEndMinute()
				&& this.dailyRecurringInterval == reminderToCompare.getDailyRecurringInterval()
				&& this.intraDayRecurringInterval == reminderToCompare.getIntraDayRecurringInterval()
				&& this.isEnabledOnXPerYSuccessfulPeriods == reminderToCompare.isEnabledOnXPerYSuccessfulPeriods()
				&& this.isEnabledOnRepeatingOffDays == reminderToCompare.isEnabledOnRepeatingOffDays()) {
			return 0;
		} else {
			return -1;
		}
	}

}
