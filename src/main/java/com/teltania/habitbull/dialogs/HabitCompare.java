/*
 * Shows a dialog that compares the user's habits in a table and two bar charts. build inflates a
 * dark or light layout according to the stored theme flag, and it keeps both that layout and the
 * context. onActivityCreated relies on both being set by then. It loads all habits, applies the
 * restriction limit, keeps at most HABITS_TO_DISPLAY of them and fetches one ReturnStreak per
 * habit into index-aligned arrays. setTable, setFirstGraph and setSecondGraph then read those
 * arrays to fill the layout's containers.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.HabitCompareTableAdapter;
import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.RestrictionUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class HabitCompare extends SimpleDialogFragment {
    /**
     * Upper bound on habits shown; any habit past this position in the restricted list is left out
     * of the table and both charts.
     */
    private final int HABITS_TO_DISPLAY = 100;

    /**
     * Tag under which show registers the dialog with the fragment manager.
     */
    private static String TAG = "HabitCompare";
    private View layout;
    private Context context;

    /**
     * habits[i] and returnStreak[i] always describe the same habit; the table adapter and
     * createBarGraph both depend on this pairing.
     */
    Habit[] habits;
    private ReturnStreak[] returnStreak;

    /**
     * Filled in onActivityCreated in the same order as habits.
     */
    ArrayList<String> habitNames = new ArrayList<>();

    /**
     * Chooses which ReturnStreak value createBarGraph plots: the current streak or the percent
     * successful.
     */
    private enum SeriesType {
        STREAK, PERCENT_SUCCESS
    }

    @Override
    @SuppressLint("InflateParams")
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // Stored here because onActivityCreated and the graph and table helpers use this field
        // rather than calling getActivity again.
        context = getActivity();

        boolean isDarkMode = PersistentData.getInstance(context).isDarkMode();
        if (isDarkMode) {
            layout = LayoutInflater.from(context).inflate(R.layout.item_habit_compare_dark, null);
        } else {
            layout = LayoutInflater.from(context).inflate(R.layout.item_habit_compare, null);
        }
                builder.setTitle(context.getString(R.string.item_habit_compare_title_text));
                builder.setView(layout);

        return builder;
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);

        ArrayList<Habit> habitsList =
                DBAccess.getInstance(context).getAllHabits();

        // limit number of habits
        RestrictionUtils.limitNrOfHabits(getActivity(), habitsList, false);

        // Passing a zero-length array lets toArray allocate one of the exact list size.
        Habit[] tempHabitsArray = habitsList.toArray(new Habit[0]);

        // if there are more habits than the maximum to display, resize the habits array
        int habitsToDisplay = tempHabitsArray.length;

        // Caps the count: 150 habits give 100, exactly 100 give 100, and 40 give 40.
        if (HABITS_TO_DISPLAY <= tempHabitsArray.length) {
            habitsToDisplay = HABITS_TO_DISPLAY;
        }

        habits = new Habit[habitsToDisplay];
        returnStreak = new ReturnStreak[habitsToDisplay];

        for (int i = 0; i < habitsToDisplay; i++) {
            habits[i] = tempHabitsArray[i];
            // One database query per displayed habit, giving the streak and completion data up to
            // today.
            returnStreak[i] = DBAccess.getInstance(context)
                    .getStreakAndPossibleStreakCompletionUntilToday(habits[i]);
            habitNames.add(habits[i].getName());
        }

        // All three helpers read habits and returnStreak, so they must run after the loop has
        // filled both arrays.
        setTable();
        setFirstGraph();
        setSecondGraph();
    }

    /**
     * Creates a fresh dialog and shows it through the activity's support fragment manager.
     */
    public static void show(final FragmentActivity context) {
        HabitCompare fragment = new HabitCompare();
        fragment.show(context.getSupportFragmentManager(), TAG);
    }

    /**
     * Add the table
     */

    @SuppressLint("InflateParams")
    private void setTable() {
        // header row with the four column titles
        View tableHeader = LayoutInflater.from(context).inflate(R.layout.item_habit_compare_table_row, null);

        // The header uses the same row layout as the table, and its four cells get fixed titles
        // and grey styling.
        TextView headerFirstCell = tableHeader.findViewById(R.id.item_habit_compare_table_row_first_cell);
        TextView headerSecondCell = tableHeader.findViewById(R.id.item_habit_compare_table_row_second_cell);
        TextView headerThirdCell = tableHeader.findViewById(R.id.item_habit_compare_table_row_third_cell);
        TextView headerFourthCell = tableHeader.findViewById(R.id.item_habit_compare_table_row_fourth_cell);

        headerFirstCell.setText(R.string.item_habit_compare_table_header_first_cell);
        headerSecondCell.setText(R.string.item_habit_compare_table_header_second_cell);
        headerThirdCell.setText(R.string.item_habit_compare_table_header_third_cell);
        headerFourthCell.setText(R.string.item_habit_compare_table_header_fourth_cell);

        headerFirstCell.setTextColor(getResources().getColor(R.color.chart_grey));
        headerSecondCell.setTextColor(getResources().getColor(R.color.chart_grey));
        headerThirdCell.setTextColor(getResources().getColor(R.color.chart_grey));
        headerFourthCell.setTextColor(getResources().getColor(R.color.chart_grey));

        headerFirstCell.setBackgroundColor(getResources().getColor(R.color.chart_very_light_grey));
        headerSecondCell.setBackgroundColor(getResources().getColor(R.color.chart_very_light_grey));
        headerThirdCell.setBackgroundColor(getResources().getColor(R.color.chart_very_light_grey));
        headerFourthCell.setBackgroundColor(getResources().getColor(R.color.chart_very_light_grey));

        // get the table layout and add a row for each habit
        LinearLayout tableLayout = layout.findViewById(R.id.item_habit_compare_table_layout);
        // Inserting at index 0 places the header above any rows already in the table layout and
        // above the rows added below.
        tableLayout.addView(tableHeader, 0);
        // add table data to the body
        HabitCompareTableAdapter tableAdapter = new HabitCompareTableAdapter(context, habits, returnStreak);
        // Each row is requested with no view to reuse and no parent, then appended directly, so
        // the table shows every habit with no scrolling list behind it.
        for (int i = 0; i < tableAdapter.getCount(); i++) {
            View view = tableAdapter.getView(i, null, null);
            tableLayout.addView(view);
        }
    }

    /**
     * Add the first graph with current streak
     */

    private void setFirstGraph() {
        LinearLayout layout = this.layout
                .findViewById(R.id.item_habit_compare_first_graph);
        // Each graph goes into its own container in the inflated layout and fills it fully.
        GraphicalView mChartView = createBarGraph(SeriesType.STREAK);
        mChartView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(mChartView);
    }

    /**
     * Add the second graph with percent successful
     */

    private void setSecondGraph() {
        LinearLayout layout = this.layout
                .findViewById(R.id.item_habit_compare_second_graph);
        // Same steps as the first graph, but it plots percent successful instead of the current
        // streak.
        GraphicalView mChartView = createBarGraph(SeriesType.PERCENT_SUCCESS);
        mChartView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(mChartView);
    }

    /**
     * Creates a bar graph based on the SeriesType data.
     *
     * @return the chart view
     */
    private GraphicalView createBarGraph(SeriesType seriesType) {

        // collect the values and track the lowest and highest one
        double value;
        // Both bounds start at zero, so the Y range always includes zero: values 3 and 7 give 0 to
        // 7, and values -2 and 4 give -2 to 4.
        double lowestEntryY = 0;
        double highestEntryY = 0;

        double[] y = new double[returnStreak.length];

        for (int i = 0; i < y.length; i++) {
            if (seriesType == SeriesType.STREAK) {
                value = returnStreak[i].getCurrentStreak();
            } else {
                value = returnStreak[i].getPercentSuccessful();
            }
            if (lowestEntryY > value) {
                lowestEntryY = value;
            }
            if (highestEntryY < value) {
                highestEntryY = value;
            }
            y[i] = value;
        }

        // Each habit gets its own single-point series at x = i, which lets each bar take its own
        // renderer and color.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        for (int i = 0; i < y.length; i++) {
            XYSeries series = new XYSeries(habits[i].getName());
            series.add(i, y[i]);
            dataset.addSeries(series);
        }

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        renderer.setAntialiasing(true);

        boolean isDarkMode = PersistentData.getInstance(context).isDarkMode();

        if (isDarkMode) {
            renderer.setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
            renderer.setMarginsColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
        } else {
            renderer.setBackgroundColor(getResources().getColor(R.color.very_light_grey));
            renderer.setMarginsColor(getResources().getColor(R.color.very_light_grey));
        }

        // Zero margins let the bars use the whole view.
        renderer.setMargins(new int[]{0, 0, 0, 0});

        // hide legend, zoom, pan, grid and axis labels
        renderer.setShowLegend(false);
        renderer.setZoomButtonsVisible(false);
        renderer.setZoomEnabled(false, false);
        renderer.setShowAxes(true);
        // Zero X and Y label counts suppress tick labels while the axes themselves stay drawn.
        renderer.setXLabels(0);
        renderer.setYLabels(0);
        renderer.setShowGridX(false);
        renderer.setShowGridY(false);
        renderer.setXLabelsColor(getResources().getColor(R.color.chart_light_grey));
        renderer.setLabelsTextSize(getResources().getDimension(R.dimen.quote_text_size));
        renderer.setShowLabels(true);
        renderer.setPanEnabled(false, false);

        // The width shrinks with the number of habits. A screen height of 1500 and 5 habits gives
        // 1500 / 15 / 5 = 20, which is then converted by dpToPx. Math.max keeps the divisor at
        // least 1 when there are no habits.
        renderer.setBarWidth(ScreenUtils.dpToPx(ScreenUtils.getScreenHeight(context) / 15 / Math.max(1, dataset.getSeriesCount())));
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.VERTICAL);
        renderer.setYAxisColor(getResources().getColor(R.color.very_light_grey));


        // scale the range so that every bar fits
        renderer.setRange(new double[]{-1, dataset.getSeriesCount(), lowestEntryY, highestEntryY});

        // The range set above runs x from -1 to the series count, so 3 habits plotted at 0, 1 and
        // 2 keep a unit of space on each side. Renderers are added in series order, so renderer i
        // colors habit i's bar.
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
            seriesRenderer.setLineWidth(5);
            seriesRenderer.setColor(habits[i].getColor());

            seriesRenderer.setDisplayChartValues(false);
            renderer.addSeriesRenderer(seriesRenderer);
        }

        // STACKED draws each x position's bars on top of one another; with one series per x
        // position, each bar stands alone.
        return ChartFactory.getBarChartView(context, dataset, renderer, BarChart.Type.STACKED);
    }
}
