package com.teltania.habitbull.helpers;

import android.content.Context;
import android.util.Log;

import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.utils.MathUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This holds parallel per-day arrays for one habit. Index 0 is firstDate and each next index is
 * the following day, so the arrays are expected to share one length.
 */
public class ReturnStreak 
{
	private final String TAG = "ReturnStreak";
	
	private int[] streak;
	private boolean[] possibleToCompleteStreak;
	private boolean[] needsToBeSuccessful;
	private double[] values;
	private boolean[] daySuccessful;
	private int currentStreak;
	private Goal goal;
	private String firstDate;
	private String lastDate;
	private final int CONSECUTIVE_PERIODS_THRESHOLD = 3;
	private final int DAYS_IN_WEEK = 7;
	private final int DAYS_IN_MONTH = 30;
	/**
	 * 7 * 52 + 1 = 365 days.
	 */
	private final int DAYS_IN_YEAR = DAYS_IN_WEEK * 52 + 1; 
	
	public ReturnStreak(int[] streaks, 
						boolean[] possibleToCompleteStreakA, 
						double[] valuesA,
						boolean[] daySuccessfulA,
						Goal goalA,
						String firstDateA,
						String lastDateA)
	{
		streak = streaks;
		possibleToCompleteStreak = possibleToCompleteStreakA;
		values = valuesA;
		daySuccessful = daySuccessfulA;
		currentStreak = 0;
		goal = goalA;
		firstDate = firstDateA;
		lastDate = lastDateA;
		// This must run last, since it reads goal, firstDate, daySuccessful and
		// possibleToCompleteStreak set above.
		needsToBeSuccessful = getNeedsToBeSuccessful();
	}
	public int getCurrentStreak()
	{
		return currentStreak;
	}
	public boolean[] getDaySuccessful()
	{
		return daySuccessful;
	}
	public boolean[] getPossibleToCompleteStreak()
	{
		return possibleToCompleteStreak;
	}
	public int[] getStreak()
	{
		return streak;
	}
	public double[] getValues()
	{
		return values;
	}
	public Goal getGoal()
	{
		return goal;
	}
	public void setGoal(Goal goal)
	{
		this.goal = goal;
	}
	public void setCurrentStreak(int currentStreak)
	{
		this.currentStreak = currentStreak;
	}
	public double getMaxValue()
	{
		// Blanks are dropped first so the blank value cannot become the max or min.
		return MathUtils.getMaxValue(MathUtils.removeElementsFromArray(values, Habit.getBlankValue()));
	}
	public double getMinValue()
	{
		return MathUtils.getMinValue(MathUtils.removeElementsFromArray(values, Habit.getBlankValue()));
	}
	public int getMaxStreak()
	{
		// The ints are copied into doubles for MathUtils, then the result is cast back.
		double[] tmpStreak = new double[streak.length];
		for (int i = 0; i < tmpStreak.length; i++)
			tmpStreak[i] = streak[i];
		return (int)MathUtils.getMaxValue(tmpStreak);
	}
	public int getMinStreak()
	{
		double[] tmpStreak = new double[streak.length];
		for (int i = 0; i < tmpStreak.length; i++)
			tmpStreak[i] = streak[i];
		return (int)MathUtils.getMinValue(tmpStreak);
	}
	public int getNumberOfAttempts()
	{
		int goalTimes;
		// Exact class match. Every other goal must be a GoalXPerY, or the cast below throws.
		// Thresholds come to 21 days per week, 90 per month and 1095 per year.
		if (goal.getClass() == GoalEveryDay.class || goal.getClass() == GoalCertainDaysOfWeek.class)
			goalTimes = CONSECUTIVE_PERIODS_THRESHOLD;	//number of consecutive days
		else //it is another class extending Goal
		{
			GoalXPerY goalXperY = (GoalXPerY)goal;
			if (goalXperY.getPerY().name().equals(GoalXPerY.PerY.WEEK.name())) 		//number of consecutive weeks
				goalTimes = CONSECUTIVE_PERIODS_THRESHOLD * DAYS_IN_WEEK;
			else if (goalXperY.getPerY().name().equals(GoalXPerY.PerY.MONTH.name()))	//number of consecutive months
				goalTimes = CONSECUTIVE_PERIODS_THRESHOLD * DAYS_IN_MONTH;
			else 																		//number of consecutive years
				goalTimes = CONSECUTIVE_PERIODS_THRESHOLD * DAYS_IN_YEAR;
		}
		
		int streakCount = 0;
		for (int i = 0; i < streak.length; i++)
			if (streak[i] != 0 && streak[i] == goalTimes)
				streakCount += 1;
		return streakCount;
	}
	//converts the Goal (X times per Y) to a goal of doing the habit every day
	public boolean[] getNeedsToBeSuccessful()
	{
		if (daySuccessful == null)
			return null;
			
		// This also sets the field, so calling it again overwrites the stored array.
		needsToBeSuccessful = new boolean[daySuccessful.length];
		Calendar currentDate = Calendar.getInstance();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try 
		{
			// On a date that fails to parse, the error is logged and null is returned instead of
			// an array.
			currentDate.setTime(sdf.parse(firstDate));
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
		int dayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
		//Sunday=1 ... Saturday=7
		for (int i = 0; i < daySuccessful.length; i++)
		{
			needsToBeSuccessful[i] = false;
			if (goal.getClass() == GoalEveryDay.class)
			{
				// An interval of 1 requires every day; any other interval defers to
				// possibleToCompleteStreak.
				if (((GoalEveryDay)goal).getRecurringIntervalDays() == 1)
					needsToBeSuccessful[i] = true;
				else
					needsToBeSuccessful[i] = possibleToCompleteStreak[i];
			}
			else if (goal.getClass() == GoalCertainDaysOfWeek.class)
			{
				GoalCertainDaysOfWeek goalCertainDaysOfWeek = (GoalCertainDaysOfWeek)goal;
				if (goalCertainDaysOfWeek.isMonday() && dayOfWeek == Calendar.MONDAY)
					needsToBeSuccessful[i] = true;
				else if (goalCertainDaysOfWeek.isTuesday() && dayOfWeek == Calendar.TUESDAY)
					needsToBeSuccessful[i] = true;
				else if (goalCertainDaysOfWeek.isWednesday() && dayOfWeek == Calendar.WEDNESDAY)
					needsToBeSuccessful[i] = true;
				else if (goalCertainDaysOfWeek.isThursday() && dayOfWeek == Calendar.THURSDAY)
					needsToBeSuccessful[i] = true;
				else if (goalCertainDaysOfWeek.isFriday() && dayOfWeek == Calendar.FRIDAY)
					needsToBeSuccessful[i] = true;
				else if (goalCertainDaysOfWeek.isSaturday() && dayOfWeek == Calendar.SATURDAY)
					needsToBeSuccessful[i] = true;
				else if (goalCertainDaysOfWeek.isSunday() && dayOfWeek == Calendar.SUNDAY)
					needsToBeSuccessful[i] = true;
			}
			else
				needsToBeSuccessful[i] = possibleToCompleteStreak[i];
			// This steps the weekday cyclically: Saturday 7 becomes 7 % 7 + 1 = 1, Sunday; Tuesday
			// 3 becomes 4.
			dayOfWeek = dayOfWeek % 7 + 1;
		}
		return needsToBeSuccessful;
	}	
	public int[] getTotalAndSuccessfulAttemptedDays()
	{
		int attemptedDays = 0;
		int successfulAttemptedDays = 0;
		// Counting starts at the first non-blank value, so days before any data are not attempts.
		// All-blank data gives {0, 0}.
		for (int i = getFirstDataDateIndex(); i < needsToBeSuccessful.length; i++)
			if (needsToBeSuccessful[i])
			{
				attemptedDays += 1;
				if (daySuccessful[i])
					successfulAttemptedDays += 1;
			}
		return new int[]{attemptedDays, successfulAttemptedDays};
	}
	//get attempted days / successful days considering the goal in terms of X times per Y
	//Ex: goal is 2 times per week and in the current week he did the Hab 3 times
	//    then the user has completed 100% the needed attempted dates
	public double getPercentSuccessful()
	{
		int[] array = getTotalAndSuccessfulAttemptedDays();
		int attemptedDays = array[0];
		int successfulAttemptedDays = array[1];
		// No attempted days gives 0 rather than dividing by zero.
		if (attemptedDays == 0)
			return 0;
		return ((double) successfulAttemptedDays / (double) attemptedDays) * 100.0;
	}
	private int getFirstDataDateIndex()
	{
		int i;
		for (i = 0; i < values.length; i++)
			if (Double.compare(values[i], Habit.getBlankValue()) != 0)
				return i;
		// Returns values.length when every value is blank.
		return i;
	}
	public String getFirstDate()
	{
		return firstDate;
	}
	public String getLastDate()
	{
		return lastDate;
	}
	public ReturnStreak getReturnStreakFor(String selectedFirstDate, String selectedLastDate)
	{
		DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
		LocalDateTime selectedFirstDateTime = dtf.parseLocalDateTime(selectedFirstDate);
		LocalDateTime selectedLastDateTime = dtf.parseLocalDateTime(selectedLastDate);
		LocalDateTime actualFirstDateTime = dtf.parseLocalDateTime(firstDate);
		// The range is inclusive, so equal first and last dates give 1 day.
		int days = Days.daysBetween(selectedFirstDateTime, selectedLastDateTime).getDays() + 1;
		
		//if selectedFirstDate > firstDate								(set new the selectedFirstDate)
		//    we cut off the portion of the array before selectedFirstDate (cutOffIndex)
		int differenceFirstSelectedX = Days.daysBetween(actualFirstDateTime, selectedFirstDateTime).getDays();
		int cutOffIndex = differenceFirstSelectedX;
		if (differenceFirstSelectedX < 0) 					//set new the selectedFirstDate
		{
			days += differenceFirstSelectedX;
			cutOffIndex = 0;
		}
		int toFillWithBlanks = differenceFirstSelectedX * -1;
		if (differenceFirstSelectedX >= 0)							//no need to artificially fill the array
			toFillWithBlanks = 0;
		
		int[] selectedStreak =  MathUtils.copyArray(streak, cutOffIndex, toFillWithBlanks, days);
		boolean[] selectedPossibleToCompleteStreak =  MathUtils.copyArray(possibleToCompleteStreak, cutOffIndex, toFillWithBlanks, days);
		double[] selectedValues =  MathUtils.copyArray(values, cutOffIndex, toFillWithBlanks, days);
		boolean[] selectedDaySuccessful =  MathUtils.copyArray(daySuccessful, cutOffIndex, toFillWithBlanks, days);
		
		ReturnStreak returnStreak = new ReturnStreak(selectedStreak, selectedPossibleToCompleteStreak, selectedValues, selectedDaySuccessful, goal, selectedFirstDate, selectedLastDate);
		// The current streak is carried over unchanged, not recomputed for the sub-range.
		returnStreak.setCurrentStreak(currentStreak);
		return returnStreak;
	}

	//checks whether the current period was successful
	public boolean isCurrentPeriodSuccessful(Context context, Habit habit, GoalXPerY goalXperY)
	{
		GoalXPerY.PerY pery = goalXperY.getPerY();
		int xTimesNumber = goalXperY.getNumberOfTimesX();
		
		String periodFirstDate = null;
		String periodLastDate = null;
		LocalDate today = new LocalDate();
		if (pery == GoalXPerY.PerY.WEEK)
		{
			// The stored preference is parsed as an integer; only 1 selects a Sunday start, and
			// the default 2 means Monday.
			int startOfWeek = Integer.valueOf(SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_start_of_week, String.valueOf(2)));
			if (startOfWeek == 1) 	//Sunday - Saturday
			{
				if (today.getDayOfWeek() == DateTimeConstants.SUNDAY)	//if today is sunday
				{
					periodFirstDate = today.toString();
					periodLastDate = today.plusDays(6).toString();	
				}
				else
				{
					// Joda weeks run Monday to Sunday, so the Monday of this week minus one day is
					// the Sunday that opens a Sunday-start week. Today being Sunday is handled
					// above because this step would land on the previous Sunday.
					periodFirstDate = today.withDayOfWeek(DateTimeConstants.MONDAY).minusDays(1).toString();
					periodLastDate = today.withDayOfWeek(DateTimeConstants.SUNDAY).minusDays(1).toString();
				}
			}
			else 					//Monday - Sunday
			{ 
				periodFirstDate = today.withDayOfWeek(DateTimeConstants.MONDAY).toString();
				periodLastDate = today.withDayOfWeek(DateTimeConstants.SUNDAY).toString();
			}
		}
		else if (pery == GoalXPerY.PerY.MONTH)
		{
			periodFirstDate = today.dayOfMonth().withMinimumValue().toString();
			periodLastDate = today.dayOfMonth().withMaximumValue().toString();
		}
		else if (pery == GoalXPerY.PerY.YEAR)
		{
			periodFirstDate = today.dayOfYear().withMinimumValue().toString();
			periodLastDate = today.dayOfYear().withMaximumValue().toString();
		}
		
		// pery must be WEEK, MONTH or YEAR; otherwise both period dates reach this call as null.
		int daysSuccessful = getNumberOfDaysSuccessful(context, habit, periodFirstDate, periodLastDate);
		
		if (daysSuccessful >= xTimesNumber)
			return true;
		else
			return false;
	}
	//returns the number of days the user did the habit and was set to the goal
	public int getNumberOfDaysSuccessful(Context context, Habit habit, String periodFirstDate, String periodLastDate)
	{
		//need to set the end date to today, if user selects end date beyond today
		//      because we don't want to count days beyond today
		LocalDate today = LocalDate.now();
		// Plain string comparison orders correctly because both sides are zero-padded yyyy-MM-dd.
		if (periodLastDate.compareTo(today.toString()) > 0)	//if last date > today		-> set last date = today
			periodLastDate = today.toString();
		
		ReturnStreak returnStreak = DBAccess.getInstance(context).getStreakAndPossibleStreakCompletion(habit, periodFirstDate, periodLastDate);
		
		LocalDate firstDateJoda = LocalDate.parse(periodFirstDate);
		LocalDate lastDateJoda = LocalDate.parse(periodLastDate);
		
		int daysSuccessful = 0;
		// getDaySuccessful must hold one entry per day from periodFirstDate through the clamped
		// last date. If the first date is after the last, nothing is counted.
		for (int i = 0; firstDateJoda.plusDays(i).compareTo(lastDateJoda) <= 0; i++)
			if (returnStreak.getDaySuccessful()[i])
				daysSuccessful += 1;
		
		return daysSuccessful;
	}

