/*
 * Builds a habit comparison screen from a table, two bar charts and a line chart. The bar charts
 * show current streak and percent success per habit, and the line chart shows
 * HabitUtils.getHabitIndices values over 45 points. completeRefresh loads habits and their streak
 * data on a worker thread into the parallel habits and returnStreak arrays. A main-looper handler
 * then rebuilds the table and all three charts from those arrays. refreshInProgress is set by the
 * worker and cleared by the handler, or by the worker when there is nothing to load; it stops a
 * new refresh from starting while one is running. onActivityCreated runs the first refresh and
 * then reports to the host HabitActivity.
 */
package com.teltania.habitbull.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltania.habitbull.HabitCompareTableAdapter;
import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.HabitUtils;
import com.teltania.habitbull.utils.RestrictionUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CompareFragment extends Fragment{

    /**
     * Parallel to returnStreak, whose entry i belongs to habits[i]. The worker thread fills both
     * arrays, and the handler reads them only after its message arrives.
     */
    Habit[] habits;
    private ReturnStreak[] returnStreak;
    private Context context;
    /**
     * One-element array so the anonymous thread and handler can change the flag.
     */
    final boolean[] refreshInProgress = new boolean[]{false};
    private HabitActivity habitActivity;

    /**
     * Upper bound on habits shown in the table and charts; habits past this count in getAllHabits
     * order are left out.
     */
    private final int HABITS_TO_DISPLAY = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dark and light layouts must both contain the ids that setTable and the graph methods
        // look up.
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            return inflater.inflate(R.layout.item_habit_compare_dark, container, false);
        }
        return inflater.inflate(R.layout.item_habit_compare, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        // The host must be a HabitActivity, or this cast throws.
        habitActivity = (HabitActivity) getActivity();

        // The host is told the fragment is loaded right away, but drawing happens later, when the
        // worker's message arrives.
        completeRefresh();
        habitActivity.onCompareFragmentLoaded();
    }

    public void completeRefresh() {
        final CompareFragment f = this;

        final Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Skips drawing if the fragment was detached while loading, since getView and
                // getResources need it attached. The flag is cleared either way.
                if (f.isAdded()) {
                    setTable();
                    setFirstGraph();
                    setSecondGraph();
                    setThirdGraph();
                }
                refreshInProgress[0] = false;
            }
        };
        Thread t = new Thread() {
            @Override
            public void run(){
                refreshInProgress[0] = true;
                // Loads only once the host's first calendar fragment exists; otherwise the flag is
                // cleared and nothing is drawn.
                if (habitActivity.getCalendarFragments()[0] != null) {
                    ArrayList<Habit> allHabits = DBAccess.getInstance(context).getAllHabits();
                    // Its return value is not used, so it affects this refresh only through the
                    // list it is given.
                    RestrictionUtils.limitNrOfHabits(context, allHabits, false);
                    Habit[] tmpHabits = allHabits.toArray(new Habit[0]);
                    // Caps the count at HABITS_TO_DISPLAY, taken from the start of the list. For
                    // example, 130 habits give 100 table rows and 100 bars.
                    int habitsToAdd = tmpHabits.length;
                    if (HABITS_TO_DISPLAY < habitsToAdd) {
                        habitsToAdd = HABITS_TO_DISPLAY;
                    }

                    // New arrays are made on each refresh, so both always hold exactly habitsToAdd
                    // entries.
                    habits = new Habit[habitsToAdd];
                    returnStreak = new ReturnStreak[habitsToAdd];

                    for (int i=0; i < habitsToAdd; i++) {
                        habits[i] = tmpHabits[i];
                        // Each habit costs one database query for its streak and completion data,
                        // which is why this loop runs off the main thread.
                        returnStreak[i] = DBAccess.getInstance(context).getStreakAndPossibleStreakCompletionUntilToday(habits[i]);
                    }

                    // The message content is never read; its arrival alone triggers the redraw.
                    h.sendEmptyMessage(1);
                } else {
                    refreshInProgress[0] = false;
                }
            }
        };

        // If a refresh is already running, this call does nothing and the new thread is never
        // started.
        if (!refreshInProgress[0]) {
            t.start();
        }
    }

    @SuppressLint("InflateParams")
    private void setTable() {
        View tableHeader = LayoutInflater.from(context).inflate(R.layout.item_habit_compare_table_row, null);
        TextView firstCell = (TextView) tableHeader.findViewById(R.id.item_habit_compare_table_row_first_cell);
        TextView secondCell = (TextView) tableHeader.findViewById(R.id.item_habit_compare_table_row_second_cell);
        TextView thirdCell = (TextView) tableHeader.findViewById(R.id.item_habit_compare_table_row_third_cell);
        TextView fourthCell = (TextView) tableHeader.findViewById(R.id.item_habit_compare_table_row_fourth_cell);
        firstCell.setText(R.string.item_habit_compare_table_header_first_cell);
        secondCell.setText(R.string.item_habit_compare_table_header_second_cell);
        thirdCell.setText(R.string.item_habit_compare_table_header_third_cell);
        fourthCell.setText(R.string.item_habit_compare_table_header_fourth_cell);

        if (PersistentData.getInstance(context).isDarkMode()) {
            firstCell.setTextColor(getResources().getColor(R.color.white));
            secondCell.setTextColor(getResources().getColor(R.color.white));
            thirdCell.setTextColor(getResources().getColor(R.color.white));
            fourthCell.setTextColor(getResources().getColor(R.color.white));

            firstCell.setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            secondCell.setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            thirdCell.setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            fourthCell.setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
        }
        else {
            firstCell.setTextColor(getResources().getColor(R.color.chart_grey));
            secondCell.setTextColor(getResources().getColor(R.color.chart_grey));
            thirdCell.setTextColor(getResources().getColor(R.color.chart_grey));
            fourthCell.setTextColor(getResources().getColor(R.color.chart_grey));

            firstCell.setBackgroundColor(getResources().getColor(R.color.chart_very_light_grey));
            secondCell.setBackgroundColor(getResources().getColor(R.color.chart_very_light_grey));
            thirdCell.setBackgroundColor(getResources().getColor(R.color.chart_very_light_grey));
            fourthCell.setBackgroundColor(getResources().getColor(R.color.chart_very_light_grey));
        }

        LinearLayout tableLayout = (LinearLayout) getView().findViewById(R.id.item_habit_compare_table_layout);
        tableLayout.removeAllViews();
        tableLayout.addView(tableHeader, 0);
        // Rows are built directly through getView with a null convertView and parent, so every
        // refresh inflates fresh views.
        HabitCompareTableAdapter adapter = new HabitCompareTableAdapter(context, habits, returnStreak);

        int adapterSize = adapter.getCount();
        for (int i = 0; i < adapterSize; i++) {
            tableLayout.addView(adapter.getView(i, null, null));
        }
    }

    /**
     * The container is emptied first, so each refresh replaces the old chart instead of adding
     * another.
     */
    private void setFirstGraph() {
        LinearLayout firstGraphLayout = (LinearLayout) getView().findViewById(R.id.item_habit_compare_first_graph);
        firstGraphLayout.removeAllViews();
        GraphicalView graphView = createBarGraph(SeriesType.STREAK);
        graphView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        firstGraphLayout.addView(graphView);
    }

    private void setSecondGraph() {
        LinearLayout secondGraphLayout = (LinearLayout) getView().findViewById(R.id.item_habit_compare_second_graph);
        secondGraphLayout.removeAllViews();
        GraphicalView graphView = createBarGraph(SeriesType.PERCENT_SUCCESS);
        graphView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        secondGraphLayout.addView(graphView);
    }

    /**
     * The third container holds the line chart rather than a bar chart.
     */
    private void setThirdGraph() {
        LinearLayout thirdGraphLayout = (LinearLayout) getView().findViewById(R.id.item_habit_compare_third_graph);
        thirdGraphLayout.removeAllViews();
        GraphicalView graphView = createLineGraph();
        graphView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        thirdGraphLayout.addView(graphView);
    }

    /**
     * Selects the value that createBarGraph plots; any value other than STREAK plots percent
     * success.
     */
    private enum SeriesType {
        STREAK, PERCENT_SUCCESS, HB_SCORE
    }

    /**
     * Builds a vertical bar chart with one single-point series per habit. This lets each bar take
     * its habit's colour from its own renderer; bar j sits at x = j.
     */
    private GraphicalView createBarGraph(SeriesType seriesType) {
        int[] x = new int[returnStreak.length];
        double[] values = new double[returnStreak.length];

        // minY and maxY start at 0, so the y range always includes zero. For example, streaks 4, 9
        // and 0 give a y range of 0..9, and percentages 40 and 75 give 0..75.
        double minY = 0;
        double maxY = 0;
        double value;
        for (int j = 0; j < values.length; j++) {
            x[j] = j;
            if (seriesType == SeriesType.STREAK) {
                value = returnStreak[j].getCurrentStreak();
            }
            else{
                value = returnStreak[j].getPercentSuccessful();
            }
            if (minY > value) {
                minY = value;
            }
            if (maxY < value) {
                maxY = value;
            }
            values[j] = value;
        }
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        for (int i = 0; i < values.length; i++) {
            // Series i is named after habits[i]. The legend is hidden, so the name never appears
            // on screen.
            XYSeries series = new XYSeries(habits[i].getName());
            series.add(x[i], values[i]);
            dataset.addSeries(series);
        }

        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setAntialiasing(true);

        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            mRenderer.setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg));
            mRenderer.setMarginsColor(getResources().getColor(R.color.dark_theme_grey_bg));
        }
        else {
            mRenderer.setBackgroundColor(getResources().getColor(R.color.very_light_grey));
            mRenderer.setMarginsColor(getResources().getColor(R.color.very_light_grey));
        }
        mRenderer.setMargins(new int[]{0, 0, 0, 0});
        mRenderer.setShowLegend(false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setShowAxes(true);
        mRenderer.setXLabels(0);
        mRenderer.setYLabels(0);
        mRenderer.setShowGridX(false);
        mRenderer.setShowGridY(false);
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            mRenderer.setXLabelsColor(getResources().getColor(R.color.chart_very_light_grey));
        }
        else {
            mRenderer.setXLabelsColor(getResources().getColor(R.color.chart_light_grey));
        }
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.quote_text_size));
        mRenderer.setShowLabels(true);
        mRenderer.setPanEnabled(false, false);

        // Bar width shrinks as habits are added: screen height / 15 / number of habits, converted
        // from dp to px. For example, a height of 1500 with 5 habits gives 1500 / 15 / 5 = 20
        // before conversion.
        mRenderer.setBarWidth(ScreenUtils.dpToPx(ScreenUtils.getScreenHeight(context) / 15 / dataset.getSeriesCount()));

        mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.VERTICAL);

        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            mRenderer.setYAxisColor(getResources().getColor(R.color.dark_theme_grey_bg));
        }
        else {
            mRenderer.setYAxisColor(getResources().getColor(R.color.very_light_grey));
        }

        // The x range runs from -1 to the habit count, leaving one unit free on each side. For
        // example, 3 habits give -1..3 around bars at 0, 1 and 2.
        mRenderer.setRange(new double[]{-1, dataset.getSeriesCount(), minY, maxY});

        // Renderers are added in series order, so renderer i colours the bar of habits[i].
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setLineWidth(5);
            r.setColor(habits[i].getColor());
            r.setDisplayChartValues(false);
            mRenderer.addSeriesRenderer(r);
        }

        return ChartFactory.getBarChartView(context, dataset, mRenderer, BarChart.Type.STACKED);
    }

    /**
     * Always draws 45 points. With fewer indices, the line is left-padded with zeros so the real
     * values end at x 44; with 45 or more, only the first 45 are drawn.
     */
    private GraphicalView createLineGraph() {
        double[] habitIndices = HabitUtils.getHabitIndices(context);

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        int j = 0;
        XYSeries series = new XYSeries(context.getString(R.string.habitbullscore));
        for (int i = 0; i < 45; i++) {
            // For example, 30 indices give zeros at x 0..14 and indices 0..29 at x 15..44.
            if (i < 45 - habitIndices.length) {
                series.add(i, 0);
            } else {
                series.add(i, habitIndices[j]);
                j++;
            }
        }
        dataset.addSeries(series);

        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setAntialiasing(true);

        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            mRenderer.setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg));
            mRenderer.setMarginsColor(getResources().getColor(R.color.dark_theme_grey_bg));
        }
        else {
            mRenderer.setBackgroundColor(getResources().getColor(R.color.very_light_grey));
            mRenderer.setMarginsColor(getResources().getColor(R.color.very_light_grey));
        }
        mRenderer.setMargins(new int[]{0, 0, 0, 0});
        mRenderer.setShowLegend(false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setShowAxes(true);
        mRenderer.setXLabels(0);
        mRenderer.setYLabels(0);
        mRenderer.setShowGridX(false);
        mRenderer.setShowGridY(false);
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            mRenderer.setXLabelsColor(getResources().getColor(R.color.chart_very_light_grey));
        }
        else {
            mRenderer.setXLabelsColor(getResources().getColor(R.color.chart_light_grey));
        }
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.quote_text_size));
        mRenderer.setShowLabels(true);
        mRenderer.setPanEnabled(false, false);

        mRenderer.setBarWidth(ScreenUtils.dpToPx(ScreenUtils.getScreenHeight(context) / 15));

        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            mRenderer.setYAxisColor(getResources().getColor(R.color.dark_theme_grey_bg));
        }
        else {
            mRenderer.setYAxisColor(getResources().getColor(R.color.very_light_grey));
        }

        // Fixed ranges: x 0..45 covers the 45 points, and y spans 0..102 whatever the data.
        mRenderer.setRange(new double[]{0, 45, 0, 102});

        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setLineWidth(7);
        r.setDisplayChartValues(false);
        // The line colour follows the theme, green in dark mode and purple otherwise.
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            r.setColor(getResources().getColor(R.color.hb_green));
        }
        else {
            r.setColor(getResources().getColor(R.color.hb_purple));
        }
        mRenderer.addSeriesRenderer(r);

        return ChartFactory.getLineChartView(context, dataset, mRenderer);
    }
}
