/*
 * Links a numeric habit to a Google Fit data type through the real edit dialogs on a Robolectric
 * CalendarActivity, or stores the link directly in the database. It then injects Fit data points
 * with Fitness.insertDataPointForTest, runs one TrackDataService pass, and reads the stored day
 * values back through DBAccess.getValueInDay. Dialog presses go through click, which needs the
 * dialog of the given class to be showing, so the edit menu, HabitCreator, picker and GoalDialog
 * must be driven in that order. Points are timed by at relative to the current day, and days are
 * keyed by WidgetsTest.day with the same offset. Imported values are awaited with waitForValue
 * rather than read at once.
 */
package com.teltania.habitbull;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.fitness.Fitness;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.GoalDialog;
import com.teltania.habitbull.dialogs.GoogleFitPickerDialog;
import com.teltania.habitbull.dialogs.HabitCreator;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.services.TrackDataService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J30: a numeric habit linked to Google Fit steps gets its daily values from the data sync pass. */
public class GoogleFitTest extends AppTestCase {

    /**
     * Fit type that the picker's positive button is expected to store, and the type of every
     * injected step point.
     */
    private static final String STEPS = "com.google.step_count.delta";

    @Test
    public void linkedHabitImportsDailyStepSumsUntilUnlinked() throws Exception {
        // signIn returns the intent that opens the calendar screen, and addHabit creates the
        // numeric habit whose goal is 1 every day.
        Intent next = WidgetsTest.signIn();
        Habit walk = WidgetsTest.addHabit("Walk", true, new GoalEveryDay(1));
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
        // Runs the work that setup posted, so the options menu and fragment manager are ready
        // before the first click.
        idle();

        editHabitGoogleFit(calendar, R.id.sdl__positive_button); // "Link" with steps chosen
        assertEquals(STEPS, DBAccess.getInstance(context).getGoogleFitDataType(walk));

        // The three points are 4000 at noon two days ago, then 3000 at 09:00 and 2000 at 18:00
        // yesterday, so the expected daily sums are 4000 and 3000 + 2000 = 5000.
        Fitness.insertDataPointForTest(STEPS, at(-2, 12), 4000);
        Fitness.insertDataPointForTest(STEPS, at(-1, 9), 3000);
        Fitness.insertDataPointForTest(STEPS, at(-1, 18), 2000);
        syncPass();
        // Only yesterday is polled; once it holds 5000, the earlier day is read directly without
        // waiting.
        waitForValue(walk, WidgetsTest.day(-1), 5000);
        assertEquals(4000, DBAccess.getInstance(context).getValueInDay(walk, WidgetsTest.day(-2)), 0);

        // The neutral picker button is the unlink path, and the stored type is expected to become
        // null.
        editHabitGoogleFit(calendar, R.id.sdl__neutral_button); // "Unlink"
        assertNull(DBAccess.getInstance(context).getGoogleFitDataType(walk));
        // A point at midnight today, after unlinking, must not reach the habit.
        Fitness.insertDataPointForTest(STEPS, at(0, 0), 1000);
        syncPass();
        // No value is expected to appear, so there is nothing to poll for; a fixed sleep and an
        // idle give a stray import time to land before today is checked against the blank value.
        Thread.sleep(2000);
        idle();
        assertEquals(Habit.getBlankValue(), DBAccess.getInstance(context).getValueInDay(walk, WidgetsTest.today()), 0);
    }

    // Back closes the picker: nothing is linked and it is gone from the screen
    @Test
    public void backClosesThePickerWithoutLinking() throws Exception {
        Intent next = WidgetsTest.signIn();
        Habit walk = WidgetsTest.addHabit("Walk", true, new GoalEveryDay(1));
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
        idle();
        shadowOf(calendar).clickMenuItem(R.id.menu_edit_habit);
        idle();
        click(calendar, HabitCreator.class, R.id.add_habit_google_fit_button);
        for (Fragment fragment : calendar.getSupportFragmentManager().getFragments())
            if (fragment instanceof GoogleFitPickerDialog) ((GoogleFitPickerDialog) fragment).getDialog().onBackPressed();
        idle();
        for (Fragment fragment : calendar.getSupportFragmentManager().getFragments())
            assertFalse(fragment instanceof GoogleFitPickerDialog);
        assertNull(DBAccess.getInstance(context).getGoogleFitDataType(walk));
    }

