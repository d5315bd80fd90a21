package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import com.teltania.habitbull.R;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.ReturnBoolAndValue;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DBAccess {
    private final HashMap<String, ReturnStreak> cachedStreaks = new HashMap<>();
    private final ArrayList<Habit> cachedHabits = new ArrayList<>();
    private Context context;

    private void getStreakAndPossibleStreakCompletion(Habit habit) {
        if (getHabit(habit.getName()) == null) {
            return;
        }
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
            LocalDateTime date1 = dtfPassed.parseLocalDateTime(minDate);
            LocalDateTime date2 = dtfPassed.parseLocalDateTime(maxDate);
            LocalDateTime date3 = dtfPassed.parseLocalDateTime(minDataDate);
            LocalDateTime date4 = LocalDateTime.now().toLocalDate().toLocalDateTime(
                    LocalTime.MIDNIGHT);
            int todayIdx = -1;
            if (date4.compareTo(date3) >= 0) {
                todayIdx = Days.daysBetween(date3, date4).getDays();
            }

            int numberOfDays = (Days.daysBetween(date1, date2).getDays()) + 1;
            int dataStartIdx;
            if (!minDataDate.equals("1900-01-01")) {
                dataStartIdx = Days.daysBetween(date1, date3).getDays();
            } else // this will ensure that all dates are empty so that no streak is generated
            {
                dataStartIdx = 0;
            }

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
            int counterReset = 0 - goalOccurrence;
            int streakCounter = 0;
            int opportunityCounterReset = 0;
            int longestStreakIdx = 0;
            ReturnStreak rs = null;
            try {
                cur2 = DBHelper.getInstance(context).getDatabase()
                        .rawQuery(query, habitMinAndMaxDates);
                if (cur2 != null) {
                    calendarDates = todayIdx + 1;
                    int[] streaks = new int[calendarDates];
                    boolean[] opportunity = new boolean[calendarDates];
                    int periodIdIndex = cur2.getColumnIndex(goalName.equals("Per Day") ?
                            "CalendarDateId" : "PeriodId");
                    int iteratorInner = 0;

                    int periodItObj = 0;
                    int[] streaksNotHits = new int[numberOfDays];
                    boolean[] opportunityNotHits = new boolean[numberOfDays];

                    boolean isDay = goalName.equals("Per Day");
                    String periodID = null;
                    String lastPeriodID = null;
                    while (cur2.moveToNext() && (periodItObj <= todayIdx)) {
                        periodID = cur2.getString(periodIdIndex);
                        int countOfDays;
                        if (isDay) {
                            countOfDays = 1;
                        } else {
                            countOfDays = cur2.getInt(cur2.getColumnIndex("CountOfDays"));
                        }
                        boolean mustHitDay = Boolean.valueOf(
                                cur2.getString(cur2.getColumnIndex("MustHitDay")));

                        if (opportunityCounterReset % recurrenceIntervalDays == 0) {
                            opportunity[periodItObj] = true;
                        } else {
                            opportunity[periodItObj] = false;
                        }
                        if (!periodID.equals(lastPeriodID)) {
                            counterReset = countOfDays - goalOccurrence;
                        }
                        if (mustHitDay && (opportunityCounterReset % recurrenceIntervalDays == 0)) {
                            if (!calendarSuccess[periodItObj]) {
                                if (--counterReset >= 0) {
                                    streakCounter++;
                                    opportunity[periodItObj] = false;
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
                            streaks[periodItObj] = streakCounter;
                        } else {
                            if (streakCounter > 0) {
                                streakCounter++;
                                streaks[periodItObj] = streakCounter;
                                if (!calendarSuccess[periodItObj]) {
                                    opportunity[periodItObj] = false;
                                }
                            } else {
                                streaks[periodItObj] = 0;
                            }
                        }

                        if ((streakCounter == 0) &&
                                (calendarValues[periodItObj] != Habit.getBlankValue())) {
                            opportunityCounterReset = 0;
                        } else {
                            opportunityCounterReset++;
                        }
                        lastPeriodID = periodID;
                        periodItObj++;

                    }
                    // Copy schedule planner data into this data structure
                    for (int i = 0; i < numberOfDays; i++) {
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

                    rs = new ReturnStreak(streaksNotHits, opportunityNotHits, allHabitsInRangeValues,
                            allHabitsInRangeBool, getGoal(habit), minDate, maxDate);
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

            cachedStreaks.put(habit.getName(), rs);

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
