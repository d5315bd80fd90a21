/*
 * Tests daily tracking on CalendarActivity under Robolectric, with habits and values written
 * straight through DBAccess by boolHabit, numberHabit, addHabit and values. open() starts the
 * screen in its single-habit month mode, and tap() touches cells of CalendarView at centres read
 * from its private cellGrid. Results are read back from DBAccess, toasts and dialog fragments
 * found by tag. Dates are "yyyy-MM-dd" strings built from java.util.Calendar by date(), so
 * expectations follow the real current day. The streak and operator tests skip the screen and call
 * getStreakAndPossibleStreakCompletion directly. One test fixes the Joda clock and restores it in
 * finally.
 */
package com.teltania.habitbull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.CongratsSimpleAlertDialog;
import com.teltania.habitbull.dialogs.HabitCompare;
import com.teltania.habitbull.dialogs.NumberPickerDialogFragment;
import com.teltania.habitbull.dialogs.ShareImageSimpleAlertDialog;
import com.teltania.habitbull.fragments.CompareFragment;
import com.teltania.habitbull.fragments.HabitInfoFragment;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.ExternalMemoryUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Daily tracking on the calendar (J13-J21): taps on the CalendarView's cells, the number and note dialogs,
 * filling a period, the target-reached dialog and its shared picture, browsing, statistics and comparison.
 */
public class TrackingTest extends AppTestCase {

    /**
     * Parsed once; every habit the helpers create gets this colour.
     */
    private static final int COLOUR = Color.parseColor("#FF4D94AB");
    /**
     * Button ids come from the dialog library's own R, not the app's.
     */
    private static final int SDL_POSITIVE = eu.inmite.android.lib.dialogs.R.id.sdl__positive_button;
    private static final int SDL_NEUTRAL = eu.inmite.android.lib.dialogs.R.id.sdl__neutral_button;