    @Test
    public void eachFitTypeIsAggregatedItsOwnWay() throws Exception {
        // Only sign-in is needed here, because linked writes the Fit types straight to the
        // database and no dialogs are used.
        WidgetsTest.signIn();
        Habit weight = linked("Weight", "com.google.weight");
        Habit jump = linked("Jump", "com.adidas.jump.height");
        Fitness.insertDataPointForTest("com.google.weight", at(-1, 8), 70.5f);
        Fitness.insertDataPointForTest("com.google.weight", at(-1, 20), 71.25f);
        // Heights 30, 45 and 40 land at hours 6, 9 and 8 (height / 5). A sum would be 115, so an
        // expected 45 tells a maximum apart from a sum.
        for (int height : new int[] {30, 45, 40}) Fitness.insertDataPointForTest("com.adidas.jump.height", at(-1, height / 5), height);
        syncPass();
        waitForValue(weight, WidgetsTest.day(-1), 71.25); // the last reading, not the sum
        waitForValue(jump, WidgetsTest.day(-1), 45); // the highest, read through the Config API
    }

    /** A numeric habit stored with its Fit link, as GoalDialog stores the edit. */
    private Habit linked(String name, String fitType) {
        Habit habit = WidgetsTest.addHabit(name, true, new GoalEveryDay(1));
        // The type is set on the object first, because updateHabit writes the whole habit back.
        habit.setGoogleFitDataType(fitType);
        DBAccess.getInstance(context).updateHabit(habit);
        return habit;
    }

    /** Menu "edit habit" -> "Link to Google Fit" -> the picker's button -> "Next" -> the goal's "OK". */
    private void editHabitGoogleFit(CalendarActivity calendar, int pickerButton) {
        shadowOf(calendar).clickMenuItem(R.id.menu_edit_habit);
        idle();
        click(calendar, HabitCreator.class, R.id.add_habit_google_fit_button);
        click(calendar, GoogleFitPickerDialog.class, pickerButton);
        click(calendar, HabitCreator.class, R.id.sdl__positive_button);
        click(calendar, GoalDialog.class, R.id.sdl__positive_button);
    }

    /**
     * Finds the first fragment that is an instance of the class, subclasses included, and clicks
     * the view with the id inside it. The idle call lets the next dialog appear before the
     * following click, and the AssertionError names the dialog that was not shown.
     */
    private static void click(FragmentActivity activity, Class<? extends Fragment> dialog, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (dialog.isInstance(fragment)) {
                fragment.getView().findViewById(id).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(dialog.getSimpleName() + " is not shown");
    }

    /** One pass of the data service, started as its alarm receiver starts it. */
    private void syncPass() {
        // Asks the service to run, then takes the intent it started from the shadow application
        // and handles it at once, on the test thread, through an IntentService controller.
        TrackDataService.trackDataAction(context, TrackDataService.INTENT_ACTION_TO_RUNNING, true, true);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(TrackDataService.class, intent).create().handleIntent();
    }

    /** The Fit import runs on a thread of its own. */
    private void waitForValue(Habit habit, String day, double value) throws InterruptedException {
        // Polls every 100 ms for up to 20 s with an exact comparison. After the deadline, the
        // final assertEquals fails and reports the value actually stored.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (DBAccess.getInstance(context).getValueInDay(habit, day) == value) return;
        }
        assertEquals(value, DBAccess.getInstance(context).getValueInDay(habit, day), 0);
    }

    /**
     * Keeps the current seconds and milliseconds and clears only the minutes, so at(-1, 9) is
     * yesterday at 09:00 plus the current second.
     */
    private static long at(int dayOffset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }
}
