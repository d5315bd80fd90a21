/*
 * Shows statistics for one habit: streak counts, success percentage, weekly and monthly sums and
 * averages, and three AChartEngine charts, all read from a ReturnStreak the host supplies.
 * completeRefresh fills every text field and rebuilds the charts, but only once both the habit and
 * the ReturnStreak are present, so setReturnStreak must run before onActivityCreated or a later
 * refresh for anything to appear. Each chart's series passes through massageData, which trims the
 * days before the first entry and pads short histories to a 45-day window. The three charts share
 * their X range: panning any one copies its visible window to the other two renderers, and for
 * number habits it also refits the panned chart's Y axis to the visible values. The habit survives
 * recreation through the saved-instance bundle, with the fragment arguments as the fallback.
 */
package com.teltania.habitbull.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.MathUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

/**
 * A fragment that displays the info about the given {@link Habit}.
 * For example streaks, success percentage, sums, averages and graphs.
 */
public class HabitInfoFragment extends Fragment {
    /**
     * Taken from the host activity in onActivityCreated; the sum and average lookups and the chart
     * factories use it, so they must not run earlier.
     */
    private Context context;
    /**
     * Source of every number and series shown here; supplied by the host through setReturnStreak,
     * and completeRefresh does nothing while it is null.
     */
    private ReturnStreak returnStreak;
    private Habit habit;
    /**
     * Key under which the habit is stored both in the fragment arguments and in the saved-instance
     * bundle.
     */
    public static final String HABIT = "habit";
    /**
     * Copied from the habit at the start of completeRefresh so each chart's series colour matches
     * the habit.
     */
    private int habitColour;

    // chart variables
    private GraphicalView secondGraph, firstGraph, thirdGraph;
    /**
     * Renderers are kept as fields because each pan listener reads the panned chart's X range and
     * writes it into the other two.
     */
    private XYMultipleSeriesRenderer secondGraphMultiRenderer, firstGraphMultiRenderer, thirdGraphMultiRenderer;
    /**
     * Serves both as the width of the initial visible window and as the minimum length massageData
     * pads a series to.
     */
    private final int DEFAULT_NUMBER_OF_DISPLAYED_VALUES = 45;
    /**
     * Groups thousands and keeps up to two decimals without trailing zeros, e.g. 1234.5 shows as
     * "1,234.5", 3.0 as "3" and 2.456 as "2.46".
     */
    private DecimalFormat df = new DecimalFormat("###,##0.##");

    /**
     * Chooses how massageData treats entered values: BOOLEAN turns a zero on an entered day into
     * -1 so a missed day draws below the axis, CONTINUOUS keeps the value as is.
     */
    private enum ValuesType {
        CONTINUOUS,
        BOOLEAN
    }

    /**
     * Picks which ReturnStreak array a chart plots and which default Y-axis bounds it gets.
     */
    private enum SeriesType {
        VALUES,
        STREAK,
        PERCENT_SUCCESSFUL
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chooses the dark or light layout from the stored preference; the chart margin and label
        // colours check the same setting.
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            return inflater.inflate(R.layout.item_habit_info_dark, container, false);
        }

        return inflater.inflate(R.layout.item_habit_info, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the habit so onActivityCreated can restore it after recreation; the ReturnStreak
        // is not saved here and must be supplied again.
        outState.putSerializable(HABIT, habit);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a HabitActivity, since the next line casts to it.
        this.context = getActivity();
        final HabitActivity habitActivity = (HabitActivity) this.context;
        Bundle arguments = getArguments();

        // get saved habit
        if (savedInstanceState != null) {
            // Saved state is checked before the arguments, so a habit set through setHabit
            // survives recreation instead of reverting to the one first passed in.
            habit = (Habit) savedInstanceState.getSerializable(HabitInfoFragment.HABIT);
        } else if (arguments != null) {
            habit = (Habit) arguments.getSerializable(HabitInfoFragment.HABIT);
        }
        // Draws nothing if setReturnStreak has not been called yet.
        completeRefresh();

        // Called after the refresh attempt, whether or not anything was drawn.
        habitActivity.onHabitInfoFragmentLoaded();
    }