    @Test
    public void tapCyclesYesNoHabitThroughDoneNotDoneBlank() throws Exception {
        Habit habit = boolHabit("Run", new GoalEveryDay(0));
        CalendarActivity activity = open();
        String today = today();

        // Three taps cycle: no record, then 1 (done), then 0 (not done), then no record again. A
        // day without a record reads back as the blank value; delta 0 asks for an exact double.
        tap(activity, todayOfMonth(), false);
        assertEquals(1, db().getValueInDay(habit, today), 0);
        assertEquals(context.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
        tap(activity, todayOfMonth(), false);
        assertEquals(0, db().getValueInDay(habit, today), 0);
        assertEquals(context.getString(R.string.unsuccessful), ShadowToast.getTextOfLatestToast());
        tap(activity, todayOfMonth(), false);
        assertFalse(db().checkIfHabitDataExistsInDay(habit, today));
        assertEquals(Habit.getBlankValue(), db().getValueInDay(habit, today), 0);
    }

    @Test
    public void numberHabitTapOpensPickerThatSetsAndDeletesTheValue() throws Exception {
        Habit habit = numberHabit("Read", Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO, 10, new GoalEveryDay(0));
        CalendarActivity activity = open();
        String today = today();

        // On a number habit a tap opens the picker instead of storing a value. 12 meets >= 10, and
        // the today-to-today range has one entry, hence index 0.
        tap(activity, todayOfMonth(), false);
        DialogFragment picker = dialog(activity, NumberPickerDialogFragment.TAG);
        ((TextView) picker.getView().findViewById(R.id.numpicker_input)).setText("12");
        click(picker, SDL_POSITIVE);
        assertEquals(12, db().getValueInDay(habit, today), 0);
        assertTrue(db().getStreakAndPossibleStreakCompletion(habit, today, today).getDaySuccessful()[0]);

        tap(activity, todayOfMonth(), false);
        picker = dialog(activity, NumberPickerDialogFragment.TAG);
        // The picker reopens on the stored value. Its neutral button asks for confirmation in a
        // plain SimpleDialogFragment, found with a null tag.
        assertEquals("12", ((TextView) picker.getView().findViewById(R.id.numpicker_input)).getText().toString());
        click(picker, SDL_NEUTRAL);
        click(dialog(activity, null), SDL_POSITIVE); // "really delete?"
        assertFalse(db().checkIfHabitDataExistsInDay(habit, today));
    }

    @Test
    public void longPressStoresTheDaysNoteAndAddNoteModeReopensAndDeletesIt() throws Exception {
        Habit habit = boolHabit("Run", new GoalEveryDay(0));
        CalendarActivity activity = open();
        String today = today();

        // A long press opens the same dialog tag, but for the note. The note is stored without any
        // value for the day, so checkIfHabitDataExistsInDay stays false.
        tap(activity, todayOfMonth(), true);
        DialogFragment note = dialog(activity, NumberPickerDialogFragment.TAG);
        ((TextView) note.getView().findViewById(R.id.edit_text_habit)).setText("Felt great");
        click(note, SDL_POSITIVE);
        assertEquals("Felt great", db().getComment(today, habit)[0]);
        assertFalse(db().checkIfHabitDataExistsInDay(habit, today));
        assertTrue(texts(activity.findViewById(R.id.notes_list)).contains("Felt great"));

        // In add-note mode a plain tap opens the note dialog instead of ticking.
        shadowOf(activity).clickMenuItem(R.id.menu_add_note);
        tap(activity, todayOfMonth(), false);
        note = dialog(activity, NumberPickerDialogFragment.TAG);
        assertEquals("Felt great", text(note.getView(), R.id.edit_text_habit));
        click(note, SDL_NEUTRAL);
        click(dialog(activity, null), SDL_POSITIVE); // "really delete?"
        assertEquals("", db().getComment(today, habit)[0]);
        // Once its only note is deleted the notes box is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.notes_box).getVisibility());
    }

    @Test
    public void fillPeriodModeWritesEveryDayBetweenTheTwoTappedDays() throws Exception {
        Habit habit = boolHabit("Run", new GoalEveryDay(0));
        CalendarActivity activity = open();

        // Days after today are greyed out and not ticked (see the neighbouring-month test), so the
        // period is chosen in last month.
        activity.findViewById(R.id.prev).performClick(); // a month wholly in the past

        shadowOf(activity).clickMenuItem(R.id.menu_fill_period);
        // Tapping day 3 and then day 1 still fills 1 through 3, both ends included; day 4 stays
        // without a record.
        tap(activity, 3, false);
        tap(activity, 1, false); // the end may come before the start
        DialogFragment period = dialog(activity, NumberPickerDialogFragment.TAG);
        // The increment switches the shown value from No to Yes, which is why the days read back
        // as 1.
        period.getView().findViewById(R.id.increment).performClick(); // No -> Yes
        click(period, SDL_POSITIVE);

        for (int day = 1; day <= 3; day++)
            assertEquals("day " + day, 1, db().getValueInDay(habit, monthDay(-1, day)), 0);
        assertFalse(db().checkIfHabitDataExistsInDay(habit, monthDay(-1, 4)));
    }

    @Test
    public void reachingTheTargetShowsCongratsWhoseShareLinkSharesThePicture() throws Exception {
        // The goal's number here is 1, so today's single tap reaches it and the congrats dialog
        // shows a streak of "1".
        boolHabit("Run", new GoalEveryDay(1));
        CalendarActivity activity = open();

        tap(activity, todayOfMonth(), false);
        DialogFragment congrats = dialog(activity, CongratsSimpleAlertDialog.TAG);
        assertEquals("1", ((TextView) congrats.getView().findViewById(R.id.congrats_streak_nr)).getText().toString());
        congrats.getView().findViewById(R.id.share_linlayout).performClick();
        idle();
        click(dialog(activity, ShareImageSimpleAlertDialog.TAG), SDL_POSITIVE);

        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT. Its EXTRA_STREAM Uri gives the
        // path of the saved PNG, which must be named hbshared... and be non-empty.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(picture.getName().startsWith("hbshared") && picture.length() > 0);
    }

    @Test
    public void pictureThatCannotBeSavedIsNotShared() throws Exception {
        boolHabit("Run", new GoalEveryDay(1));
        CalendarActivity activity = open();
        File folder = new File(ExternalMemoryUtils.EXTERNAL_ROOT, ExternalMemoryUtils.FOLDER_NAME);
        FileUtils.deleteQuietly(folder);
        folder.getParentFile().mkdirs();
        // createNewFile returning true proves a plain file now sits at the folder's path. The
        // finally removes it so later tests can write there.
        assertTrue(folder.createNewFile()); // a file where the folder should be: nothing can be written there
        try {
            tap(activity, todayOfMonth(), false);
            dialog(activity, CongratsSimpleAlertDialog.TAG).getView().findViewById(R.id.share_linlayout).performClick();
            idle();
            click(dialog(activity, ShareImageSimpleAlertDialog.TAG), SDL_POSITIVE);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(context.getString(R.string.somethingwentwrongtrylater), ShadowToast.getTextOfLatestToast());
        } finally {
            folder.delete();
        }
    }

    @Test
    public void browseMonthsSwipeHabitsAndOpenAllHabitsFromTheDrawer() throws Exception {
        Habit run = boolHabit("Run", new GoalEveryDay(0));
        Habit read = boolHabit("Read", new GoalEveryDay(0));
        db().updateValueInDay(run, today(), 1);
        CalendarActivity activity = open();
        TextView monthYear = activity.findViewById(R.id.monthyear);
        // Only Run has a value, today's 1, so the score shown at the top is "1".
        assertEquals("1", text(activity, R.id.habit_score_top));
        waitUntil(() -> text(activity, R.id.habit_percent_top).equals("100%")); // shown with the HabitBull score

        // Previous, then next twice, ends one month ahead. A tap on the month title returns to the
        // current month.
        activity.findViewById(R.id.prev).performClick();
        assertEquals(monthYear(-1), monthYear.getText().toString());
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(monthYear(1), monthYear.getText().toString());
        monthYear.performClick();
        assertEquals(monthYear(0), monthYear.getText().toString());

        // Run was added first and Read second, so the swipe moves on to Read.
        swipeUp(activity.getCalendarFragment().getCalendarView());
        assertEquals("Read", activity.getCalendarFragment().getCurrentHabit().getName());

        openAllHabits(activity);
        // All habits shows the week with one row of cells per habit, so a tap also needs the
        // habit's row.
        assertTrue(activity.getCalendarFragment().getCalendarView().isWeeklyMode());
        waitUntil(() -> text(activity, R.id.habit_name).equals(context.getString(R.string.allhabits)));
        // there a tap ticks the habit of the row tapped
        int readRow = db().getAllHabitsFromCache(false).indexOf(read);
        tap(activity, readRow, todayOfMonth(), false, false);
        assertEquals(1, db().getValueInDay(read, today()), 0);
        assertEquals(1, db().getValueInDay(run, today()), 0);
        // that habit redrawn alone keeps the place of its row
        CalendarView view = activity.getCalendarFragment().getCalendarView();
        // The Rect is copied so the comparison is not made against the same object, should the
        // cell's rect be updated in place.
        Rect readToday = new Rect(cellOf(view, readRow, todayOfMonth(), false).boundedRect);
        activity.refreshHabit("Read", false);
        assertEquals(readToday, cellOf(view, readRow, todayOfMonth(), false).boundedRect);
    }

    @Test
    public void habitInfoShowsStreaksSuccessRateSumsAndCharts() throws Exception {
        Habit habit = boolHabit("Run", new GoalEveryDay(5));
        db().updateValueInDay(habit, daysAgo(3), 0);
        // Three days ago fails and the last three days succeed. So the current and best streaks
        // are 3, the rate is 3 of 4 recorded days, 75.0%, and the sum is 0+1+1+1 = 3. The target
        // "5" is the goal's number.
        db().updateValueBetween(habit, daysAgo(2), today(), 1);
        CalendarActivity activity = open();

        Fragment info = activity.getSupportFragmentManager().findFragmentByTag(HabitActivity.INFO_FRAGMENT_TAG);
        assertTrue(info instanceof HabitInfoFragment);
        View v = info.getView();
        assertEquals("3", text(v, R.id.item_habit_info_current_streak_number));
        assertEquals("3", text(v, R.id.item_habit_info_max_streak_number));
        assertEquals("5", text(v, R.id.item_habit_info_target_streak_number));
        // The expected string uses the same format and default locale as the screen, with grouping
        // and one decimal.
        assertEquals(String.format("%1$,.1f", 75.0) + "%", text(v, R.id.item_habit_info_percentage_number));
        assertEquals("3", text(v, R.id.item_habit_info_totals_sum_numbers_total));
        assertTrue(((ViewGroup) v.findViewById(R.id.item_habit_info_graph_layout_second_graph)).getChildAt(0) instanceof GraphicalView);
    }

    // panning the streak chart of a number habit shows earlier days, scaled to the streaks there (info box and info dialog)
    @Test
    public void panningTheStreakChartOfANumberHabitScalesItToTheStreaksShown() throws Exception {
        Habit read = numberHabit("Read", Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO, 10, new GoalEveryDay(0));
        Habit pages = numberHabit("Pages", Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO, 10, new GoalEveryDay(0));
        // Sixty days, from 59 days ago through today, at 100, which meets >= 10 on every day for
        // both habits.
        db().updateValueBetween(read, daysAgo(59), today(), 100);
        db().updateValueBetween(pages, daysAgo(59), today(), 100);
        // The inactive Pages habit is still listed in the drawer, and its row click opens the
        // HabitInfo dialog used below.
        db().inactivateHabit(pages);
        CalendarActivity activity = open();

        XYMultipleSeriesRenderer streaks = panToTheStart(activity.getSupportFragmentManager().findFragmentByTag(HabitActivity.INFO_FRAGMENT_TAG),
                R.id.item_habit_info_graph_layout_second_graph);
        assertEquals(0, streaks.getXAxisMin(), 0);
        assertEquals(46, streaks.getYAxisMax(), 0); // the longest streak among the days shown; every value is 100

        // The action bar's home item opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        ListView drawer = activity.findViewById(R.id.listview);
        int row = 2; // after the header and "Read"
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        streaks = panToTheStart(dialog(activity, "HabitInfo"), R.id.hd_item_habit_info_graph_layout_second_graph);
        assertEquals(46, streaks.getYAxisMax(), 0);
    }

    @Test
    public void compareTableOfAllHabitsIsCappedAtFiveUntilUnlocked() throws Exception {
        for (int i = 1; i <= 6; i++) boolHabit("Habit " + i, new GoalEveryDay(0));
        db().updateValueInDay(db().getHabit("Habit 1"), today(), 1);
        CalendarActivity activity = open();
        openAllHabits(activity);

        CompareFragment compare = (CompareFragment) activity.getSupportFragmentManager().findFragmentByTag(HabitActivity.INFO_FRAGMENT_TAG);
        ViewGroup table = compare.getView().findViewById(R.id.item_habit_compare_table_layout);
        waitUntil(() -> table.getChildCount() > 0);
        // One header row plus five habits: the sixth is left out until sharing unlocks it. Habit
        // 1, the only one with a value, is expected first with "1" in its second cell.
        assertEquals(1 + 5, table.getChildCount());
        assertEquals("Habit 1", text(table.getChildAt(1), R.id.item_habit_compare_table_row_first_cell));
        assertEquals("1", text(table.getChildAt(1), R.id.item_habit_compare_table_row_second_cell));
        assertTrue(((ViewGroup) compare.getView().findViewById(R.id.item_habit_compare_third_graph)).getChildAt(0) instanceof GraphicalView);

        SharedPrefsOnlineUtils.saveSharedPrefOfflineBool(context, SharedPrefsUtils.SHARED_PREF_FEATURES_UNLOCKED_BY_SHARING, true);
        // After the unlock pref is set, completeRefresh rebuilds the table, which must then grow
        // to header plus six.
        compare.completeRefresh();
        waitUntil(() -> table.getChildCount() == 1 + 6);
    }

    // the compare dialog (reached only as the host reaches it) opens on no habits at all
    @Test
    public void compareDialogOpensWithoutHabits() throws Exception {
        CalendarActivity activity = open();
        HabitCompare.show(activity);
        DialogFragment compare = dialog(activity, "HabitCompare");
        // With no habits stored, only the header row is built.
        assertEquals(1, ((ViewGroup) compare.getView().findViewById(R.id.item_habit_compare_table_layout)).getChildCount()); // the header
    }

    @Test
    public void cellsOfTheNeighbouringMonthsWriteTheirOwnDateAndDaysAfterTodayAreNotTicked() throws Exception {
        Habit habit = boolHabit("Run", new GoalEveryDay(0));
        CalendarActivity activity = open();

        // Habit row 0, day 1, in a cell flagged as another month. In the current month's view that
        // is the trailing first of next month, after today, so nothing is stored.
        tap(activity, 0, 1, true, false); // the first of next month, after today: greyed out
        assertFalse(db().checkIfHabitDataExistsInDay(habit, monthDay(1, 1)));

        activity.findViewById(R.id.prev).performClick();
        // In last month's view the trailing day 1 is the first of this month, on or before today,
        // so the tap stores there and not on last month's first.
        tap(activity, 0, 1, true, false); // shown after last month: the first of this month
        assertEquals(1, db().getValueInDay(habit, monthDay(0, 1)), 0);
        assertFalse(db().checkIfHabitDataExistsInDay(habit, monthDay(-1, 1)));
    }

    @Test
    public void streakAndSuccessRateFollowTheGoalKind() {
        double blank = Habit.getBlankValue();
        // every day: a miss or a day left blank ends the streak, and every day counts
        Habit daily = boolHabit("Daily", new GoalEveryDay(0));
        // Five days ending today: 1, 0, 1, 1, 1. The run after the miss gives a streak of 3, and 4
        // of 5 days gives 80%.
        values(daily, 1, 0, 1, 1, 1);
        assertStreak(daily, 3, 80);
        Habit dailyAlternate = boolHabit("Daily alternate", new GoalEveryDay(0));
        // Blank days count as misses under every day: the streak is only today's 1, and 3 of 5
        // gives 60%.
        values(dailyAlternate, 1, blank, 1, blank, 1);
        assertStreak(dailyAlternate, 1, 60);
        // every 2 days: the days between need nothing
        GoalEveryDay everyOther = new GoalEveryDay(0);
        // With a two-day interval the blank days between need nothing, so all five days form the
        // streak at 100%.
        everyOther.setRecurringIntervalDays(2);
        Habit alternate = boolHabit("Every other day", everyOther);
        values(alternate, 1, blank, 1, blank, 1);
        assertStreak(alternate, 5, 100);

        // certain weekdays: only today's weekday counts
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Only today's weekday is selected. Ticks a week ago and today, both on that weekday, make
        // a streak spanning those 8 days.
        Habit weekday = boolHabit("Weekday", new GoalCertainDaysOfWeek(dow == Calendar.MONDAY, dow == Calendar.TUESDAY,
                dow == Calendar.WEDNESDAY, dow == Calendar.THURSDAY, dow == Calendar.FRIDAY, dow == Calendar.SATURDAY, dow == Calendar.SUNDAY, 0));
        db().updateValueInDay(weekday, daysAgo(7), 1);
        db().updateValueInDay(weekday, today(), 1);
        assertStreak(weekday, 8, 100);

        // 2 per week (weeks from Monday): two days of last week keep all its 7 days, one does not
        Calendar monday = Calendar.getInstance();
        monday.add(Calendar.DATE, -7);
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DATE, -1);
        Habit twiceAWeek = boolHabit("Twice a week", new GoalXPerY(2, GoalXPerY.PerY.WEEK, 0));
        Habit onceInAWeek = boolHabit("Once in a week", new GoalXPerY(2, GoalXPerY.PerY.WEEK, 0));
        db().updateValueBetween(twiceAWeek, date(monday, 0), date(monday, 1), 1);
        // A 0 on Sunday records the last day of that week. Two ticks, Monday and Tuesday, meet 2
        // per week and keep all 7 days; the other habit's single Monday tick gives 0.
        db().updateValueInDay(twiceAWeek, date(monday, 6), 0);
        db().updateValueInDay(onceInAWeek, date(monday, 0), 1);
        db().updateValueInDay(onceInAWeek, date(monday, 6), 0);
        assertEquals(7, streak(twiceAWeek).getCurrentStreak());
        assertEquals(0, streak(onceInAWeek).getCurrentStreak());

        // 2 per month: two days of last month keep all of its days
        Calendar first = firstOfMonth(-1);
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        Habit twiceAMonth = boolHabit("Twice a month", new GoalXPerY(2, GoalXPerY.PerY.MONTH, 0));
        db().updateValueBetween(twiceAMonth, date(first, 0), date(first, 1), 1);
        db().updateValueInDay(twiceAMonth, date(first, days - 1), 0);
        // The first two days are ticked and the last day is recorded as 0. The expected streak is
        // the month's length, e.g. 30 for a 30-day month.
        assertEquals(days, streak(twiceAMonth).getCurrentStreak());
    }

