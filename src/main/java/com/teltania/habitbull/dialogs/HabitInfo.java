/*
 * Builds a dialog for one habit that lets the user activate or delete it and shows its statistics:
 * current, target and maximum streak, attempts, a sentence describing its goal, weekly, monthly
 * and total sums, averages, and three charts. The static show method creates the fragment and
 * hands it the habit. build then inflates the light or dark layout and wires the three buttons.
 * onActivityCreated computes one ReturnStreak, and every filler method reads from it. The charts
 * are a percent-successful line graph and two bar graphs for streak and entered values, each kept
 * in a field with its renderer so that panning any one copies its x range to the other two, while
 * massageData trims and pads every series against the same entered-value mask so index i means the
 * same day on all three.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.MathUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

/**
 * Dialog fragment whose state is filled in two stages: build sets context and layout, and
 * onActivityCreated sets returnStreak and habitColour, which the text and chart methods all read
 * afterwards.
 */
public class HabitInfo extends SimpleDialogFragment {
    /**
     * Used as the fragment manager tag in show.
     */
    private static String TAG = "HabitInfo";

    /**
     * Width of the visible x window on each chart, and also the minimum length massageData pads
     * every series to, so a freshly built chart always fills its window.
     */
    private final int DEFAULT_NUMBER_OF_DISPLAYED_VALUES = 45;

    /**
     * Thousands grouping and at most two decimals, so 1234.567 prints as 1,234.57 in an English
     * locale and 3.0 prints as 3.
     */
    private DecimalFormat df = new DecimalFormat("###,##0.##");

    /**
     * Set by show through setHabit, or reloaded by name in onCreate when the fragment is recreated
     * from saved state.
     */
    private Habit habit;
    /**
     * Streak statistics computed once in onActivityCreated; the text setters, the chart builders
     * and the pan listeners all read it.
     */
    private ReturnStreak returnStreak;
    private int habitColour;
    /**
     * Taken from getActivity in build and cast to CalendarActivity by the button handlers.
     */
    private Context context;

    /**
     * Chooses which ReturnStreak array a chart plots and, in the graph builders, its default y
     * range.
     */
    private enum SeriesType {
        VALUES, STREAK, PERCENT_SUCCESSFUL
    }

    /**
     * BOOLEAN gives a fixed y range of -5 to 5 and makes massageData turn recorded zeros into -1;
     * CONTINUOUS keeps the raw numbers and scales to them.
     */
    private enum ValuesType {
        CONTINUOUS, BOOLEAN
    }

    private View layout;
    /**
     * First graph is the percent-successful line chart, second the streak bar chart, third the
     * entered-values bar chart.
     */
    private GraphicalView firstGraph;
    private GraphicalView secondGraph;
    private GraphicalView thirdGraph;
    /**
     * Renderers are kept next to the views because each pan listener reads the x range from its
     * own renderer and writes it into the other two before repainting.
     */
    private XYMultipleSeriesRenderer firstGraphMultiRenderer;
    private XYMultipleSeriesRenderer secondGraphMultiRenderer;
    private XYMultipleSeriesRenderer thirdGraphMultiRenderer;

    /**
     * The habit must be set before the dialog is shown, since build reads its name for the title.
     */
    public static void show(FragmentActivity activity, Habit habit) {
        HabitInfo dialog = new HabitInfo();
        dialog.setHabit(habit);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    @SuppressLint("InflateParams")
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {

        // Every later method, onActivityCreated included, reads context, so it has to be set here
        // first.
        context = getActivity();

        PersistentData pd = PersistentData.getInstance(context);
        if(pd.isDarkMode()) {
            layout = LayoutInflater.from(context).inflate(R.layout.habit_info_dialog_dark, null);
        } else {
            layout = LayoutInflater.from(context).inflate(R.layout.habit_info_dialog, null);
        }

        // The title is a fixed prefix string followed by the habit name.
        builder.setTitle(context.getString(R.string.activateslashdelete) + habit.getName());
        builder.setView(layout);

        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        builder.setNeutralButton(context.getResources().getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity is cast to CalendarActivity, so this dialog only works when
                // shown from that activity.
                CalendarActivity ca = (CalendarActivity) context;

                // Removes the habit from the drawer list first, then from the database, then
                // reloads the calendar pages and refreshes the drawer so both views match the
                // stored data.
                ca.getLeftDrawerFragment().getAdapter().remove(habit);
                DBAccess.getInstance(context).deleteHabit(habit);
                //reload calendar pages
                ca.reloadAfterHabitsChange(false, null);
                //reload navigation fragment/listView
                ca.getLeftDrawerFragment().completeRefresh();
                dismiss();
            }
        });

