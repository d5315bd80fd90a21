package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.helpers.ReturnReminder;
import java.util.ArrayList;
import java.util.Calendar;

public class DBAccess {

	private Context				context							= null;

	public long addReminder(Reminder reminder) {

		long reminderId = 0;
		String sqlInsertTemplate = "INSERT INTO Reminder(     ReminderId    ,HabitId    ,CalendarWeekdayId    ,IsRecurring    ,StartTime    ,EndTime    ,DailyRecurringInterval    ,IntraDayRecurringInterval    ,IsSoundEnabled    ,IsVibrateEnabled    ,IsDisabledOnSuccessfulDay    ,IsActive    ,SoundURI    ,IsShownOnXPerYSuccessfulPeriods    ,IsShownOnRepeatingOffDays ) SELECT    rgk.ReminderId   ,h.HabitId   ,cwd.CalendarWeekdayId   ,?   ,?   ,?   ,?   ,?   ,?   ,?   ,?   ,?    ,?   ,?    ,? FROM Habit AS h   CROSS JOIN CalendarWeekday cwd   INNER JOIN Reminder_GK rgk      ON  rgk.HabitId = h.HabitId      AND rgk.CalendarWeekdayId = cwd.CalendarWeekdayId      AND rgk.IsRecurring = ?      AND rgk.StartTime = ?      AND rgk.EndTime = ?      AND rgk.DailyRecurringInterval = ?      AND rgk.IntraDayRecurringInterval = ? WHERE h.HabitName = ?   AND h.IsActive = 1   AND CalendarWeekdayName = ?;";
		String[] bindArgsInsert = new String[19];
		int startTimeSeconds = ((reminder.getStartHour() * 60 * 60) + (reminder.getStartMinute() * 60));
		int endTimeSeconds = ((reminder.getEndHour() * 60 * 60) + (reminder.getEndMinute() * 60));
		bindArgsInsert[0] = String.valueOf(reminder.isRecurring() ? 1 : 0);
		bindArgsInsert[1] = String.valueOf(startTimeSeconds);
		bindArgsInsert[2] = String.valueOf(endTimeSeconds);
		bindArgsInsert[3] = String.valueOf(reminder.getDailyRecurringInterval());
		bindArgsInsert[4] = String.valueOf(reminder.getIntraDayRecurringInterval());
		bindArgsInsert[5] = String.valueOf(reminder.isSoundEnabled() ? 1 : 0);
		bindArgsInsert[6] = String.valueOf(reminder.isVibrateEnabled() ? 1 : 0);
		bindArgsInsert[7] = String.valueOf(reminder.isEnabledOnSuccessfulDay() ? 1 : 0);
		bindArgsInsert[8] = String.valueOf(reminder.isActive() ? 1 : 0);
		bindArgsInsert[9] = reminder.getReminderSoundURI();
		bindArgsInsert[10] = String.valueOf(reminder.isEnabledOnXPerYSuccessfulPeriods() ? 1 : 0);
		bindArgsInsert[11] = String.valueOf(reminder.isEnabledOnRepeatingOffDays() ? 1 : 0);
		bindArgsInsert[12] = String.valueOf(reminder.isRecurring() ? 1 : 0);
		bindArgsInsert[13] = String.valueOf(startTimeSeconds);
		bindArgsInsert[14] = String.valueOf(endTimeSeconds);
		bindArgsInsert[15] = String.valueOf(reminder.getDailyRecurringInterval());
		bindArgsInsert[16] = String.valueOf(reminder.getIntraDayRecurringInterval());
		bindArgsInsert[17] = reminder.getHabit().getName();

		switch (reminder.getWeekday()) {
		case Calendar.MONDAY:
			bindArgsInsert[18] = "Monday";
			break;
		case Calendar.TUESDAY:
			bindArgsInsert[18] = "Tuesday";
			break;
		case Calendar.WEDNESDAY:
			bindArgsInsert[18] = "Wednesday";
			break;
		case Calendar.THURSDAY:
			bindArgsInsert[18] = "Thursday";
			break;
		case Calendar.FRIDAY:
			bindArgsInsert[18] = "Friday";
			break;
		case Calendar.SATURDAY:
			bindArgsInsert[18] = "Saturday";
			break;
		case Calendar.SUNDAY:
			bindArgsInsert[18] = "Sunday";
			break;
		}

		// Generate the reminder key row the insert below joins against
		generateGK_Reminder(bindArgsInsert[17], bindArgsInsert[18], bindArgsInsert[0],
				bindArgsInsert[1], bindArgsInsert[2], bindArgsInsert[3], bindArgsInsert[4]);

		try {
			// Insert new row
			DBHelper.getInstance(context).getDatabase().execSQL(sqlInsertTemplate, bindArgsInsert);
			Log.v("DBAccess", "Reminder added.");
		}
		catch (SQLException e) {
			Log.e("DBAccess", "Reminder cannot be added.");
			e.printStackTrace();
			return 0;
		}

		Cursor cursor = null;

		try {
			// Get ReminderId of inserted row
			cursor = DBHelper.getInstance(context).getDatabase().rawQuery("SELECT ReminderId FROM Reminder WHERE rowid = last_insert_rowid();", new String[] {});

			if (cursor != null) {
				if (cursor.getCount() < 1) {
					Log.v("DBAccess", "No last inserted row in Reminder.");
					return 0;
				}

				while (cursor.moveToNext()) {
					reminderId = cursor.getLong(cursor.getColumnIndex("ReminderId"));
				}
				Log.v("DBAccess", "ReminderId retrieved.");
			}
			else {
				Log.v("DBAccess", "ReminderId could not be retrieved.");
			}
		}
		catch (SQLException e) {
			Log.e("DBAccess", "ReminderId could not be retrieved.");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return reminderId;
	}

	public void updateReminder(Reminder reminder) {

		if (reminder.getReminderId() == 0) {
			Log.e("DBAccess", "Reminder cannot be updated. No id set.");
			return;
		}

		String sqlUpdateTemplate = "UPDATE Reminder SET "
				+ " IsRecurring = ?  "
				+ "  ,StartTime = ?  "
				+ "  ,EndTime = ?  "
				+ "  ,DailyRecurringInterval = ?  "
				+ "  ,IntraDayRecurringInterval = ?  "
				+ "  ,IsSoundEnabled = ?  "
				+ "  ,IsVibrateEnabled = ?  "
				+ "  ,IsDisabledOnSuccessfulDay = ?  "
				+ "  ,IsActive = ?  "

				+ "  ,SoundURI = ?  "
				+ "  ,IsShownOnXPerYSuccessfulPeriods = ?  "
				+ "  ,IsShownOnRepeatingOffDays = ?  "

				+ "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') "
				+ "WHERE ReminderId = ?;";

		Object[] bindArgs = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		int startTimeSeconds = ((reminder.getStartHour() * 60 * 60) + (reminder.getStartMinute() * 60));
		int endTimeSeconds = ((reminder.getEndHour() * 60 * 60) + (reminder.getEndMinute() * 60));
		bindArgs[0] = String.valueOf(reminder.isRecurring() ? 1 : 0);
		bindArgs[1] = String.valueOf(startTimeSeconds);
		bindArgs[2] = String.valueOf(endTimeSeconds);
		bindArgs[3] = String.valueOf(reminder.getDailyRecurringInterval());
		bindArgs[4] = String.valueOf(reminder.getIntraDayRecurringInterval());
		bindArgs[5] = String.valueOf(reminder.isSoundEnabled() ? 1 : 0);
		bindArgs[6] = String.valueOf(reminder.isVibrateEnabled() ? 1 : 0);
		bindArgs[7] = String.valueOf(reminder.isEnabledOnSuccessfulDay() ? 1 : 0);
		bindArgs[8] = String.valueOf(reminder.isActive() ? 1 : 0);
		bindArgs[9] = reminder.getReminderSoundURI();
		bindArgs[10] = String.valueOf(reminder.isEnabledOnXPerYSuccessfulPeriods() ? 1 : 0);
		bindArgs[11] = String.valueOf(reminder.isEnabledOnRepeatingOffDays() ? 1 : 0);
		bindArgs[12] = String.valueOf(reminder.getReminderId());

		try {
			DBHelper.getInstance(context).getDatabase().execSQL(sqlUpdateTemplate, bindArgs);
			{
				Log.v("DBAccess", "Reminder updated.");
			}
		}
		catch (SQLException e) {
			Log.e("DBAccess", "Reminder cannot be updated.");
			e.printStackTrace();
		}
	}

	public void deleteReminder(Reminder reminder) {

		if (reminder.getReminderId() == 0) {
			Log.e("DBAccess", "Reminder cannot be deleted. No id set.");
			return;
		}

		String sqDeleteTemplate = "DELETE FROM Reminder "
				+ "WHERE ReminderId = ?;";

		Object[] bindArgs = { "" };
		bindArgs[0] = String.valueOf(reminder.getReminderId());

		try {
			DBHelper.getInstance(context).getDatabase().execSQL(sqDeleteTemplate, bindArgs);
			{
				Log.v("DBAccess", "Reminder deleted.");
			}
		}
		catch (SQLException e) {
			Log.e("DBAccess", "Reminder cannot be deleted.");
			e.printStackTrace();
		}
	}

	public Reminder getReminder(long reminderId) {

		Reminder reminder = null;

		String sqlSelectTemplate = "SELECT "
				+ "    ReminderId "
				+ "    ,HabitName "
				+ "    ,CalendarWeekdayName "
				+ "    ,IsRecurring "
				+ "    ,StartTime "
				+ "    ,EndTime "
				+ "    ,DailyRecurringInterval "
				+ "    ,IntraDayRecurringInterval "
				+ "    ,IsSoundEnabled "
				+ "    ,IsVibrateEnabled "
				+ "    ,IsDisabledOnSuccessfulDay "
				+ "    ,r.IsActive "

				+ "    ,r.SoundURI "
				+ "    ,r.IsShownOnXPerYSuccessfulPeriods "
				+ "    ,r.IsShownOnRepeatingOffDays "

				+ "FROM Reminder r "
				+ "  INNER JOIN Habit h "
				+ "     ON r.HabitId = h.HabitId "
				+ "  INNER JOIN CalendarWeekday cdw "
				+ "     ON r.CalendarWeekdayId = cdw.CalendarWeekdayId "
				+ "WHERE r.IsActive = 1 "
				+ "   AND h.IsActive = 1 "
				+ "  AND r.ReminderId = ?;";

		String[] bindArgs = { "" };
		bindArgs[0] = String.valueOf(reminderId);

		Cursor cursor = null;

		try {
			cursor = DBHelper.getInstance(context).getDatabase().rawQuery(sqlSelectTemplate, bindArgs);

			if (cursor != null) {

				if (cursor.getCount() < 1) {
					Log.v("DBAccess", "No reminders to return.");
					return null;
				}

				int weekday = 0;
				while (cursor.moveToNext()) {
					String habitName = cursor.getString(cursor.getColumnIndex("HabitName"));
					String weekdayName = cursor.getString(cursor.getColumnIndex("CalendarWeekdayName"));
					boolean isRecurring = cursor.getInt(cursor.getColumnIndex("IsRecurring")) == 1;
					boolean isSoundEnabled = cursor.getInt(cursor.getColumnIndex("IsSoundEnabled")) == 1;
					boolean isVibrateEnabled = cursor.getInt(cursor.getColumnIndex("IsVibrateEnabled")) == 1;
					boolean isEnabledOnSuccessfulDay = cursor.getInt(cursor.getColumnIndex("IsDisabledOnSuccessfulDay")) == 1;
					boolean isActive = cursor.getInt(cursor.getColumnIndex("IsActive")) == 1;
					int startHour = cursor.getInt(cursor.getColumnIndex("StartTime")) == 0 ? 0 : (cursor.getInt(cursor.getColumnIndex("StartTime")) / 60) / 60;
					int startMinute = cursor.getInt(cursor.getColumnIndex("StartTime")) - (startHour * 60 * 60) == 0 ? 0 : (cursor.getInt(cursor.getColumnIndex("StartTime")) - (startHour * 60 * 60)) / 60;
					int endHour = cursor.getInt(cursor.getColumnIndex("EndTime")) == 0 ? 0 : (cursor.getInt(cursor.getColumnIndex("EndTime")) / 60) / 60;
					int endMinute = cursor.getInt(cursor.getColumnIndex("EndTime")) - (endHour * 60 * 60) == 0 ? 0 : (cursor.getInt(cursor.getColumnIndex("EndTime")) - (endHour * 60 * 60)) / 60;
					long dailyRecurringInterval = cursor.getLong(cursor.getColumnIndex("DailyRecurringInterval"));
					long intraDayRecurringInterval = cursor.getLong(cursor.getColumnIndex("IntraDayRecurringInterval"));

					String reminderSoundUri = cursor.getString(cursor.getColumnIndex("SoundURI"));
					boolean isEnabledOnXPerYSuccessfulPeriods = cursor.getInt(cursor.getColumnIndex("IsShownOnXPerYSuccessfulPeriods")) == 1;
					boolean isEnabledOnRepeatingOffDays = cursor.getInt(cursor.getColumnIndex("IsShownOnRepeatingOffDays")) == 1;

					if (weekdayName.equals("Monday")) {
						weekday = Calendar.MONDAY;
					}
					else if (weekdayName.equals("Tuesday")) {
						weekday = Calendar.TUESDAY;
					}
					else if (weekdayName.equals("Wednesday")) {
						weekday = Calendar.WEDNESDAY;
					}
					else if (weekdayName.equals("Thursday")) {
						weekday = Calendar.THURSDAY;
					}
					else if (weekdayName.equals("Friday")) {
						weekday = Calendar.FRIDAY;
					}
					else if (weekdayName.equals("Saturday")) {
						weekday = Calendar.SATURDAY;
					}
					else if (weekdayName.equals("Sunday")) {
						weekday = Calendar.SUNDAY;
					}

					Habit habit = getHabit(habitName);
					reminder = new Reminder(habit, weekday, isRecurring, isSoundEnabled, isVibrateEnabled, isEnabledOnSuccessfulDay, isActive, startHour, startMinute,
							endHour, endMinute, dailyRecurringInterval, intraDayRecurringInterval, reminderSoundUri, isEnabledOnXPerYSuccessfulPeriods,
							isEnabledOnRepeatingOffDays);
					reminder.setReminderId(reminderId);
				}
				Log.v("DBAccess", "All Reminders retrieved.");
			}
			else {
				Log.v("DBAccess", "All Reminders could not be retrieved.");
			}
		}
		catch (SQLException e) {
			Log.e("DBAccess", "All Reminders could not be retrieved.");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return reminder;
	}

	public ReturnReminder getAllReminders(Habit habit) {
		ArrayList<Reminder> data = new ArrayList<Reminder>();

		String sqlSelectTemplate = "SELECT     "
				+ "    ReminderId    "
				+ "    ,CalendarWeekdayName    "
				+ "    ,IsRecurring    "
				+ "    ,StartTime    "
				+ "    ,EndTime    "
				+ "    ,DailyRecurringInterval    "
				+ "    ,IntraDayRecurringInterval    "
				+ "    ,IsSoundEnabled    "
				+ "    ,IsVibrateEnabled    "
				+ "    ,IsDisabledOnSuccessfulDay    "
				+ "    ,r.IsActive    "

				+ "    ,r.SoundURI    "
				+ "    ,r.IsShownOnXPerYSuccessfulPeriods    "
				+ "    ,r.IsShownOnRepeatingOffDays "

				+ "FROM Reminder r   "
				+ "  INNER JOIN Habit h      "
				+ "    ON r.HabitId = h.HabitId   "
				+ "  INNER JOIN CalendarWeekday cdw      "
				+ "    ON r.CalendarWeekdayId = cdw.CalendarWeekdayId "
				+ "WHERE h.HabitName = ?   "
				+ "  AND r.IsActive = 1    "
				+ "  AND h.IsActive = 1;";

		String[] bindArgs = { "" };
		bindArgs[0] = habit.getName();

		Cursor cursor = null;

		try {
			cursor = DBHelper.getInstance(context).getDatabase().rawQuery(sqlSelectTemplate, bindArgs);

			if (cursor != null) {

				if (cursor.getCount() < 1) {
					Log.v("DBAccess", "No reminders to return.");
					return new ReturnReminder(new GoalEveryDay(0), new ArrayList<Reminder>());
				}

				int weekday = 0;
				while (cursor.moveToNext()) {
					String weekdayName = cursor.getString(cursor.getColumnIndex("CalendarWeekdayName"));
					boolean isRecurring = cursor.getInt(cursor.getColumnIndex("IsRecurring")) == 1;
					boolean isSoundEnabled = cursor.getInt(cursor.getColumnIndex("IsSoundEnabled")) == 1;
					boolean isVibrateEnabled = cursor.getInt(cursor.getColumnIndex("IsVibrateEnabled")) == 1;
					boolean isEnabledOnSuccessfulDay = cursor.getInt(cursor.getColumnIndex("IsDisabledOnSuccessfulDay")) == 1;
					boolean isActive = cursor.getInt(cursor.getColumnIndex("IsActive")) == 1;
					int startHour = cursor.getInt(cursor.getColumnIndex("StartTime")) == 0 ? 0 : (cursor.getInt(cursor.getColumnIndex("StartTime")) / 60) / 60;
					int startMinute = cursor.getInt(cursor.getColumnIndex("StartTime")) - (startHour * 60 * 60) == 0 ? 0 : (cursor.getInt(cursor.getColumnIndex("StartTime")) - (startHour * 60 * 60)) / 60;
					int endHour = cursor.getInt(cursor.getColumnIndex("EndTime")) == 0 ? 0 : (cursor.getInt(cursor.getColumnIndex("EndTime")) / 60) / 60;
					int endMinute = cursor.getInt(cursor.getColumnIndex("EndTime")) - (endHour * 60 * 60) == 0 ? 0 : (cursor.getInt(cursor.getColumnIndex("EndTime")) - (endHour * 60 * 60)) / 60;
					long dailyRecurringInterval = cursor.getLong(cursor.getColumnIndex("DailyRecurringInterval"));
					long intraDayRecurringInterval = cursor.getLong(cursor.getColumnIndex("IntraDayRecurringInterval"));

					String reminderSoundUri = cursor.getString(cursor.getColumnIndex("SoundURI"));
					boolean isEnabledOnXPerYSuccessfulPeriods = cursor.getInt(cursor.getColumnIndex("IsShownOnXPerYSuccessfulPeriods")) == 1;
					boolean isEnabledOnRepeatingOffDays = cursor.getInt(cursor.getColumnIndex("IsShownOnRepeatingOffDays")) == 1;

					if (weekdayName.equals("Monday")) {
						weekday = Calendar.MONDAY;
					}
					else if (weekdayName.equals("Tuesday")) {
						weekday = Calendar.TUESDAY;
					}
					else if (weekdayName.equals("Wednesday")) {
						weekday = Calendar.WEDNESDAY;
					}
					else if (weekdayName.equals("Thursday")) {
						weekday = Calendar.THURSDAY;
					}
					else if (weekdayName.equals("Friday")) {
						weekday = Calendar.FRIDAY;
					}
					else if (weekdayName.equals("Saturday")) {
						weekday = Calendar.SATURDAY;
					}
					else if (weekdayName.equals("Sunday")) {
						weekday = Calendar.SUNDAY;
					}

					Reminder reminder = new Reminder(habit, weekday, isRecurring, isSoundEnabled, isVibrateEnabled, isEnabledOnSuccessfulDay, isActive, startHour,
							startMinute, endHour, endMinute, dailyRecurringInterval, intraDayRecurringInterval, reminderSoundUri, isEnabledOnXPerYSuccessfulPeriods, isEnabledOnRepeatingOffDays);
					reminder.setReminderId(cursor.getLong(cursor.getColumnIndex("ReminderId")));

					data.add(reminder);
				}
				Log.v("DBAccess", "All Reminders retrieved.");
			}
			else {
				Log.v("DBAccess", "All Reminders could not be retrieved.");
			}
		}
		catch (SQLException e) {
			Log.e("DBAccess", "All Reminders could not be retrieved.");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ReturnReminder(getGoal(habit), data);
	}

}