    @Test
    public void numberHabitsAreJudgedByTheGoalsOperatorAndBound() {
        Habit atMost = numberHabit("Cigarettes", Habit.StreakOperator.SMALLER_THAN_OR_EQUAL_TO, 2, new GoalEveryDay(0));
        values(atMost, 3, 2, 0);
        // At most 2: 3 fails, while 2 and 0 pass. The streak is 2 and the rate 2 of 3, written 200
        // / 3.0.
        assertStreak(atMost, 2, 200 / 3.0);
        Habit atLeast = numberHabit("Pages", Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO, 10, new GoalEveryDay(0));
        values(atLeast, 12, 9.5, 10);
        // streak(habit, 2) spans two days ago through today, three entries. 9.5 misses the bound
        // of 10, while exactly 10 passes.
        assertEquals("[true, false, true]", Arrays.toString(streak(atLeast, 2).getDaySuccessful()));
        Habit exactly = numberHabit("Glasses", Habit.StreakOperator.EQUAL_TO, 8, new GoalEveryDay(0));
        values(exactly, 9, 8, 7);
        assertEquals("[false, true, false]", Arrays.toString(streak(exactly, 2).getDaySuccessful()));
        // A failing 7 is still stored as the day's value.
        assertEquals(7, db().getValueInDay(exactly, today()), 0);
        Habit over = numberHabit("Steps", Habit.StreakOperator.GREATER_THAN, 10, new GoalEveryDay(0));
        values(over, 10, 11);
        // For the strict operators the bound itself fails, 10 against > 10 and 2 against < 2,
        // while 11 and 1 pass.
        assertEquals("[false, true]", Arrays.toString(streak(over, 1).getDaySuccessful()));
        Habit under = numberHabit("Coffees", Habit.StreakOperator.SMALLER_THAN, 2, new GoalEveryDay(0));
        values(under, 2, 1);
        assertEquals("[false, true]", Arrays.toString(streak(under, 1).getDaySuccessful()));
        Habit not = numberHabit("Hours", Habit.StreakOperator.NOT_EQUAL_TO, 0, new GoalEveryDay(0));
        values(not, 0, 3);
        assertEquals("[false, true]", Arrays.toString(streak(not, 1).getDaySuccessful()));
    }