        builder.setPositiveButton(context.getResources().getString(R.string.activate), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database is updated first because the reloads and the reminder rescheduling
                // that follow read the new active state.
                DBAccess.getInstance(context).activateHabit(habit);
                //reload calendar pages
                CalendarActivity ca = (CalendarActivity) context;
                ca.reloadAfterHabitsChange(false, null);
                //reload navigation fragment/listView
                ca.getLeftDrawerFragment().completeRefresh();
                //set any reminders
                AlarmUtils.rescheduleAllReminders(context);
                dismiss();
            }
        });

        return builder;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the name is saved; onCreate looks the habit up again by it, so the name has to
        // identify the habit in DBAccess.
        outState.putString("HABIT", habit.getName());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation, when the habit has already come from
        // setHabit.
        if(savedInstanceState != null) {
            String habitName = savedInstanceState.getString("HABIT");
            habit = DBAccess.getInstance(getActivity()).getHabit(habitName);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the context stored by build.
        DBAccess db = DBAccess.getInstance(context);
        //activate the habit while its streak is calculated, inactivated again below
        db.activateHabit(habit);

        //calculate streak
        returnStreak = db.getStreakAndPossibleStreakCompletionUntilToday(habit);
        habitColour = habit.getColor();

        // These calls need returnStreak and habitColour set above. The chart setters create the
        // second, third and then first graph; each pan listener refers to all three graphs, which
        // works because a pan can only happen after this method has built them all.
        setCurrentStreakNumber();
        setTargetStreakNumber();
        setMaxStreakNumber();
        setAttemptsNumber();
        setTimelineGraph();
        setTimelineGraph2();
        setPercentageGraph();
        setHabitGoalDescription();
        setSumTotals();
        setAvgTotals();

        // Puts the habit back to inactive once every statistic and chart has been computed from
        // the temporarily active habit.
        db.inactivateHabit(habit);
    }

    private void setCurrentStreakNumber() {
        TextView currentStreak = (TextView) layout.findViewById(R.id.hd_item_habit_info_current_streak_number);
        currentStreak.setText(String.valueOf(returnStreak.getCurrentStreak()));
    }

    private void setTargetStreakNumber() {
        final TableRow tableRow = (TableRow) getView().findViewById(R.id.hd_tableRow3_5);
        TextView targetStreak = (TextView) getView().findViewById(R.id.hd_item_habit_info_target_streak_number);

        // A target of 0 hides the whole row; any other value is shown as it is.
        int targetStreakValue = returnStreak.getGoal().getTarget();
        if(targetStreakValue == 0) {
            tableRow.setVisibility(View.GONE);
        } else {
            targetStreak.setText(String.valueOf(targetStreakValue));
            tableRow.setVisibility(View.VISIBLE);
        }
    }

    private void setMaxStreakNumber() {
        TextView maxStreak = (TextView) layout.findViewById(R.id.hd_item_habit_info_max_streak_number);
        maxStreak.setText(String.valueOf(returnStreak.getMaxStreak()));
    }

    private void setAttemptsNumber() {
        TextView attempts = (TextView) layout.findViewById(R.id.hd_item_habit_info_attempts_streak_number);
        attempts.setText(String.valueOf(returnStreak.getNumberOfAttempts()));
    }

    /**
     * ReturnStreak computes the sums for the current week, the current month and all time, and
     * each is formatted with df.
     */
    private void setSumTotals() {
        TextView week = (TextView) getView().findViewById(R.id.hd_item_habit_info_totals_sum_numbers_week);
        TextView month = (TextView) getView().findViewById(R.id.hd_item_habit_info_totals_sum_numbers_month);
        TextView total = (TextView) getView().findViewById(R.id.hd_item_habit_info_totals_sum_numbers_total);

        week.setText(df.format(returnStreak.getCurrentWeekSuccessSum(context, habit)));
        month.setText(df.format(returnStreak.getCurrentMonthSuccessSum(context, habit)));
        total.setText(df.format(returnStreak.getTotalSuccessSum(context, habit)));
    }

    /**
     * Only week and month averages are shown; the layout has no field for an all-time average.
     */
    private void setAvgTotals() {
        TextView week = (TextView) getView().findViewById(R.id.hd_item_habit_info_totals_avg_numbers_week);
        TextView month = (TextView) getView().findViewById(R.id.hd_item_habit_info_totals_avg_numbers_month);

        week.setText(df.format(returnStreak.getCurrentWeekSuccessAvg(context, habit)));
        month.setText(df.format(returnStreak.getCurrentMonthSuccessAvg(context, habit)));
    }

    /**
     * Builds one sentence from string resources in a fixed order: the goal part, then the
     * must-be-successful and a-day-is-successful parts, then either the yes/no ending or, for
     * number habits, the operator, bound and times ending.
     */
    private void setHabitGoalDescription() {
        TextView description = (TextView) layout.findViewById(R.id.hd_item_habit_info_goal_text);

        String[] daysOfWeek;
        StringBuilder sb = new StringBuilder();

        Goal goal = DBAccess.getInstance(context).getGoal(habit);
        // Goal kinds are matched by exact class, so anything other than GoalEveryDay or
        // GoalCertainDaysOfWeek reaches the last branch and is cast to GoalXPerY.
        if(DBAccess.getInstance(context).getGoal(habit).getClass().equals(GoalEveryDay.class)) {
            sb.append(context.getString(R.string.item_habit_info_goal_every_day_text));
        } else if(goal.getClass().equals(GoalCertainDaysOfWeek.class)) {

            // Index 0 is Monday through index 6 Sunday, in the same order as daysOfWeek below.
            boolean[] weekArray = new boolean[7];
            GoalCertainDaysOfWeek goalCDOW = (GoalCertainDaysOfWeek) goal;

            weekArray[0] = goalCDOW.isMonday();
            weekArray[1] = goalCDOW.isTuesday();
            weekArray[2] = goalCDOW.isWednesday();
            weekArray[3] = goalCDOW.isThursday();
            weekArray[4] = goalCDOW.isFriday();
            weekArray[5] = goalCDOW.isSaturday();
            weekArray[6] = goalCDOW.isSunday();

            daysOfWeek = new String[] {context.getString(R.string.monday_goal_certaindaysofweek), context.getString(R.string.tuesday_goal_certaindaysofweek), context.getString(R.string.wednesday_goal_certaindaysofweek), context.getString(R.string.thursday_goal_certaindaysofweek), context.getString(R.string.friday_goal_certaindaysofweek), context.getString(R.string.saturday_goal_certaindaysofweek), context.getString(R.string.sunday_goal_certaindaysofweek)};

            sb.append(context.getString(R.string.item_habit_info_goal_every_text));
            // The recursion starts at Monday, index 0, and appends straight onto the same builder.
            sb = constructWeekdayText(weekArray, daysOfWeek, sb, 0);
        } else {
            sb.append(context.getString(R.string.item_habit_info_goal_atleast_text));
            GoalXPerY goalXPerY = (GoalXPerY) goal;

            // Counts from 1 to 10 use word resources; any other count, for example 12, is appended
            // as digits.
            if(goalXPerY.getNumberOfTimesX() == 1) {
                sb.append(context.getString(R.string.one));
            } else if(goalXPerY.getNumberOfTimesX() == 2) {
                sb.append(context.getString(R.string.two));
            } else if(goalXPerY.getNumberOfTimesX() == 3) {
                sb.append(context.getString(R.string.three));
            } else if(goalXPerY.getNumberOfTimesX() == 4) {
                sb.append(context.getString(R.string.four));
            } else if(goalXPerY.getNumberOfTimesX() == 5) {
                sb.append(context.getString(R.string.five));
            } else if(goalXPerY.getNumberOfTimesX() == 6) {
                sb.append(context.getString(R.string.six));
            } else if(goalXPerY.getNumberOfTimesX() == 7) {
                sb.append(context.getString(R.string.seven));
            } else if(goalXPerY.getNumberOfTimesX() == 8) {
                sb.append(context.getString(R.string.eight));
            } else if(goalXPerY.getNumberOfTimesX() == 9) {
                sb.append(context.getString(R.string.nine));
            } else if(goalXPerY.getNumberOfTimesX() == 10) {
                sb.append(context.getString(R.string.ten));
            } else {
                sb.append(goalXPerY.getNumberOfTimesX());
            }

            // The singular day text is used only for exactly one time; every other count takes the
            // plural.
            if(goalXPerY.getNumberOfTimesX() == 1) {
                sb.append(context.getString(R.string.item_habit_info_goal_day_every_text));
            } else {
                sb.append(context.getString(R.string.item_habit_info_goal_days_every_text));
            }

            // perY is turned into text with String.valueOf and lower-cased with the US locale, so
            // the result does not depend on the device language.
            sb.append(String.valueOf(goalXPerY.getPerY()).toLowerCase(Locale.US));
            sb.append(" ");
        }

        sb.append(context.getString(R.string.item_habit_info_goal_must_be_successful_text));
        sb.append(context.getString(R.string.item_habit_info_goal_a_day_is_successful_text));

        // Yes/no habits end with the that-day text; number habits get the operator, the bound and
        // the times text instead.
        if(habit.getHabitType() == Habit.HabitType.BOOL) {
            sb.append(context.getString(R.string.item_habit_info_goal_that_day_text));
        } else {
            if(habit.getStreakOperator() == Habit.StreakOperator.EQUAL_TO) {
                sb.append(context.getString(R.string.add_habit_int_streakoperator_equal));
            } else if(habit.getStreakOperator() == Habit.StreakOperator.SMALLER_THAN_OR_EQUAL_TO) {
                sb.append(context.getString(R.string.add_habit_int_streakoperator_smaller_equal));
            } else {
                // Any operator other than EQUAL_TO and SMALLER_THAN_OR_EQUAL_TO is worded as
                // larger-or-equal.
                sb.append(context.getString(R.string.add_habit_int_streakoperator_larger_equal));
            }

            sb.append(" ");

            // A whole bound prints without its decimal part, so 3.0 becomes "3" while 2.5 stays
            // "2.5".
            if(Double.compare((habit.getStreakBound() % 1), 0.0) == 0){
                int i = (int) (habit.getStreakBound());
                sb.append(String.valueOf(i));
            } else {
                sb.append(String.valueOf(habit.getStreakBound()));
            }

            sb.append(context.getString(R.string.item_habit_info_goal_times_that_day_text));
        }

        description.setText(sb.toString());
    }

    //lists the selected days, separated by commas and joined by "and" before the last one
    private StringBuilder constructWeekdayText(boolean[] weekArray, String[] daysOfWeek, StringBuilder sb, int currentIndex) {
        int numberOfTrues = 0;

        // Stops after Sunday; each call handles one index, so there are at most eight calls.
        if(currentIndex == 7) {
            return sb;
        } else {
            if(weekArray[currentIndex]) {
                sb.append(daysOfWeek[currentIndex]);
                // Counts the selected days from this one through Sunday, this one included, to
                // pick the separator. For Monday, Wednesday and Friday: Monday sees 3 and gets ",
                // ", Wednesday sees 2 and gets the and-text, Friday sees 1 and gets " ".
                for(int i = currentIndex; i < weekArray.length; i++) {
                    if(weekArray[i]) {
                        numberOfTrues++;
                    }
                }
                if(numberOfTrues > 2) {
                    sb.append(", ");
                } else if(numberOfTrues == 2) {
                    sb.append(context.getString(R.string.item_habit_info_goal_and_text));
                } else {
                    sb.append(" ");
                }
            }
            return constructWeekdayText(weekArray, daysOfWeek, sb, currentIndex + 1);
        }
    }


    /**
     * Below is graphing code...
     **/
    private void setTimelineGraph(){
        // The second graph slot holds the streak bar chart.
        LinearLayout graphLayout = (LinearLayout) getView().findViewById(R.id.hd_item_habit_info_graph_layout_second_graph);

        secondGraphMultiRenderer = new XYMultipleSeriesRenderer();

        // Streak always uses CONTINUOUS, so its y range runs from 0 up to the maximum streak, and
        // never below 5.
        secondGraph = createBarGraph(SeriesType.STREAK, ValuesType.CONTINUOUS, secondGraphMultiRenderer);
        secondGraph.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //width
                ViewGroup.LayoutParams.MATCH_PARENT)); //height
        secondGraph.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                double minVal = 0;
                double maxVal = 0;

                //only change the y range for number habits, else it stays as set
                if(habit.getHabitType() == Habit.HabitType.NUMBER) {
                    // For number habits the y range is recomputed from the visible slice only. The
                    // series is rebuilt with massageData, cut to the x window and stripped of
                    // blanks, then min is forced to at most 0 and max to at least 5. Visible
                    // streaks of 2 to 3 give 0 to 5, and 0 to 12 give 0 to 12.
                    double xMin = secondGraphMultiRenderer.getXAxisMin();
                    double xMax = secondGraphMultiRenderer.getXAxisMax();

                    double[] trimmedValues = massageData(returnStreak.getStreak(), ValuesType.CONTINUOUS);
                    // Arrays.copyOfRange fills any position past the end of the array with 0, so
                    // an x max beyond the last point adds zeros instead of failing.
                    trimmedValues = Arrays.copyOfRange(trimmedValues, (int) xMin, (int) xMax + 1);

                    minVal = MathUtils.getMinValue(MathUtils.removeElementsFromArray(trimmedValues, Habit.getBlankValue()));
                    maxVal = MathUtils.getMaxValue(MathUtils.removeElementsFromArray(trimmedValues, Habit.getBlankValue()));

                    if(Double.compare(minVal, 0) > 0) {
                        minVal = 0;
                    }
                    if(Double.compare(maxVal, 0) < 0) {
                        maxVal = 0;
                    }
                    if(Double.compare(maxVal, 5) < 0) {
                        maxVal = 5;
                    }
                    secondGraphMultiRenderer.setRange(new double[]{
                            secondGraphMultiRenderer.getXAxisMin(), secondGraphMultiRenderer.getXAxisMax(),
                            minVal, maxVal});
                }

                // The x window just panned is copied to the other two charts with their own y
                // ranges kept, so all three show the same days.
                firstGraphMultiRenderer.setRange(new double[]{
                        secondGraphMultiRenderer.getXAxisMin(), secondGraphMultiRenderer.getXAxisMax(),
                        firstGraphMultiRenderer.getYAxisMin(), firstGraphMultiRenderer.getYAxisMax()});
                firstGraph.repaint();

                thirdGraphMultiRenderer.setRange(new double[]{
                        secondGraphMultiRenderer.getXAxisMin(), secondGraphMultiRenderer.getXAxisMax(),
                        thirdGraphMultiRenderer.getYAxisMin(), thirdGraphMultiRenderer.getYAxisMax()});
                thirdGraph.repaint();
            }
        });

        // Clears the container before adding, so only this chart sits in it.
        graphLayout.removeAllViews();
        graphLayout.addView(secondGraph);
    }

    private void setTimelineGraph2(){
        // The third graph slot holds the entered-values bar chart.
        LinearLayout graphLayout = (LinearLayout) getView().findViewById(R.id.hd_item_habit_info_graph_layout_third_graph);

        thirdGraphMultiRenderer = new XYMultipleSeriesRenderer();

        ValuesType type;
        // Yes/no habits get the fixed -5 to 5 range and -1 for recorded zeros; number habits are
        // scaled to their values.
        if(habit.getHabitType() == Habit.HabitType.BOOL) {
            type = ValuesType.BOOLEAN;
        } else {
            type = ValuesType.CONTINUOUS;
        }

        thirdGraph = createBarGraph(SeriesType.VALUES, type, thirdGraphMultiRenderer);
        thirdGraph.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //width
                ViewGroup.LayoutParams.MATCH_PARENT)); //height
        thirdGraph.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                double minVal = 0;
                double maxVal = 0;

                //only change range if continuous, else range will always be -5 and 5
                if(habit.getHabitType() == Habit.HabitType.NUMBER) {
                    // Same recomputation as on the streak chart but over entered values, so
                    // visible values of -2 and 8 give a y range of -2 to 8.
                    double xMin = thirdGraphMultiRenderer.getXAxisMin();
                    double xMax = thirdGraphMultiRenderer.getXAxisMax();

                    double[] trimmedValues = massageData(returnStreak.getValues(), ValuesType.CONTINUOUS);
                    trimmedValues = Arrays.copyOfRange(trimmedValues, (int) xMin, (int) xMax + 1);

                    minVal = MathUtils.getMinValue(MathUtils.removeElementsFromArray(trimmedValues, Habit.getBlankValue()));
                    maxVal = MathUtils.getMaxValue(MathUtils.removeElementsFromArray(trimmedValues, Habit.getBlankValue()));

                    if(Double.compare(minVal, 0) > 0) {
                        minVal = 0;
                    }
                    if(Double.compare(maxVal, 0) < 0) {
                        maxVal = 0;
                    }
                    if(Double.compare(maxVal, 5) < 0) {
                        maxVal = 5;
                    }
                    thirdGraphMultiRenderer.setRange(new double[]{
                            thirdGraphMultiRenderer.getXAxisMin(), thirdGraphMultiRenderer.getXAxisMax(),
                            minVal, maxVal});
                    thirdGraph.repaint();
                }

                // Copies this chart's x window to the other two and repaints them, keeping their y
                // ranges.
                firstGraphMultiRenderer.setRange(new double[]{
                        thirdGraphMultiRenderer.getXAxisMin(), thirdGraphMultiRenderer.getXAxisMax(),
                        firstGraphMultiRenderer.getYAxisMin(), firstGraphMultiRenderer.getYAxisMax()});
                firstGraph.repaint();

                secondGraphMultiRenderer.setRange(new double[]{
                        thirdGraphMultiRenderer.getXAxisMin(), thirdGraphMultiRenderer.getXAxisMax(),
                        secondGraphMultiRenderer.getYAxisMin(), secondGraphMultiRenderer.getYAxisMax()});
                secondGraph.repaint();
            }
        });

        graphLayout.removeAllViews();
        graphLayout.addView(thirdGraph);
    }

    private void setPercentageGraph(){
        // The first graph slot holds the percent-successful line chart.
        LinearLayout graphLayout = (LinearLayout) getView().findViewById(R.id.hd_item_habit_info_graph_layout_first_graph);

        firstGraphMultiRenderer = new XYMultipleSeriesRenderer();

        // The percent line starts with a fixed 0 to 100 y range.
        firstGraph = createLineGraph(SeriesType.PERCENT_SUCCESSFUL, ValuesType.CONTINUOUS, firstGraphMultiRenderer);
        firstGraph.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //width
                ViewGroup.LayoutParams.MATCH_PARENT)); //height
        firstGraph.addPanListener(new PanListener() {
            @Override
            public void panApplied() {

                double minVal = 0;
                double maxVal = 0;

                //only change range if continuous, else range will always be 0 and 100
                if(habit.getHabitType() == Habit.HabitType.NUMBER) {
                    // Number habits rescale the percent y range to the visible slice as the other
                    // charts do, so visible percents of 40 to 90 give 0 to 90; yes/no habits keep
                    // 0 to 100.
                    double xMin = firstGraphMultiRenderer.getXAxisMin();
                    double xMax = firstGraphMultiRenderer.getXAxisMax();

                    double[] trimmedValues = massageData(returnStreak.calcPercentSuccessfulArray(), ValuesType.CONTINUOUS);
                    trimmedValues = Arrays.copyOfRange(trimmedValues, (int) xMin, (int) xMax + 1);

                    minVal = MathUtils.getMinValue(MathUtils.removeElementsFromArray(trimmedValues, Habit.getBlankValue()));
                    maxVal = MathUtils.getMaxValue(MathUtils.removeElementsFromArray(trimmedValues, Habit.getBlankValue()));

                    if(Double.compare(minVal, 0) > 0) {
                        minVal = 0;
                    }
                    if(Double.compare(maxVal, 0) < 0) {
                        maxVal = 0;
                    }
                    if(Double.compare(maxVal, 5) < 0) {
                        maxVal = 5;
                    }
                    firstGraphMultiRenderer.setRange(new double[]{
                            firstGraphMultiRenderer.getXAxisMin(), firstGraphMultiRenderer.getXAxisMax(),
                            minVal, maxVal});
                    firstGraph.repaint();
                }

                // Copies the panned x window to the streak and values charts and repaints them.
                secondGraphMultiRenderer.setRange(new double[]{
                        firstGraphMultiRenderer.getXAxisMin(), firstGraphMultiRenderer.getXAxisMax(),
                        secondGraphMultiRenderer.getYAxisMin(), secondGraphMultiRenderer.getYAxisMax()});
                secondGraph.repaint();

                thirdGraphMultiRenderer.setRange(new double[]{
                        firstGraphMultiRenderer.getXAxisMin(), firstGraphMultiRenderer.getXAxisMax(),
                        thirdGraphMultiRenderer.getYAxisMin(), thirdGraphMultiRenderer.getYAxisMax()});
                thirdGraph.repaint();
            }
        });

        graphLayout.removeAllViews();
        graphLayout.addView(firstGraph);
    }

    /**
     * Picks the y range, gets the series through massageData, maps blank and zero points, dates
     * each point for the month labels, then sets up a horizontally pannable renderer showing the
     * last DEFAULT_NUMBER_OF_DISPLAYED_VALUES points.
     */
    private GraphicalView createBarGraph(SeriesType seriesType, ValuesType valuesType,
                                         XYMultipleSeriesRenderer multiRenderer) {
        double min = 0;
        double max = 0;

        // BOOLEAN is -5 to 5 and STREAK is 0 to the max streak. PERCENT_SUCCESSFUL is 0 to 102,
        // leaving a little room above a full bar. VALUES takes the data's min and max widened to
        // include 0, so values from 3 to 8 give 0 to 8 and values from -4 to -1 give -4 to 0.
        if(valuesType == ValuesType.BOOLEAN) {
            min = -5;
            max = 5;
        } else if(seriesType == SeriesType.STREAK) {
            max = returnStreak.getMaxStreak();
            min = 0;
        } else if(seriesType == SeriesType.PERCENT_SUCCESSFUL) {
            max = 102;
            min = 0;
        } else {
            min = returnStreak.getMinValue();
            max = returnStreak.getMaxValue();
            if(Double.compare(min, 0) > 0) {
                min = 0;
            }
            if(Double.compare(max, 0) < 0) {
                max = 0;
            }
        }

        // Applies after every case, so a max streak of 2 still draws a 0 to 5 axis.
        if(Double.compare(max, 5) < 0) { //y-axis goes up to at least 5
            max = 5;
        }

        //2% of the y range, drawn for zero or blank values so they still show
        double yOffsetFactor = (max - min) * .02;

        double[] values = null;
        // VALUES follows the habit's own type when calling massageData; the other series are
        // always massaged as continuous.
        if(seriesType == SeriesType.VALUES) {
            ValuesType type;
            if(habit.getHabitType() == Habit.HabitType.BOOL) {
                type = ValuesType.BOOLEAN;
            } else {
                type = ValuesType.CONTINUOUS;
            }
            values = massageData(returnStreak.getValues(), type);
        } else if(seriesType == SeriesType.STREAK) {
            values = massageData(returnStreak.getStreak(), ValuesType.CONTINUOUS);
        } else if(seriesType == SeriesType.PERCENT_SUCCESSFUL) {
            values = massageData(returnStreak.calcPercentSuccessfulArray(), ValuesType.CONTINUOUS);
        }

        XYSeries series = new XYSeries("data");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // With 45 values the calendar starts 44 days back. It is advanced one day before each date
        // is stored, so point i gets that start plus i + 1 days.
        cal.add(Calendar.DATE, (values.length - 1) * -1); //get date from today back (length of values - 1 # of days)

        //date of each point, used for the x labels
        Date[] xDateArray = new Date[values.length];
        for(int i = 0; i < values.length; i++) {
            // On a continuous values chart a blank day gets Double.MAX_VALUE; on every other chart
            // it gets the same small stub height as a zero.
            if(Double.compare(values[i], Habit.getBlankValue()) == 0) { //missing value
                if((seriesType == SeriesType.VALUES) && (valuesType == ValuesType.CONTINUOUS)) {
                    series.add(i, Double.MAX_VALUE); //make really high so it doesn't display
                } else {
                    series.add(i, yOffsetFactor);
                }
            } else {
                // A zero becomes yOffsetFactor so a short stub still draws: for a 0 to 5 range
                // that is 0.1, for -5 to 5 it is 0.2, and for 0 to 102 it is 2.04.
                series.add(i, (Double.compare(values[i], 0) == 0) ? yOffsetFactor : values[i]);
            }
            cal.add(Calendar.DATE, 1);
            xDateArray[i] = cal.getTime();
        }

        //this pads the end of the graph with a blank value so the last bar shows
        series.add(series.getMaxX() + 1, 0);

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series);

        XYSeriesRenderer renderer = new XYSeriesRenderer();

        renderer.setColor(habitColour);
        renderer.setLineWidth(5.0f);
        renderer.setDisplayChartValues(false);

        // Month names use the "MMMM" pattern in the default locale.
        SimpleDateFormat sideFormatter = new SimpleDateFormat("MMMM");
        //blank labels on the first and last day of each month, month name in the middle
        for(int i = 0; i < values.length; i++) {
            cal.setTime(xDateArray[i]);

            // In a 31-day month, day 1 and day 31 get an empty label and day 15 (31 / 2 by integer
            // division) gets the month name; a 28-day month names day 14.
            if(cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                    || cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMinimum(Calendar.DAY_OF_MONTH)) {
                multiRenderer.addXTextLabel(i, "");
            }
            if(cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH) / 2) {
                multiRenderer.addXTextLabel(i, sideFormatter.format(cal.getTime()));
            }
        }

        multiRenderer.setAntialiasing(true);
        multiRenderer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        //change margins color if dark theme is active
        PersistentData pd = PersistentData.getInstance(context);
        if(pd.isDarkMode()) {
            multiRenderer.setMarginsColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
        } else {
            multiRenderer.setMarginsColor(getResources().getColor(R.color.very_light_grey));
        }

        multiRenderer.setMargins(new int[]{0, -1, 0, 0});
        multiRenderer.setShowLegend(false);

        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setZoomEnabled(false, false);

        multiRenderer.setShowAxes(true);
        // Zero automatic labels on both axes, so only the text labels added above appear.
        multiRenderer.setXLabels(0);
        multiRenderer.setYLabels(0);

        multiRenderer.setShowGridX(false); //no dashed line in graph
        multiRenderer.setShowGridY(false); //no dashed line in graph

        multiRenderer.setXLabelsColor(getResources().getColor(R.color.chart_light_grey));

        multiRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.quote_text_size));
        multiRenderer.setShowLabels(true);

        // Panning moves only along x, and zoom is off on both axes.
        multiRenderer.setPanEnabled(true, false);

        //restrain panning to the data points only
        multiRenderer.setPanLimits(new double[]{0, series.getItemCount(), 0, 0});

        multiRenderer.setBarSpacing(0.5);
        // Values of length 45 plus the padding point make 46 items, so the window set below starts
        // at x 1 to 46 and panning stays between 0 and 46.
        multiRenderer.setXAxisMax(multiRenderer.getXAxisMax() + 1); //create more space after last point

        //rectangle to view: x-min, x-max, y-min, y-max
        multiRenderer.setRange(new double[]{
                series.getItemCount() - DEFAULT_NUMBER_OF_DISPLAYED_VALUES, series.getItemCount(),
                min, max});

        multiRenderer.addSeriesRenderer(renderer);

        // The returned view is not attached yet; the caller sets its layout params and adds it to
        // a container.
        return ChartFactory.getBarChartView(context, dataset, multiRenderer, BarChart.Type.DEFAULT);
    }

    /**
     * Builds the same way as createBarGraph except that the percent range is 0 to 100, no trailing
     * padding point is added, lines are 7 wide instead of 5, and the result is a line chart.
     */
    private GraphicalView createLineGraph(SeriesType seriesType, ValuesType valuesType,
                                          XYMultipleSeriesRenderer multiRenderer) {
        double min = 0;
        double max = 0;

        if(valuesType == ValuesType.BOOLEAN) {
            min = -5;
            max = 5;
        } else if(seriesType == SeriesType.STREAK) {
            max = returnStreak.getMaxStreak();
            min = 0;
        } else if(seriesType == SeriesType.PERCENT_SUCCESSFUL) {
            max = 100;
            min = 0;
        } else {
            min = returnStreak.getMinValue();
            max = returnStreak.getMaxValue();
            if(Double.compare(min, 0) > 0) {
                min = 0;
            }
            if(Double.compare(max, 0) < 0) {
                max = 0;
            }
        }

        if(Double.compare(max, 5) < 0) { //y-axis goes up to at least 5
            max = 5;
        }

        //2% of the y range, drawn for zero or blank values so they still show
        double yOffsetFactor = (max - min) * .02;

        double[] values = null;
        if(seriesType == SeriesType.VALUES) {
            ValuesType type;
            if(habit.getHabitType() == Habit.HabitType.BOOL) {
                type = ValuesType.BOOLEAN;
            } else {
                type = ValuesType.CONTINUOUS;
            }
            values = massageData(returnStreak.getValues(), type);
        } else if(seriesType == SeriesType.STREAK) {
            values = massageData(returnStreak.getStreak(), ValuesType.CONTINUOUS);
        } else if(seriesType == SeriesType.PERCENT_SUCCESSFUL) {
            values = massageData(returnStreak.calcPercentSuccessfulArray(), ValuesType.CONTINUOUS);
        }

        XYSeries series = new XYSeries("data");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Same date stepping as in the bar chart: point i is dated start plus i + 1 days.
        cal.add(Calendar.DATE, (values.length - 1) * -1); //get date from today back (length of values - 1 # of days)

        //date of each point, used for the x labels
        Date[] xDateArray = new Date[values.length];
        for(int i = 0; i < values.length; i++) {
            if(Double.compare(values[i], Habit.getBlankValue()) == 0) { //missing value
                if((seriesType == SeriesType.VALUES) && (valuesType == ValuesType.CONTINUOUS)) {
                    series.add(i, Double.MAX_VALUE); //make really high so it doesn't display
                } else {
                    series.add(i, yOffsetFactor);
                }
            } else {
                // Same stub rule as the bar chart, with the test written the other way round.
                series.add(i, (Double.compare(values[i], 0) != 0) ? values[i] : yOffsetFactor);
            }
            cal.add(Calendar.DATE, 1);
            xDateArray[i] = cal.getTime();
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series);

        XYSeriesRenderer renderer = new XYSeriesRenderer();

        renderer.setColor(habitColour);
        renderer.setLineWidth(7.0f);
        renderer.setDisplayChartValues(false);

        SimpleDateFormat sideFormatter = new SimpleDateFormat("MMMM");
        //blank labels on the first and last day of each month, month name in the middle
        for(int i = 0; i < values.length; i++) {
            cal.setTime(xDateArray[i]);

            if(cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                    || cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMinimum(Calendar.DAY_OF_MONTH)) {
                multiRenderer.addXTextLabel(i, "");
            }
            if(cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH) / 2) {
                multiRenderer.addXTextLabel(i, sideFormatter.format(cal.getTime()));
            }
        }

        multiRenderer.setAntialiasing(true);
        multiRenderer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        //change margins color if dark theme is active
        PersistentData pd = PersistentData.getInstance(context);
        if(pd.isDarkMode()) {
            multiRenderer.setMarginsColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
        } else {
            multiRenderer.setMarginsColor(getResources().getColor(R.color.very_light_grey));
        }

        multiRenderer.setMargins(new int[]{0, -1, 0, 0});
        multiRenderer.setShowLegend(false);

        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setZoomEnabled(false, false);

        multiRenderer.setShowAxes(true);
        multiRenderer.setXLabels(0);
        multiRenderer.setYLabels(0);

        multiRenderer.setShowGridX(false); //no dashed line in graph
        multiRenderer.setShowGridY(false); //no dashed line in graph

        multiRenderer.setXLabelsColor(getResources().getColor(R.color.chart_light_grey));

        multiRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.quote_text_size));
        multiRenderer.setShowLabels(true);

        multiRenderer.setPanEnabled(true, false);

        //restrain panning to the data points only
        multiRenderer.setPanLimits(new double[]{0, series.getItemCount(), 0, 0});

        multiRenderer.setBarSpacing(0.5);
        multiRenderer.setXAxisMax(multiRenderer.getXAxisMax() + 1); //create more space after last point

        //rectangle to view: x-min, x-max, y-min, y-max
        multiRenderer.setRange(new double[]{
                series.getItemCount() - DEFAULT_NUMBER_OF_DISPLAYED_VALUES, series.getItemCount(),
                min, max});

        // With no padding point, 45 values give an initial window of x 0 to 45.
        multiRenderer.addSeriesRenderer(renderer);

        return ChartFactory.getLineChartView(context, dataset, multiRenderer);
    }

    //          drops the days before the first entered value, pads the front with blank values so
    //          there are at least DEFAULT_NUMBER_OF_DISPLAYED_VALUES values, and for boolean values
    //          replaces 0 with -1 so it shows in the graph
    private double[] massageData(int[] iArray, ValuesType valuesType) {
        // Widens the int array to doubles and delegates, so int series such as streaks get the
        // same trimming and padding.
        double[] temp = new double[iArray.length];

        for(int i = 0; i < iArray.length; i++) {
            temp[i] = iArray[i];
        }

        return massageData(temp, valuesType);
    }

    /**
     * Uses returnStreak.getValues() as the mask of entered days whatever array is passed, so every
     * series is cut at the same first day and stays aligned; values must not be longer than that
     * array.
     */
    private double[] massageData(double[] values, ValuesType valuesType) {
        // Load all data, empty or not, into another array with exceptions made below.
        double[] allData = new double[values.length];

        double[] tempValues = returnStreak.getValues();

        int minIndex = -1;
        // Only the front is trimmed; the end always stays at the last index.
        int maxIndex = values.length - 1;

        for(int i = 0; i < values.length; i++) {
            if(tempValues[i] != Habit.getBlankValue()) {

                if(minIndex == -1) {
                    minIndex = i;
                }

                // On entered days a boolean zero becomes -1, drawn below the axis; days without an
                // entry keep their raw value.
                if(valuesType == ValuesType.BOOLEAN) {
                    if(values[i] == 0) {
                        allData[i] = -1; //value needs to not be 0 to show in graph
                    } else {
                        allData[i] = values[i];
                    }
                } else {
                    allData[i] = values[i];
                }
            } else {
                allData[i] = values[i];
            }
        }

        // With nothing entered, a single element from index 0 is kept and then padded to full
        // length.
        if(minIndex == -1) { //no values were entered
            minIndex = 0;
            maxIndex = 0;
        }

        double[] trimmedData = new double[maxIndex - minIndex + 1]; //plus 1 bc:min05, max10, 5 to 10 is 6 vals
        for(int i = 0; i < trimmedData.length; i++) {
            trimmedData[i] = allData[minIndex + i];
        }

        //this fills the array to at least the size of what the default views values are to be
        double[] finalData = new double[DEFAULT_NUMBER_OF_DISPLAYED_VALUES];

        //this can be negative, but it just needs to be > 0 in order to pad the front
        int numberOfEmptys = finalData.length - trimmedData.length;

        // Boolean values [blank, blank, 1, 0, 1] give minIndex 2 and trimmed data [1, -1, 1], then
        // 42 blanks in front for a length of 45; a trimmed length of 60 is returned as it is.
        if(numberOfEmptys > 0) {
            for(int i = 0; i < finalData.length; i++) {

                if(i < numberOfEmptys) {
                    finalData[i] = Habit.getBlankValue();
                } else {
                    finalData[i] = trimmedData[i - numberOfEmptys];
                }
            }

            return finalData;
        } else {
            return trimmedData;
        }
    }

    private void setHabit(Habit habit) {
        this.habit = habit;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Hands the screen orientation back through ScreenUtils when the dialog closes, using the
        // context stored by build.
        ScreenUtils.unFixDefaultOrientation(context);
    }
}