    /**
     * Refreshes all of the info
     */
    public void completeRefresh() {
        // Both must be set; every setter below dereferences them and getView(), so this also
        // assumes the view already exists.
        if (habit != null && returnStreak != null) {
            // Read before the charts are built because their series renderers take this colour.
            habitColour = habit.getColor();
            setCurrentStreakNumber();
            setTargetStreakNumber();
            setMaxStreakNumber();
            setAttemptsNumber();
            setPercentSuccessNumber();
            // The charts are built in the order second, third, first; each pan listener touches
            // all three renderers, which all exist by the time a user can pan.
            setTimelineGraph();
            setTimelineGraph2();
            setPercentageGraph();
            setSumTotals();
            setAvgTotals();
        }
    }

    /**
     * Lets the host refresh only the fragment showing the named habit; a null habit or a different
     * name is ignored.
     */
    public void refreshHabit(String habitName) {
        if (habit != null && habit.getName().equals(habitName)) {
            completeRefresh();
        }
    }

    private void setCurrentStreakNumber() {
        TextView textView = getView().findViewById(R.id.item_habit_info_current_streak_number);
        textView.setText(String.valueOf(returnStreak.getCurrentStreak()));
    }

    private void setTargetStreakNumber() {
        // A target of 0 hides the whole target row rather than showing a zero; any other value is
        // shown and the row made visible again, since an earlier refresh may have hidden it.
        TableRow row = getView().findViewById(R.id.tableRow3_5);
        TextView textView = getView().findViewById(R.id.item_habit_info_target_streak_number);
        int targetStreak = returnStreak.getGoal().getTarget();

        if (targetStreak == 0) {
            row.setVisibility(View.GONE);
        } else {
            textView.setText(String.valueOf(targetStreak));
            row.setVisibility(View.VISIBLE);
        }
    }

    private void setMaxStreakNumber() {
        TextView textView = getView().findViewById(R.id.item_habit_info_max_streak_number);
        textView.setText(String.valueOf(returnStreak.getMaxStreak()));
    }

    private void setAttemptsNumber() {
        TextView textView = getView().findViewById(R.id.item_habit_info_attempts_streak_number);
        textView.setText(String.valueOf(returnStreak.getNumberOfAttempts()));
    }

    private void setPercentSuccessNumber() {
        TextView textView = getView().findViewById(R.id.item_habit_info_percentage_number);
        // Formats with locale grouping and one decimal, e.g. 1234.56 becomes "1,234.6%".
        String percentSuccessText = String.format("%1$,.1f", returnStreak.getPercentSuccessful()) + "%";
        textView.setText(percentSuccessText);
    }

    /**
     * Each sum is computed by ReturnStreak from the context and habit, then shown through df.
     */
    private void setSumTotals() {
        TextView weekSum = getView().findViewById(R.id.item_habit_info_totals_sum_numbers_week);
        TextView monthSum = getView().findViewById(R.id.item_habit_info_totals_sum_numbers_month);
        TextView totalSum = getView().findViewById(R.id.item_habit_info_totals_sum_numbers_total);

        weekSum.setText(df.format(returnStreak.getCurrentWeekSuccessSum(
                context, habit)));
        monthSum.setText(df.format(returnStreak.getCurrentMonthSuccessSum(
                context, habit)));
        totalSum.setText(df.format(returnStreak.getTotalSuccessSum(
                context, habit)));
    }

    /**
     * Only week and month averages are shown; there is no field for a total average.
     */
    private void setAvgTotals() {
        TextView weekSuccess = getView().findViewById(R.id.item_habit_info_totals_avg_numbers_week);
        TextView monthSuccess = getView().findViewById(R.id.item_habit_info_totals_avg_numbers_month);

        weekSuccess.setText(df.format(returnStreak.getCurrentWeekSuccessAvg(
                context, habit)));
        monthSuccess.setText(df.format(returnStreak.getCurrentMonthSuccessAvg(
                context, habit)));
    }


