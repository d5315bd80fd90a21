package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.HabitUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class DBAccess {
	private static DBAccess mInstance = null;
    private final HashMap<String, ReturnStreak> cachedStreaks = new HashMap<>();
    private final ArrayList<Habit> cachedHabits = new ArrayList<>();
    private final ArrayList<Habit> cachedHabitsWithInactive = new ArrayList<>();
    private final String TAG;
	private Context context;

    public static DBAccess getInstance(Context con) {
		if (mInstance == null) mInstance = new DBAccess(con);
		return mInstance;
	}

	private DBAccess(Context con) {
		TAG = "DBAccess";
		this.context = con.getApplicationContext();
        // preload all habit streaks and store in cache.
        initStreakCache();
	}

	//************* ADD DATA **************//

	private void addComment(String calendarDateFrom, String calendarDateTo, Habit habit, String commentText) {
		// Within comment range and Including commentText
		// Associate with each existing habit
		if (commentText != null && !commentText.isEmpty()) {
			generateGK_Comment(commentText);
			generateGK_CommentMapping(habit.getName(), calendarDateFrom, calendarDateTo);

			String[] val1 = {commentText, commentText};
			String[] val2 = {calendarDateFrom, calendarDateTo, commentText, habit.getName()};
			DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
			try {
				DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Comment("
						+"    CommentId   "
						+",CommentText "
						+") "
						+"SELECT    cgk.CommentId   "
						+",? "
						+"FROM Comment_GK cgk "
						+"WHERE cgk.CommentText = ?;",val1);

				DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR REPLACE INTO CommentMapping("
						+"    CommentMappingId   "
						+",CalendarDateId "
						+",HabitId "
						+",CommentId "
						+") "
						+"SELECT    cmgk.CommentMappingId   "
						+",cd.CalendarDateId "
						+",h.HabitId "
						+",c.CommentId "
						+"FROM Habit AS h "
						+"CROSS JOIN Comment AS c "
						+"CROSS JOIN CalendarDate AS cd "
						+"INNER JOIN CommentMapping_GK cmgk "
						+"ON cmgk.HabitId = h.HabitId "
						+"AND cmgk.CalendarDateId = cd.CalendarDateId "
						+"WHERE cd.CalendarDate >= ? "
						+"AND cd.CalendarDate <= ? "
						+"AND c.CommentText = ? "
						+"AND h.IsActive = 1 "
						+"AND h.HabitName = COALESCE(?, h.HabitName);",val2);
				DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
				Log.v("DBAccess","Comment added to Comment and CommentMapping.");
			} catch (SQLException e) {
				Log.e("DBAccess","Comment could not be added to Comment and CommentMapping.");
				e.printStackTrace();
			} finally {
				DBHelper.getInstance(context).getDatabase().endTransaction();
			}
		}
	}

	public void addGoal (Habit habit, Goal goal) {
		addGoal(habit, goal, "1900-01-01","9999-12-31");
	}

	public void addGoal (Habit habit, Goal goal, String effectiveFrom, String effectiveTo) {
		generateGK_Goal(habit.getName());
		String[] vals = new String[8];
		if (goal.getClass() == GoalEveryDay.class) {
			vals[0] = "1";
			vals[7] = "Per Day";
			vals[4] = String.valueOf(((GoalEveryDay) goal).getRecurringIntervalDays());
		} else if (goal.getClass() == GoalCertainDaysOfWeek.class) {
			vals[0] = "1";
			vals[7] = "Per Day";
			vals[4] = "1";
		} else if (goal.getClass() == GoalXPerY.class) {
			GoalXPerY g = (GoalXPerY) goal;
			vals[0] = String.valueOf(g.getNumberOfTimesX());
			if (g.getPerY().name().equals("WEEK")) {
				vals[7] = "Per Week";
			} else if (g.getPerY().name().equals("MONTH")) {
				vals[7] = "Per Month";
			} else if (g.getPerY().name().equals("YEAR")) {
				vals[7] = "Per Year";
			}
			vals[4] = "1";
		}
		vals[1] = "1";
		vals[2] = effectiveFrom;
		vals[3] = effectiveTo;
		vals[6] = habit.getName();
		vals[5] = String.valueOf(goal.getTarget());
		try {
			DBHelper.getInstance(context).getDatabase().execSQL(
					"INSERT INTO Goal("
							+"     GoalId    "
							+",HabitId    "
							+",GoalTypeId    "
							+",GoalOccurrenceValue    "
							+",IsCurrent    "
							+",EffectiveFrom    "
							+",EffectiveTo    "
							+",GoalRecurrenceIntervalDays    "
							+",Target "
							+") "
							+"SELECT    ggk.GoalId   "
							+",h.HabitId  "
							+",gt.GoalTypeId   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",? "
							+"FROM Habit AS h "
							+"CROSS JOIN GoalType AS gt "
							+"INNER JOIN Goal_GK ggk "
							+"ON ggk.HabitId = h.HabitId "
							+"WHERE h.HabitName = ? "
							+"AND h.IsActive = 1 "
							+"AND gt.GoalTypeName = ?;"
					,vals
			);
			Log.v("DBAccess","Goal added.");
		} catch (SQLException e) {
			Log.e("DBAccess","Goal could not be added.");
			e.printStackTrace();
		}

		if (goal.getClass() == GoalCertainDaysOfWeek.class) {
			addGoalWeekday(habit, (GoalCertainDaysOfWeek) goal, effectiveFrom, effectiveTo);
		} else {
			addGoalWeekday(habit, new GoalCertainDaysOfWeek(true, true, true, true, true, true, true, goal.getTarget()),"1900-01-01","9999-12-31");
		}

		// once habit is added/updated, refresh cache
		getStreakAndPossibleStreakCompletion(habit);
	}

	public void addGoalWeekday (Habit habit, GoalCertainDaysOfWeek goal, String effectiveFrom, String effectiveTo) {
		String[] day = {"Monday","Tuesday" ,"Wednesday" ,"Thursday", "Friday", "Saturday", "Sunday"};
		generateGK_GoalWeekday(habit.getName(), goal);
		String[] vals = new String[2];
		vals[0] = habit.getName();
		DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
		try {
			if (goal.isMonday()) {
				vals[1] = day[0];
				DBHelper.getInstance(context).getDatabase().execSQL(
						"INSERT OR IGNORE INTO GoalWeekday("
								+"    GoalWeekdayId   "
								+",GoalId   "
								+",CalendarWeekdayId"
								+") "
								+"SELECT    gwgk.GoalWeekdayId   "
								+",g.GoalId   "
								+",cd.CalendarWeekdayId "
								+"FROM Goal AS g "
								+"INNER JOIN Habit AS h "
								+"ON g.HabitId = h.HabitId "
								+"CROSS JOIN CalendarWeekday AS cd "
								+"INNER JOIN GoalWeekday_GK gwgk "
								+"ON g.GoalId = gwgk.GoalId "
								+"AND cd.CalendarWeekdayId = gwgk.CalendarWeekdayId "
								+"WHERE h.HabitName = ? "
								+"AND h.IsActive = 1 "
								+"AND cd.CalendarWeekdayName = ?;",vals);
			}
			if (goal.isTuesday()) {
				vals[1] = day[1];
				DBHelper.getInstance(context).getDatabase().execSQL(
						"INSERT OR IGNORE INTO GoalWeekday("
								+"    GoalWeekdayId   "
								+",GoalId   "
								+",CalendarWeekdayId"
								+") "
								+"SELECT    gwgk.GoalWeekdayId   "
								+",g.GoalId   "
								+",cd.CalendarWeekdayId "
								+"FROM Goal AS g "
								+"INNER JOIN Habit AS h "
								+"ON g.HabitId = h.HabitId "
								+"CROSS JOIN CalendarWeekday AS cd "
								+"INNER JOIN GoalWeekday_GK gwgk "
								+"ON g.GoalId = gwgk.GoalId "
								+"AND cd.CalendarWeekdayId = gwgk.CalendarWeekdayId "
								+"WHERE h.HabitName = ? "
								+"AND h.IsActive = 1 "
								+"AND cd.CalendarWeekdayName = ?;",vals);
			}
			if (goal.isWednesday()) {
				vals[1] = day[2];
				DBHelper.getInstance(context).getDatabase().execSQL(
						"INSERT OR IGNORE INTO GoalWeekday("
								+"    GoalWeekdayId   "
								+",GoalId   "
								+",CalendarWeekdayId"
								+") "
								+"SELECT    gwgk.GoalWeekdayId   "
								+",g.GoalId   "
								+",cd.CalendarWeekdayId "
								+"FROM Goal AS g "
								+"INNER JOIN Habit AS h "
								+"ON g.HabitId = h.HabitId "
								+"CROSS JOIN CalendarWeekday AS cd "
								+"INNER JOIN GoalWeekday_GK gwgk "
								+"ON g.GoalId = gwgk.GoalId "
								+"AND cd.CalendarWeekdayId = gwgk.CalendarWeekdayId "
								+"WHERE h.HabitName = ? "
								+"AND h.IsActive = 1 "
								+"AND cd.CalendarWeekdayName = ?;",vals);
			}
			if (goal.isThursday()) {
				vals[1] = day[3];
				DBHelper.getInstance(context).getDatabase().execSQL(
						"INSERT OR IGNORE INTO GoalWeekday("
								+"    GoalWeekdayId   "
								+",GoalId   "
								+",CalendarWeekdayId"
								+") "
								+"SELECT    gwgk.GoalWeekdayId   "
								+",g.GoalId   "
								+",cd.CalendarWeekdayId "
								+"FROM Goal AS g "
								+"INNER JOIN Habit AS h "
								+"ON g.HabitId = h.HabitId "
								+"CROSS JOIN CalendarWeekday AS cd "
								+"INNER JOIN GoalWeekday_GK gwgk "
								+"ON g.GoalId = gwgk.GoalId "
								+"AND cd.CalendarWeekdayId = gwgk.CalendarWeekdayId "
								+"WHERE h.HabitName = ? "
								+"AND h.IsActive = 1 "
								+"AND cd.CalendarWeekdayName = ?;",vals);
			}
			if (goal.isFriday()) {
				vals[1] = day[4];
				DBHelper.getInstance(context).getDatabase().execSQL(
						"INSERT OR IGNORE INTO GoalWeekday("
								+"    GoalWeekdayId   "
								+",GoalId   "
								+",CalendarWeekdayId"
								+") "
								+"SELECT    gwgk.GoalWeekdayId   "
								+",g.GoalId   "
								+",cd.CalendarWeekdayId "
								+"FROM Goal AS g "
								+"INNER JOIN Habit AS h "
								+"ON g.HabitId = h.HabitId "
								+"CROSS JOIN CalendarWeekday AS cd "
								+"INNER JOIN GoalWeekday_GK gwgk "
								+"ON g.GoalId = gwgk.GoalId "
								+"AND cd.CalendarWeekdayId = gwgk.CalendarWeekdayId "
								+"WHERE h.HabitName = ? "
								+"AND h.IsActive = 1 "
								+"AND cd.CalendarWeekdayName = ?;",vals);
			}
			if (goal.isSaturday()) {
				vals[1] = day[5];
				DBHelper.getInstance(context).getDatabase().execSQL(
						"INSERT OR IGNORE INTO GoalWeekday("
								+"    GoalWeekdayId   "
								+",GoalId   "
								+",CalendarWeekdayId"
								+") "
								+"SELECT    gwgk.GoalWeekdayId   "
								+",g.GoalId   "
								+",cd.CalendarWeekdayId "
								+"FROM Goal AS g "
								+"INNER JOIN Habit AS h "
								+"ON g.HabitId = h.HabitId "
								+"CROSS JOIN CalendarWeekday AS cd "
								+"INNER JOIN GoalWeekday_GK gwgk "
								+"ON g.GoalId = gwgk.GoalId "
								+"AND cd.CalendarWeekdayId = gwgk.CalendarWeekdayId "
								+"WHERE h.HabitName = ? "
								+"AND h.IsActive = 1 "
								+"AND cd.CalendarWeekdayName = ?;",vals);
			}
			if (goal.isSunday()) {
				vals[1] = day[6];
				DBHelper.getInstance(context).getDatabase().execSQL(
						"INSERT OR IGNORE INTO GoalWeekday("
								+"    GoalWeekdayId   "
								+",GoalId   "
								+",CalendarWeekdayId"
								+") "
								+"SELECT    gwgk.GoalWeekdayId   "
								+",g.GoalId   "
								+",cd.CalendarWeekdayId "
								+"FROM Goal AS g "
								+"INNER JOIN Habit AS h "
								+"ON g.HabitId = h.HabitId "
								+"CROSS JOIN CalendarWeekday AS cd "
								+"INNER JOIN GoalWeekday_GK gwgk "
								+"ON g.GoalId = gwgk.GoalId "
								+"AND cd.CalendarWeekdayId = gwgk.CalendarWeekdayId "
								+"WHERE h.HabitName = ? "
								+"AND h.IsActive = 1 "
								+"AND cd.CalendarWeekdayName = ?;",vals);
			}
			DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
			Log.v("DBAccess","Goal Weekday added.");
		} catch (SQLException e) {
			Log.e("DBAccess","Goal Weekday could not be added.");
			e.printStackTrace();
		} finally {
			DBHelper.getInstance(context).getDatabase().endTransaction();
		}
	}

	public void addHabit (Habit habit, String category) {
		generateGK_Habit(habit.getName());
		String[] vals = new String[10];
		vals[0] = habit.getName();
		vals[1] = habit.getDescription();
		vals[2] = String.valueOf(habit.getOrder());
		vals[4] = "1"; // IS_ACTIVE
		vals[5] = habit.getGoogleFitDataType(); // HkDataType
		// Map the colour through the reverse lookup table, falling back to the raw colour
		Integer colorId = HabitUtils.colorDictReverse.get(habit.getColor());
		if (colorId == null)
			colorId = habit.getColor();
		vals[6] = String.format("#%8X",(0xFFFFFFFF & colorId));
		if (habit.getHabitType() == Habit.HabitType.NUMBER) {
			vals[3] = String.valueOf(habit.getDefaultValue());
			vals[8] = "Real";
		}
		else if (habit.getHabitType() == Habit.HabitType.BOOL) {
			vals[3] = "0"; // DEFAULT_VALUE
			vals[8] = "Boolean";
		}
		else {
			Log.e("DBAccess","Cannot add habit as its type is invalid");
			return;
		}
		vals[7] = habit.getName();
		vals[9] = category;
		DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
		try {
			DBHelper.getInstance(context).getDatabase().execSQL(
					"INSERT OR IGNORE INTO HabitCategory("
							+"   HabitCategoryId"
							+",   HabitCategoryLevel1Name"
							+",   HabitCategoryLevel2Name"
							+") "
							+"SELECT   HabitCategoryListId"
							+",   Level1Name"
							+",   Level2Name "
							+"FROM HabitCategoryList hcl "
							+"WHERE hcl.Level2Name = ?;",new String[] {category});

			DBHelper.getInstance(context).getDatabase().execSQL("INSERT INTO Habit("
							+"    HabitId   "
							+",HabitTypeId   "
							+",HabitCategoryId   "
							+",ColourId   "
							+",HabitName   "
							+",HabitDescription   "
							+",HabitOrder   "
							+",HabitDefaultValue   "
							+",IsActive   "
							+",GoogleFitDataType "
							+") "
							+"SELECT    hgk.HabitId   "
							+",ht.HabitTypeId AS HabitTypeId   "
							+",hc.HabitCategoryId AS HabitCategoryId   "
							+",col.ColourId   "
							+",? AS HabitName   "
							+",? AS HabitDescription   "
							+",? AS HabitOrder   "
							+",? AS HabitDefaultValue   "
							+",? AS IsActive   "
							+",? AS GoogleFitDataType "
							+"FROM HabitType AS ht "
							+"CROSS JOIN HabitCategory AS hc "
							+"CROSS JOIN ( "
							+"     SELECT ColourId "
							+"     FROM Colour "
							+"     WHERE ColourValue = ? "
							+") col "
							+"CROSS JOIN Habit_GK hgk "
							+"WHERE hgk.HabitName = ? "
							+"AND ht.HabitTypeName = ? "
							+"AND hc.HabitCategoryLevel2Name = ?;", vals);

			DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
			Log.v("DBAccess", "Habit added.");
		} catch (SQLException e) {
			Log.e("DBAccess","Habit cannot be added.");
			e.printStackTrace();
		} finally {
			DBHelper.getInstance(context).getDatabase().endTransaction();
		}
	}

	public void addHabitDetail(Habit habit) {
		addHabitDetail(habit, "1900-01-01","9999-12-31");
	}

	public void addHabitDetail(Habit habit, String effectiveFrom, String effectiveTo) {
		generateGK_HabitDetail(habit.getName());
		String[] vals = new String[15];
		String isIncreasePositive = "0";
		String isRangeBound = "0";
		if (habit.getStreakOperator() == Habit.StreakOperator.GREATER_THAN
				|| habit.getStreakOperator() == Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO)
			isIncreasePositive = "1";
		if (habit.getStreakOperator() == Habit.StreakOperator.EQUAL_TO
				|| habit.getStreakOperator() == Habit.StreakOperator.NOT_EQUAL_TO)
			isRangeBound = "1";
		vals[0] = String.valueOf(habit.getStreakOperator().getValue());
		vals[1] = String.valueOf(habit.getGrain());
		vals[2] = String.valueOf(habit.getMaxBound());
		vals[3] = String.valueOf(habit.getMinBound());
		vals[4] = String.valueOf(habit.getStreakBound());
		vals[5] = isIncreasePositive;
		vals[6] = isRangeBound;
		vals[7] = "1"; // IS_CURRENT
		vals[8] = effectiveFrom; // EFFECTIVE_FROM
		vals[9] = effectiveTo; // EFFECTIVE_TO
		String hours = "0" + String.valueOf(habit.getReminderHour());
		hours = hours.substring(hours.length() - 2, hours.length());
		String minutes = "0" + String.valueOf(habit.getReminderMinute());
		minutes = minutes.substring(minutes.length() - 2, minutes.length());
		vals[10] = hours + ":" + minutes + ":00"; // REMINDER_TIME
		vals[11] = String.valueOf(habit.isDoRemind() ? 1 : 0); // IS_REMINDER_ENABLED
		vals[12] = habit.getVerb(); // VERB
		vals[13] = habit.getNoun(); // NOUN
		vals[14] = habit.getName();
		try {
			DBHelper.getInstance(context).getDatabase().execSQL("INSERT INTO HabitDetail("
							+"    HabitDetailId   "
							+",HabitId   "
							+",StreakOperatorId   "
							+",Grain   "
							+",MaxThreshold   "
							+",MinThreshold   "
							+",StreakBound   "
							+",IsIncreasePositive   "
							+",IsRangeBound   "
							+",IsCurrent   "
							+",EffectiveFrom   "
							+",EffectiveTo   "
							+",ReminderTime   "
							 +",IsReminderEnabled   "
							 +",Verb   "
							 +",Noun "
							+") "
							+"SELECT    hdetgk.HabitDetailId   "
							+",h.HabitId   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							+",?   "
							 +",?   "
							 +",?   "
							 +",? "
							+"FROM Habit AS h "
							+"INNER JOIN HabitDetail_GK hdetgk "
							+"ON h.HabitId = hdetgk.HabitId "
							+"WHERE h.HabitName = ? "
							+"AND h.IsActive = 1 "
					,vals
			);
			Log.v("DBAccess","HabitDetail added.");
		} catch (SQLException e) {
			Log.e("DBAccess","HabitDetail cannot be added.");
			e.printStackTrace();
		}
	}

	public boolean checkIfHabitDataExistsInDay (Habit habit, String cdRefDate) {
		Cursor c = null;
		boolean doesRowExistInDay = false;
		try {
			 c = DBHelper.getInstance(context).getDatabase().rawQuery(
					"SELECT 1 AS cnt " +
							"FROM HabitData AS hd " +
							"INNER JOIN CalendarDate AS cd " +
							"ON hd.CalendarDateId = cd.CalendarDateId " +
							"INNER JOIN Habit AS h " +
							"ON hd.HabitId = h.HabitId " +
							"WHERE cd.CalendarDate = ? " +
							"AND h.IsActive = 1 " +
							"AND h.HabitName = ?", new String[]{cdRefDate, habit.getName()}
			);
			if (c != null) {
				if (c.getCount() != 0) {
					doesRowExistInDay = true;
				}
				Log.v("DBAccess","Existence of row in HabitData checked.");
			} else {
				Log.v("DBAccess","Existence of row in HabitData cannot be checked.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess","Existence of row in HabitData cannot be checked.");
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return doesRowExistInDay;
	}

	public void deleteComment (Habit habit) {
		deleteComment("1900-01-01", "9999-12-31", habit, null);
	}
}
