package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltania.habitbull.R;
import com.teltania.habitbull.helpers.Day;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.MutableString;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.helpers.ReturnBoolAndValue;
import com.teltania.habitbull.helpers.ReturnReminder;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.helpers.User;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.ConnectionUtils;
import com.teltania.habitbull.utils.ExternalMemoryUtils;
import com.teltania.habitbull.utils.HabitUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.TestUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;

/** Database access layer for Habit details, Goals, Streaks
 * and Comments.
 */
/**
 * Database access helper class.
 */
public class DBAccess {
	/**
	 * Created lazily by getInstance and then handed to every later caller; the Context passed on
	 * those later calls is not used.
	 */
	private static DBAccess mInstance = null;
    /**
     * Streak results keyed by habit name. cacheStreakAndPossibleStreakCompletion fills it, and
     * getCurrentStreak, getValueInDay and getStreakAndPossibleStreakCompletion read it, computing
     * an entry on a miss. initStreakCache removes entries whose habit name no longer exists. A
     * stored value can be null when the streak query returned no cursor or failed.
     */
    private final HashMap<String, ReturnStreak> cachedStreaks = new HashMap<>();
    /**
     * Habits put here by cacheStreakAndPossibleStreakCompletion, one entry per name, replaced in
     * place when a habit is cached again. That method's goal query requires IsActive = 1, so only
     * active habits that have a goal are added. initStreakCache clears it and refills it in
     * getAllHabits order.
     */
    private final ArrayList<Habit> cachedHabits = new ArrayList<>();
    /**
     * Every habit returned by getAllHabits(true) at the last initStreakCache, active ones first.
     * Unlike cachedHabits, refreshing a single habit does not update this list.
     */
    private final ArrayList<Habit> cachedHabitsWithInactive = new ArrayList<>();
    private final String TAG;
	/**
	 * Holds the application context, not the caller's Context, so the long-lived singleton does
	 * not keep an Activity reachable.
	 */
	private Context context;

    public static DBAccess getInstance(Context con) {
		// Only the Context of the first call is used; every later call returns the existing
		// instance, whatever it passes.
		if (mInstance == null) mInstance = new DBAccess(con);
		return mInstance;
	}

	/**
	 * Construction also runs initStreakCache, which reads every habit and computes each active
	 * habit's streak, so the first getInstance call does database work that grows with the number
	 * of habits and calendar dates.
	 */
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
			// Key rows come first: Comment_GK maps the text to a hash-derived CommentId, and
			// CommentMapping_GK gets one row per day in the range for this habit. Both inserts
			// below only produce rows where their joins find these key rows, so skipping either
			// call would make them insert nothing without raising an error.
			generateGK_Comment(commentText);
			generateGK_CommentMapping(habit.getName(), calendarDateFrom, calendarDateTo);

			// The text is bound twice, once as the inserted CommentText and once to find its
			// Comment_GK row. Identical text always hashes to the same CommentId, and INSERT OR
			// IGNORE leaves an existing row with that id alone, so equal comments on several days
			// or habits share one Comment row.
			String[] val1 = {commentText, commentText};
			// Bind order follows the query: inclusive date range, comment text, habit name. The
			// name is compared through COALESCE, so a null name would match every active habit.
			String[] val2 = {calendarDateFrom, calendarDateTo, commentText, habit.getName()};
			// Both inserts run in one transaction; if the mapping insert throws, endTransaction
			// runs without setTransactionSuccessful and the Comment insert is rolled back as well.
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

				// For each date in range the cross joins pair the active habit with the comment,
				// and the inner join picks that day's CommentMapping_GK id. The mapping id depends
				// only on habit and date, not on the comment, so INSERT OR REPLACE overwrites an
				// existing mapping for that day: adding a new comment to a commented day repoints
				// it instead of adding a second mapping.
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

	/**
	 * Uses the open-ended range 1900-01-01 to 9999-12-31, the same bounds used elsewhere in this
	 * class to mean every date.
	 */
	public void addGoal (Habit habit, Goal goal) {
		addGoal(habit, goal, "1900-01-01","9999-12-31");
	}

	/**
	 * Inserts one Goal row for the active habit, then its GoalWeekday rows, then refreshes the
	 * habit's cached streak. The GoalId is taken from Goal_GK, which is hashed from the HabitId
	 * alone, so each habit has exactly one possible GoalId.
	 */
	public void addGoal (Habit habit, Goal goal, String effectiveFrom, String effectiveTo) {
		// Has to run after addHabit: generateGK_Goal looks the HabitId up by name, and getHabitId
		// returns 0 when the habit is missing, which would key the Goal_GK row to HabitId 0.
		generateGK_Goal(habit.getName());
		// Slots follow the bind order of the insert: [0] occurrence value, [1] IsCurrent, [2] and
		// [3] effective range, [4] recurrence interval days, [5] target, [6] habit name for the
		// WHERE clause, [7] GoalType name.
		String[] vals = new String[8];
		// Exact class comparison rather than instanceof, so a subclass of these goal types takes
		// no branch and leaves slots 0, 4 and 7 null; no GoalType row then matches a null name and
		// the insert adds no row.
		if (goal.getClass() == GoalEveryDay.class) {
			vals[0] = "1";
			vals[7] = "Per Day";
			// Every-day goals keep their interval, which the streak code uses as a modulus: with
			// interval 2 only every second day, counted from the last reset point, is a must-hit
			// day.
			vals[4] = String.valueOf(((GoalEveryDay) goal).getRecurringIntervalDays());
		} else if (goal.getClass() == GoalCertainDaysOfWeek.class) {
			// Certain-days goals are stored as type Per Day with interval 1; which days count is
			// carried only by the GoalWeekday rows added below.
			vals[0] = "1";
			vals[7] = "Per Day";
			vals[4] = "1";
		} else if (goal.getClass() == GoalXPerY.class) {
			// X per Y stores X as GoalOccurrenceValue and picks the type from the period, for
			// example 3 per WEEK becomes occurrence 3 with type Per Week. A period name other than
			// WEEK, MONTH or YEAR leaves the type null, so nothing is inserted.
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
		// IsCurrent is written as 1 here; getGoal and updateGoal only read or change rows with
		// IsCurrent = 1.
		vals[1] = "1";
		vals[2] = effectiveFrom;
		vals[3] = effectiveTo;
		vals[6] = habit.getName();
		vals[5] = String.valueOf(goal.getTarget());
		// Errors are only logged; the weekday rows and the cache refresh below still run even when
		// this insert failed.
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

		// Goals of other types still get all seven GoalWeekday rows. getGoal inner-joins
		// GoalWeekday and would return null without them, and the streak query marks a day as
		// must-hit only when its weekday has a row, so no day would count toward the streak.
		if (goal.getClass() == GoalCertainDaysOfWeek.class) {
			addGoalWeekday(habit, (GoalCertainDaysOfWeek) goal, effectiveFrom, effectiveTo);
		} else {
			// The all-days rows ignore the caller's effective range and use the open-ended bounds
			// instead.
			addGoalWeekday(habit, new GoalCertainDaysOfWeek(true, true, true, true, true, true, true, goal.getTarget()),"1900-01-01","9999-12-31");
		}

		// once habit is added/updated, refresh cache
		cacheStreakAndPossibleStreakCompletion(habit);
	}

	/**
	 * Inserts one GoalWeekday row per selected day, each id taken from GoalWeekday_GK, where it is
	 * hashed from the GoalId and the weekday name; all inserts share one transaction.
	 */
	public void addGoalWeekday (Habit habit, GoalCertainDaysOfWeek goal, String effectiveFrom, String effectiveTo) {
		// Names have to equal CalendarWeekday.CalendarWeekdayName exactly; the Monday-first order
		// is the same one generateGK_GoalWeekday uses.
		String[] day = {"Monday","Tuesday" ,"Wednesday" ,"Thursday", "Friday", "Saturday", "Sunday"};
		// Key rows must exist before the inserts, which inner-join GoalWeekday_GK; a day without
		// its key row would insert nothing and raise no error.
		generateGK_GoalWeekday(habit.getName(), goal);
		String[] vals = new String[2];
		// Slot 0 keeps the habit name, and slot 1 is overwritten with each selected day's name
		// just before that day's insert.
		vals[0] = habit.getName();
		DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
		try {
			// The seven blocks differ only in the bound day name. INSERT OR IGNORE makes adding an
			// existing day a no-op, so calling this again for the same goal leaves existing rows
			// as they are.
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
			// Reached only if every selected day inserted without an exception; otherwise
			// endTransaction rolls back all days of this call together.
			DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
			Log.v("DBAccess","Goal Weekday added.");
		} catch (SQLException e) {
			Log.e("DBAccess","Goal Weekday could not be added.");
			e.printStackTrace();
		} finally {
			DBHelper.getInstance(context).getDatabase().endTransaction();
		}
	}

	/**
	 * Writes the habit's category, copied from HabitCategoryList when not yet present, and then
	 * the Habit row, in one transaction, with the HabitId taken from Habit_GK.
	 */
	public void addHabit (Habit habit, String category) {
		// Habit_GK maps the name to a hash-derived HabitId; the insert below selects that id by
		// name, so the key row has to exist first.
		generateGK_Habit(habit.getName());
		// Slots follow the bind order: [0] name, [1] description, [2] order, [3] default value,
		// [4] IsActive, [5] GoogleFitDataType, [6] colour text, [7] name again for the Habit_GK
		// lookup, [8] HabitType name, [9] level-2 category name.
		String[] vals = new String[10];
		vals[0] = habit.getName();
		vals[1] = habit.getDescription();
		vals[2] = String.valueOf(habit.getOrder());
		vals[4] = "1"; // IS_ACTIVE
		vals[5] = habit.getGoogleFitDataType(); // HkDataType
		// Map the colour through the reverse lookup table, falling back to the raw colour
		Integer colorId = HabitUtils.colorDictReverse.get(habit.getColor());
		// A colour found in HabitUtils.colorDictReverse is stored as its mapped value, any other
		// colour as given; getAllHabitColours applies HabitUtils.colorDict when reading the
		// palette back.
		if (colorId == null)
			colorId = habit.getColor();
		// Formats as '#' followed by uppercase hex in a field eight wide, matching the text in
		// Colour.ColourValue; for example 0xFF2196F3 becomes #FF2196F3. If no Colour row has that
		// text, the colour sub-select is empty, the cross join yields nothing and no Habit row is
		// inserted.
		vals[6] = String.format("#%8X",(0xFFFFFFFF & colorId));
		// Only NUMBER and BOOL habits are stored: NUMBER maps to HabitType Real with its own
		// default value, BOOL to Boolean with default 0. Any other type returns here, after only
		// the Habit_GK key row has been written.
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
			// Copies the category from HabitCategoryList, using its list id as HabitCategoryId; OR
			// IGNORE keeps an existing row with that id, so habits of the same category share one
			// HabitCategory row.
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

			// Each cross-joined source must supply exactly one row for one Habit row to be
			// inserted; when the type, category, colour or key lookup finds nothing, zero rows are
			// inserted and no exception is raised.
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

	/**
	 * Uses the open-ended range 1900-01-01 to 9999-12-31.
	 */
	public void addHabitDetail(Habit habit) {
		addHabitDetail(habit, "1900-01-01","9999-12-31");
	}

	public void addHabitDetail(Habit habit, String effectiveFrom, String effectiveTo) {
		// HabitDetail_GK is hashed from the HabitId, so the Habit row must already exist; each
		// habit therefore has one possible HabitDetailId.
		generateGK_HabitDetail(habit.getName());
		String[] vals = new String[15];
		// Both flags follow from the operator: the greater-than operators set IsIncreasePositive,
		// EQUAL_TO and NOT_EQUAL_TO set IsRangeBound, and the smaller-than operators leave both at
		// 0.
		String isIncreasePositive = "0";
		String isRangeBound = "0";
		if (habit.getStreakOperator() == Habit.StreakOperator.GREATER_THAN
				|| habit.getStreakOperator() == Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO)
			isIncreasePositive = "1";
		if (habit.getStreakOperator() == Habit.StreakOperator.EQUAL_TO
				|| habit.getStreakOperator() == Habit.StreakOperator.NOT_EQUAL_TO)
			isRangeBound = "1";
		// StreakOperatorId is written from the enum's getValue(), while updateHabitDetail looks
		// the id up by enum name in StreakOperator; getHabit reads the operator back by name, so
		// both paths agree only when getValue() equals that row's id.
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
		// Pads to two digits by prefixing "0" and keeping the last two characters: hour 7 gives
		// "07", hour 14 gives "014" and then "14". The result, such as "07:05:00", is read back in
		// getHabit with substring(0, 2) and substring(3, 5).
		String hours = "0" + String.valueOf(habit.getReminderHour());
		hours = hours.substring(hours.length() - 2, hours.length());
		String minutes = "0" + String.valueOf(habit.getReminderMinute());
		minutes = minutes.substring(minutes.length() - 2, minutes.length());
		vals[10] = hours + ":" + minutes + ":00"; // REMINDER_TIME
		vals[11] = String.valueOf(habit.isDoRemind() ? 1 : 0); // IS_REMINDER_ENABLED
		vals[12] = habit.getVerb(); // VERB
		vals[13] = habit.getNoun(); // NOUN
		vals[14] = habit.getName();
		// Plain insert with no transaction; errors are only logged, and unlike addGoal no streak
		// refresh follows.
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

	/**
	 * Returns true when the active habit has a HabitData row on the given date, compared as text
	 * with CalendarDate; false when there is no row, the habit is inactive, or the query fails.
	 */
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

	/**
	 * A null comment matches any text through COALESCE and the open-ended range covers every date,
	 * so this removes all of the habit's comment mappings.
	 */
	public void deleteComment (Habit habit) {
		deleteComment("1900-01-01", "9999-12-31", habit, null);
	}

    /* Primary database access methods */
    // Delete
    public void deleteComment(String dateFrom, String dateTo, Habit habit, String comment) {
        // Deletes mappings that match all three conditions: comment text (any text when the
        // argument is null), habit by exact name, and a CalendarDate inside the inclusive range.
        // The habit check has no IsActive filter, so inactive habits are matched too.
        String query = "DELETE FROM CommentMapping " +
                "WHERE " +
                "   EXISTS( " +
                "      SELECT 1 " +
                "      FROM Comment AS c " +
                "      WHERE c.CommentId = CommentMapping.CommentId " +
                "         AND c.CommentText = COALESCE(?, c.CommentText) " +
                "   ) " +
                "   AND EXISTS( " +
                "      SELECT 1 " +
                "      FROM Habit AS h " +
                "      WHERE h.HabitId = CommentMapping.HabitId " +
                "         AND h.HabitName = ? " +
                "   ) " +
                "   AND EXISTS( " +
                "      SELECT 1 " +
                "      FROM CalendarDate AS cd " +
                "      WHERE cd.CalendarDateId = CommentMapping.CalendarDateId " +
                "         AND cd.CalendarDate >= ? " +
                "         AND cd.CalendarDate <= ? " +
                "   );";

        // Bind order follows the three EXISTS clauses; the habit name is not wrapped in COALESCE,
        // so a null name matches no mapping.
        String selectionArgs[]   = {comment, habit.getName(), dateFrom, dateTo};

        // The mapping delete and the orphan cleanup share a transaction. The cleanup scans the
        // whole Comment table, so it also removes comments left unmapped by any earlier operation,
        // not just this habit's.
        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            // Delete comment entry from Comment if not mapped to any date anymore
            query = "DELETE FROM Comment " +
                    "WHERE NOT EXISTS( " +
                    "   SELECT 1 " +
                    "   FROM CommentMapping AS cm " +
                    "   WHERE Comment.CommentId = cm.CommentId " +
                    ");";

            DBHelper.getInstance(context).getDatabase().execSQL(query);

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

            Log.v("DBAccess", "Comment deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Comment could not be deleted.");
            sqlE.printStackTrace();
        }
        finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    /**
     * A null goal leaves the GoalType filter open, so goals of every type are removed.
     */
    public void deleteGoal(Habit habit) {
        deleteGoal(habit, null, "1900-01-01", "9999-12-31");
    }

    public void deleteGoal(Habit habit, Goal goal, String dateFrom, String dateTo) {
        // GoalWeekday rows point at Goal through GoalId, so they are removed before the goals;
        // this removes every weekday row of the habit whatever goal or range is passed.
        deleteGoalWeekday(habit);

        String query = "DELETE FROM Goal " +
                "WHERE " +
                "   EXISTS( " +
                "     SELECT 1 " +
                "      FROM Habit AS h " +
                "      WHERE h.HabitId = Goal.HabitId " +
                "         AND h.HabitName = COALESCE(?, h.HabitName) " +
                "  ) " +
                "  AND EXISTS( " +
                "      SELECT 1 " +
                "      FROM CalendarDate AS cd " +
                "      WHERE cd.CalendarDate >= ? " +
                "         AND cd.CalendarDate <= ? " +
                "   ) " +
                "   AND EXISTS( " +
                "      SELECT 1 " +
                "      FROM GoalType AS gt " +
                "      WHERE gt.GoalTypeId = Goal.GoalTypeId " +
                "         AND gt.GoalTypeName = COALESCE(?, gt.GoalTypeName) " +
                "   );";

        // The fourth argument is the GoalType name, or null to match any type; it is chosen the
        // same way addGoal picks the type, so every-day and certain-days goals both map to Per
        // Day.
        String[] selectionArgs = {habit.getName(), dateFrom, dateTo, null};
        if (goal == null) {
            selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, null};
        }
        else {
            if (goal.getClass() == GoalEveryDay.class) {
                selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Day"};
            }
            else if (goal.getClass() == GoalCertainDaysOfWeek.class) {
                selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Day"};
            }
            else if (goal.getClass() == GoalXPerY.class) {
                GoalXPerY goalXPerY = (GoalXPerY) goal;
                if (goalXPerY.getPerY().equals(GoalXPerY.PerY.WEEK)) {
                    selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Week"};
                }
                else if (goalXPerY.getPerY().equals(GoalXPerY.PerY.MONTH)) {
                    selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Month"};
                }
                else if (goalXPerY.getPerY().equals(GoalXPerY.PerY.YEAR)) {
                    selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Year"};
                }
            }
        }

        // No transaction of its own; when called from deleteHabit it runs inside that method's
        // transaction.
        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            Log.v("DBAccess", "Goal deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Goal could not be deleted.");
            sqlE.printStackTrace();
        }
    }

    /**
     * Removes every GoalWeekday row whose goal belongs to a habit of this name, active or not.
     */
    public void deleteGoalWeekday(Habit habit) {
        String query = "DELETE FROM GoalWeekday " +
                "WHERE EXISTS( " +
                "   SELECT 1 " +
                "   FROM Goal AS g " +
                "      INNER JOIN Habit AS h " +
                "         ON g.HabitId = h.HabitId " +
                "   WHERE GoalWeekday.GoalId = g.GoalId " +
                "      AND h.HabitName = ? " +
                "   );";

        String selectionArgs[]   = {habit.getName()};

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            Log.v("DBAccess", "Goal Weekdays deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Goal Weekdays could not be deleted.");
            sqlE.printStackTrace();
        }
    }

    /**
     * Removes the habit's dependent rows before the Habit row itself: details, goals with their
     * weekdays, comments, data, then reminders, all inside one outer transaction. The helpers
     * catch their own SQL errors, so setTransactionSuccessful is skipped only when the final Habit
     * delete throws.
     */
    public void deleteHabit(Habit habitToDelete) {
        String deleteHabitQuery = "DELETE FROM Habit WHERE HabitName = ?;";
        String habitToDeleteName[] = {habitToDelete.getName()};

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        // Helpers that open their own transaction nest inside this one; on Android a nested
        // transaction ended without success marks the outer one as failed, so such a failure rolls
        // back the whole delete.
        try {
            // Delete HabitDetail
            deleteHabitDetail(habitToDelete, "1900-01-01", "9999-12-31");
            // Delete Goal
            deleteGoal(habitToDelete);
            // Delete Comment(s)
            deleteComment(habitToDelete);
            // Delete HabitData
            deleteHabitData(habitToDelete, "1900-01-01", "9999-12-31");

            // Delete Reminder(s)
            ArrayList<Reminder> reminders = getAllReminders(habitToDelete).getAllReminders();
            // getAllReminders returns only active reminders of an active habit, so inactive
            // reminders, or every reminder of an inactive habit, are not passed to deleteReminder
            // here.
            for (Reminder r : reminders) {
                deleteReminder(r);
            }

            // Delete Habit
            DBHelper.getInstance(context).getDatabase().execSQL(deleteHabitQuery, habitToDeleteName);

            // Reached only after every step above, including the Habit delete, finished without a
            // thrown SQLException.
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

            Log.v("DBAccess", "Habit deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Habit cannot be deleted.");
            sqlE.printStackTrace();
        }
        finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }

