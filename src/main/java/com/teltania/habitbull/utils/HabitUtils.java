/*
 * Holds habit limits and colour pairs, and drives day-level changes and summary scores for habits
 * through DBAccess. In setUnits, a long tap opens a comment dialog. A short tap on a BOOL habit
 * cycles its stored value and then calls checkTarget with the streak captured before the change,
 * and other habit types open a number picker. checkTarget compares the old and new current streak
 * against the goal. getHabitIndex turns all habits' streak statistics into one score, and
 * getHabitIndices computes the same weighted score for each position of the streak arrays across a
 * date range.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.NumberPickerDialogFragment;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.ReturnStreak;

import java.util.Date;
import java.util.HashMap;

public class HabitUtils {
    public static final int MAX_HABIT_NAME_LENGTH = 100;
    public static final int MAX_HABIT_DESCRIPTION_LENGTH = 300;
    public static final int MAX_COMMENT_LENGTH = 500;
    public static final int MAX_SHOW_SUCCESSFUL_TOAST = 7;

    public static final String BY_USER = "by_user";
    public static final String BY_SCORE = "by_score";

    public static final String CATEGORY_OTHER = "Other";

    public static final double MIN_REAL = -1.0e6;
    public static final double MAX_REAL = 1.0e6;
    public static final double GRAIN = 1.0e-3;
    /*
     * Lovely color pairs, first is dark, second is bright
     */

    public static java.util.HashMap<Integer,Integer> colorDict ;
    static {
        colorDict = new java.util.HashMap<>();
        colorDict.put(Color.parseColor("#FF4D94AB"), Color.parseColor("#FF49AED0"));
        colorDict.put(Color.parseColor("#FFAF4D5A"), Color.parseColor("#FFD5495C"));
        colorDict.put(Color.parseColor("#FF7EA160"), Color.parseColor("#FF8FC165"));
        colorDict.put(Color.parseColor("#FF499C88"), Color.parseColor("#FF42BB9E"));
        colorDict.put(Color.parseColor("#FFBA9C54"), Color.parseColor("#FFE5BA54"));
        colorDict.put(Color.parseColor("#FF567BAC"), Color.parseColor("#FF568BD4"));
        colorDict.put(Color.parseColor("#FF8775AD"), Color.parseColor("#FF9C82D3"));
        colorDict.put(Color.parseColor("#FFAE6E91"), Color.parseColor("#FFD478AA"));
    }

    /**
     * Inverse of colorDict, mapping each bright colour back to its dark partner; an entry added to
     * one map needs its mirror in the other.
     */
    public static java.util.HashMap<Integer, Integer> colorDictReverse;
    static {
        colorDictReverse = new java.util.HashMap<>();
        colorDictReverse.put(Color.parseColor("#FF49AED0"), Color.parseColor("#FF4D94AB"));
        colorDictReverse.put(Color.parseColor("#FFD5495C"), Color.parseColor("#FFAF4D5A"));
        colorDictReverse.put(Color.parseColor("#FF8FC165"), Color.parseColor("#FF7EA160"));
        colorDictReverse.put(Color.parseColor("#FF42BB9E"), Color.parseColor("#FF499C88"));
        colorDictReverse.put(Color.parseColor("#FFE5BA54"), Color.parseColor("#FFBA9C54"));
        colorDictReverse.put(Color.parseColor("#FF568BD4"), Color.parseColor("#FF567BAC"));
        colorDictReverse.put(Color.parseColor("#FF9C82D3"), Color.parseColor("#FF8775AD"));
        colorDictReverse.put(Color.parseColor("#FFD478AA"), Color.parseColor("#FFAE6E91"));
    }

    public static void setUnits(Context context, boolean isLongTap, Habit habit,
                                String date, String braggingRights, boolean forceKeyboard, boolean startTaps) {


        if(isLongTap) {
            NumberPickerDialogFragment.showOneDayComment(
                    (FragmentActivity) context, date, braggingRights, habit, forceKeyboard, startTaps);
        }
        else {

            // Taken before any update so checkTarget can tell whether this tap is the one that
            // crosses the goal.
            ReturnStreak streaker = DBAccess.getInstance(context).
                    getStreakAndPossibleStreakCompletionUntilToday(habit);

            //habit registers all but real habits with values of 0 (unsuccesful) or 1 (successful)
            if (habit.getHabitType() == Habit.HabitType.BOOL) {
                // The cast to int drops any fraction, so a stored 0.5 compares as 0.
                int value = (int) DBAccess.getInstance(context).getValueInDay(habit, date);     //todo: double precision
                // Counts hint toasts across all habits and launches; after
                // MAX_SHOW_SUCCESSFUL_TOAST (7) of them, taps still update data but stay silent.
                int count = SharedPrefsUtils.getIntSharedPrefsPermissions(context, "shared_pref_show_tap_successful_toast", 0);

                // Tap cycle: blank becomes 1, 1 becomes 0, and any other value has the day's row
                // deleted, which returns it to blank.
                if (value == Habit.getBlankValue()) {
                    if (count < MAX_SHOW_SUCCESSFUL_TOAST) {
                        Toast toast = Toast.makeText(context, R.string.successful, Toast.LENGTH_SHORT);
                        toast.show();
                        ToastUtils.shortenToastLength(toast, 1000);
                        SharedPrefsUtils.updateIntSharedPrefsPermissions(context, "shared_pref_show_tap_successful_toast", count+1);
                    }
                    DBAccess.getInstance(context).updateValueInDay(habit, date, 1);
                } else if (value == 1) {
                    if (count < MAX_SHOW_SUCCESSFUL_TOAST) {
                        Toast toast = Toast.makeText(context, R.string.unsuccessful, Toast.LENGTH_SHORT);
                        toast.show();
                        ToastUtils.shortenToastLength(toast, 1000);
                        SharedPrefsUtils.updateIntSharedPrefsPermissions(context, "shared_pref_show_tap_successful_toast", count+1);
                    }
                    DBAccess.getInstance(context).updateValueInDay(habit, date, 0);
                } else {
                    if (count < MAX_SHOW_SUCCESSFUL_TOAST) {
                        Toast toast = Toast.makeText(context, R.string.blank_nodata, Toast.LENGTH_SHORT);
                        toast.show();
                        ToastUtils.shortenToastLength(toast, 1000);
                        SharedPrefsUtils.updateIntSharedPrefsPermissions(context, "shared_pref_show_tap_successful_toast", count+1);
                    }
                    DBAccess.getInstance(context).deleteHabitData(habit, date, date);
                }

                checkTarget(context, habit, streaker);
            }
            else {
                NumberPickerDialogFragment.showOneDay(
                        (FragmentActivity) context, date, braggingRights, habit, forceKeyboard, startTaps);

            }
        }
    }

    /**
     * Shows the target dialog only on the step into the goal. With target 5, going from streak 4
     * to 5 shows it, while 5 to 6 does not because the old streak already met the target. A target
     * of 0 or less never shows it.
     */
    public static void checkTarget(Context context, Habit habit, ReturnStreak streaker) {
        ReturnStreak streakerNew =
                DBAccess.getInstance(context).getStreakAndPossibleStreakCompletionUntilToday(habit);

        int currentStreak = streaker.getCurrentStreak();
        int newStreak = streakerNew.getCurrentStreak();
        int target = streakerNew.getGoal().getTarget();
        //test if goal reached
        if(target>0 && newStreak>=target && currentStreak<target) {

            AlertDialogUtils.showTargetReachedDialog(context, habit);

        }
    }

    /**
     * Averages three per-habit ratios over all habits: the mean success percentage, successful
     * over attempted days pooled across habits, and the mean current-to-max streak ratio, where a
     * habit with max streak 0 adds 0.
     */
    public static double getHabitIndex(Context context) {
        double dutyDays = 0d, successFulDays = 0d, maxStreak = 0d;
        double ddTot =0d, sdTot=0d;

        for(Habit habit : DBAccess.getInstance(context).getAllHabits()) {
            ReturnStreak rs = DBAccess.getInstance(context).getStreakAndPossibleStreakCompletionUntilToday(habit);
            int[] res = rs.getTotalAndSuccessfulAttemptedDays();
            ddTot += res[0];
            sdTot += res[1];
            successFulDays += rs.getPercentSuccessful()/100d;
            dutyDays++;
            maxStreak += (double) rs.getMaxStreak() == 0d ? 0 : (double) rs.getCurrentStreak()/(double) rs.getMaxStreak();
        }
        // With no habits or no attempted days, each ratio falls back to 0 instead of dividing by
        // zero.
        double corr = dutyDays == 0 ? 0 : successFulDays/dutyDays;
        double corr2 = ddTot == 0 ? 0 : sdTot/ddTot;
        double corr3 = dutyDays == 0 ? 0 : maxStreak/dutyDays;

        // The pooled day ratio weighs three times as much; for example, ratios 0.5, 0.8 and 0.2
        // give (0.5 + 2.4 + 0.2) / 5 * 100 = 62.
        return (corr + 3*corr2 + corr3)/5d*100d;
    }

    /**
     * Per-position version of getHabitIndex over the span from the earliest data date of any
     * listed habit to today; it returns an empty array when no habits are listed.
     */
    public static double[] getHabitIndices(Context context) {
        // Starting bound for a running minimum; yyyy-MM-dd strings compare in date order, so
        // compareTo keeps the earliest first date seen.
        String from = "2050-01-01";
        for (Habit h : DBAccess.getInstance(context).getAllHabits(false)) {
            String[] hh = DBAccess.getInstance(context).getMinMaxDataDates(h, true);
            if(from.compareTo(hh[0]) > 0) from = hh[0];
        }
        String to = DateTimeUtils.dateToString("yyyy-MM-dd", new Date());

        // If the earliest date found equals 1900-01-01, the range collapses to today alone.
        if(from.equals("1900-01-01")) {
            from = to;
        }

        int[] dutyDays = null,dutyDaysDone = null;
        double[] successFulDays = null, maxStreak = null;
        int cnt = 0;

        for(Habit habit : DBAccess.getInstance(context).getAllHabits(false)) {
            ReturnStreak rs = DBAccess.getInstance(context).getStreakAndPossibleStreakCompletion(habit, from, to);
            int[][] res = rs.calcTotalAndSuccessfulAttemptedDaysArray();
            int[] resPercent = rs.calcPercentSuccessfulArray();
            int[] resMax = rs.calcAllMaxStreaks();

            // Accumulators are sized from the first habit's streak array and reused for later
            // ones, so every habit over the same from/to range must give arrays of that length.
            if(dutyDays == null) dutyDays = new int[rs.getStreak().length];
            if(dutyDaysDone == null) dutyDaysDone = new int[rs.getStreak().length];
            if(successFulDays == null) successFulDays = new double[rs.getStreak().length];
            if(maxStreak == null) maxStreak = new double[rs.getStreak().length];

            for (int i = 0; i < res[0].length; i++) {
                dutyDays[i] += res[0][i];
                dutyDaysDone[i] += res[1][i];
                successFulDays[i] = successFulDays[i] + (double) resPercent[i]/100d;
                // Each position adds streak/max there, or 0 where the max is 0; for example,
                // streak 3 with max 6 adds 0.5.
                maxStreak[i] += resMax[i] == 0 ? 0 : (double) rs.getStreak()[i] / (double) resMax[i];
            }
            cnt++;
        }
        // Returning here also keeps the arrays, which are still null when there are no habits,
        // from being read below.
        if(cnt == 0) return new double[0];

        double[] retVal = new double[successFulDays.length];
        for (int i = 0; i < successFulDays.length; i++) {
            double corr = cnt == 0 ? 0 : successFulDays[i]/cnt;
            double corr2 = dutyDays[i] == 0 ? 0 : (double) dutyDaysDone[i]/(double) dutyDays[i];
            // cnt is at least 1 past the early return, so this division is defined.
            double corr3 = maxStreak[i]/(double) cnt;

            // Same 1:3:1 weighting as getHabitIndex, scaled to a percentage.
            retVal[i] = (corr + 3*corr2 + corr3)/5d*100d;
        }
        return retVal;
    }
}