	//returns the sum of all the days in current week (if weeks start from Monday)
	//       -> sum is stored in value field, so we find the sum
	public double getCurrentWeekSuccessSum(Context context, Habit habit)
	{
		// End is today and start is this week's Monday, whatever the start-of-week preference.
		String end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
			
		LocalDate localDate = new LocalDate();	//today
		String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(localDate.withDayOfWeek(DateTimeConstants.MONDAY).toDate());
		// Only days inside this object's own date range contribute values.
		double[] values = getReturnStreakFor(start, end).getValues(); 
		double sum = 0;
		for (double val : values)
		{
			// Blank entries add 0 to the sum.
			if (val == Habit.getBlankValue())
				val = 0;
			sum += val;
		}
		
		//if the habit is success/fail then count the number of success days
		if (habit.getHabitType() != Habit.HabitType.NUMBER)
			sum = getNumberOfDaysSuccessful(context, habit, start, end);
		
		return sum;
	}
	//returns the sum of all the days in current month
	//       -> sum is stored in value field, so we find the sum
	public double getCurrentMonthSuccessSum(Context context, Habit habit)
	{
		String end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		
		LocalDate localDate = new LocalDate();	//today
		String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(localDate.withDayOfMonth(1).toDate());
		double[] values = getReturnStreakFor(start, end).getValues(); 
		double sum = 0;
		for (double val : values)
		{
			if (val == Habit.getBlankValue())
				val = 0;
			sum += val;
		}
		//if the habit is success/fail then count the number of success days
		if (habit.getHabitType() != Habit.HabitType.NUMBER)
			sum = getNumberOfDaysSuccessful(context, habit, start, end);
		
		return sum;
	}
	//returns the sum of all the days
	//       -> sum is stored in value field, so we find the sum
	public double getTotalSuccessSum(Context context, Habit habit)
	{
		double sum = 0;
		for (double val : getValues())
		{
			if (val == Habit.getBlankValue())
				val = 0;
			sum += val;
		}
		//if the habit is success/fail then count the number of success days
		if (habit.getHabitType() != Habit.HabitType.NUMBER)
			sum = getNumberOfDaysSuccessful(context, habit,  "1900-01-01", "9999-12-31");
		
		return sum;
	}
	//calculates the average per week from starting week to current week(not include current week)
	//       -> sum is stored in value field, so we find the sum
	public double getCurrentWeekSuccessAvg(Context context, Habit habit)
	{
		DBAccess dbAccess = DBAccess.getInstance(context);
			
		//only full weeks: from the week after the first data week up to the previous week
		boolean isTypeNumber = false;
		if (habit.getHabitType() == Habit.HabitType.NUMBER)
			isTypeNumber = true;
	
		// This counts whole weeks only. With first data in week N and today in week N+4, start is
		// Monday of N+1 and end is Sunday of N+3. weeksBetween gives 2, plus 1 is 3 weeks.
		LocalDate start = new LocalDate(dbAccess.getMinMaxDataDates(habit, true)[0]).withDayOfWeek(DateTimeConstants.MONDAY).plusWeeks(1);
		LocalDate end = new LocalDate().withDayOfWeek(DateTimeConstants.SUNDAY).minusWeeks(1);
		double sum = 0;
		if (isTypeNumber)	
		{
			if (end.isAfter(start))
			{
				double[] values = getReturnStreakFor(start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd")).getValues(); 
				
				for (double val : values)
				{
					if (val == Habit.getBlankValue())
						val = 0;
					sum += val;
				}
			}
		}
		else //it is a success/fail habit
			if (end.isAfter(start))
				sum = getNumberOfDaysSuccessful(context, habit, start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"));
		
		double avg = 0;
		// When end is not after start the sum stays 0, so the average is 0 too.
		int weekCount = Weeks.weeksBetween(start, end).getWeeks() + 1;
		if (weekCount != 0)
			avg = sum / (double)weekCount;

		return avg;
	}
	//calculates the average per data set from starting data set to current 
	//(not include the current data set - not a full data set) 
	public double getCurrentMonthSuccessAvg(Context context, Habit habit)
	{
		DBAccess dbAccess = DBAccess.getInstance(context);
		
		//only full months: from the month after the first data month up to the previous month
		boolean isTypeNumber = false;
		if (habit.getHabitType() == Habit.HabitType.NUMBER)
			isTypeNumber = true;
	
		// This counts whole months only. With first data in month M and today in M+3, start is the
		// 1st of M+1 and end is the last day of M+2. monthsBetween gives 1, plus 1 is 2 months.
		LocalDate start = new LocalDate(dbAccess.getMinMaxDataDates(habit, true)[0]).withDayOfMonth(1).plusMonths(1);
		LocalDate end = new LocalDate().minusMonths(1).dayOfMonth().withMaximumValue();
		
		double sum = 0;
		if (isTypeNumber)	
		{
			if (end.isAfter(start))
			{
				double[] values = getReturnStreakFor(start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd")).getValues(); 
				
				for (double val : values)
				{
					if (val == Habit.getBlankValue())
						val = 0;
					sum += val;
				}
			}
		}
		else //it is a success/fail habit
			if (end.isAfter(start))
				sum = getNumberOfDaysSuccessful(context, habit, start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"));
		
		double avg = 0;
		int monthCount = Months.monthsBetween(start, end).getMonths() + 1;
		if (monthCount != 0)
			avg = sum / (double)monthCount;
		
		
		return avg;
	}
	public int[][] calcTotalAndSuccessfulAttemptedDaysArray()
	{
		// Row 0 holds running attempted counts and row 1 running successful counts. Entries before
		// the first data day stay 0.
		int[][] array = new int[2][needsToBeSuccessful.length];
		int attemptedDays = 0;
		int successfulAttemptedDays = 0;
		for (int i = getFirstDataDateIndex(); i < needsToBeSuccessful.length; i++)
		{
			if (needsToBeSuccessful[i])
			{
				attemptedDays += 1;
				if (daySuccessful[i])
					successfulAttemptedDays += 1;
			}
			array[0][i] = attemptedDays;
			array[1][i] = successfulAttemptedDays;
		}
		return array;
	}
	public int[] calcPercentSuccessfulArray()
	{
		int[][] array = calcTotalAndSuccessfulAttemptedDaysArray();
		int[] arrayAttemptedDays = array[0];
		int[] arraySuccessfulAttemptedDays = array[1];
		
		int[] percentSuccessful = new int[arrayAttemptedDays.length];
		
		double fullSuccessfulAttemptedDays;
		for (int i = 0; i < arrayAttemptedDays.length; i++)
		{
			fullSuccessfulAttemptedDays = 0;
			if (arrayAttemptedDays[i] != 0)
				fullSuccessfulAttemptedDays = ((double) arraySuccessfulAttemptedDays[i] / arrayAttemptedDays[i] * 100.0);
			// This is the running percentage, rounded: 2 of 3 gives 66.67, which becomes 67. Zero
			// attempts give 0.
			percentSuccessful[i] = (int)Math.round(fullSuccessfulAttemptedDays);
		}
		return percentSuccessful;
	}
	public int[] calcAllMaxStreaks()
	{
		int[] maxStreaks = new int[streak.length];
		// This is a running maximum starting at 0, so streaks 2, 5, 1 give 2, 5, 5.
		int maxStreak = 0;
		for (int i = 0; i < streak.length; i++)
		{
			if (streak[i] > maxStreak)
				maxStreak = streak[i];
			maxStreaks[i] = maxStreak;
		}
		return maxStreaks;
	}
}