    /**
     * Builds the middle slot's bar chart of streak lengths, replacing any chart from an earlier
     * refresh.
     */
    private void setTimelineGraph() {
        LinearLayout layout = getView().findViewById(R.id.item_habit_info_graph_layout_second_graph);

        secondGraphMultiRenderer = new XYMultipleSeriesRenderer();
        // createBarGraph fills this fresh renderer with range, labels and colours; the listener
        // below reads it back.
        secondGraph = createBarGraph(SeriesType.STREAK, ValuesType.CONTINUOUS,
                secondGraphMultiRenderer);

        secondGraph.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        secondGraph.addPanListener(new PanListener() {
            // Rescales the Y-axis for number habits and keeps the other graphs in sync.
            @Override
            public void panApplied() {
                // For number habits the Y axis is refit to the visible streak values: the visible
                // index range is cut from the massaged series, blanks are removed, and the range
                // is forced to include 0 and reach at least 5, e.g. visible 3, 8, 12 gives 0..12
                // and visible 1, 2 gives 0..5.
                if (habit.getHabitType() == Habit.HabitType.NUMBER) {
                    double minX = secondGraphMultiRenderer.getXAxisMin();
                    double maxX = secondGraphMultiRenderer.getXAxisMax();

                    double[] values = massageData(returnStreak.getStreak(),
                            ValuesType.CONTINUOUS);
                    // Casting drops the fractional pan position and the +1 makes maxX inclusive,
                    // e.g. a window of 10.4..55.7 takes indices 10 through 55.
                    values = Arrays.copyOfRange(values, (int) minX, (int) maxX + 1);
                    values = MathUtils.removeElementsFromArray(values, Habit.getBlankValue());

                    double smallestValue = MathUtils.getMinValue(values);
                    double largestValue = MathUtils.getMaxValue(values);

                    if (Double.compare(smallestValue, 0) > 0)
                        smallestValue = 0;
                    if (Double.compare(largestValue, 0) < 0)
                        largestValue = 0;
                    if (Double.compare(largestValue, 5) < 0)
                        largestValue = 5;

                    secondGraphMultiRenderer.setRange(new double[]{
                            minX,
                            maxX,
                            smallestValue,
                            largestValue});
                }

                // Copies this chart's X window into the other two charts while keeping their own Y
                // bounds, so all three stay aligned on the same days.
                firstGraphMultiRenderer.setRange(new double[]{
                        secondGraphMultiRenderer.getXAxisMin(),
                        secondGraphMultiRenderer.getXAxisMax(),
                        firstGraphMultiRenderer.getYAxisMin(),
                        firstGraphMultiRenderer.getYAxisMax()});
                // Repaint graph
                firstGraph.repaint();
                thirdGraphMultiRenderer.setRange(new double[]{
                        secondGraphMultiRenderer.getXAxisMin(),
                        secondGraphMultiRenderer.getXAxisMax(),
                        thirdGraphMultiRenderer.getYAxisMin(),
                        thirdGraphMultiRenderer.getYAxisMax()});
                // Repaint graph
                thirdGraph.repaint();
            }

        });

        // Clearing first keeps repeated refreshes from stacking charts in the slot.
        layout.removeAllViews();
        layout.addView(secondGraph);
    }

    /**
     * Builds the third slot's bar chart of the entered values; boolean habits use BOOLEAN so
     * missed days draw as negative bars on a -5..5 axis.
     */
    private void setTimelineGraph2() {
        LinearLayout layout = getView().findViewById(R.id.item_habit_info_graph_layout_third_graph);

        thirdGraphMultiRenderer = new XYMultipleSeriesRenderer();

        // default to massaged habit values
        ValuesType valuesType = ValuesType.CONTINUOUS;
        // boolean habits have an extra concept of "wrong" days so values have to be massaged.
        if (habit.getHabitType() == Habit.HabitType.BOOL) {
            valuesType = ValuesType.BOOLEAN;
        }
        thirdGraph = createBarGraph(SeriesType.VALUES, valuesType, thirdGraphMultiRenderer);

        thirdGraph.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        thirdGraph.addPanListener(new PanListener() {
            // Rescales the Y-axis for number habits and keeps the other graphs in sync.
            @Override
            public void panApplied() {
                // Same refit as on the streak chart but over the entered values, and this chart is
                // repainted at once.
                if (habit.getHabitType() == Habit.HabitType.NUMBER) {
                    double minX = thirdGraphMultiRenderer.getXAxisMin();
                    double maxX = thirdGraphMultiRenderer.getXAxisMax();

                    double[] values = massageData(returnStreak.getValues(),
                            ValuesType.CONTINUOUS);
                    values = Arrays.copyOfRange(values, (int) minX, (int) maxX + 1);
                    values = MathUtils.removeElementsFromArray(values, Habit.getBlankValue());

                    double smallestValue = MathUtils.getMinValue(values);
                    double largestValue = MathUtils.getMaxValue(values);

                    if (Double.compare(smallestValue, 0) > 0)
                        smallestValue = 0;
                    if (Double.compare(largestValue, 0) < 0)
                        largestValue = 0;
                    if (Double.compare(largestValue, 5) < 0)
                        largestValue = 5;

                    double[] range = new double[4];
                    range[0] = minX;
                    range[1] = maxX;
                    range[2] = smallestValue;
                    range[3] = largestValue;
                    thirdGraphMultiRenderer.setRange(range);
                    // Repaint graph
                    thirdGraph.repaint();
                }
                // Pushes this chart's X window into the percentage and streak charts, keeping
                // their Y bounds.
                firstGraphMultiRenderer.setRange(new double[] {
                        thirdGraphMultiRenderer.getXAxisMin(),
                        thirdGraphMultiRenderer.getXAxisMax(),
                        firstGraphMultiRenderer.getYAxisMin(),
                        firstGraphMultiRenderer.getYAxisMax()});
                // Repaint graph
                firstGraph.repaint();
                secondGraphMultiRenderer.setRange(new double[]{
                        thirdGraphMultiRenderer.getXAxisMin(),
                        thirdGraphMultiRenderer.getXAxisMax(),
                        secondGraphMultiRenderer.getYAxisMin(),
                        secondGraphMultiRenderer.getYAxisMax()});
                // Repaint graph
                secondGraph.repaint();
            }

        });

        layout.removeAllViews();
        layout.addView(thirdGraph);
    }