    @Test
    public void monthlyAverageTakesInTheLastDayOfALongerMonth() {
        Habit habit = numberHabit("Pages", Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO, 1, new GoalEveryDay(0));
        db().updateValueInDay(habit, "2026-02-10", 1); // full months from March
        db().updateValueInDay(habit, "2026-03-31", 4);
        // Only the Joda clock is fixed. java.util.Calendar still reads the real time, so helpers
        // such as today() are not affected.
        DateTimeUtils.setCurrentMillisFixed(new LocalDate(2026, 4, 15).toDate().getTime()); // in April, a day shorter
        try {
            ReturnStreak streak = db().getStreakAndPossibleStreakCompletion(habit, "2026-02-01", "2026-04-15");
            // The expected average is the 4 on March's last day, a day that has no counterpart in
            // the shorter April.
            assertEquals(4, streak.getCurrentMonthSuccessAvg(context, habit), 0);
        } finally {
            // Restored in finally, otherwise later tests would keep the fixed day.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /* ---------------- helpers ---------------- */

    private DBAccess db() {
        return DBAccess.getInstance(context);
    }

    private Habit boolHabit(String name, Goal goal) {
        // Stored through addHabit with the short Habit constructor, the form the tests use for
        // yes/no habits.
        return addHabit(new Habit(context, name, "", 0, COLOUR, 0, false, 0, 0, true, null), goal);
    }

    private Habit numberHabit(String name, Habit.StreakOperator operator, double bound, Goal goal) {
        // Values may range over -1000000 to 1000000. The bound and operator decide each day's
        // success.
        return addHabit(new Habit(context, name, "", -1000000, 1000000, 0, 1, bound, operator,
                COLOUR, 0, false, 0, 0, true, null), goal);
    }

    // as GoalDialog.createNewHabitAndGoal stores a new habit
    private Habit addHabit(Habit habit, Goal goal) {
        // count + 1 puts each new habit last: with two stored, the next gets order 3.
        habit.setOrder(db().getHabitCount(true) + 1); // as HabitCreator numbers them
        db().addHabit(habit, "Exercise");
        db().addHabitDetail(habit);
        db().addGoal(habit, goal);
        return habit;
    }

    // the calendar screen, set (as Settings does) to start on the month of one habit rather than the week of all
    private CalendarActivity open() {
        // commit() writes synchronously before the activity is built, so the startup mode is
        // already set when the screen starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_startup_mode), "0").commit();
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String today() {
        return daysAgo(0);
    }

    private static int todayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    // a finger on the cell of that day of the shown month: lifted at once, or after 350 ms (a long press)
    private void tap(CalendarActivity activity, int day, boolean longPress) throws Exception {
        tap(activity, 0, day, false, longPress);
    }

    // the screen is drawn before it is touched (drawing greys out the days after today)
    private void tap(CalendarActivity activity, int habitRow, int day, boolean otherMonth, boolean longPress) throws Exception {
        // Advancing one second lets the month-change animation finish so the cells sit in their
        // final places.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the month-change animation
        CalendarView view = activity.getCalendarFragment().getCalendarView();
        // Drawing places the cells in cellGrid. view must already have a size, since createBitmap
        // rejects a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        Cell cell = cellOf(view, habitRow, day, otherMonth);
        float x = cell.boundedRect.exactCenterX(), y = cell.boundedRect.exactCenterY();
        // Both events share the down time. Up comes 350 ms later for a long press and 50 ms
        // otherwise.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // The long press waits in real time and on the main looper, so either clock shows the
            // press held for 350 ms.
            Thread.sleep(350);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + (longPress ? 350 : 50), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Cell cellOf(CalendarView view, int habitRow, int day, boolean otherMonth) throws Exception {
        Field f = CalendarView.class.getDeclaredField("cellGrid");
        f.setAccessible(true);
        for (Cell[] row : ((ArrayList<Cell[][]>) f.get(view)).get(habitRow))
            for (Cell cell : row)
                if (cell.getDayOfMonth() == day && cell.isDifferentMonth() == otherMonth) return cell;
        throw new AssertionError("no cell for day " + day);
    }

    /**
     * Idles first so pending dialogs are added, then keeps the last match in the fragment list. A
     * null tag matches exactly SimpleDialogFragment, the confirmation dialog, and not its
     * subclasses.
     */
    private DialogFragment dialog(CalendarActivity activity, String tag) {
        idle();
        DialogFragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && (tag == null ? f.getClass() == SimpleDialogFragment.class : tag.equals(f.getTag())))
                found = (DialogFragment) f;
        assertNotNull("dialog " + tag, found);
        return found;
    }

    private static void click(DialogFragment dialog, int button) {
        dialog.getView().findViewById(button).performClick();
        idle();
    }

    private static String text(CalendarActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Each TextView gives its text and a newline. Groups join their children depth first, and
     * hidden views are included.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    // background work of the screen (HabitBull score, comparison) reports back through the main looper
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms and an idle, about 5 seconds. The final assertTrue evaluates
        // the condition once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String daysAgo(int days) {
        return date(Calendar.getInstance(), -days);
    }

    /**
     * The day is set to the 1st before months are added, so the result is always the first of the
     * target month.
     */
    private static Calendar firstOfMonth(int monthsFromNow) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsFromNow);
        return c;
    }

    private static String monthDay(int monthsFromNow, int day) {
        // The day is counted from the first: monthDay(-1, 3) is the third of last month.
        return date(firstOfMonth(monthsFromNow), day - 1);
    }

    private static String monthYear(int monthsFromNow) {
        // Formats "MMM yyyy" in the default locale, the form the expected month header text takes.
        return new SimpleDateFormat("MMM yyyy").format(firstOfMonth(monthsFromNow).getTime());
    }

    // the drawer (opened by the action bar's home button) and its "All habits" row
    private static void openAllHabits(CalendarActivity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        activity.findViewById(R.id.allhabitsrow).performClick();
        idle();
    }

    // a finger drawn along the chart from its left edge to its right: the earliest days come into view
    private static XYMultipleSeriesRenderer panToTheStart(Fragment fragment, int chartLayout) {
        // The chart is given a 450x100 size and drawn once so it has bounds before the touch. The
        // drag runs from the left edge to the right.
        GraphicalView chart = (GraphicalView) ((ViewGroup) fragment.getView().findViewById(chartLayout)).getChildAt(0);
        chart.layout(0, 0, 450, 100);
        chart.draw(new Canvas(Bitmap.createBitmap(450, 100, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 450, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 450, 50, 0));
        // The renderer is read from the fragment's private field after the pan has changed its
        // axis ranges.
        return ReflectionHelpers.getField(fragment, "secondGraphMultiRenderer");
    }

    // a quick upward fling over the calendar: the gesture that shows the next habit
    private static void swipeUp(CalendarView view) {
        // Starts at 80% of the height and moves up 400 px within 40 ms, quick enough to count as a
        // fling.
        float x = view.getWidth() / 2f, y = view.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y - 400, 0));
        idle();
    }

