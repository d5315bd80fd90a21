/*
 * Wraps a goal and its reminders and answers two queries: the reminders of one weekday sorted by
 * start time, and the reminders set identically on every day the goal runs. Both queries first
 * filter by the recurring flag. Reminder.compare supplies the ordering and Reminder.compareTo the
 * sameness test.
 */
package com.teltania.habitbull.helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ReturnReminder {
	/**
	 * This initial list is replaced by the one passed to the constructor, which is kept by
	 * reference, so later changes made by the caller show up here and in getAllReminders.
	 */
	ArrayList<Reminder> reminders = new ArrayList<Reminder>();
	Goal goal;
	
	public ReturnReminder(Goal goal, ArrayList<Reminder> reminders) {
		this.reminders = reminders;
		this.goal = goal;
	}
	
	public ArrayList<Reminder> getRemindersForDay(int day, boolean isRecurring) {
		
		ArrayList<Reminder> remindersForDay = new ArrayList<Reminder>();
		for (Reminder reminder : reminders) {
			if (reminder.getWeekday() == day && reminder.isRecurring() == isRecurring) { //only add reminders for given day
				remindersForDay.add(reminder);
			}	
		}
		
		// A blank Reminder serves only as the comparator; Collections.sort is stable, so reminders
		// with the same start minute keep their list order.
		Collections.sort(remindersForDay, new Reminder());
		return remindersForDay;
	}
	
	//Reminders that are set identically on all goal days
	public ArrayList<Reminder> getGoalDayReminders(boolean isRecurring) {
		
		ArrayList<Reminder> goalDayReminders = new ArrayList<Reminder>();
		
		//see how many days in week is goal happening
		int goalDays = 7;
		GoalCertainDaysOfWeek goalCertainDaysOfWeekDefault = null;
		// This is an exact class match, so a subclass of GoalCertainDaysOfWeek is treated like any
		// other goal: all 7 days count and no reminder is filtered out by day. For a certain-days
		// goal, the count is the number of selected days; for example, Monday, Wednesday and
		// Friday give 3.
		if (goal.getClass() == GoalCertainDaysOfWeek.class) {
			goalCertainDaysOfWeekDefault = (GoalCertainDaysOfWeek) goal;
			goalDays = (goalCertainDaysOfWeekDefault.isMonday() ? 1 : 0) + (goalCertainDaysOfWeekDefault.isTuesday() ? 1 : 0) + (goalCertainDaysOfWeekDefault.isWednesday() ? 1 : 0) + (goalCertainDaysOfWeekDefault.isThursday() ? 1 : 0) + (goalCertainDaysOfWeekDefault.isFriday() ? 1 : 0) + (goalCertainDaysOfWeekDefault.isSaturday() ? 1 : 0) + (goalCertainDaysOfWeekDefault.isSunday() ? 1 : 0);
		}
		
		
		//Add all reminders whose day is also goal day (i.e. - filter NOT goal day reminders)
		for (Reminder reminder : reminders) {
			if (reminder.isRecurring() == isRecurring) {
				if (goalCertainDaysOfWeekDefault != null) {
					// A weekday outside the Calendar constants matches no case, so that reminder
					// is dropped.
					switch (reminder.getWeekday()) {
						case Calendar.MONDAY:
							if (goalCertainDaysOfWeekDefault.isMonday() == true) {
								goalDayReminders.add(reminder);
							}
							break;
						case Calendar.TUESDAY:
							if (goalCertainDaysOfWeekDefault.isTuesday() == true) {
								goalDayReminders.add(reminder);
							}
							break;
						case Calendar.WEDNESDAY:
							if (goalCertainDaysOfWeekDefault.isWednesday() == true) {
								goalDayReminders.add(reminder);
							}
							break;
						case Calendar.THURSDAY:
							if (goalCertainDaysOfWeekDefault.isThursday() == true) {
								goalDayReminders.add(reminder);
							}
							break;
						case Calendar.FRIDAY:
							if (goalCertainDaysOfWeekDefault.isFriday() == true) {
								goalDayReminders.add(reminder);
							}
							break;
						case Calendar.SATURDAY:
							if (goalCertainDaysOfWeekDefault.isSaturday() == true) {
								goalDayReminders.add(reminder);
							}
							break;
						case Calendar.SUNDAY:
							if (goalCertainDaysOfWeekDefault.isSunday() == true) {
								goalDayReminders.add(reminder);
							}
							break;
					}
				} else {
					goalDayReminders.add(reminder);
				}
			}
		}
		
		ArrayList<Reminder> goalDayRemindersGoalDaysReduced = new ArrayList<Reminder>();
		//Keep a reminder once if an identical reminder exists on as many days as the goal has
		int reminderCountForCurrentAnalysis;
		// Matches are counted from each index onward, and the count includes the reminder itself,
		// since compareTo with itself gives 0. For example, with 3 goal days and identical 8:00
		// reminders at indexes 0, 1 and 2, the count from index 0 reaches 3, so index 0 is kept;
		// from index 1 the count stops at 2. With 0 goal days the count, which is incremented
		// before the test, never equals 0, so nothing is kept.
		int reminderCountSize = goalDayReminders.size();
		for (int i=0; i < reminderCountSize; i++) {
			Reminder setRminder = goalDayReminders.get(i);
			// contains relies on equals, which Reminder does not override, so this skips only an
			// instance that was already added.
			if (goalDayRemindersGoalDaysReduced.contains(setRminder)) {
				continue;
			}
			reminderCountForCurrentAnalysis = 0;
			
			for (int j=i; j < reminderCountSize; j++) {
				Reminder reminderToCompare = goalDayReminders.get(j);
				//if both reminders have the same settings
				if (setRminder.compareTo(reminderToCompare) == 0) {
					reminderCountForCurrentAnalysis++;
					//reminder is set on every goal day
					if (reminderCountForCurrentAnalysis == goalDays) {
						goalDayRemindersGoalDaysReduced.add(goalDayReminders.get(i));
					}
				}
			}
		}

		return goalDayRemindersGoalDaysReduced;
	}
	
	public int getReminderCount() {
		return reminders.size();
	}
	
	public ArrayList<Reminder> getAllReminders() {
		return reminders;
	}

	

}