        // Runs after the transaction has ended, so the cache is rebuilt from the committed state;
        // the rebuild also drops the deleted habit's streak entry.
        initStreakCache();
    }

    public void deleteHabitData(Habit habit, String dateFrom, String dateTo) {
        deleteHabitData(habit, dateFrom, dateTo, false);
    }

    /**
     * Deletes the habit's data rows whose date lies in the inclusive range, then refreshes its
     * cached streak if the habit can still be read.
     */
    private void deleteHabitData(Habit habit, String dateFrom, String dateTo, boolean calledFromDateUpdate) {
        // The correlated EXISTS joins each HabitData row to its own habit and date; there is no
        // IsActive filter, so inactive habits' data is deleted too.
        String query = "DELETE FROM HabitData " +
                "WHERE EXISTS( " +
                "   SELECT 1 " +
                "   FROM HabitData AS hd " +
                "      INNER JOIN Habit AS h " +
                "         ON hd.HabitId = h.HabitId " +
                "      INNER JOIN CalendarDate AS cd " +
                "         ON hd.CalendarDateId = cd.CalendarDateId " +
                "   WHERE HabitData.HabitDataId = hd.HabitDataId " +
                "      AND h.HabitName = ? " +
                "      AND cd.CalendarDate >= ? " +
                "      AND cd.CalendarDate <= ?" +
                ");";

        String selectionArgs[]   = {habit.getName(), dateFrom, dateTo};

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            Log.v("DBAccess", "HabitData deleted for specified parameters");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "HabitData could not be deleted for specified parameters.");
            sqlE.printStackTrace();
        }

        // Refresh streaks while the habit still exists
        if (getHabit(habit.getName()) != null) {
            // getHabit returns null once the Habit row or its current HabitDetail is gone, as
            // during deleteHabit, so no cache entry is rebuilt for a habit that is being removed.
            cacheStreakAndPossibleStreakCompletion(habit);
        }
    }

    /**
     * Deletes every HabitDetail row of the named habit, current or not, active or not.
     */
    private void deleteHabitDetail(Habit habit, String dateFrom, String dateTo) {
        String query = "DELETE FROM HabitDetail " +
                "WHERE EXISTS( " +
                " SELECT 1 " +
                " FROM HabitDetail AS hd " +
                "    INNER JOIN Habit AS h " +
                "       ON hd.HabitId = h.HabitId " +
                " WHERE HabitDetail.HabitDetailId = hd.HabitDetailId " +
                "    AND h.HabitName = ?" +
                ");";

        String selectionArgs[]   = {habit.getName()};

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            Log.v("DBAccess", "HabitDetail deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "HabitDetail cannot be deleted.");
            sqlE.printStackTrace();
        }
    }

    // Read
    public String[] getAllHabitCategories() {
        // Returns every level-2 name from HabitCategoryList, sorted alphabetically, or null when
        // the list is empty, the cursor is null or the query fails.
        String query = "SELECT Level2Name " +
                "FROM HabitCategoryList " +
                "ORDER BY Level2Name ASC;";

        String categories[] = null;
        Cursor c = null;

        try {
            c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            if (c == null) {
                Log.v("DBAccess", "All Habit Categories could not be retrieved.");
            }
            else {
                int catNameColInd = c.getColumnIndex("Level2Name");

                if (c.getCount() < 1) {
                    Log.v("DBAccess", "All Habit Categories could not be retrieved.");
                }
                else {
                    categories = new String[c.getCount()];
                    int i = 0;
                    while (c.moveToNext()) {
                        categories[i] = c.getString(catNameColInd);
                        i++;
                    }

                    Log.v("DBAccess", "All Habit Categories retrieved.");
                }
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "All Habit Categories could not be retrieved.");
            sqlE.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return categories;
    }

    /**
     * Returns the palette as Android colour ints in ColourId order, or an empty array when no rows
     * are found or the query fails.
     */
    public int[] getAllHabitColours() {
        int colorValues[] = new int[0];

        String query = "SELECT ColourValue " +
                "FROM Colour " +
                "WHERE ColourGroup = ";

        // The colour group comes from the shared preference test_id: when it equals
        // TestUtils.TEST_ID_03_BETTER_COLOURS group 2 is listed, otherwise group 1.
        if (SharedPrefsUtils.getIntSharedPrefsPermissions(context, "test_id", 0) == TestUtils.TEST_ID_03_BETTER_COLOURS) {
            query += "2 ";
        }
        else {
            query += "1 ";
        }
        query += "ORDER BY ColourId ASC;";

        Cursor c = null;

        try {
            c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            if (c == null) {
                Log.v("DBAccess", "All Habit Colours could not be retrieved.");
            }
            else {
                int colorValueColInd = c.getColumnIndex("ColourValue");

                if (c.getCount() < 1) {
                    Log.v("DBAccess", "All Habit Colours could not be retrieved.");
                }
                else {
                    colorValues = new int[c.getCount()];
                    int i = 0;
                    while (c.moveToNext()) {
                        // ColourValue text such as #FF2196F3 is parsed with Color.parseColor;
                        // HabitUtils.colorDict may then swap it for its mapped colour, the reverse
                        // of the colorDictReverse lookup that addHabit and updateHabit apply
                        // before storing.
                        Integer tempColValInt = Color.parseColor(c.getString(colorValueColInd));
                        // Use the mapped colour if one is defined
                        Integer match = HabitUtils.colorDict.get(tempColValInt);
                        if (match != null) {
                            colorValues[i] = match;
                        }
                        else {
                            colorValues[i] = tempColValInt;
                        }
                        i++;
                    }

                    Log.v("DBAccess", "All Habit Colours retrieved.");
                }
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "All Habit Colours could not be retrieved.");
            sqlE.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return colorValues;
    }

    public ArrayList<Habit> getAllHabits() {
        return getAllHabits(false);
    }

    /**
     * Builds each Habit by calling getHabit for every name, so each listed habit costs one extra
     * query. Names come from a join that requires HabitDetail and Goal rows, so habits missing
     * either are left out.
     */
    public ArrayList<Habit> getAllHabits(boolean includeInactive) {
        ArrayList<Habit> allHabits = new ArrayList<>();
        String query = "";

        // The by_score setting orders by CurrentStreakValue, which
        // cacheStreakAndPossibleStreakCompletion writes through updateHabitCurrentStreak; any
        // other value orders by HabitOrder. Active habits come first in both orders.
        if (getHabitOrderSetting().equals("by_score")) {
            query = "SELECT HabitName " +
                    "FROM Habit AS h " +
                    "   INNER JOIN HabitDetail hd " +
                    "        ON h.HabitId = hd.HabitId " +
                    "    INNER JOIN Goal g " +
                    "        ON h.HabitId = g.HabitId " +
                    (includeInactive ? "" : "WHERE h.IsActive = 1 ") +
                    "ORDER BY IsActive DESC, CurrentStreakValue DESC;";
        }
        else {
            query = "SELECT HabitName " +
                    "FROM Habit AS h " +
                    "   INNER JOIN HabitDetail hd " +
                    "        ON h.HabitId = hd.HabitId " +
                    "    INNER JOIN Goal g " +
                    "        ON h.HabitId = g.HabitId " +
                    (includeInactive ? "" : "WHERE h.IsActive = 1 ") +
                    "ORDER BY IsActive DESC, HabitOrder ASC;";
        }

        Cursor c = null;

        try {
            c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            if (c == null) {
                Log.v("DBAccess", "All Habits could not be retrieved.");
            }
            else {
                int habitNameColInd = c.getColumnIndex("HabitName");

                if (c.getCount() < 1) {
                    Log.v("DBAccess", "All Habits could not be retrieved.");
                }
                else {
                    while (c.moveToNext()) {
                        // getHabit can return null, for example when more than one current
                        // HabitDetail row exists, and that null is added to the list as it is.
                        allHabits.add(getHabit(c.getString(habitNameColInd)));
                    }

                    Log.v("DBAccess", "All Habits retrieved.");
                }
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "All Habits could not be retrieved.");
            sqlE.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return allHabits;
    }

    /**
     * Returns the cache's own list objects, not copies, so callers see later refreshes and any
     * change they make alters the cache.
     */
    public ArrayList<Habit> getAllHabitsFromCache(boolean includeInactive) {
        return includeInactive ? cachedHabitsWithInactive : cachedHabits;
    }

    // Returns boolean based on goal for Habit with specified target for HabitData input for each day
    public ReturnBoolAndValue getBoolAndValueBetween(Habit habit, String dateFrom, String dateTo) {
        // Yields one row per CalendarDate in the inclusive range, in date order, including days
        // without data, because the habit is cross-joined onto every date and HabitData is
        // left-joined. Each row compares that day's Value with StreakBound using the habit's
        // operator: with GREATER_THAN_OR_EQUAL_TO and bound 8, value 7 gives 'false' and 8 gives
        // 'true'. No data row, or an operator name not listed, gives 'Unknown'.
        String query = "SELECT " +
                "   CASE " +
                "      WHEN hd.HabitDataId IS NULL THEN 'Unknown' " +
                "      ELSE " +
                "         CASE " +
                "            WHEN sop.StreakOperatorName = 'EQUAL_TO' THEN " +
                "               CASE " +
                "                  WHEN hd.Value = hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            WHEN sop.StreakOperatorName = 'GREATER_THAN_OR_EQUAL_TO' THEN " +
                "               CASE " +
                "                  WHEN hd.Value >= hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            WHEN sop.StreakOperatorName = 'SMALLER_THAN_OR_EQUAL_TO' THEN " +
                "               CASE " +
                "                  WHEN hd.Value <= hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            WHEN sop.StreakOperatorName = 'GREATER_THAN' THEN " +
                "               CASE " +
                "                  WHEN hd.Value > hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            WHEN sop.StreakOperatorName = 'SMALLER_THAN' THEN " +
                "               CASE " +
                "                  WHEN hd.Value < hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            WHEN sop.StreakOperatorName = 'NOT_EQUAL_TO' THEN " +
                "               CASE " +
                "                  WHEN hd.Value <> hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            ELSE 'Unknown' " +
                "         END " +
                "   END AS boolResult " +
                "   ,hd.Value AS Value " +
                "FROM CalendarDate AS cd " +
                "   CROSS JOIN ( " +
                "      SELECT HabitId " +
                "      FROM Habit " +
                "      WHERE HabitName = ? " +
                "   ) AS h " +
                "   LEFT JOIN HabitDetail AS hdet " +
                "      ON h.HabitId = hdet.HabitId " +
                "   LEFT JOIN StreakOperator AS sop " +
                "      ON hdet.StreakOperatorId = sop.StreakOperatorId " +
                "   LEFT JOIN HabitData AS hd " +
                "      ON cd.CalendarDateId = hd.CalendarDateId " +
                "         AND h.HabitId = hd.HabitId " +
                "WHERE cd.CalendarDate >= ? " +
                "   AND cd.CalendarDate <= ? " +
                "ORDER BY cd.CalendarDate ASC";

        Cursor c = null;
        // Starts with null arrays, which are returned unchanged when the cursor is null or the
        // query throws.
        ReturnBoolAndValue results = new ReturnBoolAndValue(null, null);

        String selectionArgs[]   = {habit.getName(), dateFrom, dateTo};

        try {
            c = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArgs);

            if (c == null) {
                Log.v("DBAccess", "Boolean and value results cannot be retrieved.");
            }
            else {
                int boolResultColInd = c.getColumnIndex("boolResult");
                int valueColInd = c.getColumnIndex("Value");

                // Arrays are sized to the row count, so index i holds the i-th date of the range
                // in ascending order, matching the cursor position used below.
                int p = c.getCount();
                boolean boolResults[] = new boolean[p];
                double values[] = new double[p];

                if (p < 1) {
                    Log.v("DBAccess", "No bool and value for specified dates: " + dateFrom + " to " + dateTo + " and Habit: " + habit.getName());
                    results = new ReturnBoolAndValue(values, boolResults);
                }
                else {
                    while (c.moveToNext()) {
                        int pos = c.getPosition();
                        // Unknown days become a miss with the value from Habit.getBlankValue();
                        // the streak code compares values against that blank value to tell empty
                        // days from days with data.
                        if (c.getString(boolResultColInd).equals("Unknown")) {
                            boolResults[pos] = false;
                            values[pos] = Habit.getBlankValue();
                        }
                        else {
                            boolResults[pos] = Boolean.valueOf(c.getString(boolResultColInd));
                            values[pos] = c.getDouble(valueColInd);
                        }
                    }

                    results = new ReturnBoolAndValue(values, boolResults);

                    Log.v("DBAccess", "Boolean and value results retrieved for specified dates: " + dateFrom + " to " + dateTo + " and Habit: " + habit.getName());
                }
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Boolean and value results cannot be retrieved.");
            sqlE.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return results;
    }

    // Fetch comment for specified habit and calendar date
    public String[] getComment(String currentDate, Habit habit) {
        return getComment(currentDate, currentDate, habit);
    }

    // Fetch comment for specified habit and calendar dates
    public String[] getComment(String startDate, String endDate, Habit habit) {
        // Returns only the text row; days without a comment appear as empty strings, and a null
        // result becomes an empty array.
        String[][] comments = getComment(startDate, endDate, habit, true);
        return comments == null ? new String[0] : comments[1];
    }

    /** Will return null if there's no value(s) for the
     * given date and Habit. */
    public String[][] getComment(String startDate, String endDate, Habit habit, boolean forceGet)
    {
        // Lists every date in range with the habit's comment, or '' through COALESCE, so the row
        // count equals the number of dates in range even when nothing is commented. If the name
        // matches no habit the cross join is empty, and null is returned below.
        String query =
                        "SELECT " +
                        "  cd.CalendarDate AS CalendarDate," +
                        "   COALESCE(c.CommentText, '') AS CommentText " +
                        "FROM CalendarDate cd " +
                        "  CROSS JOIN ( " +
                        "    SELECT HabitId " +
                        "     FROM Habit " +
                        "     WHERE HabitName = ? " +
                        "  ) AS h " +
                        "  LEFT JOIN CommentMapping AS cm " +
                        "     ON cm.CalendarDateId = cd.CalendarDateId " +
                        "        AND cm.HabitId = h.HabitId " +
                        "  LEFT JOIN Comment AS c " +
                        "     ON c.CommentId = cm.CommentId " +
                        "WHERE cd.CalendarDate >= ? " +
                        "  AND cd.CalendarDate <= ? " +
                        "ORDER BY " +
                        "   cd.CalendarDate ASC " +
                        "  ,c.CommentText ASC;";
        Cursor dataCursor = null;
        String[][] returnComment=null;
        try
        {
            String selectionArgs[] = {habit.getName(), startDate, endDate};
            SQLiteDatabase db = DBHelper.getInstance(context).getDatabase();
            dataCursor = db.rawQuery(query, selectionArgs);

            if (dataCursor == null) {
                Log.v("DBAccess", "Comments cannot be retrieved.");
                return null;
            }

            int dateIndex = dataCursor.getColumnIndex("CalendarDate");
            int commentIndex = dataCursor.getColumnIndex("CommentText");

            if (dataCursor.getCount() < 1) {
                Log.e("DBAccess", "Dates (for comments) do not exist for specified parameters.");
                return null;
            }
            // Row 0 holds the dates and row 1 the comment texts, aligned by column index.
            returnComment = new String[2][dataCursor.getCount()];

            for (int x =0; x < dataCursor.getCount(); x++)
            {
                dataCursor.moveToNext();
                returnComment[0][x] = dataCursor.getString(dateIndex);
                returnComment[1][x] = dataCursor.getString(commentIndex);
            }
            Log.v("DBAccess", "Comments retrieved.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Comments cannot be retrieved.");
            sqlE.printStackTrace();
        }
        finally
        {
            if(dataCursor!=null)
                dataCursor.close();
        }
        return returnComment;
    }

     /** Will return 0 if there has been no streak for this
     * Habit. */
    public int getCurrentStreak(Habit habit)
    {
        // Computes and caches the streak on a miss; returns 0 when nothing could be cached
        // (unreadable habit, no goal) or a null entry was stored.
        ReturnStreak rS = cachedStreaks.get(habit.getName());
        if (rS == null)
        {
            cacheStreakAndPossibleStreakCompletion(habit);
            rS = cachedStreaks.get(habit.getName());
        }
        if (rS == null)
            return 0;
        else
            return rS.getCurrentStreak();
    }

    /**
     * Rebuilds a Goal from the habit's current Goal row joined to its GoalWeekday rows, one cursor
     * row per weekday; returns null when the active habit has no such rows or the query fails.
     */
    public Goal getGoal(Habit habit)
    {
        String query =
                "SELECT " +
                        "   gt.GoalTypeName AS GoalTypeName " +
                        "  ,g.GoalOccurrenceValue AS GoalOccurrenceValue " +
                        "  ,cwd.CalendarWeekdayName AS CalendarWeekdayName " +
                        "  ,g.GoalRecurrenceIntervalDays as GoalRecurrenceIntervalDays " +
                        "  ,g.Target as Target " +
                        "FROM Goal AS g " +
                        "  INNER JOIN GoalType AS gt " +
                        "     ON g.GoalTypeId = gt.GoalTypeId " +
                        "  INNER JOIN GoalWeekday AS gwd " +
                        "     ON g.GoalId = gwd.GoalId " +
                        "  INNER JOIN CalendarWeekday AS cwd " +
                        "     ON gwd.CalendarWeekdayId = cwd.CalendarWeekdayId " +
                        "  INNER JOIN Habit AS h " +
                        "     ON g.HabitId = h.HabitId " +
                        "WHERE g.IsCurrent = 1 " +
                        "  AND h.IsActive = 1 " +
                        "  AND h.HabitName = ?;";
        Cursor dataCursor = null;
        Goal returnGoal = null;
        try {
            String selectionArgs[] = {habit.getName()};
            SQLiteDatabase db = DBHelper.getInstance(context).getDatabase();
            dataCursor = db.rawQuery(query, selectionArgs);

            if ((dataCursor != null) && (dataCursor.getCount() >= 1))
            {
                int calendarWeekdayNameIndex = dataCursor.getColumnIndex("CalendarWeekdayName");
                int goalOccurrenceValueIndex = dataCursor.getColumnIndex("GoalOccurrenceValue");
                int goalTypeNameIndex = dataCursor.getColumnIndex("GoalTypeName");
                int targetIndex = dataCursor.getColumnIndex("Target");

                boolean isMonday = false;
                boolean isTuesday = false;
                boolean isWednesday = false;
                boolean isThursday = false;
                boolean isFriday = false;
                boolean isSaturday = false;
                boolean isSunday = false;

                // The goal type depends on the row count: fewer than seven rows always become a
                // certain-days goal, whatever GoalTypeName says. With seven or more rows the type
                // name decides, and each row replaces returnGoal with an equal new object.
                while(dataCursor.moveToNext())
                {
                    String goalTypeName =
                            dataCursor.getString(goalTypeNameIndex);
                    int goalOccurrenceValue =
                            dataCursor.getInt(goalOccurrenceValueIndex);
                    String calendarWeekdayName =
                            dataCursor.getString(calendarWeekdayNameIndex);
                    int target =
                        dataCursor.getInt(targetIndex);

                    // Fewer than seven weekday rows means the Goal is on certain days only.
                    if (dataCursor.getCount() < 7)
                     {
                         // Each row sets one day flag; the flags accumulate across rows, the goal
                         // is created on the first row and updated on later ones, so after the
                         // last row it holds every listed day. For example, rows for Monday and
                         // Thursday give a goal with just those two days, and the target is the
                         // one from the first row.
                         if (calendarWeekdayName.equals("Monday"))
                             isMonday = true;
                         else if (calendarWeekdayName.equals("Tuesday"))
                             isTuesday = true;
                         else if (calendarWeekdayName.equals("Wednesday"))
                             isWednesday = true;
                         else if (calendarWeekdayName.equals("Thursday"))
                             isThursday = true;
                         else if (calendarWeekdayName.equals("Friday"))
                             isFriday = true;
                         else if (calendarWeekdayName.equals("Saturday"))
                             isSaturday = true;
                         else if (calendarWeekdayName.equals("Sunday"))
                             isSunday = true;

                         if (returnGoal == null)
                             returnGoal = new GoalCertainDaysOfWeek(isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday, isSunday, target);
                         else
                         {
                             ((GoalCertainDaysOfWeek)returnGoal).setMonday(isMonday);
                             ((GoalCertainDaysOfWeek)returnGoal).setTuesday(isTuesday);
                             ((GoalCertainDaysOfWeek)returnGoal).setWednesday(isWednesday);
                             ((GoalCertainDaysOfWeek)returnGoal).setThursday(isThursday);
                             ((GoalCertainDaysOfWeek)returnGoal).setFriday(isFriday);
                             ((GoalCertainDaysOfWeek)returnGoal).setSaturday(isSaturday);
                             ((GoalCertainDaysOfWeek)returnGoal).setSunday(isSunday);
                         }
                     }
                    else if (goalTypeName.equals("Per Day"))
                     {
                         // Every-day goals also get the recurrence interval that addGoal stored
                         // from getRecurringIntervalDays.
                         returnGoal = new GoalEveryDay(target);
                         int goalRecurrenceIntervalDaysIndex = dataCursor.getColumnIndex("GoalRecurrenceIntervalDays");
                         ((GoalEveryDay)returnGoal).setRecurringIntervalDays(dataCursor.getInt(goalRecurrenceIntervalDaysIndex));
                     }
                    else if (goalTypeName.equals("Per Week"))
                         returnGoal = new GoalXPerY(goalOccurrenceValue, GoalXPerY.PerY.WEEK, target);
                    else if (goalTypeName.equals("Per Month"))
                         returnGoal = new GoalXPerY(goalOccurrenceValue, GoalXPerY.PerY.MONTH, target);
                    else if (goalTypeName.equals("Per Year"))
                         returnGoal = new GoalXPerY(goalOccurrenceValue, GoalXPerY.PerY.YEAR, target);
                 }
                Log.v("DBAccess", "Goal retrieved.");
            }
            else
            {
                Log.v("DBAccess", "No goals for habit.");
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Goal could not be retrieved.");
            sqlE.printStackTrace();
        } finally {
            if (dataCursor != null)
                dataCursor.close();
        }
        return returnGoal;
    }

    /** Returns the Habit, or null if it cannot be retrieved. */
    public Habit getHabit(String habitName)
    {
        return getHabit(habitName, new MutableString());
    }

    /**
     * Reads one habit with its current HabitDetail and the joined category, operator, type and
     * colour. message is set only for the not-found and duplicate cases; null is returned in those
     * cases, for an unknown type, and on SQL error.
     */
    public Habit getHabit(String habitName, MutableString message)
    {
        // There is no IsActive filter, so inactive habits are returned too, with their flag read
        // from h.isActive. Every inner join has to match, otherwise the habit is reported as not
        // existing.
        String query =
                "SELECT " +
                        "   col.ColourValue AS ColourValue " +
                        "  ,h.HabitDescription AS HabitDescription " +
                        "  ,h.HabitOrder AS HabitOrder " +
                        "  ,h.HabitDefaultValue AS HabitDefaultValue " +
                        "  ,hdet.Grain AS Grain " +
                        "  ,hdet.MaxThreshold AS MaxThreshold " +
                        "  ,hdet.MinThreshold AS MinThreshold " +
                        "  ,hdet.StreakBound AS StreakBound " +
                        "  ,hdet.IsIncreasePositive AS IsIncreasePositive " +
                        "  ,hdet.IsRangeBound AS IsRangeBound " +
                        "  ,so.StreakOperatorName AS StreakOperatorName " +
                        "  ,hcat.HabitCategoryLevel2Name AS HabitCategoryLevel2Name " +
                        "  ,ht.HabitTypeName AS HabitTypeName " +
                        "  ,hdet.ReminderTime AS ReminderTime " +
                        "  ,hdet.IsReminderEnabled AS IsReminderEnabled " +
                        "   ,hdet.Verb AS Verb " +
                        "   ,hdet.Noun AS Noun " +
                        "   ,h.isActive AS IsActive " +
                        "   ,COALESCE(h.GoogleFitDataType, 'Unknown') AS GoogleFitDataType " +
                        "FROM Habit AS h " +
                        "  INNER JOIN HabitDetail AS hdet " +
                        "     ON h.HabitId = hdet.HabitId " +
                        "  INNER JOIN HabitCategory AS hcat " +
                        "     ON h.HabitCategoryId = hcat.HabitCategoryId " +
                        "  INNER JOIN StreakOperator so " +
                        "     ON hdet.StreakOperatorId = so.StreakOperatorId " +
                        "  INNER JOIN HabitType AS ht " +
                        "     ON h.HabitTypeId = ht.HabitTypeId " +
                        "  INNER JOIN Colour col " +
                        "     ON h.ColourId = col.ColourId " +
                        "WHERE h.HabitName = ? " +
                        "  AND hdet.IsCurrent = 1;";
        Cursor dataCursor = null;
        Habit returnHabit = null;

        try {
            String selectionArgs[] = {habitName};
            SQLiteDatabase db = DBHelper.getInstance(this.context).getDatabase();
            dataCursor = db.rawQuery(query, selectionArgs);

            if (dataCursor == null) {
                Log.v("DBAccess", "Habit cannot be retrieved.");
                return null;
            }

            int colourIndex = dataCursor.getColumnIndex("ColourValue");
            int habitDescriptionIndex = dataCursor.getColumnIndex("HabitDescription");
            int habitOrderIndex = dataCursor.getColumnIndex("HabitOrder");
            int habitDefaultValueIndex = dataCursor.getColumnIndex("HabitDefaultValue");

            int grainIndex = dataCursor.getColumnIndex("Grain");
            int maxThresholdIndex = dataCursor.getColumnIndex("MaxThreshold");
            int minThresholdIndex = dataCursor.getColumnIndex("MinThreshold");
            int streakBoundIndex = dataCursor.getColumnIndex("StreakBound");

            int streakOperatorNameIndex = dataCursor.getColumnIndex("StreakOperatorName");
            int habitTypeNameIndex = dataCursor.getColumnIndex("HabitTypeName");

            int reminderTimeIndex = dataCursor.getColumnIndex("ReminderTime");
            int isReminderEnabledIndex = dataCursor.getColumnIndex("IsReminderEnabled");
            int isActiveIndex = dataCursor.getColumnIndex("IsActive");
            int googleFitDataTypeIndex = dataCursor.getColumnIndex("GoogleFitDataType");

            if (dataCursor.getCount() < 1) {
                message.setMessage("Habit does not exist for specified name.");
                Log.e("DBAccess", "Habit does not exist for specified name.");
                return null;
            } else if (dataCursor.getCount() > 1) {
                message.setMessage("More than one Habits exist for specified name.");
                Log.wtf("DBAccess", "More than one Habits exist for specified name.");
                return null;
            }
            // Can only be one.
            dataCursor.moveToFirst();

            // Real habits use the full constructor with thresholds, default value, grain, bound
            // and operator; Boolean habits use the shorter one without them. The reminder text
            // "07:05:00" splits into hour 7 and minute 5, StreakOperatorName must equal a
            // Habit.StreakOperator constant for valueOf, and the 'Unknown' text from COALESCE is
            // turned back into a null data type.
            if (dataCursor.getString(habitTypeNameIndex).equals("Real")) {
                returnHabit = new Habit(this.context, habitName, dataCursor.getString(habitDescriptionIndex),
                        dataCursor.getDouble(minThresholdIndex), dataCursor.getDouble(maxThresholdIndex),
                        dataCursor.getDouble(habitDefaultValueIndex), dataCursor.getDouble(grainIndex),
                        dataCursor.getDouble(streakBoundIndex), Habit.StreakOperator.valueOf(dataCursor.getString(streakOperatorNameIndex)),
                        Color.parseColor(dataCursor.getString(colourIndex)), dataCursor.getInt(habitOrderIndex),
                        Integer.parseInt(dataCursor.getString(isReminderEnabledIndex)) == 1,
                        Integer.parseInt(dataCursor.getString(reminderTimeIndex).substring(0, 2)),
                        Integer.parseInt(dataCursor.getString(reminderTimeIndex).substring(3, 5)),
                        dataCursor.getString(isActiveIndex).equals("1"),
                        dataCursor.getString(googleFitDataTypeIndex).equals("Unknown") ? null :
                                dataCursor.getString(googleFitDataTypeIndex));
                // Order, verb and noun are set after construction, since verb and noun are not
                // constructor arguments.
                returnHabit.setOrder(dataCursor.getInt(habitOrderIndex));
                returnHabit.setVerb(dataCursor.getString(dataCursor.getColumnIndex("Verb")));
                returnHabit.setNoun(dataCursor.getString(dataCursor.getColumnIndex("Noun")));
            } else if (dataCursor.getString(habitTypeNameIndex).equals("Boolean")) {
                returnHabit = new Habit(this.context, habitName, dataCursor.getString(habitDescriptionIndex),
                        dataCursor.getDouble(habitDefaultValueIndex), Color.parseColor(dataCursor.getString(colourIndex)),
                        dataCursor.getInt(habitOrderIndex), Integer.parseInt(dataCursor.getString(isReminderEnabledIndex)) == 1,
                        Integer.parseInt(dataCursor.getString(reminderTimeIndex).substring(0, 2)),
                        Integer.parseInt(dataCursor.getString(reminderTimeIndex).substring(3, 5)),
                        dataCursor.getString(isActiveIndex).equals("1"),
                        dataCursor.getString(googleFitDataTypeIndex).equals("Unknown") ? null :
                                dataCursor.getString(googleFitDataTypeIndex));
                returnHabit.setOrder(dataCursor.getInt(habitOrderIndex));
                returnHabit.setVerb(dataCursor.getString(dataCursor.getColumnIndex("Verb")));
                returnHabit.setNoun(dataCursor.getString(dataCursor.getColumnIndex("Noun")));
            } else {
                Log.wtf("DBAccess", "Invalid Habit Type.");
                return null;
            }
            Log.v("DBAccess", "Habit retrieved.");
        } catch (SQLException sqlE) {
            Log.e("DBAccess", "Habit cannot be retrieved.");
            sqlE.printStackTrace();
            return null;
        } finally {
            if (dataCursor != null)
                dataCursor.close();
        }
        return returnHabit;
    }
	
	/**
	 * Gets the habit's category from the db for the specified habit. 
	 * @param habit - The specified habit.
	 * @return - The habit's category name or null if not exists/success.
	 */
	public String getHabitCategory(Habit habit) {
		String habitCategoryName = null;
		Cursor c = null;
		// No IsActive filter, so the category of an inactive habit is returned too.
		String query = "SELECT HabitCategoryLevel2Name "
				+ "FROM HabitCategory AS hcat "
				+ "  INNER JOIN Habit h "
				+ "     ON hcat.HabitCategoryId = h.HabitCategoryId "
				+ "WHERE h.HabitName = ?;";
		
		String[] values = new String[] { habit.getName() };
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			
			if(c != null) {
				int index = c.getColumnIndex("HabitCategoryLevel2Name");
				
				if(c.getCount() < 1) {
					//We found no Habit Category for the Habit we selected!!
					Log.wtf("DBAccess", "No habit category.");
					return habitCategoryName;
				}
				// Loops over all rows but keeps the last one read, so with duplicate names the
				// result is whichever matching row comes last.
				while (c.moveToNext()) {
					habitCategoryName = c.getString(index);
				}
				Log.v("DBAccess", "Habit Category retrieved.");
			} else {
				Log.v("DBAccess", "Habit Category could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Habit Category could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitCategoryName;
	}
	
	/**
	 * Get the habit's category id for the specified habit
	 * @param habit - The specified habit.
	 * @return - The habit's category id or -1.
	 */
	public int getHabitCategoryId(Habit habit) {
		// -1 marks both "no such habit" and a failed query.
		int habitCategoryId = -1;
		Cursor c = null;
		String query = "SELECT HabitCategoryId "
				+ "FROM Habit h "
				+ "WHERE h.HabitName = ?;";

		String[] values = new String[] { habit.getName() };

		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			if(c != null) {
				int index = c.getColumnIndex("HabitCategoryId");

				if(c.getCount() < 1) {
					// The habit probably doesn't exist in the database
					Log.wtf("DBAccess", "No habit category id.");
					return habitCategoryId;
				}
				while (c.moveToNext()) {
					habitCategoryId = c.getInt(index);
				}
				Log.v("DBAccess", "Habit Category Id retrieved.");
			} else {
				Log.v("DBAccess", "Habit Category Id could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Habit Category Id could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitCategoryId;
	}
	
	/**
	 * Gets the colour int (RGB) for the specified habit.
	 * @param habit - Habit to get the colour for.
	 * @return - Colour int or 0 if not succeeded.
	 */
	public int getHabitColour(Habit habit) {
		int color = 0;
		Cursor c = null;
		String query = "SELECT ColourValue "
				+ "FROM Colour AS col "
				+ "  INNER JOIN Habit h "
				+ "     ON col.ColourId = h.ColourId "
				+ "WHERE h.HabitName = ?;";
		
		String[] values = new String[] { habit.getName() };
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			if(c != null) {
				int index = c.getColumnIndex("ColourValue");
				if(c.getCount() < 1) {
					//We found no Colour for the Habit we selected
					Log.wtf("DBAccess", "No habit colour.");
					return color;
				}
				while (c.moveToNext()) {
					// Parses the stored text with Color.parseColor and, unlike getAllHabitColours,
					// does not pass it through HabitUtils.colorDict, so the returned int is the
					// value stored in Colour.
					color = Color.parseColor(c.getString(index));
				}
				Log.v("DBAccess", "Habit Colour retrieved.");
			} else {
				Log.v("DBAccess", "Habit Colour could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Habit Colour could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return color;
	}
	
	/**
	 * Gets the number of active habits. Equivalent to getHabitCount(false)
	 * @return - The number of active habits.
	 */
	public int getHabitCount() {
		return getHabitCount(false);
	}
	
	/**
	 * Gets the number of habits. If includeNonActivated is true, habits that are not
	 * active will also be returned in this count.
	 * @param includeNonActivated - True to include inactive habits in the count.
	 * @return - The number of habits found in the database.
	 */
	public int getHabitCount(boolean includeNonActivated) {
		int habitCount = 0;
		Cursor c = null;
		String query = "SELECT COUNT(1) AS HabitCount ";
		
		if(includeNonActivated) {
			query += "FROM Habit ;";
		} else {
			query += "FROM Habit "
					+ "WHERE IsActive = 1;";
		}
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);	
			if(c != null) {
				// COUNT always returns exactly one row, so moveToFirst succeeds even with no
				// habits and the count is then 0.
				c.moveToFirst();
				habitCount = c.getInt(c.getColumnIndex("HabitCount"));
				Log.v("DBAccess", "Habit count retrieved.");
			} else {
				Log.v("DBAccess", "Habit count cannot be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Habit count cannot be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitCount;
	}
	
	/**
	 * Using the habit's name and date, the data is retrieved for that point if it exists. If
	 * no data exists or the query fails, null is returned.
	 * @param habit - The habit to get data from
	 * @param date - The specific date in which the habit information is gathered for (yyyy-mm-dd format)
	 * @return - If no data exists, null is returned. If successful, the data for that date. 
	 */
	public Day getHabitData(Habit habit, String date) {
		// data starts at 0 and is replaced only when a row is read, so a null cursor yields a Day
		// with value 0 rather than null.
		Double data = 0D;
		Cursor c = null;
		String query = "SELECT    hd.Value AS Value "
				+ "FROM HabitData AS hd "
				+ "  INNER JOIN Habit AS h "
				+ "    ON hd.HabitId = h.HabitId "
				+ "  INNER JOIN CalendarDate cd "
				+ "     ON hd.CalendarDateId = cd.CalendarDateId "
				+ "WHERE HabitName = ? "
				+ "  AND h.IsActive = 1 "
				+ "  AND cd.CalendarDate = ?";
		
		String[] values = new String[] { habit.getName(), date };
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			
			if(c != null) {
				int index = c.getColumnIndex("Value");
				if(c.getCount() < 1) {
					//We found no HabitData for the Habit we selected on the given date
					Log.v("DBAccess", "HabitData does not exist for specified parameters.");
					return null;
				}
				// If several rows match, the last value read is used.
				while (c.moveToNext()) {
					data = c.getDouble(index);
				}
				Log.v("DBAccess", "HabitData retrieved.");
			} else {
				Log.v("DBAccess", "HabitId cannot be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "HabitId cannot be retrieved.");
			e.printStackTrace();
			return null;
		} finally {
			if(c != null) { c.close(); }
		}
		
		return new Day(habit, date, data);
	}
	
	/**
	 * The habit's setting to sort by is retrieved. If
	 * habit order could not be retrieved, null is returned.
	 * @return - The habit order setting or null if unsuccessful.
	 */
	public String getHabitOrderSetting() {
		String habitOrder = null;
		Cursor c = null;

		// Reads the AppSetting 'Habit Order Type' value; getAllHabits compares it with by_score to
		// choose the sort.
		String query = "SELECT SettingValue "
				+ "FROM AppSetting "
				+ "WHERE SettingName = 'Habit Order Type';";
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);
			
			if(c != null) {
				int index = c.getColumnIndex("SettingValue");
				
				if(c.getCount() < 1) {
					// The habit order type has not been set or is unretrievable.
					Log.v("DBAccess", "AppSetting Habit Order Type could not be retrieved.");
					return habitOrder;
				}
				while (c.moveToNext()) {
					habitOrder = c.getString(index);
				}
				Log.v("DBAccess", "AppSetting Habit Order Type retrieved.");
			} else {
				Log.v("DBAccess", "AppSetting Habit Order Type could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "AppSetting Habit Order Type could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitOrder;
	}
	
	/**
	 * Given a habit, the habit type is retrieved. If habit type could not be
	 * retrieved, null is returned.
	 * @return - The habit type or null if unsuccessful.
	 */
	public String getHabitType(Habit habit) {
		String habitType = null;
		Cursor c = null;
		// Returns HabitTypeName text such as Real or Boolean, the names addHabit writes, and only
		// for active habits.
		String query = "SELECT ht.HabitTypeName AS HabitTypeName "
				+ "FROM HabitType AS ht "
				+ "  INNER JOIN Habit AS h "
				+ "     ON ht.HabitTypeId = h.HabitTypeId "
				+ "WHERE HabitName = ? "
				+ "  AND h.IsActive = 1 ";
		
		String[] values = new String[] { habit.getName() };
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, values);
			
			if(c != null) {
				int index = c.getColumnIndex("HabitTypeName");
				if(c.getCount() < 1) {
					//We found no HabitType for the Habit we selected
					Log.e("DBAccess", "HabitType does not exist for specified parameters.");
					return null;
				}
				while (c.moveToNext()) {
					habitType = c.getString(index);
				}
				Log.v("DBAccess", "HabitTypeName retrieved.");
			} else {
				Log.v("DBAccess", "HabitTypeName cannot be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "HabitTypeName cannot be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return habitType;
	}
	
	/**
	 * The last data collection date-time is retrieved. If it could not be retrieved,
	 * then null is returned.
	 * @return - The last data collection date-time or null if unsuccessful.
	 */
	public String getLastDataCollectionDateTime() {
		String lastCollectionDateTime = null;
		Cursor c = null;

		String query = "SELECT AppInfoValue "
    		+ "FROM AppInfo "
    		+ "WHERE AppInfoName = 'Last Data Collection';";
		
		try {
			c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);
			
			if(c != null) {
				// The stored text is what setLastDataCollectionDateTime writes, a UTC yyyy-MM-dd
				// HH:mm:ss.SSS timestamp, and getSyncData compares every row's DateModified
				// against it.
				c.moveToFirst();
				lastCollectionDateTime = c
						.getString(c.getColumnIndex("AppInfoValue"));
				Log.v("DBAccess", "Last Data Collection datetime retrieved.");
			} else {
				Log.v("DBAccess", "Last Data Collection datetime could not be retrieved.");
			}
		} catch (SQLException e) {
			Log.e("DBAccess", "Last Data Collection datetime could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(c != null) { c.close(); }
		}
		
		return lastCollectionDateTime;
	}
	
	/**
	 * The minimum date is retrieved from the CalendarDate table and stored in the String array.
	 * The maximum date is retrieved from the CalendarDate table and stored in the String array.
	 * This is returned.
	 * @return - String array of length 2 with min and max dates respectively.
	 */
	public String[] getMinAndMaxDates() {
		String[] minMaxDates = new String[2];
		Cursor minCursor = null;
		Cursor maxCursor = null;
		
		// MIN and MAX over the yyyy-MM-dd text give the first and last calendar dates, since that
		// format sorts in date order; cacheStreakAndPossibleStreakCompletion sizes its
		// full-calendar arrays from these two bounds.
		String minQuery = "SELECT   MIN(CalendarDate) AS minDate "
				+ "FROM CalendarDate;";
		
		String maxQuery = "SELECT   MAX(CalendarDate) AS maxDate "
				+ "FROM CalendarDate;";
		
		try {
			minCursor = DBHelper.getInstance(context).getDatabase().rawQuery(minQuery, null);
			maxCursor = DBHelper.getInstance(context).getDatabase().rawQuery(maxQuery, null);
			
			if(minCursor != null && maxCursor != null) {
				minCursor.moveToFirst();
				maxCursor.moveToFirst();
				
				minMaxDates[0] = minCursor.getString(minCursor
						.getColumnIndex("minDate"));
				minMaxDates[1] = maxCursor.getString(maxCursor
						.getColumnIndex("maxDate"));
				
				Log.v("DBAccess", "Min and Max dates from CalendarDate retrieved.");
			} else {
				Log.v("DBAccess", "Min and Max dates from CalendarDate could not be retrieved.");
			}
		} catch(SQLException e) {
			Log.e("DBAccess", "Min and Max dates from CalendarDate could not be retrieved.");
			e.printStackTrace();
		} finally {
			if(minCursor != null) { minCursor.close(); }
			if(maxCursor != null) { maxCursor.close(); }
		}
		
		return minMaxDates;
	}
	
	/**
	 * Using the habit, the cached streak data is looked up (computed first if missing).
	 * The streak and todayPossibleStreakCompletion are determined for
	 * the dates specified and returned inside a ReturnStreak object.
	 * @param habit - Habit to get streak and possible completion for.
	 * @param startDate - The starting date to perform the query (Inclusive start date, yyyy-mm-dd format)
	 * @param endDate - The ending date to perform the query (Inclusive end date, yyyy-mm-dd format)
	 * @return - Returns a streak object for that habit and date range specified. 
	 */
	public ReturnStreak getStreakAndPossibleStreakCompletion(Habit habit, String startDate, String endDate) {
		String habitName = habit.getName();
		// Looks in the cache first; on a miss the habit is computed and stored, and the result is
		// then narrowed to the requested dates by ReturnStreak.getReturnStreakFor.
		ReturnStreak streak = cachedStreaks.get(habitName);
		if(streak == null) {
			cacheStreakAndPossibleStreakCompletion(habit);
			streak = cachedStreaks.get(habitName);
		}

		return streak.getReturnStreakFor(startDate, endDate);
	}
	
	/**
	 * Using the habit, the streak and todayPossibleStreakCompletion are determined
	 * from the minimum calendar date until today and returned inside a ReturnStreak object.
	 * @param habit - Habit to get streak and possible completion for.
	 * @return - Returns a streak object for that habit up to today. 
	 */
	public ReturnStreak getStreakAndPossibleStreakCompletionUntilToday(Habit habit) {
		// Get the minimum and maximum valid dates to analyze
		String[] minMax = getMinAndMaxDates();
		
		// Get current date
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Start is the first calendar date and end is today, formatted as yyyy-MM-dd in the
		// device's default time zone.
		String startDate = minMax[0];
		String endDate = dt.format(new Date());
		
		return getStreakAndPossibleStreakCompletion(habit, startDate, endDate);
	}

    /**
     * Returns the sync table names from CTL_BulkInsertTableOrder sorted by TableOrder, an empty
     * array when there are no rows, or null when the query fails. getSyncData, updateDatabase and
     * isSyncTable use ascending order; deleteDeletedRows walks the ascending list backwards.
     */
    public String[] getTablesWithColumn(boolean ascendingOrder) {

        String ascendingOrderString = ascendingOrder ? "ASC;" : "DESC;";

        String query = "SELECT TableName FROM CTL_BulkInsertTableOrder ORDER BY TableOrder " +
                            ascendingOrderString;

        Cursor cursor = null;
        String[] tables = null;

        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            if (cursor != null) {
                tables = new String[cursor.getCount()];

                int i = 0;
                while (cursor.moveToNext()) {
                    tables[i] = cursor.getString(cursor.getColumnIndex("TableName"));
                    i++;
                }

                Log.v("DBAccess", "Tables retrieved.");

            } else {
                Log.v("DBAccess", "Tables cannot be retrieved.");
            }

        } catch (SQLException e) {
            Log.e("DBAccess", "Tables cannot be retrieved.");
            e.printStackTrace();

        } finally {
            if (cursor != null) cursor.close();
        }

        return tables;
    }

    public User getUser() {

        User result = null;
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery("SELECT    UserGUID FROM User;", null);

            if (cursor != null) {
                // Exactly one User row is required; zero or several rows give null, and the stored
                // GUID text is parsed with UUID.fromString.
                if (cursor.getCount() == 1) {
                    while (cursor.moveToNext()) {
                        result = new User(UUID.fromString(cursor.getString(cursor.getColumnIndex("UserGUID"))));
                    }
                    Log.v("DBAccess", "User retrieved.");
                } else {
                    Log.v("DBAccess", "No user, or more than one user.");
                    result = null;
                }
            } else {
                Log.v("DBAccess", "User could not be retrieved.");
            }

        } catch (SQLException e) {
            Log.e("DBAccess", "User could not be retrieved.");
            e.printStackTrace();

        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public double getValueInDay(Habit habit, String date) {
        // Reads the value through the streak cache rather than HabitData, so it reflects the last
        // refresh and gives the blank value for days without data.
        ReturnStreak returnStreak = cachedStreaks.get(habit.getName());

        if (returnStreak == null) {
            cacheStreakAndPossibleStreakCompletion(habit);
            returnStreak = cachedStreaks.get(habit.getName());
        }

        return returnStreak.getReturnStreakFor(date, date).getValues()[0];
    }

    public void updateHabitCategory(Habit habit, String newCategory) {

        // Makes sure the category row exists by copying it from HabitCategoryList, then points the
        // habit at it; both statements share one transaction. If the name is in neither table, the
        // sub-select sets HabitCategoryId to NULL.
        String insertCommand = "INSERT OR IGNORE INTO HabitCategory(   " +
                                    "HabitCategoryId,   " +
                                    "HabitCategoryLevel1Name,   " +
                                    "HabitCategoryLevel2Name " +
                                ") " +
                                "SELECT   " +
                                    "HabitCategoryListId,   " +
                                    "Level1Name,   " +
                                    "Level2Name " +
                                "FROM HabitCategoryList hcl " +
                                "WHERE hcl.Level2Name = ?;";

        // DateModified is set to SQLite's UTC 'now', as in the other update statements here;
        // getSyncData exports rows whose DateModified is later than the last collection time.
        String updateCommand = "UPDATE Habit " +
                                    "SET " +
                                    "   HabitCategoryId = (" +
                                        "     SELECT HabitCategoryId" +
                                        "     FROM HabitCategory" +
                                        "     WHERE HabitCategoryLevel2Name = ?" +
                                        "   )" +
                                    "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                                "WHERE HabitName = ?;";

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            DBHelper.getInstance(context).getDatabase().execSQL(insertCommand, new String[] {newCategory});
            DBHelper.getInstance(context).getDatabase().execSQL(updateCommand, new String[] {newCategory, habit.getName()});
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

            Log.v("DBAccess", "Habit category updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Habit category could not be updated for specified parameters.");
            e.printStackTrace();

        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    /**
     * Writes the new HabitOrder and updates DateModified; with refreshStreak true, initStreakCache
     * reloads both cached habit lists, which then follow the new order when the order setting is
     * not by_score.
     */
    public void setHabitOrder(Habit habit, int num, boolean refreshStreak)
    {
        String command = "UPDATE Habit " +
                            "SET    HabitOrder = ?   " +
                            ",DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                            "WHERE HabitName = ?;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[]{String.valueOf(num), habit.getName()});

            Log.v("DBAccess", "Habit order updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Habit order could not be updated.");
            e.printStackTrace();
        }

        if (refreshStreak) initStreakCache();
    }

    public void setHabitOrderSetting(String orderTypeName) {
        // Only updates an existing AppSetting row, then rebuilds the cache so both cached habit
        // lists follow the new sort.
        String command = "UPDATE AppSetting " +
                            "SET    SettingValue = ? " +
                            "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                         "WHERE SettingName = 'Habit Order Type';";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {orderTypeName});

            Log.v("DBAccess", "AppSetting Habit Order Type updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "AppSetting Habit Order Type could not be updated for specified parameters.");
            e.printStackTrace();
        }

        initStreakCache();
    }

    public void setLastDataCollectionDateTime(Timestamp ts) {
        String command;

        // Formats in UTC with milliseconds, the same shape strftime('%Y-%m-%d %H:%M:%f') gives for
        // DateModified, and SQLite's 'now' is also UTC, so getSyncData can compare the two as
        // times.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = df.format(ts);

        command = "UPDATE AppInfo SET AppInfoValue = '" + date + "' WHERE AppInfoName = 'Last Data Collection';";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command);
            Log.v("DBAccess", "Last Data Collection value updated.");
        } catch (SQLException e) {
            Log.e("DBAccess", "Last Data Collection value could not be updated.");
            e.printStackTrace();
        }
    }

    public void setUser(User user) {
        // Only one user is kept: existing users are removed before the new one is inserted.

        String guid = user.getGUID().toString();
        String command;

        command = "DELETE FROM User;";
        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command);

            // Create new user
            command = "INSERT INTO User(    UserGUID ) VALUES (?);";
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {guid});
            // Only the log text depends on whether the database file path contains the GUID; both
            // branches keep the new row.
            if (DBHelper.getInstance(context).getDatabase().getPath().contains(guid)) {
                Log.v("DBAccess","All cool! " + "User created with GUID: " + guid + ". " +
                              "This happened for the database in " +
                              DBHelper.getInstance(context).getDatabase().getPath() + ".");
            } else {
                Log.v("DBAccess","OUR AI HAS DETECTED A PROBLEM: " + "User created with GUID: " + guid + ". " +
                              "This happened for the database in " +
                            DBHelper.getInstance(context).getDatabase().getPath() + ".");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "User could not be created.");
            e.printStackTrace();
        }
    }

    public void updateComment(String fromDate,
                              String toDate,
                              Habit habit,
                              String updatedComment) {

        // Clears every comment of the habit in the range (a null text matches all), then adds the
        // new text for each day; addComment skips null or empty text, so passing one of those only
        // deletes.
        deleteComment(fromDate, toDate, habit, null);
        addComment(fromDate, toDate, habit, updatedComment);
    }

    /**
     * Rewrites the current Goal row in place (type, occurrence, interval, target), replaces its
     * weekday rows, then refreshes the cached streak; the GoalId is kept.
     */
    public void updateGoal(Habit habit, Goal goal) {
        String command;

        String goalTypeName = null;
        String numberOfOccurrences = null;
        String goalRecurrentIntervalDays = null;

        // Same class-to-type mapping as addGoal; for any other class all three values stay null,
        // and the type sub-select then sets GoalTypeId to NULL.
        if (goal.getClass() == GoalEveryDay.class) {
            goalTypeName = "Per Day";
            numberOfOccurrences = "1";
            goalRecurrentIntervalDays = String.valueOf(((GoalEveryDay) goal).getRecurringIntervalDays());
        } else if (goal.getClass() == GoalXPerY.class) {
            GoalXPerY g = (GoalXPerY) goal;

            if (g.getPerY().name().equals("WEEK")) {
                goalTypeName = "Per Week";
                numberOfOccurrences = String.valueOf(g.getNumberOfTimesX());
            } else if (g.getPerY().name().equals("MONTH")) {
                goalTypeName = "Per Month";
                numberOfOccurrences = String.valueOf(g.getNumberOfTimesX());
            } else if (g.getPerY().name().equals("YEAR")) {
                goalTypeName = "Per Year";
                numberOfOccurrences = String.valueOf(g.getNumberOfTimesX());
            }
            goalRecurrentIntervalDays = "1";
        } else if (goal.getClass() == GoalCertainDaysOfWeek.class) {
            goalTypeName = "Per Day";
            numberOfOccurrences = "1";
            goalRecurrentIntervalDays = "1";
        }

        // Update goal
        command =
                    "UPDATE Goal " +
                    "SET    GoalTypeId = " +
                    "(SELECT GoalTypeId FROM GoalType WHERE GoalTypeName = ?) " +
                    "   ,GoalOccurrenceValue = ? " +
                    "   ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                    "   ,GoalRecurrenceIntervalDays = ? " +
                    "   " +
                    "   ,Target = ? " +
                    "WHERE EXISTS( " +
                    "   SELECT 1 " +
                    "   FROM Habit AS h " +
                    "   WHERE Goal.HabitId = h.HabitId " +
                    "     AND h.IsActive = 1 " +
                    "     AND h.HabitName = ? " +
                    "   )" +
                    "  AND IsCurrent = 1;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    goalTypeName,
                    numberOfOccurrences,
                    goalRecurrentIntervalDays,
                    String.valueOf(goal.getTarget()),
                    habit.getName()
            });

            Log.v("DBAccess", "Goal updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Goal could not be updated.");
            e.printStackTrace();
        }

        // Weekday rows are always deleted and added again, so switching from certain days to
        // another type restores all seven days; addGoalWeekday needs the Goal row, which the
        // update above keeps.
        if (goal.getClass() == GoalCertainDaysOfWeek.class) {
            deleteGoalWeekday(habit);
            addGoalWeekday(habit, (GoalCertainDaysOfWeek) goal, "1900-01-01", "9999-12-31");
        } else {
            deleteGoalWeekday(habit);
            addGoalWeekday(habit, new GoalCertainDaysOfWeek(true, true,
                                                            true, true, true, true,
                                                            true, goal.getTarget()),
                                  "1900-01-01",
                                  "9999-12-31");
        }

        cacheStreakAndPossibleStreakCompletion(habit);
    }

    /**
     * Renames by copying: a new habit under the new name gets its own Habit, HabitDetail and Goal
     * rows with new hash-derived ids, data and comment mappings are copied across, reminders are
     * added again for it, and the old habit is deleted last.
     */
    public void updateHabitName(Habit habit, String newName) {

        if (habit.getName().equals(newName)) return;

        Habit newHabit = new Habit(habit);
        newHabit.setName(newName);

        // The old habit's category and goal are read while it still exists; deleteHabit at the end
        // removes them.
        addHabit(newHabit, getHabitCategory(habit));
        addHabitDetail(newHabit);
        addGoal(newHabit, getGoal(habit));

        // Data date bounds of the old habit; key rows for the new HabitId are created over that
        // range for HabitData_GK and CommentMapping_GK. With no data both bounds are 1900-01-01,
        // giving a single day.
        String minDate = getMinMaxDataDates(habit, false)[0];
        String maxDate = getMinMaxDataDates(habit, false)[1];

        generateGK_HabitData(newName, minDate, maxDate);
        generateGK_CommentMapping(newName, minDate, maxDate);

        String command;

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            // Copies each old data row to the new habit, pairing it with the new key row for the
            // same CalendarDateId; both copies share one transaction.
            command = "INSERT INTO HabitData(HabitDataId,HabitId,CalendarDateId,Value) " +
                        "SELECT hdgk.HabitDataId,h.HabitId,hd.CalendarDateId,hd.Value " +
                        "FROM HabitData hd " +
                        "   INNER JOIN Habit hold " +
                        "      ON  hold.HabitId = hd.HabitId " +
                        "   CROSS JOIN Habit h " +
                        "   INNER JOIN HabitData_GK hdgk " +
                        "      ON  h.HabitId = hdgk.HabitId " +
                        "      AND hdgk.CalendarDateId = hd.CalendarDateId " +
                        "WHERE hold.HabitName = ? AND h.HabitName = ?;";

            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {habit.getName(), newName});

            // Copied mappings keep their CommentId, so Comment rows are shared; when deleteHabit
            // later removes the old mappings, the orphan cleanup keeps these comments because the
            // new mappings still reference them.
            command = "INSERT INTO CommentMapping(CommentMappingId,CalendarDateId,HabitId,CommentId) " +
                        "SELECT cmgk.CommentMappingId,cm.CalendarDateId,h.HabitId,cm.CommentId " +
                        "FROM CommentMapping cm " +
                        "   INNER JOIN Habit hold " +
                        "      ON  hold.HabitId = cm.HabitId " +
                        "   CROSS JOIN Habit h " +
                        "   INNER JOIN CommentMapping_GK cmgk " +
                        "      ON cmgk.HabitId = h.HabitId " +
                        "      AND cmgk.CalendarDateId = cm.CalendarDateId " +
                        "WHERE hold.HabitName = ? AND h.HabitName = ?;";

            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {habit.getName(), newName});

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }

        // Migrate reminders
        for (Reminder r : getAllReminders(habit).getAllReminders()) {
            // Each reminder is given the new habit and added as a new row with a new ReminderId;
            // the old rows are removed by deleteHabit.
            r.setHabit(newHabit);
            addReminder(r);
        }

        // Deleting the old habit also rebuilds the streak cache through initStreakCache.
        deleteHabit(habit);
    }

    /**
     * Updates description, order, default value, colour and GoogleFitDataType of the named habit;
     * name, type and category stay as they are, and the streak cache is not refreshed.
     */
    public void updateHabit(Habit habit) {
        String command;

        String habitDescription = habit.getDescription();
        String habitOrder = String.valueOf(habit.getOrder());

        double defaultValue = habit.getDefaultValue();

        Integer androidColourInteger = HabitUtils.colorDictReverse.get(habit.getColor());
        if (androidColourInteger == null) {
            androidColourInteger = habit.getColor();
        }

        // Masking with ~0 keeps every bit, and the format gives the same '#' plus eight-wide hex
        // text as addHabit. If no Colour row has that text, the sub-select sets ColourId to NULL.
        String hexColour = String.format("#%8X", (androidColourInteger & ~0));

        // Update habit
        command =   "UPDATE Habit " +
                    "SET    HabitDescription = ? " +
                    "   ,HabitOrder = ? " +
                    "   ,HabitDefaultValue = ? " +
                    "   ,ColourId = (SELECT ColourId FROM Colour WHERE ColourValue = ?) " +
                    "   ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                    "   ,GoogleFitDataType = ? " +
                    "WHERE HabitName = ?;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    habitDescription,
                    habitOrder,
                    String.valueOf(defaultValue),
                    hexColour,
                    habit.getGoogleFitDataType(),
                    habit.getName()
            });

            Log.v("DBAccess", "Habit updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Habit could not be updated.");
            e.printStackTrace();
        }
    }

    /**
     * Persists the computed streak so getAllHabits can sort by it under the by_score setting; only
     * active habits are updated.
     */
    private void updateHabitCurrentStreak(Habit habit, int currentStreak) {
        String command = "UPDATE Habit " +
                            "SET CurrentStreakValue = ? " +
                            "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                            "WHERE HabitName = ? " +
                            "  AND IsActive = 1;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    String.valueOf(currentStreak),
                    habit.getName()
            });

            Log.v("DBAccess", "Habit streak updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Habit streak could not be updated.");
            e.printStackTrace();
        }
    }

    public void updateHabitData(Habit habit, String fromDate, String toDate, double value) {
        updateHabitData(habit, fromDate, toDate, value, true);
    }

    /**
     * Writes the same value to every day of the inclusive range: existing rows are updated first,
     * then rows are inserted for days that had none, using HabitData_GK ids hashed from the
     * HabitId and the date.
     */
    public void updateHabitData(Habit habit, String fromDate, String toDate, double value, boolean updateStreak) {
        // Key rows for every day of the range must exist before the insert, which inner-joins
        // HabitData_GK.
        generateGK_HabitData(habit.getName(), fromDate, toDate);

        String command;

        // Changes only rows of active habits; the value is bound as the text String.valueOf gives,
        // such as "2.5".
        command =   "UPDATE HabitData" +
                    "   SET Value = ? " +
                    "   ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                    "WHERE HabitDataId IN ( " +
                    "   SELECT HabitDataId " +
                    "   FROM HabitData hd " +
                    "      INNER JOIN CalendarDate AS cd " +
                    "         ON hd.CalendarDateId = cd.CalendarDateId " +
                    "      INNER JOIN Habit AS h " +
                    "         ON hd.HabitId = h.HabitId " +
                    "      WHERE cd.CalendarDate >= ? " +
                    "         AND cd.CalendarDate <= ? " +
                    "         AND h.HabitName = ? " +
                    "         AND h.IsActive = 1 " +
                    ");";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    String.valueOf(value),
                    fromDate, toDate,
                    habit.getName()
            });

            // INSERT OR IGNORE skips days that already have a row, which the update has just set.
            // For a three-day range where only the middle day had data, the update changes the
            // middle row and this insert adds the first and third.
            command =   "INSERT OR IGNORE INTO HabitData( " +
                        "   HabitDataId " +
                        "   ,HabitId " +
                        "   ,CalendarDateId " +
                        "   ,Value " +
                        ") " +
                        "SELECT     " +
                        "   hdgk.HabitDataId " +
                        "   ,h.HabitId " +
                        "   ,cd.CalendarDateId " +
                        "   ,? " +
                        "FROM Habit h " +
                        "   CROSS JOIN CalendarDate cd " +
                        "   INNER JOIN HabitData_GK hdgk " +
                        "      ON h.HabitId = hdgk.HabitId " +
                        "      AND hdgk.CalendarDateId = cd.CalendarDateId " +
                        "WHERE cd.CalendarDate >= ? " +
                        "   AND cd.CalendarDate <= ? " +
                        "   AND h.HabitName = ?;";

            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    String.valueOf(value),
                    fromDate, toDate,
                    habit.getName()
                    }
            );

            Log.v("DBAccess", "HabitData updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "HabitData could not be updated.");
            e.printStackTrace();
        }

        // Passing false skips the refresh, leaving the cached streak unchanged until a later
        // refresh.
        if (updateStreak) cacheStreakAndPossibleStreakCompletion(habit);
    }

    /**
     * Saves changes to the HabitDetail table, if any were made, and recalculates possible streak completion and
     * streaks.
     * @param habit The Habit to update
     */
    public void updateHabitDetail(final Habit habit) {
        // Flags are derived from the operator the same way as in addHabitDetail.
        String isIncreasePositive = habit.getStreakOperator() == Habit.StreakOperator.GREATER_THAN ||
                habit.getStreakOperator() == Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO ?
                "1": "0";
        String isRangeBound = habit.getStreakOperator() == Habit.StreakOperator.EQUAL_TO
                || habit.getStreakOperator() == Habit.StreakOperator.NOT_EQUAL_TO ?
                "1": "0";

        // Format reminder time.
        String reminderHour = ("0" + String.valueOf(habit.getReminderHour()));
        // Same two-digit padding as addHabitDetail, giving text such as "07:05:00".
        reminderHour = reminderHour.substring(reminderHour.length() - 2, reminderHour.length());
        String reminderMinute = ("0" + String.valueOf(habit.getReminderMinute()));
        reminderMinute = reminderMinute.substring(reminderMinute.length() - 2, reminderMinute.length());
        String reminderTime = reminderHour + ":" + reminderMinute + ":00";

        // Execute SQL Query.
        final String UPDATE_HABIT_DETAIL =
                "UPDATE HabitDetail "
                + "SET StreakOperatorId = ("
                        + "SELECT StreakOperatorId "
                        + "FROM StreakOperator "
                        + "WHERE StreakOperatorName = ?"
                + ")   ,Grain = ?   "
                + ",MaxThreshold = ?   "
                + ",MinThreshold = ?   "
                + ",StreakBound = ?   "
                + ",IsIncreasePositive = ?   "
                + ",IsRangeBound = ?   "
                + ",ReminderTime = ?   "
                + ",IsReminderEnabled = ?   "
                + ",DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now')"
                + "  ,Verb = ?  "
                + "  ,Noun = ? "
                + "WHERE EXISTS ("
                + "  SELECT 1"
                + "  FROM Habit AS h"
                + "  WHERE HabitDetail.HabitId = h.HabitId"
                + "     AND h.IsActive = 1"
                + "     AND h.HabitName = ?"
                + ");";

        // Updates every HabitDetail row of the active habit, current or not; the operator id is
        // looked up by enum name in StreakOperator. A refresh of the cached streak follows.
        try {
            DBHelper.getInstance(context).getDatabase().execSQL(UPDATE_HABIT_DETAIL,
                    new String[]{
                        habit.getStreakOperator().name(),
                        String.valueOf(habit.getGrain()),
                        String.valueOf(habit.getMaxBound()),
                        String.valueOf(habit.getMinBound()),
                        String.valueOf(habit.getStreakBound()),
                        isIncreasePositive,
                        isRangeBound,
                        reminderTime,
                        String.valueOf(habit.isDoRemind() ? 1 : 0),
                        habit.getVerb(),
                        habit.getNoun(),
                        habit.getName()});
            Log.v("DBAccess", "Habit Detail updated.");
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit Detail could not be updated.");
            e.printStackTrace();
        }

        cacheStreakAndPossibleStreakCompletion(habit);
    }

    /**
     * Insert or update the value the user has between two dates.
     * @param habit The Habit to update
     * @param startDate The start date of the range of values to update
     * @param endDate The end date of the range of values to update
     * @param value The value to store
     */
    public void updateValueBetween(Habit habit, String startDate, String endDate, double value) {
        // Delegates with the streak refresh turned on.
        updateHabitData(habit, startDate, endDate, value);
    }

    /**
     * Insert or update the value the user has for a given day.
     * @param habit The Habit to update
     * @param day The day that the value applies to
     * @param value The value to store
     */
    public void updateValueInDay(Habit habit, String day, double value) {
        updateHabitData(habit, day, day, value);
    }

    /**
     * Gets the current habit min max values.
     * @param habit The habit to get the min max values for
     * @return An array with minBound at [0], and maxBound at [1]
     */
    public double[] getHabitMinAndMaxValues(Habit habit) {
        // Reads thresholds from the current HabitDetail of the active habit; both stay 0.0 when
        // nothing is found or the query fails, and if several rows match the last one wins.
        final String GET_HABIT_MIN_MAX_VALUES_QUERY =
                "SELECT "
                + "   hd.MinThreshold "
                + "  ,hd.MaxThreshold "
                + "FROM HabitDetail hd "
                + "  INNER JOIN Habit h "
                + "     ON h.HabitId = hd.HabitId "
                + "WHERE h.HabitName = ? "
                + "  AND h.IsActive = 1 "
                + "  AND hd.IsCurrent = 1;";

        double[] minAndMaxThresholds = new double[2];
        String[] params = new String[]{habit.getName()};

        // try-with-resources closes the cursor on every return path, including the early returns.
        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase()
                .rawQuery(GET_HABIT_MIN_MAX_VALUES_QUERY, params)) {
            if (dbCursor != null) {
                if (dbCursor.getCount() < 1) {
                    Log.wtf("DBAccess", "Habit min and max values could not be retrieved.");
                    return minAndMaxThresholds;
                }

                while (dbCursor.moveToNext()) {
                    minAndMaxThresholds[0] = dbCursor.getDouble(dbCursor.getColumnIndex("MinThreshold"));
                    minAndMaxThresholds[1] = dbCursor.getDouble(dbCursor.getColumnIndex("MaxThreshold"));
                }
                Log.v("DBAccess", "Habit min and max values retrieved.");
            } else {
                Log.v("DBAccess", "Habit min and max values could not be retrieved.");
                return minAndMaxThresholds;
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit min and max values could not be retrieved.");
            e.printStackTrace();
            return minAndMaxThresholds;
        }

        return minAndMaxThresholds;
    }

    public boolean isAppReminderEnabled() {
        final String GET_APP_REMINDER_ENABLED_QUERY =
                "SELECT "
                + "  SettingValue "
                + "FROM AppSetting "
                + "WHERE SettingName = 'App Reminder Enabled';";

        boolean isAppReminderEnabled = false;

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase()
                .rawQuery(GET_APP_REMINDER_ENABLED_QUERY, null)) {
            if (dbCursor != null) {
                // Exactly one setting row is required. The text goes through Boolean.parseBoolean,
                // so only "true" in any letter case reads as enabled, which is what
                // setAppReminderEnabled writes through String.valueOf.
                if (dbCursor.getCount() != 1) {
                    Log.e("DBAccess", "App Reminder Enabled setting could not be retrieved.");
                    return isAppReminderEnabled;
                }

                while (dbCursor.moveToNext()) {
                    isAppReminderEnabled = Boolean.parseBoolean(dbCursor.getString(dbCursor.getColumnIndex("SettingValue")));
                }
                Log.v("DBAccess", "App Reminder Enabled setting retrieved.");
            } else {
                Log.e("DBAccess", "App Reminder Enabled setting could not be retrieved.");
                return isAppReminderEnabled;
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "App Reminder Enabled setting could not be retrieved.");
            e.printStackTrace();
            return isAppReminderEnabled;
        }

        return isAppReminderEnabled;
    }

    public void setAppReminderEnabled(boolean isAppReminderEnabled) {
        final String UPDATE_APP_REMINDER_ENABLED_QUERY =
                "UPDATE AppSetting "
                + "SET SettingValue = ? "
                + "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') "
                + "WHERE SettingName = 'App Reminder Enabled'";

        try {
            DBHelper.getInstance(context).getDatabase()
                    .execSQL(UPDATE_APP_REMINDER_ENABLED_QUERY, new String[]{String.valueOf(isAppReminderEnabled)});
            Log.v("DBAccess", "App Reminder Enabled setting updated.");
        } catch (SQLException e) {
            Log.e("DBAccess", "App Reminder Enabled setting could not be updated.");
            e.printStackTrace();
        }
    }

    public String[] getLevel2Categories(String level1Category) {
        // Orders by HabitCount, highest first, with names containing 'Other' forced to -1 so they
        // come last, then by a key where those names become 'zzzzzz', then by name. For example
        // counts 50 and 20 plus an 'Other' entry with count 90 sort as 50, 20, Other. Returns null
        // when the level-1 name has no entries.
        final String GET_L2_FOR_L1_QUERY =
                "SELECT "
                + " Level2Name"
                + ", CASE "
                    + "WHEN Level2Name LIKE '%Other%' THEN 'zzzzzz' "    // This is to make Other values appear last.
                    + "ELSE Level2Name "
                + "END AS L2Order, "
                  + "    CASE "
                      + "WHEN Level2Name LIKE '%Other%' THEN -1 "
                      + "ELSE HabitCount "
                  + "END HCOrder "
                + "FROM HabitCategoryList "
                + "WHERE Level1Name = ? "
                + "ORDER BY HCOrder DESC, L2Order ASC, Level2Name ASC;";

        String[] params = new String[]{ level1Category };
        String[] level2Categories = null;

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase().rawQuery(GET_L2_FOR_L1_QUERY, params)) {
            if (dbCursor != null) {
                int level2CategoryNameIndex = dbCursor.getColumnIndex("Level2Name");
                if (dbCursor.getCount() < 1) {
                    Log.e("DBAccess", "HabitCategoryLevel2Name cannot be retrieved - no values.");
                    return null;
                }

                level2Categories = new String[dbCursor.getCount()];
                for (int i = 0; i < level2Categories.length; i++) {
                    dbCursor.moveToNext();
                    level2Categories[i] = dbCursor.getString(level2CategoryNameIndex);
                }
                Log.v("DBAccess", "HabitCategoryLevel2Name retrieved.");
            } else {
                Log.v("DBAccess", "HabitCategoryLevel2Name cannot be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitCategoryLevel2Name cannot be retrieved.");
            e.printStackTrace();
        }

        return level2Categories;
    }

    public String[] getAllLevel1Categories() {
        // DISTINCT works on the name together with its sort key, which is one pair per name, so
        // each level-1 name appears once; names containing 'Other' sort last through the 'zzzzzz'
        // key.
        final String GET_ALL_L1_QUERY =
                "SELECT DISTINCT "
                + " Level1Name"
                + ", CASE "
                    + "WHEN Level1Name LIKE '%Other%' THEN 'zzzzzz' "    // This is to make Other values appear last.
                    + "ELSE Level1Name "
                + "END AS L1Order "
                + "FROM HabitCategoryList "
                + "ORDER BY L1Order ASC, Level1Name ASC;";

        String[] level1Categories = null;

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase().rawQuery(GET_ALL_L1_QUERY, null)) {
            if (dbCursor != null) {
                int level1CategoryNameIndex = dbCursor.getColumnIndex("Level1Name");
                if (dbCursor.getCount() < 1) {
                    Log.e("DBAccess", "HabitCategoryLevel1Name cannot be retrieved - no values.");
                    return null;
                }

                level1Categories = new String[dbCursor.getCount()];
                for (int i = 0; i < level1Categories.length; i++) {
                    dbCursor.moveToNext();
                    level1Categories[i] = dbCursor.getString(level1CategoryNameIndex);
                }
                Log.v("DBAccess", "HabitCategoryLevel1Name retrieved.");
            } else {
                Log.v("DBAccess", "HabitCategoryLevel1Name cannot be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitCategoryLevel1Name cannot be retrieved.");
            e.printStackTrace();
        }

        return level1Categories;
    }

    public String getLevel1Category(String level2Category) {
        // Looks in HabitCategory, not HabitCategoryList, so only categories already copied in by
        // addHabit or updateHabitCategory are found.
        final String GET_L1_FOR_L2_QUERY =
        "SELECT HabitCategoryLevel1Name "
                + "FROM HabitCategory "
                + "WHERE HabitCategoryLevel2Name = ?;";

        String[] params = new String[]{ level2Category };
        String level1Category = null;

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase().rawQuery(GET_L1_FOR_L2_QUERY, params)) {
            if (dbCursor != null) {
                int level1CategoryNameIndex = dbCursor.getColumnIndex("HabitCategoryLevel1Name");
                if (dbCursor.getCount() < 1) {
                    Log.e("DBAccess", "HabitCategoryLevel1Name cannot be retrieved for L2 Name - no values.");
                    return null;
                }

                while (dbCursor.moveToNext()) {
                    level1Category = dbCursor.getString(level1CategoryNameIndex);
                }
                Log.v("DBAccess", "HabitCategoryLevel1Name retrieved for L2 Name.");
            } else {
                Log.v("DBAccess", "HabitCategoryLevel1Name cannot be retrieved for L2 Name.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitCategoryLevel1Name cannot be retrieved for L2 Name.");
            e.printStackTrace();
        }

        return level1Category;
    }

    private int getMinQuotesTimesDisplayed(Habit habit) {
        // Lowest display count among quotes in packs linked to the habit's category; getNextQuote
        // chooses only among quotes at this count, so the least-shown quotes are picked first.
        final String GET_MIN_TIMES_DISPLAYED_QUOTES_QUERY =
                "SELECT  "
                + " MIN(TimesDisplayed) AS minTimesDisplayed "
                + "FROM Quote q "
                + "  INNER JOIN QuoteToPack qtp "
                + "     ON q.QuoteId = qtp.QuoteId "
                + "  INNER JOIN QuotePackToHabitCategory qptlc "
                + "     ON qtp.QuotePackId = qptlc.QuotePackId "
                + "  INNER JOIN HabitCategory hc "
                + "     ON qptlc.HabitCategoryId = hc.HabitCategoryId "
                + "  INNER JOIN Habit h "
                + "     ON hc.HabitCategoryId = h.HabitCategoryId "
                + "WHERE h.HabitName = ?;";

        int minTimesDisplayedQuotes = 0;
        String[] params = new String[]{habit.getName()};

        // The read is wrapped in a transaction that is marked successful right after the query
        // runs.
        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        Cursor dbCursor = null;
        try {
            dbCursor = DBHelper.getInstance(context).getDatabase()
                    .rawQuery(GET_MIN_TIMES_DISPLAYED_QUOTES_QUERY, params);
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            if (dbCursor != null) {
                // MIN returns one row even when no quote matches; its NULL reads as 0 through
                // getInt.
                dbCursor.moveToFirst();
                minTimesDisplayedQuotes =
                        dbCursor.getInt(dbCursor.getColumnIndex("minTimesDisplayed"));
                Log.v("DBAccess", "Min Times Displayed for habit quotes retrieved.");
            } else {
                Log.v("DBAccess", "Min Times Displayed for habit quotes could not be retrieved.");
                return minTimesDisplayedQuotes;
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Min Times Displayed for habit quotes could not be retrieved.");
            e.printStackTrace();
            return minTimesDisplayedQuotes;
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        return minTimesDisplayedQuotes;
    }

    private void incrementQuoteTimesDisplayed(int quoteId) {
        // Raises the count and draws a new RandomRowNumber, so the quote's place among equally
        // shown quotes changes for the next pick.
        final String UPDATE_QUOTE_TIMES_DISPLAYED_QUERY =
                "UPDATE Quote "
                + "SET TimesDisplayed = TimesDisplayed + 1  "
                + " ,RandomRowNumber = random() "
                + "WHERE QuoteId = ?;";

        try {
            DBHelper.getInstance(context).getDatabase()
                    .execSQL(UPDATE_QUOTE_TIMES_DISPLAYED_QUERY, new String[]{String.valueOf(quoteId)});
            Log.v("DBAccess", "Quote Time Displayed incremented.");
        } catch (SQLException e) {
            Log.e("DBAccess", "Quote Time Displayed could not be incremented.");
            e.printStackTrace();
        }
    }

    private void updateCurrentHabitQuote(Habit habit, int quoteId) {
        // Stores the chosen quote id on the habit; getCurrentHabitQuote reads it back.
        final String UPDATE_CURRENT_QUOTE_FOR_HABIT_QUERY =
                "UPDATE Habit "
                + "SET CurrentQuoteId = ? "
                + "WHERE HabitName = ?;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(
                    UPDATE_CURRENT_QUOTE_FOR_HABIT_QUERY,
                    new String[]{
                            String.valueOf(quoteId),
                            habit.getName()
                    });
            Log.v("DBAccess", "Current quote for habit updated.");
        } catch (SQLException e) {
            Log.e("DBAccess", "Current quote for habit could not be updated.");
            e.printStackTrace();
        }
    }

    private String[] getCurrentHabitQuote(Habit habit) {
        final String GET_CURRENT_QUOTE_FOR_HABIT_QUERY =
                "SELECT "
                + "  QuoteText "
                + " ,QuoteAuthorName "
                + "FROM Quote q "
                + "  INNER JOIN QuoteAuthor qa "
                + "     ON q.QuoteAuthorId = qa.QuoteAuthorId "
                + "  INNER JOIN Habit h "
                + "     ON q.QuoteId = h.CurrentQuoteId "
                + "WHERE h.HabitName = ?;";

        // Returns {text, author}; both stay empty strings when the habit has no current quote or
        // the query fails.
        String[] newQuoteWithAuthor = {"", ""};
        String[] params = new String[]{habit.getName()};

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        Cursor dbCursor = null;
        try {
            dbCursor = DBHelper.getInstance(context).getDatabase()
                    .rawQuery(GET_CURRENT_QUOTE_FOR_HABIT_QUERY, params);
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            if (dbCursor != null) {
                if (dbCursor.getCount() > 0) {
                    dbCursor.moveToFirst();
                    newQuoteWithAuthor[0] = dbCursor.getString(dbCursor.getColumnIndex("QuoteText"));
                    newQuoteWithAuthor[1] = dbCursor.getString(dbCursor.getColumnIndex("QuoteAuthorName"));
                }
                Log.v("DBAccess", "Current quote for habit retrieved.");
            } else {
                Log.v("DBAccess", "Current quote for habit could not be retrieved, returning empty string.");
                return newQuoteWithAuthor;
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Current quote for habit could not be retrieved.");
            e.printStackTrace();
            return newQuoteWithAuthor;
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        return newQuoteWithAuthor;
    }

    /**
     * With getRandomQuote false the stored current quote is returned and no count changes.
     * Otherwise the quote with the smallest RandomRowNumber among the habit's quotes at the
     * minimum display count is chosen, its count is raised and it becomes the current quote.
     */
    public String[] getNextQuote(Habit habit, boolean getRandomQuote) {
        if (!getRandomQuote) {
            return getCurrentHabitQuote(habit);
        }

        final String GET_RANDOM_QUOTE_FOR_HABIT_AND_TIMES_DISPLAYED_QUERY =
                "SELECT  "
                + "  QuoteText "
                + " ,QuoteAuthorName "
                + " ,q.QuoteId AS QuoteId "
                + "FROM Quote q "
                + "  INNER JOIN QuoteToPack qtp "
                + "     ON q.QuoteId = qtp.QuoteId "
                + "  INNER JOIN QuotePackToHabitCategory qptlc "
                + "     ON qtp.QuotePackId = qptlc.QuotePackId "
                + "  INNER JOIN Habit h "
                + "     ON qptlc.HabitCategoryId = h.HabitCategoryId "
                + "  INNER JOIN QuoteAuthor qa "
                + "     ON q.QuoteAuthorId = qa.QuoteAuthorId "
                + "WHERE h.HabitName = ? "
                + "  AND q.TimesDisplayed = ? "
                + "  AND RandomRowNumber = ( "
                + "     SELECT MIN(RandomRowNumber) "
                + "     FROM Quote q_i "
                + "        INNER JOIN QuoteToPack qtp_i "
                + "           ON q_i.QuoteId = qtp_i.QuoteId "
                + "        INNER JOIN QuotePackToHabitCategory qptlc_i "
                + "           ON qtp_i.QuotePackId = qptlc_i.QuotePackId "
                + "        INNER JOIN Habit h_i "
                + "           ON qptlc_i.HabitCategoryId = h_i.HabitCategoryId "
                + "     WHERE h_i.HabitName = ? "
                + "        AND q_i.TimesDisplayed = ? "
                + "  ) "
                + "LIMIT 1;";

        // For example, three quotes shown 2, 2 and 3 times give a minimum of 2; of the two at
        // count 2, the one with the lower RandomRowNumber is returned and its count becomes 3, so
        // the next call picks the other.
        int timesDisplayedQuotes = getMinQuotesTimesDisplayed(habit);
        String[] newQuoteWithAuthor = {"", ""};
        String[] params = new String[]{
                habit.getName(),
                String.valueOf(timesDisplayedQuotes),
                habit.getName(),
                String.valueOf(timesDisplayedQuotes)
        };
        int newQuoteId = 0;

        Cursor dbCursor = null;
        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            dbCursor = DBHelper.getInstance(context).getDatabase()
                    .rawQuery(GET_RANDOM_QUOTE_FOR_HABIT_AND_TIMES_DISPLAYED_QUERY, params);
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            if (dbCursor != null) {
                if (dbCursor.getCount() > 0) {
                    dbCursor.moveToFirst();
                    newQuoteId = dbCursor.getInt(dbCursor.getColumnIndex("QuoteId"));
                    newQuoteWithAuthor[0] = dbCursor.getString(dbCursor.getColumnIndex("QuoteText"));
                    newQuoteWithAuthor[1] = dbCursor.getString(dbCursor.getColumnIndex("QuoteAuthorName"));
                }
                Log.v("DBAccess", "Quote Text and Author retrieved.");
            } else {
                Log.v("DBAccess", "Quote Text and Author could not be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Quote Text and Author could not be retrieved.");
            e.printStackTrace();
            return newQuoteWithAuthor;
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        // Both updates run after the query even when no row was found, with newQuoteId still 0.
        incrementQuoteTimesDisplayed(newQuoteId);
        updateCurrentHabitQuote(habit, newQuoteId);

        return newQuoteWithAuthor;
    }

	/**
	 * Inserts one Reminder row for the habit and weekday, with a ReminderId taken from
	 * Reminder_GK, and returns that id; returns 0 when the insert throws or the id lookup finds no
	 * row.
	 */
	public long addReminder(Reminder reminder) {

		long reminderId = 0;
		// The first twelve bind parameters are column values; the next five repeat the key fields
		// to find the matching Reminder_GK row, and the last two are the habit name and the
		// weekday name.
		String sqlInsertTemplate = "INSERT INTO Reminder(     ReminderId    ,HabitId    ,CalendarWeekdayId    ,IsRecurring    ,StartTime    ,EndTime    ,DailyRecurringInterval    ,IntraDayRecurringInterval    ,IsSoundEnabled    ,IsVibrateEnabled    ,IsDisabledOnSuccessfulDay    ,IsActive    ,SoundURI    ,IsShownOnXPerYSuccessfulPeriods    ,IsShownOnRepeatingOffDays ) SELECT    rgk.ReminderId   ,h.HabitId   ,cwd.CalendarWeekdayId   ,?   ,?   ,?   ,?   ,?   ,?   ,?   ,?   ,?    ,?   ,?    ,? FROM Habit AS h   CROSS JOIN CalendarWeekday cwd   INNER JOIN Reminder_GK rgk      ON  rgk.HabitId = h.HabitId      AND rgk.CalendarWeekdayId = cwd.CalendarWeekdayId      AND rgk.IsRecurring = ?      AND rgk.StartTime = ?      AND rgk.EndTime = ?      AND rgk.DailyRecurringInterval = ?      AND rgk.IntraDayRecurringInterval = ? WHERE h.HabitName = ?   AND h.IsActive = 1   AND CalendarWeekdayName = ?;";
		String[] bindArgsInsert = new String[19];
		// Times are stored as seconds since midnight: 7:30 becomes 7 * 3600 + 30 * 60 = 27000.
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

		// Maps Calendar weekday constants to CalendarWeekdayName text; any other value leaves slot
		// 18 null, which matches no weekday row, so the insert adds nothing.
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

		// last_insert_rowid() refers to this connection's most recent successful insert, whose
		// ReminderId is then read from that row.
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

		// Id 0 is what addReminder returns on failure and is treated as "no id set", so nothing is
		// updated.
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

		// Bind values follow the SET order with the id last; times use the same
		// seconds-since-midnight encoding as addReminder. Habit and weekday are not changed.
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

		// Id 0 is treated as "no id set", so nothing is deleted.
		if (reminder.getReminderId() == 0) {
			Log.e("DBAccess", "Reminder cannot be deleted. No id set.");
			return;
		}

		String sqlDeleteTemplate = "DELETE FROM Reminder "
				+ "WHERE ReminderId = ?;";

		Object[] bindArgs = { "" };
		bindArgs[0] = String.valueOf(reminder.getReminderId());

		try {
			DBHelper.getInstance(context).getDatabase().execSQL(sqlDeleteTemplate, bindArgs);
			{
				Log.v("DBAccess", "Reminder deleted.");
			}
		}
		catch (SQLException e) {
			Log.e("DBAccess", "Reminder cannot be deleted.");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the active reminder of an active habit with this id, or null; the weekday name is
	 * mapped back to a Calendar constant and the habit is rebuilt with getHabit.
	 */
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
					// IsDisabledOnSuccessfulDay is the same column addReminder writes from
					// isEnabledOnSuccessfulDay, so the flag comes back as it was stored.
					boolean isEnabledOnSuccessfulDay = cursor.getInt(cursor.getColumnIndex("IsDisabledOnSuccessfulDay")) == 1;
					boolean isActive = cursor.getInt(cursor.getColumnIndex("IsActive")) == 1;
					// Converts seconds back to hours and minutes: 27000 gives 27000 / 3600 = 7
					// hours and (27000 - 25200) / 60 = 30 minutes. The zero checks only pick 0
					// where the division would give 0 anyway.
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

	/**
	 * Lists active reminders of the active habit and returns them together with the habit's goal
	 * from getGoal.
	 */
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
					// With no reminders the empty list is paired with a new GoalEveryDay(0) rather
					// than the habit's goal.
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
					// Same seconds-to-hours-and-minutes conversion as getReminder: 27000 gives 7
					// and 30.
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

    /**
     * Returns true when the active habit has at least one active reminder, false otherwise or when
     * the query fails.
     */
    public boolean isReminderSet(Habit habit) {

        //Note: Contains only logic specific to actually checking if a reminder is set. Does not check
        //  if the reminder monitoring service is turned on or not.

        boolean reminderExists = false;
        Cursor reminderExistsCur =  null;

        String sql = "";
        String[] params = new String[1];

        //Run query to see if reminder exists for the habit
        //Note for future schema modifications: When the Habit table or the Reminder
        //  table are changed, this query might also need to be updated to reflect those.
        sql = "SELECT " +
                "   COUNT(1) AS ReminderCount " +
                "FROM Reminder r " +
                "  INNER JOIN Habit h " +
                "     ON r.HabitId = h.HabitId " +
                "WHERE h.HabitName = ? " +
                "  AND r.IsActive = 1  " +
                "  AND h.IsActive = 1;";

        params[0] = habit.getName();

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive(); //DB lock

        try {
            reminderExistsCur = DBHelper.getInstance(context).getDatabase().rawQuery(sql, params);

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful(); //Mark transaction as successful

            //Determine if a reminder was set (either one or zero)
            if (reminderExistsCur != null) {
                if (reminderExistsCur.getCount() > 0) {
                    reminderExistsCur.moveToFirst();

                    // COUNT always yields one row, so the value decides: 0 gives false, 1 or more
                    // gives true.
                    if (reminderExistsCur.getInt(reminderExistsCur.getColumnIndex("ReminderCount")) < 1)
                        reminderExists = false;
                    else
                        reminderExists = true;
                }

                Log.v("DBAccess", "Existence of at least one habit reminder retrieved.");
            } else {
                Log.v("DBAccess", "Existence of at least habit reminder could not be retrieved.");
            }
        } catch (SQLException e) {
            //Don't do anything except log an error and assume no reminder set
            Log.e("DBAccess", "Existence of at least habit reminder could not be retrieved.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction(); //End transaction

            //Cursor must be closed explicitly
            if (reminderExistsCur != null) {
                reminderExistsCur.close();
            }
        }

        return reminderExists;
    }

    /**
     * Streams one JSON object keyed by table name holding every row changed since the last data
     * collection time, table by table in CTL_BulkInsertTableOrder order, each row an object of
     * column name to string value. Returns the ApiResult SUCCESS or ERROR name; on ERROR the
     * stream may already hold part of the output.
     */
    public String getSyncData(OutputStream syncJSONOutputStream) {
        String lastDataCollectionDateTime = getLastDataCollectionDateTime();

        // Create the meta data container that we will use, as well as building a few
        // String objects which prevent repeated work for each row
        JsonFactory jsonFactory = new JsonFactory();
        JsonGenerator jsonGenerator = null;
        TableMetadata tableMetadata;
        String[] columnList;
        String columnListStr;
        int columnListLength;
        Cursor tableContents = null;
        String sqlGetTableRowsComplete = "";
        String[] sqlGetTableRowsParams = new String[2];
        int offset = 0;
        // Rows are read in pages of 1000 with LIMIT offset, count, so one cursor never holds a
        // whole large table.
        final int LIMIT = 1000; //Number of rows fetched per query

        try {
            // The generator writes directly to the given output stream rather than
            // building the whole JSON string in memory
            jsonGenerator = jsonFactory.createGenerator(syncJSONOutputStream,
                    JsonEncoding.UTF8);

            jsonGenerator.writeStartObject();

            // Loop through each table
            for (String table : getTablesWithColumn(true)) {
                // Get the details for the current table to work with
                tableMetadata = getMetadataForTable(table);
                columnList = tableMetadata.getColumnList();
                columnListStr = tableMetadata.getColumnListString();
                columnListLength = columnList.length;

                //Build SQL to get rows that must be synced
                sqlGetTableRowsComplete = "SELECT " + columnListStr + " FROM " + table
                        + " WHERE strftime('%Y-%m-%d %H:%M:%f', DateModified)  > strftime('%Y-%m-%d %H:%M:%f', '"
                        + lastDataCollectionDateTime + "') ORDER BY " + table + "Id LIMIT ?, ?;";

                //Each table starts from its first row
                offset = 0;

                // A table with no changed rows gets no key at all in the output object.
                try {
                    // For example, 2500 changed rows are read at offsets 0, 1000 and 2000, and the
                    // query at offset 3000 returns no rows, which ends the paging loop.
                    sqlGetTableRowsParams[0] = String.valueOf(offset); //For current OFFSET
                    sqlGetTableRowsParams[1] = String.valueOf(LIMIT); //For LIMIT

                    // Get table contents
                    tableContents = DBHelper.getInstance(context).getDatabase().rawQuery(sqlGetTableRowsComplete, sqlGetTableRowsParams);

                    //If there are rows to be synchronized...
                    if (tableContents.getCount() > 0) {
                        // This is the start of writing a table's contents
                        jsonGenerator.writeFieldName(table);
                        jsonGenerator.writeStartArray();

                        while (tableContents.getCount() > 0) {
                            // Write the row data as inner JSON objects of the outer table array
                            while (tableContents.moveToNext()) {
                                jsonGenerator.writeStartObject();

                                // Write out each column's value for a given row
                                for (int i = 0; i < columnListLength; i++) {
                                    // Every value is written as a JSON string through getString;
                                    // SQL NULL is written as JSON null, which updateDatabase reads
                                    // back as the text "null".
                                    jsonGenerator.writeStringField(columnList[i], tableContents.getString(i));
                                }

                                jsonGenerator.writeEndObject();
                            }

                            //Increase offset, get next set of rows (if any)
                            offset += LIMIT;
                            sqlGetTableRowsParams[0] = String.valueOf(offset);

                            //Close current cursor before creating new one
                            tableContents.close();

                            // Get table contents
                            tableContents = DBHelper.getInstance(context).getDatabase().rawQuery(sqlGetTableRowsComplete, sqlGetTableRowsParams);
                        }

                        jsonGenerator.writeEndArray();

                        Log.v("DBAccess", "Contents of table: " + table + " written to stream.");
                    }
                } catch (SQLException e) {
                    //A SQL error on any table aborts the whole sync
                    e.printStackTrace();
                    return ConnectionUtils.ApiResult.ERROR.toString();
                } catch (JsonGenerationException e) {
                    e.printStackTrace();
                    return ConnectionUtils.ApiResult.ERROR.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                    return ConnectionUtils.ApiResult.ERROR.toString();
                } finally {
                    if (tableContents != null) {
                        tableContents.close();
                    }
                }
            }

            // This must appear after the for loop concludes - we must output the closing
            // tag for the group of all tables in the stream, else invalid JSON
            jsonGenerator.writeEndObject();
            // Closing the generator flushes buffered output; with Jackson's default settings it
            // also closes the target stream.
            jsonGenerator.close();
        } catch (SQLException e1) {
            //Cancel sync if unable to open connection to SQLite database
            e1.printStackTrace();
            return ConnectionUtils.ApiResult.ERROR.toString();
        } catch (IOException e) {
            //Cancel sync if unable to write into the stream
            e.printStackTrace();
            return ConnectionUtils.ApiResult.ERROR.toString();
        }

        //Arrives at this line means the entire operation succeeded
        return ConnectionUtils.ApiResult.SUCCESS.toString();
    }

    /**
     * Merges a sync JSON object into the local database in one transaction, with foreign-key
     * checks deferred to commit. For each row it first updates the local row if the incoming
     * DateModified is newer, then inserts the row if its id is absent and no later local deletion
     * is recorded, and at the end applies recorded deletions.
     */
    public String updateDatabase(Context context, InputStream syncJSONInputStream) throws IOException {

        boolean recreateReminders = false;
        JsonParser jsonParser = null;

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        DBHelper.getInstance(context).getDatabase().execSQL("PRAGMA defer_foreign_keys=ON;"); // Hold constraints until commit


        try {
            // Get jackson metadata, prepare our InputStream
            ObjectMapper rowDataMapper = new ObjectMapper();
            jsonParser = rowDataMapper.getFactory().createParser(syncJSONInputStream);

            // The top level must be an object; an array is accepted as carrying no tables, and any
            // other token is an error. These returns happen inside the transaction without
            // setTransactionSuccessful, so endTransaction in finally rolls back.
            JsonToken firstJsonToken = jsonParser.nextToken();
            if (firstJsonToken != JsonToken.START_OBJECT) {
                if (firstJsonToken != JsonToken.START_ARRAY) {
                    return ConnectionUtils.ApiResult.ERROR.toString(); //Data not JSON or not right format
                }
                //A top-level array carries no table data
                return ConnectionUtils.ApiResult.SUCCESS.toString();
            }

            // Loop through master tag
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String currentTableName = jsonParser.getCurrentName();

                Log.v("DBAccess", "Starting update of table " + currentTableName + " with sync data.");

                // Only names listed by getTablesWithColumn are accepted; any other name aborts the
                // whole merge, and the transaction is rolled back.
                if (!isSyncTable(currentTableName)) {
                    return ConnectionUtils.ApiResult.ERROR.toString(); //Unknown table in sync data
                }

                // Receiving the Reminder table triggers a reschedule of all reminders after the
                // transaction ends.
                if (currentTableName.equals("Reminder")) {
                    recreateReminders = true;
                }

                // Should be an array of table rows
                JsonToken nextJsonToken = jsonParser.nextToken();
                TableMetadata tableMetadata = getMetadataForTable(currentTableName);
                String sqlInsertOrIgnore;
                String sqlUpdate;
                String idColumnHeader = currentTableName + "Id";


                if(nextJsonToken == JsonToken.START_ARRAY) {
                    // Loop through entire array of rows
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        // Read an entire row into a map
                        JsonNode rowNode = rowDataMapper.readTree(jsonParser);
                        // OR ROLLBACK makes a constraint violation in these statements roll back
                        // the entire transaction and throw; the SQLException catch turns that into
                        // ERROR.
                        sqlInsertOrIgnore = "INSERT OR ROLLBACK INTO " + currentTableName + " SELECT ";
                        sqlUpdate = "UPDATE OR ROLLBACK " + currentTableName + " SET ";
                        String[] columnList = tableMetadata.getColumnList();
                        int columnListLength = tableMetadata.getColumnList().length;
                        String sqlUpdateCols = "", sqlInsertCols = "", localDateModified = "", rowId = "", columnName, columnValue;

                        // Loop through entire row object, column by column
                        for (int i = 0; i < columnListLength; i++) {
                            columnName = columnList[i];
                            // Every local column must be present in the row object; the text
                            // "null" becomes SQL NULL below.
                            columnValue = rowNode.get(columnName).asText();

                            // Remember date modified and ID value for other parts of query
                            if (columnName.equals("DateModified")) {
                                // Single quotes are doubled because values are written into the
                                // SQL text itself; for example it's becomes 'it''s'.
                                localDateModified = columnValue.replace("'", "''");
                            }
                            if (columnName.equals(idColumnHeader)) {
                                rowId = columnValue.replace("'", "''");
                            }

                            // Add column portion of query for INSERT, UPDATE
                            if (columnValue.equals("null")) {
                                sqlInsertCols += "NULL AS " + columnName + ",";
                                sqlUpdateCols += columnName + " = NULL,";
                            } else {
                                // Escapes single quotes per the SQLite documentation
                                sqlInsertCols += "'" + columnValue.replace("'", "''") + "' AS " + columnName + ",";

                                // The id column is left out of SET, so an update never changes a
                                // row's key.
                                if (!columnName.equals(idColumnHeader)) { //ID column is only used with INSERT
                                    sqlUpdateCols += columnName + " = '" + columnValue.replace("'", "''") + "',";
                                }
                            }
                        }

                        // Remove trailing comma, add row ID constraint
                        sqlInsertCols = sqlInsertCols.substring(0, sqlInsertCols.length() - 1) + " ";
                        sqlUpdateCols = sqlUpdateCols.substring(0, sqlUpdateCols.length() - 1) + " ";
                        sqlInsertOrIgnore += sqlInsertCols;
                        // The UPDATE matches only when the local row with that id has an older
                        // DateModified than the incoming one; otherwise the sub-select is empty
                        // and the row stays as it is. So a local change made after the incoming
                        // one is kept.
                        sqlUpdate += sqlUpdateCols + " WHERE " + idColumnHeader + " = "
                                +                            "(   SELECT " + idColumnHeader
                                +                            "   FROM " + currentTableName + " AS t"
                                +                            "   WHERE t.DateModified < strftime('%Y-%m-%d %H:%M:%f', '"
                                + localDateModified +        "')"
                                +                            "      AND t." + idColumnHeader
                                + " = '" + rowId + "' "
                                + ");";

                        // Insert row only if row ID does not exist, row has not been deleted in
                        // local DB since last master sync
                        sqlInsertOrIgnore += " WHERE NOT EXISTS"
                                + "(   SELECT 1   FROM " + currentTableName
                                + "   WHERE " + idColumnHeader
                                + " = '" + rowId + "'"
                                + "  "
                                + ")  AND NOT EXISTS"
                                + "(   SELECT 1   FROM DataCollectDeletedRows dr"
                                + "   WHERE dr.TableName = '" + currentTableName
                                + "'      AND dr.RowIdDeleted = '" + rowId
                                + "'      AND dr.DateModified > '" + localDateModified
                                + "'  "
                                + ");";


                            // Update runs before insert: when the id already exists the insert's
                            // NOT EXISTS fails, so each row is either refreshed or newly added,
                            // never both. A DataCollectDeletedRows entry newer than the incoming
                            // row keeps a locally deleted row from coming back.
                            DBHelper.getInstance(context).getDatabase().execSQL(sqlUpdate);
                            DBHelper.getInstance(context).getDatabase().execSQL(sqlInsertOrIgnore);
                    }

                    Log.v("DBAccess", "Table " + currentTableName + " updated with sync data.");
                }
            }

            //Delete any rows that were deleted since the last sync
            deleteDeletedRows();

            // Reached only after deleteDeletedRows, which rethrows its SQL errors, so a failed
            // deletion also rolls back the merge. The input stream is closed only on this path.
            syncJSONInputStream.close(); //Close passed-in stream, release system resources
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful(); //Commit transaction
        } catch (SQLException e) {
            //Something went wrong writing a record, so the whole operation is aborted
            e.printStackTrace();
            return ConnectionUtils.ApiResult.ERROR.toString();
        } catch (JsonParseException e) {
            //If JSON invalid, cancel sync operation
            e.printStackTrace();

            return ConnectionUtils.ApiResult.ERROR.toString();
        } catch (IOException e) {
            //IO error, cancel sync operation
            e.printStackTrace();
            return ConnectionUtils.ApiResult.ERROR.toString();
        } finally {
            try {
                // With deferred foreign keys, violations surface at commit here; the constraint
                // exception is caught so the parser is still closed and the cache rebuilt.
                DBHelper.getInstance(context).getDatabase().endTransaction(); //Commit or rollback changes
            } catch (SQLiteConstraintException ex) {
                ex.printStackTrace();
            }

            //Close all resources
            if (jsonParser != null) {
                jsonParser.close();
            }

            //Initialize streak cache with latest data
            initStreakCache();

            // The cache rebuild above runs whether the merge committed or rolled back; reminders
            // are rescheduled only when a Reminder table was read.
            if (recreateReminders) {
                //Start or reset reminder monitoring service
                AlarmUtils.rescheduleAllReminders(context);
            }
        }

        Log.v("DBAccess", "Sync down data written.");

        //Actually arrives at this point if complete successful operation
        return ConnectionUtils.ApiResult.SUCCESS.toString();
    }

    /**
     * Checks the name against the sync table list; null is rejected before the list is read.
     */
    private boolean isSyncTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        for (String table : getTablesWithColumn(true)) {
            if (table.equals(tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies DataCollectDeletedRows to each sync table, deleting rows whose deletion record has a
     * later DateModified than the row itself.
     */
    private void deleteDeletedRows() throws SQLException {
        try {
            String sqlDeleteRows = "";
            String idColumnHeader = "";
            String[] tablesWithColumn = getTablesWithColumn(true);

            // Walks the table list in reverse TableOrder, the opposite of the order tables are
            // exported and merged in.
            for (int i = tablesWithColumn.length - 1; i >= 0; i--) {
                idColumnHeader = tablesWithColumn[i] + "Id";

                sqlDeleteRows = "DELETE FROM " + tablesWithColumn[i]
                        + " WHERE EXISTS"
                        + "(   SELECT 1   FROM DataCollectDeletedRows dr"
                        + "   WHERE " + tablesWithColumn[i] + "." + idColumnHeader
                        + " = dr.RowIdDeleted "
                        + "     AND dr.TableName = '" + tablesWithColumn[i] + "'"
                        + "      AND dr.DateModified > " + tablesWithColumn[i] + ".DateModified "
                        + ");";

                DBHelper.getInstance(context).getDatabase().execSQL(sqlDeleteRows);
            }

            Log.v("DBAccess", "Table rows deleted.");
        }
        catch (SQLException e) {
            //Rethrow so the caller aborts the whole operation
            Log.e("DBAccess", "Table rows could not be deleted.");
            throw e;
        }
    }
    /**
     * Helper class for table metadata.
     */
    private class TableMetadata {
        /**
         * Comma-joined column names such as "HabitId,HabitName", used as the SELECT list in
         * getSyncData.
         */
        private String columnListString;
        /**
         * The same names as an array in table order; getSyncData reads cursor columns by position
         * against it, and updateDatabase looks up each name in the row object.
         */
        private String[] columnList;

        /**
         * Constructor.
         * @param columnListString A string containing the columns.
         * @param columnList The list of columns as string array.
         */
        public TableMetadata(String columnListString, String[] columnList ){
            this.columnListString = columnListString;
            this.columnList = columnList;
        }

        /**
         * Returns the list of columns as string array.
         * @return Array of strings.
         */
        public String[] getColumnList(){
            return this.columnList;
        }

        /**
         * Returns a string containing the list of columns.
         * @return String containing column names separated by comma.
         */
        public String getColumnListString(){
            return this.columnListString;
        }
    }

    /**
     * Gets the metadata for a specific table in the database.
     * @param tableName Not null. The name of the table to get the metadata for.
     * @return An object of type TableMetadata with the metadata for the table passed in as parameter.
     */
    private TableMetadata getMetadataForTable(String tableName) {
        String query = "PRAGMA table_info(" + tableName + ");";
        Cursor cursor = null;
        String columnListString = "";
        String[] columnList = null;
        TableMetadata tableMetadata;
        int counterColumns;
        String currentField;

        try {
            // Get the metadata info from the database.
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            // Get the column names and string of column names from the tables.
            if(cursor != null) {
                columnList = new String[cursor.getCount()];
                counterColumns = 0;
                while (cursor.moveToNext()) {
                    // Save the column name in field.
                    currentField = cursor.getString(1);
                    // Save the column name in the column name string.
                    columnList[counterColumns] = currentField;
                    // Add the column name in the string obtained.
                    columnListString = columnListString + currentField + ",";
                    // Increase the column counter.
                    counterColumns++;
                }
                // Remove the last "," of the string obtained.
                columnListString = columnListString.substring(0, columnListString.length() - 1);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        tableMetadata = new TableMetadata(columnListString, columnList);

        return tableMetadata;
    }

    /**
     * Returns the 32-byte SHA-256 digest of the UTF-8 bytes, or null if the algorithm or encoding
     * is unavailable. The generateGK_ methods turn it into an id with new
     * BigInteger(bytes).longValue(), which keeps the low 64 bits, the last 8 bytes, as a signed
     * long.
     */
    private byte[] getSHA256Hash(String fromString) {
        MessageDigest md;
        byte[] output;

        try {
            md = MessageDigest.getInstance("SHA-256");
            output = md.digest(fromString.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return output;
    }

    /**
     * The key id depends only on the name, so adding a habit again under the same name reuses its
     * HabitId; OR IGNORE keeps an existing key row.
     */
    private void generateGK_Habit(String habitName) {
        String[] valueToInsert = new String[2];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA256Hash(habitName)).longValue());
        valueToInsert[1] = habitName;

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Habit_GK (HabitId, HabitName) VALUES (?, ?);", valueToInsert);
            Log.v("DBAccess", "Habit_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit_GK cannot be added.");
            e.printStackTrace();
        }
    }

    /**
     * Returns the HabitId of the first row with that name, active or not, or 0 when there is none
     * or the query fails.
     */
    private long getHabitId(String habitName) {
        long id = 0;
        Cursor cursor = null;

        String query = "SELECT HabitId FROM Habit WHERE HabitName = ?;";
        String[] selectionArguments = {habitName};

        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArguments);

            if(cursor != null) {
                int counterColumn1 = cursor.getColumnIndex("HabitId");

                if(cursor.getCount() != 1) {
                    Log.v("DBAccess", "Not one id for habit. HabitId could not be retrieved.");
                }

                if(cursor.moveToNext()) {
                    id = cursor.getLong(counterColumn1);
                }
                else
                    Log.v("DBAccess", "HabitId retrieved.");
            }
            else {
                Log.v("DBAccess", "HabitId could not be retrieved.");
            }
        } catch (SQLException e) {
            id = 0;
            Log.e("DBAccess", "HabitId could not be retrieved.");
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return id;

    }

    /**
     * Creates one HabitData_GK row per day from startDate to endDate inclusive, in one
     * transaction; days missing from CalendarDate get no row.
     */
    private void generateGK_HabitData(String habitName, String startDate, String endDate) {
        String[] rawQueryList;
        long habitId = this.getHabitId(habitName);

        DateTimeFormatter datePattern = DateTimeFormat.forPattern("yyyy-MM-dd");

        LocalDateTime startingDate = datePattern.parseLocalDateTime(startDate);
        LocalDateTime endingDate = datePattern.parseLocalDateTime(endDate);

        // Adding a day to the end makes the count inclusive: the same start and end give 1, and a
        // full week gives 7. An end exactly one day before the start gives 0 and nothing is
        // inserted.
        int daysBetween = Days.daysBetween(startingDate, endingDate.plusDays(1)).getDays();

        rawQueryList = new String[daysBetween];

        for(int counterDay = 0; counterDay < daysBetween; counterDay++) {
            // The id hashes the HabitId text followed by the yyyy-MM-dd date, for example HabitId
            // 42 hashes "42" plus the date. generateGK_CommentMapping uses the same input, so a
            // habit's data key and comment key for one day are the same number in two tables.
            rawQueryList[counterDay] =
                    "INSERT OR IGNORE INTO HabitData_GK(" +
                            "   HabitDataId," +
                            "   HabitId," +
                            "   CalendarDateId" +
                            " ) SELECT " +
                            "   " + String.valueOf(new BigInteger(this.getSHA256Hash(String.valueOf(habitId) + startingDate.plusDays(counterDay).toString("yyyy-MM-dd"))).longValue()) +
                            "   ," + String.valueOf(habitId) +
                            "   ,cd.CalendarDateId " +
                            "FROM CalendarDate cd " +
                            "WHERE cd.CalendarDate = '" + startingDate.plusDays(counterDay).toString("yyyy-MM-dd") + "';";
        }

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            for(String insertStatement : rawQueryList) {
                DBHelper.getInstance(context).getDatabase().execSQL(insertStatement);
            }

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            Log.v("DBAccess", "HabitData_GK added.");
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitData_GK could not be added.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    /**
     * The comment id depends only on the text, so equal texts share one id across habits and days.
     */
    private void generateGK_Comment(String commentToSave) {
        String[] valueToInsert = new String[2];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA256Hash(commentToSave)).longValue());
        valueToInsert[1] = commentToSave;

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Comment_GK (CommentId, CommentText) VALUES (?, ?);", valueToInsert);
            Log.v("DBAccess", "Comment_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Comment_GK cannot be added.");
            e.printStackTrace();
        }
    }

    /**
     * Same per-day scheme as generateGK_HabitData, but the dates are parsed with DateMidnight in
     * the default time zone.
     */
    private void generateGK_CommentMapping(String habitName, String startDate, String endDate) {
        String[] rawQueryList;
        long habitId = this.getHabitId(habitName);

        DateMidnight startingDate = new DateMidnight(startDate);
        DateMidnight endingDate = new DateMidnight(endDate);

        int daysBetween = Days.daysBetween(startingDate, endingDate.plusDays(1)).getDays();

        rawQueryList = new String[daysBetween];

        for(int counterDay = 0; counterDay < daysBetween; counterDay++) {
            rawQueryList[counterDay] =
                    "INSERT OR IGNORE INTO CommentMapping_GK(" +
                            "   CommentMappingId," +
                            "   HabitId," +
                            "   CalendarDateId" +
                            " ) SELECT " +
                            "   " + String.valueOf(new BigInteger(this.getSHA256Hash(String.valueOf(habitId) + startingDate.plusDays(counterDay).toString("yyyy-MM-dd"))).longValue()) +
                            "   ," + String.valueOf(habitId) +
                            "   ,cd.CalendarDateId " +
                            "FROM CalendarDate cd " +
                            "WHERE cd.CalendarDate = '" + startingDate.plusDays(counterDay).toString("yyyy-MM-dd") + "';";
        }

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            for(String insertStatement : rawQueryList) {
                DBHelper.getInstance(context).getDatabase().execSQL(insertStatement);
            }

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            Log.v("DBAccess", "CommentMapping_GK added.");
        } catch (SQLException e) {
            Log.e("DBAccess", "CommentMapping_GK could not be added.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    /**
     * Builds one GoalWeekday_GK insert per selected day, hashing the GoalId text followed by the
     * weekday name; GoalId 99 and Monday hash "99Monday".
     */
    private void generateGK_GoalWeekday(String habitName, GoalCertainDaysOfWeek goal) {
        String[] rawQueryList;
        // getGoalId returns the habit's first Goal row id, or 0, so the Goal row must be inserted
        // before these keys.
        long goalId = this.getGoalId(habitName);

        int counterDay = 0;
        int daysOfWeek = 0;
        GoalCertainDaysOfWeek goalCertainDaysOfWeek = goal;
        int[] certainDays = new int[7];
        String[] weekDayNames = new String[7];

        weekDayNames[0] = "Monday";
        weekDayNames[1] = "Tuesday";
        weekDayNames[2] = "Wednesday";
        weekDayNames[3] = "Thursday";
        weekDayNames[4] = "Friday";
        weekDayNames[5] = "Saturday";
        weekDayNames[6] = "Sunday";


        // The first pass counts the selected days to size the statement array; the second pass
        // fills it in Monday-to-Sunday order.
        if(goalCertainDaysOfWeek.isMonday()) {
            daysOfWeek++;
            certainDays[0] = 1;
        }
        if(goalCertainDaysOfWeek.isTuesday()) {
            daysOfWeek++;
            certainDays[1] = 1;
        }
        if(goalCertainDaysOfWeek.isWednesday()) {
            daysOfWeek++;
            certainDays[2] = 1;
        }
        if(goalCertainDaysOfWeek.isThursday()) {
            daysOfWeek++;
            certainDays[3] = 1;
        }
        if(goalCertainDaysOfWeek.isFriday()) {
            daysOfWeek++;
            certainDays[4] = 1;
        }
        if(goalCertainDaysOfWeek.isSaturday()) {
            daysOfWeek++;
            certainDays[5] = 1;
        }
        if(goalCertainDaysOfWeek.isSunday()) {
            daysOfWeek++;
            certainDays[6] = 1;
        }

        rawQueryList = new String[daysOfWeek];

        int counterDaysBuiltUp = 0;
        for(counterDay = 0; counterDay < 7; counterDay++) {
            if(certainDays[counterDay] == 1) {
                rawQueryList[counterDaysBuiltUp] =
                        "INSERT OR IGNORE INTO GoalWeekday_GK(" +
                                "   GoalWeekdayId," +
                                "   GoalId," +
                                "   CalendarWeekdayId" +
                                " ) SELECT " +
                                "   " + String.valueOf(new BigInteger(this.getSHA256Hash(String.valueOf(goalId) + weekDayNames[counterDay])).longValue()) +
                                "   ," + String.valueOf(goalId) +
                                "   ,cwd.CalendarWeekdayId " +
                                "FROM CalendarWeekday cwd " +
                                "WHERE cwd.CalendarWeekdayName = '" + weekDayNames[counterDay] + "';";
                counterDaysBuiltUp++;
            }
        }

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            for(String insertStatement : rawQueryList) {
                DBHelper.getInstance(context).getDatabase().execSQL(insertStatement);
            }

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            Log.v("DBAccess", "GoalWeekday_GK added.");
        } catch (SQLException e) {
            Log.e("DBAccess", "GoalWeekday_GK could not be added.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    /**
     * GoalId of the habit's first Goal row, found through getHabitId, or 0 when there is none or
     * the query fails.
     */
    private long getGoalId(String habitName){
        long id = 0;
        Cursor cursor = null;
        long habitId = this.getHabitId(habitName);

        String query = "SELECT GoalId FROM Goal WHERE HabitId = ?;";
        String[] selectionArguments = {String.valueOf(habitId)};

        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArguments);

            if(cursor != null) {
                int counterColumn1 = cursor.getColumnIndex("GoalId");

                if(cursor.getCount() != 1) {
                    Log.v("DBAccess", "Not one id for goal. GoalId could not be retrieved.");
                }

                if(cursor.moveToNext()) {
                    id = cursor.getLong(counterColumn1);
                }
                else
                    Log.v("DBAccess", "GoalId retrieved.");
            }
            else {
                Log.v("DBAccess", "GoalId could not be retrieved.");
            }
        } catch (SQLException e) {
            id = 0;
            Log.e("DBAccess", "GoalId could not be retrieved.");
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return id;
    }

    /**
     * The GoalId is hashed from the HabitId text alone, and generateGK_Habit makes the HabitId
     * depend only on the name, so a habit deleted and added again under the same name gets the
     * same GoalId.
     */
    private void generateGK_Goal(String habitName) {
        long habitId = this.getHabitId(habitName);

        String[] valueToInsert = new String[2];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA256Hash(String.valueOf(habitId))).longValue());
        valueToInsert[1] = String.valueOf(habitId);

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Goal_GK (GoalId, HabitId) VALUES (?, ?);", valueToInsert);
            Log.v("DBAccess", "Goal_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Goal_GK cannot be added.");
            e.printStackTrace();
        }
    }

    /**
     * Hashes the same HabitId text as generateGK_Goal, so a habit's HabitDetailId and GoalId are
     * the same number in different tables.
     */
    private void generateGK_HabitDetail(String habitName) {
        long habitId = this.getHabitId(habitName);

        String[] valueToInsert = new String[2];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA256Hash(String.valueOf(habitId))).longValue());
        valueToInsert[1] = String.valueOf(habitId);

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO HabitDetail_GK (HabitDetailId, HabitId) VALUES (?, ?);", valueToInsert);
            Log.v("DBAccess", "HabitDetail_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitDetail_GK cannot be added.");
            e.printStackTrace();
        }
    }

    /**
     * The id hashes the HabitId, weekday id, recurring flag, start and end seconds and both
     * intervals concatenated as text, for example habit 42, weekday 2, recurring 1, 27000 to 30600
     * seconds, intervals 1 and 0 give "4221270003060010". Reminders equal in all these fields get
     * the same id, and OR IGNORE keeps the first key row.
     */
    private void generateGK_Reminder(String habitName, String calendarWeekday, String isRecurring, String startTime, String endTime, String recurringDayString, String recurringTimeInterval) {
        long habitId = this.getHabitId(habitName);
        int calendarWeekdayId = this.getCalendarWeekdayId(calendarWeekday);

        String[] valueToInsert = new String[8];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA256Hash(String.valueOf(habitId) + String.valueOf(calendarWeekdayId) + isRecurring + startTime + endTime + recurringDayString + recurringTimeInterval)).longValue());
        valueToInsert[1] = String.valueOf(habitId);
        valueToInsert[2] = String.valueOf(calendarWeekdayId);
        valueToInsert[3] = isRecurring;
        valueToInsert[4] = startTime;
        valueToInsert[5] = endTime;
        valueToInsert[6] = recurringDayString;
        valueToInsert[7] = recurringTimeInterval;

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Reminder_GK (ReminderId, HabitId, CalendarWeekdayId, IsRecurring, StartTime, EndTime, DailyRecurringInterval, IntraDayRecurringInterval) VALUES (?, ?, ?, ?, ?, ?, ?, ?);", valueToInsert);
            Log.v("DBAccess", "Reminder_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Reminder_GK cannot be added.");
            e.printStackTrace();
        }
    }

    /**
     * CalendarWeekdayId for a weekday name, or 0 when there is none or the query fails.
     */
    private int getCalendarWeekdayId(String weekdayName){
        int id = 0;
        Cursor cursor = null;

        String query = "SELECT CalendarWeekdayId FROM CalendarWeekday WHERE CalendarWeekdayName = ?;";
        String[] selectionArguments = {weekdayName};

        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArguments);

            if(cursor != null) {
                int counterColumn1 = cursor.getColumnIndex("CalendarWeekdayId");

                if(cursor.getCount() != 1) {
                    Log.v("DBAccess", "Not one id for calendar weekday. CalendarWeekdayId could not be retrieved.");
                }

                if(cursor.moveToNext()) {
                    id = cursor.getInt(counterColumn1);
                }
                else
                    Log.v("DBAccess", "CalendarWeekdayId retrieved.");
            }
            else {
                Log.v("DBAccess", "CalendarWeekdayId could not be retrieved.");
            }
        } catch (SQLException e) {
            id = 0;
            Log.e("DBAccess", "CalendarWeekdayId could not be retrieved.");
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return id;

    }

    /**
     * Clears the cached habit lists, refreshes the streaks of active habits and
     * drops cached streaks of habits that no longer exist.
     */
    public void initStreakCache() {
        ArrayList<Habit> habits;
        Set<String> streakNames;

        cachedHabits.clear();
        cachedHabitsWithInactive.clear();

        // Loads every habit, active first, and refreshes only the active ones, which refills the
        // just-cleared cachedHabits in this order; inactive habits appear only in
        // cachedHabitsWithInactive.
        habits = this.getAllHabits(true);

        for(Habit habit : habits) {
            if(habit.getIsActive()) {
                // Habit is active. Also compute streak for possible completion.
                this.cacheStreakAndPossibleStreakCompletion(habit);
            }

            cachedHabitsWithInactive.add(habit);
        }

        // Iterates over a copy of the keys so removing from cachedStreaks inside the loop does not
        // disturb the iteration. Entries for habits that still exist, including inactive ones, are
        // kept.
        HashMap<String, ReturnStreak> cachedStreakBackup = new HashMap<>();
        cachedStreakBackup.putAll(cachedStreaks);

        streakNames = cachedStreakBackup.keySet();

        // Remove previous streak names if not used anymore.
        boolean streakNameExists;
        for(String streakName : streakNames) {
            streakNameExists = false;
            for(Habit h : habits) {
                if(h.getName().equals(streakName)) {
                    streakNameExists = true;
                }
            }

            if(!streakNameExists) {
                // Streak not existing anymore. Remove from cache.
                cachedStreaks.remove(streakName);
            }
        }
    }

    /**
     * Gets the min and the max date for a habit, the first element of the string array being the min date and the second element of the string array being the max date.
     * @param habit The habit to get the data for
     * @param upToCurrentDay Determines if the dataset required goes up until today, even if there is no data entered yet for today.
     * @return The min/max date for the habit.
     */
    public String[] getMinMaxDataDates(Habit habit, boolean upToCurrentDay) {
        // Both bounds default to 1900-01-01, which cacheStreakAndPossibleStreakCompletion reads as
        // "no data yet".
        String[] minMaxDate = new String[2];
        minMaxDate[0] = "1900-01-01";   // Min wide date
        minMaxDate[1] = "1900-01-01";   // Max wide date

        String query;
        // date(..., 'localtime') turns SQLite's UTC 'now' into the device's local date, so the
        // range ends at today.
        String queryToday = "    AND cd.CalendarDate <= date(strftime('%Y-%m-%d %H:%M:%f', 'now'), 'localtime') ";
        String queryPart1 =
                "SELECT" +
                "    MIN(cd.CalendarDate) AS MinCalendarDate" +
                "   ,MAX(cd.CalendarDate) AS MaxCalendarDate " +
                "FROM HabitData AS hd" +
                "   INNER JOIN Habit AS h" +
                "      ON hd.HabitId = h.HabitId" +
                "   INNER JOIN CalendarDate AS cd" +
                "      ON hd.CalendarDateId = cd.CalendarDateId " +
                "WHERE h.HabitName = ?" +
                "   AND h.IsActive = 1 ";
        // HAVING drops the group when there is no date, so a habit without data, or an inactive
        // one, returns no row and keeps the defaults.
        String queryPart2 =
                "GROUP BY h.HabitId " +
                "HAVING MIN(cd.CalendarDate) NOT NULL;";

        Cursor cursor = null;

        if(upToCurrentDay) {
            // Build query to date until today, even if no data has been entered (yet) for current date.
            query = queryPart1 + queryToday + queryPart2;
        }
        else {
            // Build query only from dates with data.
            query = queryPart1 + queryPart2;
        }
        String[] selectionArguments = new String[1];
        selectionArguments[0] = habit.getName();
        // Get the min and max dates from the database.
        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArguments);

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    minMaxDate[0] = cursor.getString(cursor.getColumnIndex("MinCalendarDate"));
                    minMaxDate[1] = cursor.getString(cursor.getColumnIndex("MaxCalendarDate"));
                }

                Log.v("DBAccess", "Min and Max dates for habit data retrieved.");
            }
            else {
                Log.v("DBAccess", "Min and Max dates for habit data could not be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Min and Max dates for habit data could not be retrieved; " + "or Goal type could not be retrieved.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if(cursor != null) {
                cursor.close();
            }
        }

        return minMaxDate;
    }

    //   exports the habit data as CSV to the external storage
    public boolean exportCSVData() {
        // Writes every habit's data, active or not, as CSV to the extract file, header line first;
        // returns false on SQL or IO error. The old file is deleted only when there is at least
        // one row to write.
        Cursor cursor = null;
        boolean status = true;
        String sql = "SELECT    h.HabitName AS HabitName " +
                "  ,h.HabitDescription AS HabitDescription " +
                "  ,hc.HabitCategoryLevel2Name AS HabitCategory " +
                "  ,cd.CalendarDate AS CalendarDate " +
                "  ,hd.Value AS Value " +
                "  ,COALESCE(c.CommentText, '') AS CommentText " +
                "FROM Habit h " +
                "  INNER JOIN HabitData hd " +
                "     ON h.HabitId = hd.HabitId " +
                "  INNER JOIN CalendarDate cd " +
                "     ON hd.CalendarDateId = cd.CalendarDateId " +
                "  INNER JOIN HabitCategory hc " +
                "     ON h.HabitCategoryId = hc.HabitCategoryId " +
                "  LEFT JOIN CommentMapping cm " +
                "     ON cd.CalendarDateId = cm.CalendarDateId " +
                "        AND h.HabitId = cm.HabitId " +
                "  LEFT JOIN Comment c " +
                "     ON cm.CommentId = c.CommentId " +
                "ORDER BY HabitName ASC, CalendarDate ASC;";
        try {
            SQLiteDatabase db = DBHelper.getInstance(context).getDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                ExternalMemoryUtils.deleteExtractFile();
                int columnCount = cursor.getColumnCount();
                String csvLine = "";

                for (int j = 0; j < columnCount; j++) {
                    csvLine += (cursor.getColumnName(j));
                    if ( (j+1 ) != columnCount) {
                        csvLine += ",";
                    }
                }
                ExternalMemoryUtils.writeLineToExtractFile(csvLine);

                while (cursor.moveToNext()) {
                    csvLine = "";
                    for (int j = 0; j < columnCount; j++) {
                        // Fields containing a quote, comma or newline are wrapped in quotes with
                        // inner quotes doubled, so say "hi", now becomes "say ""hi"", now"; NULL
                        // becomes an empty field.
                        String columnValue = cursor.isNull(j) ? "" : cursor.getString(j);
                        csvLine += (columnValue.contains("\"") ||
                                                columnValue.contains(",") ||
                                                columnValue.contains("\n")?
                                '"' + columnValue.replace("\"", "\"\"") + '"' :
                                columnValue);
                        if ((j + 1) != columnCount) {
                            csvLine += ",";
                        }
                    }
                    ExternalMemoryUtils.writeLineToExtractFile(csvLine);
                }
            }

        } catch (SQLException e) {
            Log.e("DBAccess", "CSV export failed.");
            status = false;
        } catch (IOException e) {
            e.printStackTrace();
            status = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    //   insert/update habit category complete list (cache)
    public void updateHabitCategoryList(String jsonString) {
        // Replaces the whole HabitCategoryList from a JSON array in one transaction; the DELETE is
        // rolled back unless every row is inserted.
        SQLiteDatabase db = DBHelper.getInstance(context).getDatabase();
        db.beginTransactionNonExclusive();
        try {
            DBHelper.getInstance(context).getDatabase().execSQL("DELETE " +
                    "FROM HabitCategoryList;");
            JSONArray set = new JSONArray(jsonString);
            // An empty array throws JSONException, so the transaction ends without success and the
            // old list stays.
            if (set.length() > 0) {
                final int set_length = set.length();
                for (int i = 0; i < set_length; i++) {
                    final String[] setValues = {
                            set.getJSONObject(i).getString("HabitCategoryListId"),
                            set.getJSONObject(i).getString("Level1Name"),
                            set.getJSONObject(i).getString("Level2Name"),
                            set.getJSONObject(i).getString("Verb"),
                            set.getJSONObject(i).getString("Noun"),
                            set.getJSONObject(i).getString("StreakOperatorId"),
                            set.getJSONObject(i).getString("HabitCount")
                    };

                    for (int j=0; j < setValues.length; j++) {
                        // A JSON null read through getString comes back as the text "null", which
                        // is turned into SQL NULL here.
                        if (setValues[j].equals("null")) {
                            setValues[j] = null;
                        }
                    }

                    DBHelper.getInstance(context).getDatabase().execSQL("INSERT INTO HabitCategoryList( " +
                            " HabitCategoryListId, " +
                            " Level1Name, " +
                            " Level2Name, " +
                            " Verb, " +
                            " Noun, " +
                            " StreakOperatorId, " +
                            " HabitCount, " +
                            " tstamp" +
                            ")" +
                            "VALUES(?,?,?,?,?,?,?,strftime('%Y-%m-%d %H:%M:%f', 'now'));", setValues);
                }

                db.setTransactionSuccessful();
            } else {
                throw new JSONException("HB: Empty array.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    //   gets verb and noun suggestion for a habit category
    public String[] getVerbAndNounSuggestion(String Level2Name) {
        Cursor cursor = null;
        String[] result = null;
        try {
            String[] selectionArgs = { Level2Name };
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(
                    "SELECT " +
                    "  Verb, " +
                    "  Noun, " +
                    "  StreakOperatorId " +
                    "FROM HabitCategoryList hcl " +
                    "WHERE hcl.Level2Name = ?;", selectionArgs);
            // Requires exactly one matching list row; returns {verb, noun, StreakOperatorId} from
            // it, otherwise null.
            if (cursor.getCount() != 1) {
                Log.d("DBAccess", "Problem: verb and noun suggestion count: " + cursor.getCount() + " != 1");
            }
            else {
                while(cursor.moveToNext()) {
                    result = new String[]{
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2)
                    };
                }
                Log.d("DBAccess", "Verb and noun retrieved.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    //   gets level 2 habit category names by given limit
    //   except those containing 'Other' in their names
    public ArrayList<String> getTopCategories(final int limit) {
        Cursor cursor = null;
        ArrayList<String> topCategories = new ArrayList<String>();
        try {
            String[] selectionArgs = { String.valueOf(limit) };
            // Names containing 'Other' are excluded, and ties on HabitCount are broken
            // alphabetically.
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(
                    "SELECT Level2Name " +
                    "FROM HabitCategoryList hcl " +
                    "WHERE Level2Name NOT LIKE '%Other%' " +
                    "ORDER BY HabitCount DESC, Level2Name ASC " +
                    "LIMIT ?;",
                    selectionArgs
            );
            if (cursor.getCount() < 1) {
                Log.e("DBAccess", "No top categories.");
            }
            else {
                while(cursor.moveToNext()) {
                    topCategories.add(cursor.getString(0));
                }
                Log.d("DBAccess", "Top categories retrieved.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return topCategories;
    }

    //   inactivates a Habit
    public void inactivateHabit(Habit habit) {
        // The in-memory flag is set before the database update; the rebuild afterwards drops the
        // habit from cachedHabits but keeps its streak entry.
        habit.setIsActive(false);
        String[] bindArgs = {habit.getName()};

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("UPDATE Habit " +
                    "SET IsActive = 0 " +
                    "WHERE HabitName = ?;", bindArgs);
            Log.v("DBAccess", "Habit inactivated: " + bindArgs[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit cannot be inactivated.");
            e.printStackTrace();
        }

        initStreakCache();
    }

    //   activates a Habit
    public void activateHabit(Habit habit) {
        // Sets the in-memory flag, updates the row, then rebuilds the cache so the habit's streak
        // is computed again.
        habit.setIsActive(true);
        String[] bindArgs = { habit.getName() };

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("UPDATE Habit " +
                    "SET IsActive = 1 " +
                    "WHERE HabitName = ?;", bindArgs);
            Log.v("DBAccess", "Habit activated: " + bindArgs[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit cannot be activated.");
            e.printStackTrace();
        }

        initStreakCache();
    }

    //   adds/updates the Google Fit Data Type for a habit
    public void addGoogleFitDataType(Habit habit, String GoogleFitDataType) {
        // Unlike updateHabit this does not change DateModified and has no IsActive filter.
        String[] bindArgs = {GoogleFitDataType, habit.getName()};
        try {
            DBHelper.getInstance(context).getDatabase().execSQL("UPDATE Habit " +
                    "SET GoogleFitDataType = ? " +
                    "WHERE HabitName = ?;", bindArgs);

            Log.v("DBAccess", "Google Fit data type updated for habit: " + bindArgs[1]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Google Fit data type cannot be updated for habit:" + bindArgs[1]);
            e.printStackTrace();
        }
    }

    //   gets the Google Fit Data Type for an active habit
    public String getGoogleFitDataType(Habit habit) {
        String googleFitDataType = null;
        Cursor cursor = null;
        String[] selectionArgs = {habit.getName()};
        try {

            // 'Unknown' from COALESCE marks a NULL column and is returned as null, the same
            // convention getHabit uses.
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery("SELECT COALESCE(GoogleFitDataType, 'Unknown') " +
                    "FROM Habit " +
                    "WHERE IsActive = 1 " +
                    "  AND HabitName = ?;", selectionArgs
            );
            if (cursor.getCount() < 1) {
                Log.d("DBAccess", "No records in Google Fit data type query! - Maybe no such habit..yet.");
            }
            else {
                while(cursor.moveToNext()) {
                    if (cursor.getString(0).equals("Unknown")) {
                        googleFitDataType = null;
                    }
                    else {
                        googleFitDataType = cursor.getString(0);
                    }
                }
                Log.d("DBAccess", "Google Fit data type retrieved.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return googleFitDataType;
    }

    /**
     * Computes the habit's per-day streak and opportunity arrays over the whole calendar, stores
     * them as a ReturnStreak in cachedStreaks, writes the current streak to the Habit row and puts
     * the habit into cachedHabits. Nothing is cached when the habit cannot be read or the active
     * habit has no goal row.
     */
    private void cacheStreakAndPossibleStreakCompletion(Habit habit) {
        if (getHabit(habit.getName()) == null) {
            return;
        }
        // Calendar bounds set the length of the cached arrays; the data bounds set where the
        // habit's values start, with 1900-01-01 meaning no data.
        String[] minAndMaxDates = getMinAndMaxDates();
        String minDate = minAndMaxDates[0];
        String maxDate = minAndMaxDates[1];
        String[] minMaxDataDates = getMinMaxDataDates(habit, false);
        String minDataDate = minMaxDataDates[0];
        String maxDataDate = minMaxDataDates[1];

        int goalOccurrence = 0;
        int recurrenceIntervalDays = 1;
        String goalName = null;
        DBHelper.getInstance(context).getDatabase()
                .beginTransactionNonExclusive();
        Cursor cur = null;
        try {
            // Reads the first goal row: the type name picks how days are grouped into periods, the
            // occurrence value is how many days per period must be hit, and the interval spaces
            // out must-hit days.
            cur = DBHelper.getInstance(context).getDatabase()
                    .rawQuery("SELECT    GoalTypeName   ,GoalOccurrenceValue   ,GoalRecurrenceIntervalDays FROM Habit AS h   INNER JOIN Goal AS g      ON g.HabitId = h.HabitId   INNER JOIN GoalType AS gt      ON g.GoalTypeId = gt.GoalTypeId WHERE h.HabitName = ?   AND h.IsActive = 1;",
                            new String[]{habit.getName()});
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            if (cur.moveToFirst()) {
                goalName = cur.getString(cur.getColumnIndex("GoalTypeName"));
                goalOccurrence = cur.getInt(cur.getColumnIndex("GoalOccurrenceValue"));
                recurrenceIntervalDays = cur.getInt(cur.getColumnIndex("GoalRecurrenceIntervalDays"));
                Log.v("DBAccess", "Goal type retrieved.");
            } else {
                Log.v("DBAccess", "Goal type could not be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess",
                    "Min and Max dates for habit data could not be retrieved; or Goal type could not be retrieved.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if (cur != null) {
                cur.close();
            }
        }
        String[] habitMinAndMaxDates = null;

        if (goalName != null) {

            String joinString = null;
            String selectString = null;
            // Start-of-week preference: value 1 groups weeks through CalendarWeekSunday, any other
            // value through CalendarWeek; the default is 2.
            if (Integer.valueOf(SharedPrefsUtils.getStringSharedPrefsDefault(context,
                    R.string.pref_start_of_week, String.valueOf(2)))
                    .intValue() == 1) {
                joinString = "  INNER JOIN CalendarWeekSunday cw" +
                        "      ON cd.CalendarWeekSundayId = cw.CalendarWeekSundayId ";
                selectString = "  ,cw.CalendarWeekSundayId AS PeriodId" +
                        "   ,cw.CountOfDays AS CountOfDays ";
            } else {
                joinString = "  INNER JOIN CalendarWeek cw" +
                        "      ON cd.CalendarWeekId = cw.CalendarWeekId ";
                selectString = "  ,cw.CalendarWeekId AS PeriodId" +
                        "   ,cw.CountOfDays AS CountOfDays ";
            }
            // MustHitDay is 'true' for dates whose weekday has a GoalWeekday row for this habit,
            // which for non-weekday goals is every day.
            String selectPart = "SELECT    cd.CalendarDateId AS CalendarDateId" + "   ,CASE" +
                    "      WHEN gwd.CalendarWeekdayId IS NULL THEN 'false'" +
                    "      ELSE 'true'" + "    END AS MustHitDay ";
            String rest = "FROM CalendarDate AS cd" +
                    "   LEFT JOIN (" + "      SELECT CalendarWeekdayId" +
                    "      FROM GoalWeekday AS gwd_i" +
                    "         INNER JOIN Goal AS g" +
                    "            ON gwd_i.GoalId = g.GoalId" +
                    "         INNER JOIN Habit AS h" +
                    "            ON g.HabitId = h.HabitId" +
                    "               AND HabitName = ?" +
                    "               AND h.IsActive = 1" + "   ) AS gwd" +
                    "      ON cd.CalendarWeekdayId = gwd.CalendarWeekdayId ";
            String wherePart = "WHERE   cd.CalendarDate >= ?   AND cd.CalendarDate <= ? " +
                    "ORDER BY CalendarDate ASC;";
            String query = null;
            // Per Day uses the CalendarDateId itself as the period; Per Week, Month and Year add a
            // period id and its day count so the miss allowance can be reset whenever the period
            // changes.
            if (goalName.equals("Per Day")) {
                joinString = "";
                selectString = "";
                query = (selectPart + selectString + rest + joinString + wherePart);
            } else if (goalName.equals("Per Week")) {
                query = (selectPart + selectString + rest + joinString + wherePart);
            } else if (goalName.equals("Per Month")) {
                joinString = "  INNER JOIN CalendarMonth AS cm" +
                        "      ON cd.CalendarMonthId = cm.CalendarMonthId ";
                selectString = "  ,cm.CalendarMonthId AS PeriodId" +
                        "   ,cm.CountOfDays AS CountOfDays ";
                query = (selectPart + selectString + rest + joinString + wherePart);
            } else if (goalName.equals("Per Year")) {
                joinString = "  INNER JOIN CalendarMonth AS cm" +
                        "      ON cd.CalendarMonthId = cm.CalendarMonthId " +
                        "  INNER JOIN CalendarYear AS cy" +
                        "      ON cm.CalendarYearId = cy.CalendarYearId ";
                selectString = "  ,cy.CalendarYearId AS PeriodId" +
                        "   ,cy.CountOfDays AS CountOfDays ";
                query = (selectPart + selectString + rest + joinString + wherePart);
            } else {
                Log.wtf("DBAccess", "Invalid Goal Type.");
                return;
            }

            Cursor cur2 = null;
            // Binds the habit name, the first data date, and an end date: today when the data
            // stops on or before today, otherwise the last data date, which covers data after
            // today and the no-data case.
            habitMinAndMaxDates = new String[3];
            habitMinAndMaxDates[0] = habit.getName();
            habitMinAndMaxDates[1] = minDataDate;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String todayDateString = dateFormat.format(LocalDateTime.now().toDate());
            if (maxDataDate.compareTo(todayDateString) <= 0) {
                if (!minDataDate.equals("1900-01-01")) {
                    habitMinAndMaxDates[2] = todayDateString;
                } else // not started
                {
                    habitMinAndMaxDates[2] = maxDataDate;
                }
            } else // future start
            {
                habitMinAndMaxDates[2] = maxDataDate;
            }

            DateTimeFormatter dtfPassed = DateTimeFormat.forPattern("yyyy-MM-dd");
            LocalDateTime minDateTime = dtfPassed.parseLocalDateTime(minDate);
            LocalDateTime maxDateTime = dtfPassed.parseLocalDateTime(maxDate);
            LocalDateTime minDataDateTime = dtfPassed.parseLocalDateTime(minDataDate);
            LocalDateTime todayDateTime = LocalDateTime.now().toLocalDate().toLocalDateTime(
                    LocalTime.MIDNIGHT);
            // Index of today counted from the first data date, or -1 when today comes before it;
            // the walk below covers days 0 to todayIdx.
            int todayIdx = -1;
            if (todayDateTime.compareTo(minDataDateTime) >= 0) {
                todayIdx = Days.daysBetween(minDataDateTime, todayDateTime).getDays();
            }

            // Number of calendar days, so a calendar of ten dates gives 10; dataStartIdx is the
            // offset of the first data date within it.
            int numberOfDays = (Days.daysBetween(minDateTime, maxDateTime).getDays()) + 1;
            int dataStartIdx;
            if (!minDataDate.equals("1900-01-01")) {
                dataStartIdx = Days.daysBetween(minDateTime, minDataDateTime).getDays();
            } else // this will ensure that all dates are empty so that no streak is generated
            {
                dataStartIdx = 0;
            }

            // Reads day results from the first data date to today, or to the last data date when
            // there is no data or the data extends past today.
            ReturnBoolAndValue habitsInRange;
            if ((maxDataDate.compareTo(todayDateString) <= 0) &&
                    !minDataDate.equals("1900-01-01")) // if we are not stopped yet...
            {
                habitsInRange = getBoolAndValueBetween(habit, minDataDate, todayDateString);
            } else {
                habitsInRange = getBoolAndValueBetween(habit, minDataDate, maxDataDate);
            }
            boolean[] calendarSuccess = habitsInRange.getBooleans();
            double[] calendarValues = habitsInRange.getValues();
            int calendarSuccessLength = calendarSuccess.length;

            // Spreads the data results over full-calendar arrays: days before dataStartIdx or past
            // the fetched results become misses with the blank value.
            boolean[] allHabitsInRangeBool = new boolean[numberOfDays];
            double[] allHabitsInRangeValues = new double[numberOfDays];
            int j = 0;
            for (int i = 0; i < numberOfDays; i++) {
                if ((i >= dataStartIdx) && (j < calendarSuccessLength)) {
                    allHabitsInRangeBool[i] = calendarSuccess[j];
                    allHabitsInRangeValues[i] = calendarValues[j];
                    j++;
                } else {
                    allHabitsInRangeBool[i] = false;
                    allHabitsInRangeValues[i] = Habit.getBlankValue();
                }
            }
            int calendarDates = 0;
            // counterReset is the number of misses still allowed in the current period; whenever
            // the period id changes it is set to the period's day count minus the required hits. A
            // 7-day week with 3 required hits allows 4 misses.
            int counterReset = 0 - goalOccurrence;
            int streakCounter = 0;
            // opportunityCounterReset counts days since the last reset point; with interval 2 only
            // days where it is even are must-hit days.
            int opportunityCounterReset = 0;
            int longestStreakIdx = 0;
            ReturnStreak rs = null;
            try {
                cur2 = DBHelper.getInstance(context).getDatabase()
                        .rawQuery(query, habitMinAndMaxDates);
                if (cur2 != null) {
                    // The walk arrays cover data days from the first data date to today, todayIdx
                    // + 1 entries; with todayIdx at -1 they are empty and the loop does not run.
                    calendarDates = todayIdx + 1;
                    int[] streaks = new int[calendarDates];
                    boolean[] opportunity = new boolean[calendarDates];
                    int periodIdIndex = cur2.getColumnIndex(goalName.equals("Per Day") ?
                            "CalendarDateId" : "PeriodId");
                    int iteratorInner = 0;

                    int dayIdx = 0;
                    int[] streaksNotHits = new int[numberOfDays];
                    boolean[] opportunityNotHits = new boolean[numberOfDays];

                    boolean isDay = goalName.equals("Per Day");
                    String periodID = null;
                    String lastPeriodID = null;
                    // Reads one cursor row per date from the first data date and stops after
                    // today.
                    while (cur2.moveToNext() && (dayIdx <= todayIdx)) {
                        periodID = cur2.getString(periodIdIndex);
                        int countOfDays;
                        if (isDay) {
                            countOfDays = 1;
                        } else {
                            countOfDays = cur2.getInt(cur2.getColumnIndex("CountOfDays"));
                        }
                        boolean mustHitDay = Boolean.valueOf(
                                cur2.getString(cur2.getColumnIndex("MustHitDay")));

                        // A day is an opportunity when it falls on the recurrence interval; the
                        // flag may be cleared below when the day's miss is allowed.
                        if (opportunityCounterReset % recurrenceIntervalDays == 0) {
                            opportunity[dayIdx] = true;
                        } else {
                            opportunity[dayIdx] = false;
                        }
                        if (!periodID.equals(lastPeriodID)) {
                            counterReset = countOfDays - goalOccurrence;
                        }
                        // On a must-hit day a miss uses up one allowed miss and still extends the
                        // streak while allowance remains, else resets it to 0; a hit extends the
                        // streak unless the allowance is already below zero. With 3 per 7-day
                        // week, misses on the first four days keep the streak growing and the
                        // fifth resets it; later hits in that week stay at 0.
                        if (mustHitDay && (opportunityCounterReset % recurrenceIntervalDays == 0)) {
                            if (!calendarSuccess[dayIdx]) {
                                if (--counterReset >= 0) {
                                    streakCounter++;
                                    opportunity[dayIdx] = false;
                                } else // a miss after counterReset has run out
                                {
                                    streakCounter = 0;
                                }
                            } else {
                                if (counterReset >= 0) {
                                    streakCounter++;
                                } else // counterReset has run out
                                {
                                    streakCounter = 0;
                                }
                            }
                            streaks[dayIdx] = streakCounter;
                        } else {
                            // Days that are not must-hit extend a running streak by one without
                            // using allowance and are not opportunities when missed; with no
                            // running streak they stay 0.
                            if (streakCounter > 0) {
                                streakCounter++;
                                streaks[dayIdx] = streakCounter;
                                if (!calendarSuccess[dayIdx]) {
                                    opportunity[dayIdx] = false;
                                }
                            } else {
                                streaks[dayIdx] = 0;
                            }
                        }

                        // The interval count restarts on a day that has a value while the streak
                        // is 0; otherwise it advances by one each day.
                        if ((streakCounter == 0) &&
                                (calendarValues[dayIdx] != Habit.getBlankValue())) {
                            opportunityCounterReset = 0;
                        } else {
                            opportunityCounterReset++;
                        }
                        lastPeriodID = periodID;
                        dayIdx++;

                    }
                    // Copy schedule planner data into this data structure
                    for (int i = 0; i < numberOfDays; i++) {
                        // Places the walked data days into the full-calendar arrays from
                        // dataStartIdx onward; longestStreakIdx ends at the last walked day that
                        // has a value, which sets the current streak below.
                        if (minDataDate.equals("1900-01-01")) {
                            streaksNotHits[i] = 0;
                            opportunityNotHits[i] = false;
                        } else if ((iteratorInner < calendarDates) && (i >= dataStartIdx)) {
                            streaksNotHits[i] = streaks[iteratorInner];
                            opportunityNotHits[i] = opportunity[iteratorInner];
                            if (calendarValues[iteratorInner] != Habit.getBlankValue()) {
                                longestStreakIdx = iteratorInner;
                            }
                            iteratorInner++;
                        } else {
                            streaksNotHits[i] = 0;
                            opportunityNotHits[i] = false;
                        }
                    }
                    // Walking backward, zero the streak values over trailing blank days
                    boolean containsRealStreakValue = false;
                    // Walking from the end, streak values on blank days after the last real value
                    // are set to 0 until a real value appears; a zero streak starts the clearing
                    // again. Streak values 1, 2, 3, 4 with the last two days blank become 1, 2, 0,
                    // 0.
                    for (int i = streaksNotHits.length - 1; i >= 0; i--) {
                        if ((allHabitsInRangeValues[i] == Habit.getBlankValue()) &&
                                !containsRealStreakValue) {
                            streaksNotHits[i] = 0;
                        } else {
                            containsRealStreakValue = true;
                        }
                        if (streaksNotHits[i] == 0) {
                            containsRealStreakValue = false;
                        }
                    }

                    // Stores the full-calendar arrays with the goal from getGoal and the calendar
                    // bounds; getReturnStreakFor later cuts them down to requested dates.
                    rs = new ReturnStreak(streaksNotHits, opportunityNotHits, allHabitsInRangeValues,
                            allHabitsInRangeBool, getGoal(habit), minDate, maxDate);
                    // The current streak is the walked streak at the last day with a value, or 0
                    // when no day was walked; it is also written to Habit.CurrentStreakValue.
                    if (calendarDates != 0) {
                        streakCounter = streaks[longestStreakIdx];
                        rs.setCurrentStreak(streakCounter);
                        updateHabitCurrentStreak(habit, streakCounter);
                    } else {
                        rs.setCurrentStreak(0);
                        updateHabitCurrentStreak(habit, 0);
                    }
                    Log.v("DBAccess", "Streak for habit data retrieved.");
                } else {
                    Log.v("DBAccess",
                            "Streak for habit data could not be retrieved.");
                }
            } catch (SQLException e) {
                Log.e("DBAccess",
                        "Streak for habit data could not be retrieved.");
                e.printStackTrace();
            } finally {
                if (cur2 != null) {
                    cur2.close();
                }
            }

            // rs stays null when the cursor was null or the query threw, and that null is stored
            // as the cache entry.
            cachedStreaks.put(habit.getName(), rs);

            // Replaces an entry with the same name or appends one, keeping one cachedHabits entry
            // per name; the stored object is the caller's Habit instance.
            int size = cachedHabits.size();
            int setIndex = -1;
            for (int i = 0; i < size; i++) {
                if (cachedHabits.get(i).getName().equals(habit.getName())) {
                    setIndex = i;
                }
            }
            if (setIndex != -1) {
                cachedHabits.set(setIndex, habit);
            } else {
                cachedHabits.add(habit);
            }

            Log.v("DBAccess", "Habit: <" + habit.getName() + "> is now in the cache.");
        } else {
            Log.e("DBAccess", "No goaltype.");
        }
    }}