    // values of the last days, the last one today's (blank: nothing stored)
    private void values(Habit habit, double... values) {
        // Index i lands i days after the first: five values start 4 days ago and end today. Blank
        // entries store nothing, which the exact != relies on, as they come from getBlankValue.
        for (int i = 0; i < values.length; i++)
            if (values[i] != Habit.getBlankValue()) db().updateValueInDay(habit, daysAgo(values.length - 1 - i), values[i]);
    }

    private ReturnStreak streak(Habit habit) {
        return db().getStreakAndPossibleStreakCompletionUntilToday(habit);
    }

    /**
     * The range includes both ends, so lastDays + 1 entries: 2 gives three.
     */
    private ReturnStreak streak(Habit habit, int lastDays) {
        return db().getStreakAndPossibleStreakCompletion(habit, daysAgo(lastDays), today());
    }

    private void assertStreak(Habit habit, int currentStreak, double percentSuccessful) {
        assertEquals(habit.getName(), currentStreak, streak(habit).getCurrentStreak());
        // The 1e-9 tolerance lets a rate like 200 / 3.0 match.
        assertEquals(habit.getName(), percentSuccessful, streak(habit).getPercentSuccessful(), 1e-9);
    }

    private static String date(Calendar from, int plusDays) {
        // Cloned so the caller's Calendar is left unchanged. MONTH is zero-based, hence the + 1,
        // and Locale.US keeps ASCII digits.
        Calendar c = (Calendar) from.clone();
        c.add(Calendar.DATE, plusDays);
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