    /**
     * Builds the first slot's line chart of the running success percentage, fixed at 0..102 on Y
     * until a pan on a number habit refits it.
     */
    private void setPercentageGraph() {
        LinearLayout graphLayout = getView().findViewById(R.id.item_habit_info_graph_layout_first_graph);

        firstGraphMultiRenderer = new XYMultipleSeriesRenderer();
        firstGraph = createLineGraph(SeriesType.PERCENT_SUCCESSFUL, ValuesType.CONTINUOUS,
                firstGraphMultiRenderer);

        firstGraph.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        firstGraph.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                if (habit.getHabitType() == Habit.HabitType.NUMBER) {
                    double minX = firstGraphMultiRenderer.getXAxisMin();
                    double maxX = firstGraphMultiRenderer.getXAxisMax();

                    // Same refit as the bar charts, applied to the success-percentage array.
                    double[] values = massageData(returnStreak.calcPercentSuccessfulArray(),
                            ValuesType.CONTINUOUS);
                    values = Arrays.copyOfRange(values, (int) minX, (int) maxX + 1);
                    values = MathUtils.removeElementsFromArray(values, Habit.getBlankValue());

                    double smallestValue = MathUtils.getMinValue(values);
                    double largestValue = MathUtils.getMaxValue(values);

                    if (Double.compare(smallestValue, 0) > 0)
                        smallestValue = 0;
                    if (Double.compare(largestValue, 0) < 0)
                        largestValue = 0;
                    if (Double.compare(largestValue, 5) < 0)
                        largestValue = 5;

                    double[] range = new double[4];
                    range[0] = minX;
                    range[1] = maxX;
                    range[2] = smallestValue;
                    range[3] = largestValue;
                    firstGraphMultiRenderer.setRange(range);
                    // Repaint graph
                    firstGraph.repaint();
                }

                // Pushes this chart's X window into the two bar charts, keeping their Y bounds.
                secondGraphMultiRenderer.setRange(new double[]{
                        firstGraphMultiRenderer.getXAxisMin(),
                        firstGraphMultiRenderer.getXAxisMax(),
                        secondGraphMultiRenderer.getYAxisMin(),
                        secondGraphMultiRenderer.getYAxisMax()});
                // Repaint graph
                secondGraph.repaint();
                thirdGraphMultiRenderer.setRange(new double[]{
                        firstGraphMultiRenderer.getXAxisMin(),
                        firstGraphMultiRenderer.getXAxisMax(),
                        thirdGraphMultiRenderer.getYAxisMin(),
                        thirdGraphMultiRenderer.getYAxisMax()});
                // Repaint graph
                thirdGraph.repaint();
            }

        });

        graphLayout.removeAllViews();
        graphLayout.addView(firstGraph);
    }

    /**
     * Sets the renderer's Y bounds, massages the chosen series, gives each point a day for month
     * labels, adds one trailing zero point at maxX + 1 as right-hand space, and opens on the last
     * 45 items; the caller keeps the renderer it passed in.
     */
    private GraphicalView createBarGraph(SeriesType seriesType, ValuesType valuesType,
                                         XYMultipleSeriesRenderer renderer) {
        // Y bounds: BOOLEAN spans -5..5, STREAK 0..max streak, PERCENT_SUCCESSFUL 0..102,
        // otherwise the values' own min and max widened to include 0, e.g. values from 2 to 9 give
        // 0..9.
        double minimumYValue, maximumYValue;
        // Determine the size of the Y-axis.
        if (valuesType == ValuesType.BOOLEAN) {
            minimumYValue = -5;
            maximumYValue = 5;
        } else if (seriesType == SeriesType.STREAK) {
            minimumYValue = 0;
            maximumYValue = returnStreak.getMaxStreak();
        } else if (seriesType == SeriesType.PERCENT_SUCCESSFUL) {
            minimumYValue = 0;
            maximumYValue = 102;
        } else {
            minimumYValue = returnStreak.getMinValue();
            maximumYValue = returnStreak.getMaxValue();

            if (Double.compare(minimumYValue, 0) > 0)
                minimumYValue = 0;
            if (Double.compare(maximumYValue, 0) < 0)
                maximumYValue = 0;
        }

        // Keep the top of the Y-axis at 5 or more.
        if (Double.compare(maximumYValue, 5) < 0)
            maximumYValue = 5;

        // height drawn for blank and zero values. Set at 2% of height
        double oneOffSet = (maximumYValue - minimumYValue) * 0.02;

        // massage data into proper negative or positive numbers.
        double[] y = null;
        // Each SeriesType picks its source array here; VALUES repeats the BOOL check so the
        // massaging follows the habit's type.
        if (seriesType == SeriesType.VALUES) {
            // default to massaged habit values
            ValuesType habitValuesType = ValuesType.CONTINUOUS;
            // boolean habits have an extra concept of "wrong" days so values have to be massaged.
            if (habit.getHabitType() == Habit.HabitType.BOOL) {
                habitValuesType = ValuesType.BOOLEAN;
            }

            y = massageData(returnStreak.getValues(), habitValuesType);
        } else if (seriesType == SeriesType.STREAK) {
            y = massageData(returnStreak.getStreak(), ValuesType.CONTINUOUS);
        } else if (seriesType == SeriesType.PERCENT_SUCCESSFUL) {
            y = massageData(returnStreak.calcPercentSuccessfulArray(),
                    ValuesType.CONTINUOUS);
        }

        // The title is never shown because the legend is turned off below.
        XYSeries series = new XYSeries("data");

        // get starting date.
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        // Rolls the calendar back y.length - 1 days; the loop then advances it one day per point,
        // so each index gets its own consecutive date for the labels.
        date.add(Calendar.DATE, (y.length - 1) * -1);

        Date[] xValues = new Date[y.length];
        // Zero entries, and blanks of every series except CONTINUOUS VALUES, are drawn at
        // oneOffSet rather than 0 so the day still shows a short bar; e.g. a 0..50 axis gives 1.0
        // and the boolean -5..5 axis gives 0.2.
        for (int i = 0; i < y.length; i++) {
            if (Double.compare(y[i], Habit.getBlankValue()) == 0) {
                if (seriesType == SeriesType.VALUES && valuesType == ValuesType.CONTINUOUS) {
                    series.add(i, Double.MAX_VALUE);
                } else
                    series.add(i, oneOffSet);
            } else if (Double.compare(y[i], 0) == 0) {
                series.add(i, oneOffSet);
            } else {
                series.add(i, y[i]);
            }

            date.add(Calendar.DATE, 1);
            xValues[i] = date.getTime();
        }
        // Extra space on the right
        series.add(series.getMaxX() + 1, 0);

        // Create a dataset with all the series
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Add the series to the dataset
        dataset.addSeries(series);

        // By now the series holds y.length points plus the trailing zero point, so getItemCount()
        // below is y.length + 1.
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        // Set the colors of the series
        seriesRenderer.setColor(habitColour);
        // Set the line size to 5 pixels
        seriesRenderer.setLineWidth(5);
        seriesRenderer.setDisplayChartValues(false);

        SimpleDateFormat sdf = new SimpleDateFormat("MMMM");

        // With default X labels off, only these custom labels appear: an empty label on each
        // month's first and last day, and the month name on its middle day, taken as the month
        // length halved with integer division, e.g. day 15 for 30 or 31 days and day 14 for 28.
        for (int i = 0; i < y.length; i++) {
            date.setTime(xValues[i]);
            if ((date.get(Calendar.DATE) == date.getActualMaximum(Calendar.DATE)) ||
                    (date.get(Calendar.DATE) == date.getActualMinimum(Calendar.DATE)))
                renderer.addXTextLabel(i, "");
            if (date.get(Calendar.DATE) == date.getActualMaximum(Calendar.DATE) / 2)
                renderer.addXTextLabel(i, sdf.format(date.getTime()));
        }

        renderer.setAntialiasing(true);
        // Make background of graph come from the view
        renderer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Set the color of the margins according to the theme
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            renderer.setMarginsColor(getResources().getColor(R.color.dark_theme_grey_bg));
        } else {
            renderer.setMarginsColor(getResources().getColor(R.color.very_light_grey));
        }

        renderer.setMargins(new int[]{0, -1, 0, 0});

        // Turns off multi-series chart labels
        renderer.setShowLegend(false);

        // Set up axes
        renderer.setZoomButtonsVisible(false);
        // Zoom is off on both axes, so panning is the only way the visible range changes.
        renderer.setZoomEnabled(false, false);

        renderer.setShowAxes(true);
        // Turn off default labels to show custom
        renderer.setXLabels(0);
        renderer.setYLabels(0);

        // Turn off grid markings
        renderer.setShowGridX(false);
        renderer.setShowGridY(false);

        // Set text color
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            renderer.setXLabelsColor(getResources().getColor(R.color.chart_very_light_grey));
        } else {
            renderer.setXLabelsColor(getResources().getColor(R.color.chart_light_grey));
        }

        // Set text size
        renderer.setLabelsTextSize(getResources().getDimension(R.dimen.quote_text_size));
        renderer.setShowLabels(true);

        // Turn Y panning off. Can only pan X
        renderer.setPanEnabled(true, false);
        // Panning is bounded to X from 0 to the item count; the Y limits play no part because Y
        // panning is off.
        renderer.setPanLimits(new double[]{0, series.getItemCount(), 0, 0});

        // Grid spacing
        renderer.setBarSpacing(.5);

        // The opening window is the last 45 items, e.g. a padded 45-point series gives 46 items
        // and a window of 1..46, while 100 points give 101 items and 56..101.
        renderer.setXAxisMax(renderer.getXAxisMax() + 1);

        // Show the most recent values
        renderer.setRange(new double[]{series.getItemCount() - DEFAULT_NUMBER_OF_DISPLAYED_VALUES,
                series.getItemCount(), minimumYValue, maximumYValue});

        // Add single renderer to multiple renderer
        renderer.addSeriesRenderer(seriesRenderer);

        // Create the chart
        return ChartFactory.getBarChartView(context, dataset, renderer, BarChart.Type.DEFAULT);
    }

    /**
     * Same pipeline as createBarGraph but for a line chart: no trailing zero point, a 7-pixel line
     * and a series title from a string resource, so its item count equals y.length.
     */
    private GraphicalView createLineGraph(SeriesType seriesType, ValuesType valuesType,
                                          XYMultipleSeriesRenderer renderer) {
        double minimumYValue, maximumYValue;
        // Determine the size of the Y-axis.
        if (valuesType == ValuesType.BOOLEAN) {
            minimumYValue = -5;
            maximumYValue = 5;
        } else if (seriesType == SeriesType.STREAK) {
            minimumYValue = 0;
            maximumYValue = returnStreak.getMaxStreak();
        } else if (seriesType == SeriesType.PERCENT_SUCCESSFUL) {
            minimumYValue = 0;
            maximumYValue = 102;
        } else {
            minimumYValue = returnStreak.getMinValue();
            maximumYValue = returnStreak.getMaxValue();

            if (Double.compare(minimumYValue, 0) > 0)
                minimumYValue = 0;
            if (Double.compare(maximumYValue, 0) < 0)
                maximumYValue = 0;
        }

        // Keep the top of the Y-axis at 5 or more.
        if (Double.compare(maximumYValue, 5) < 0)
            maximumYValue = 5;

        // height drawn for blank and zero values. Set at 2% of height
        double oneOffSet = (maximumYValue - minimumYValue) * 0.02;

        // massage data into proper negative or positive numbers.
        double[] y = null;
        if (seriesType == SeriesType.VALUES) {
            // default to massaged habit values
            ValuesType habitValuesType = ValuesType.CONTINUOUS;
            // boolean habits have an extra concept of "wrong" days so values have to be massaged.
            if (habit.getHabitType() == Habit.HabitType.BOOL) {
                habitValuesType = ValuesType.BOOLEAN;
            }

            y = massageData(returnStreak.getValues(), habitValuesType);
        } else if (seriesType == SeriesType.STREAK) {
            y = massageData(returnStreak.getStreak(), ValuesType.CONTINUOUS);
        } else if (seriesType == SeriesType.PERCENT_SUCCESSFUL) {
            y = massageData(returnStreak.calcPercentSuccessfulArray(),
                    ValuesType.CONTINUOUS);
        }

        XYSeries series = new XYSeries(context.getString(R.string.data));

        // get starting date.
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        // As in the bar chart, each index gets one consecutive calendar day, used only for the
        // month labels.
        date.add(Calendar.DATE, (y.length - 1) * -1);

        Date[] xValues = new Date[y.length];
        // Zero entries and most blanks are drawn at the 2% offset, as in the bar chart.
        for (int i = 0; i < y.length; i++) {
            if (Double.compare(y[i], Habit.getBlankValue()) == 0) {
                if (seriesType == SeriesType.VALUES && valuesType == ValuesType.CONTINUOUS) {
                    series.add(i, Double.MAX_VALUE);
                } else
                    series.add(i, oneOffSet);
            } else if (Double.compare(y[i], 0) == 0) {
                series.add(i, oneOffSet);
            } else {
                series.add(i, y[i]);
            }

            date.add(Calendar.DATE, 1);
            xValues[i] = date.getTime();
        }

        // Create a dataset with all the series
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Add the series to the dataset
        dataset.addSeries(series);

        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        // Set the colors of the series
        seriesRenderer.setColor(habitColour);
        // Set the line size to 7 pixels
        seriesRenderer.setLineWidth(7);
        seriesRenderer.setDisplayChartValues(false);

        SimpleDateFormat sdf = new SimpleDateFormat("MMMM");

        // Same month labelling as the bar chart: blank labels at month edges and the month name
        // mid-month.
        for (int i = 0; i < y.length; i++) {
            date.setTime(xValues[i]);
            if ((date.get(Calendar.DATE) == date.getActualMaximum(Calendar.DATE)) ||
                    (date.get(Calendar.DATE) == date.getActualMinimum(Calendar.DATE)))
                renderer.addXTextLabel(i, "");
            if (date.get(Calendar.DATE) == date.getActualMaximum(Calendar.DATE) / 2)
                renderer.addXTextLabel(i, sdf.format(date.getTime()));
        }

        renderer.setAntialiasing(true);
        // Make background of graph come from the view
        renderer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Set the color of the margins according to the theme
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            renderer.setMarginsColor(getResources().getColor(R.color.dark_theme_grey_bg));
        } else {
            renderer.setMarginsColor(getResources().getColor(R.color.very_light_grey));
        }

        renderer.setMargins(new int[]{0, -1, 0, 0});

        // Turns off multi-series chart labels
        renderer.setShowLegend(false);

        // Set up axes
        renderer.setZoomButtonsVisible(false);
        renderer.setZoomEnabled(false, false);

        renderer.setShowAxes(true);
        // Turn off default labels to show custom
        renderer.setXLabels(0);
        renderer.setYLabels(0);

        // Turn off grid markings
        renderer.setShowGridX(false);
        renderer.setShowGridY(false);

        // Set text color
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            renderer.setXLabelsColor(getResources().getColor(R.color.chart_very_light_grey));
        } else {
            renderer.setXLabelsColor(getResources().getColor(R.color.chart_light_grey));
        }

        // Set text size
        renderer.setLabelsTextSize(getResources().getDimension(R.dimen.quote_text_size));
        renderer.setShowLabels(true);

        // Turn Y panning off. Can only pan X
        renderer.setPanEnabled(true, false);
        // Without the trailing point the pan limit ends at y.length.
        renderer.setPanLimits(new double[]{0, series.getItemCount(), 0, 0});

        // Grid spacing
        renderer.setBarSpacing(.5);

        // With no trailing point a padded 45-point series opens at X 0..45.
        renderer.setXAxisMax(renderer.getXAxisMax() + 1);

        // Show the most recent values
        renderer.setRange(new double[]{series.getItemCount() - DEFAULT_NUMBER_OF_DISPLAYED_VALUES,
                series.getItemCount(), minimumYValue, maximumYValue});

        // Add single renderer to multiple renderer
        renderer.addSeriesRenderer(seriesRenderer);

        // Create the chart
        return ChartFactory.getLineChartView(context, dataset, renderer);
    }

    /**
     * Takes in an array of int data and adjusts the value to the appropriate range for graphing.
     *
     * @param oldArray old int array passed in that needs to be converted into double.
     * @param type     if it needs to be output as continuous data or boolean (positive/negative)
     * @return a double array massaged to the proper settings.
     */
    private double[] massageData(int[] oldArray, ValuesType type) {
        // Widens each int to double so both overloads share the trimming and padding below.
        double[] doubleArray = new double[oldArray.length];

        for (int i = 0; i < oldArray.length; i++) {
            doubleArray[i] = oldArray[i];

        }

        return massageData(doubleArray, type);
    }

    /**
     * Takes in an array of double data and adjusts the value to the appropriate range for graphing.
     *
     * @param oldArray old double array passed in that needs massaging.
     * @param type     if it needs to be output as continuous data or boolean (positive/negative)
     * @return a double array massaged to the proper settings.
     */
    private double[] massageData(double[] oldArray, ValuesType type) {
        double[] newArray = new double[oldArray.length];

        // Whether a day counts as entered is read from ReturnStreak's values at the same index,
        // not from oldArray, so streak and percentage series are trimmed to the same first entered
        // day as the values series.
        double[] values = returnStreak.getValues();
        int firstIndex = -1;
        int lastIndex = oldArray.length - 1;

        // Convert values to appropriate value for graph
        for (int i = 0; i < oldArray.length; i++) {
            // Blank days pass through unchanged; firstIndex records the first entered day.
            if (values[i] == Habit.getBlankValue()) {
                newArray[i] = oldArray[i];
            } else {
                if (firstIndex == -1)
                    firstIndex = i;

                // boolean habits have an extra concept of "wrong" days so values have to be massaged.
                if (type == ValuesType.BOOLEAN) {
                    // For BOOLEAN only, a 0 on an entered day becomes -1 so it draws as a negative
                    // bar; nonzero entries are kept.
                    newArray[i] = (oldArray[i] == 0) ? -1 : oldArray[i];
                } else {
                    newArray[i] = oldArray[i];
                }
            }
        }

        // Strip the days before the first entered value.
        // Keep a single value if nothing was entered.
        if (firstIndex == -1) {
            // With no entered day the region is just index 0, which the padding below follows with
            // 44 blanks in front.
            firstIndex = 0;
            lastIndex = 0;
        }

        // Keeps indices firstIndex through the last day, e.g. 100 days with the first entry at
        // index 80 leaves 20 values.
        double[] newRegion = new double[lastIndex - firstIndex + 1];
        for (int i = 0; i < newRegion.length; i++)
            newRegion[i] = newArray[firstIndex + i];

        // Only add blanks if too few. More days require the scrolling.
        double[] fixedArrayLength = new double[DEFAULT_NUMBER_OF_DISPLAYED_VALUES];
        // Continuing the example, 45 - 20 = 25 blanks go in front and the 20 values fill indices
        // 25..44, so the newest day stays last.
        int differenceInArrayLengths = fixedArrayLength.length - newRegion.length;

        if (differenceInArrayLengths > 0) {
            for (int i = 0; i < fixedArrayLength.length; i++) {
                if (i < differenceInArrayLengths) {
                    fixedArrayLength[i] = Habit.getBlankValue();
                } else {
                    fixedArrayLength[i] = newRegion[i - differenceInArrayLengths];
                }
            }
        } else {
            // A region of 45 or more days is returned at its trimmed length; the chart's window
            // and panning cover the extra days.
            fixedArrayLength = newRegion;
        }

        return fixedArrayLength;
    }

    /**
     * Takes effect on the next completeRefresh; it does not redraw by itself.
     */
    public void setHabit(Habit habit) {
        this.habit = habit;
    }

    public ReturnStreak getReturnStreak() {
        return returnStreak;
    }

    /**
     * Must be called before the first refresh for anything to be drawn; a replacement shows only
     * after completeRefresh runs again.
     */
    public void setReturnStreak(ReturnStreak returnStreak) {
        this.returnStreak = returnStreak;
    }

}
