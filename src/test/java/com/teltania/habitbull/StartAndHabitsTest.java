/*
 * Drives the login gate and the calendar's habit drawer through their real views under
 * Robolectric, with server, context and idle inherited from AppTestCase. Most tests start
 * anonymously through calendarScreen, then build habits with createHabit, which goes FAB, type
 * list, category grid, HabitCreator and GoalDialog. They check the result in DBAccess, the drawer
 * adapter, toasts and started intents. Dialogs are looked up by tag in the support fragment
 * manager, and every click is followed by idle so fragment transactions and posted work finish
 * before the next lookup. Work that the app does on its own threads is awaited by polling with
 * waitFor.
 */
package com.teltania.habitbull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;
import com.parse.ParseUser;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.activities.PostActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.db.DBHelper;
import com.teltania.habitbull.dialogs.CategorySelector;
import com.teltania.habitbull.dialogs.CustomSelectorAlertDialog;
import com.teltania.habitbull.dialogs.CustomViewSimpleAlertDialog;
import com.teltania.habitbull.dialogs.GoalDialog;
import com.teltania.habitbull.dialogs.HabitCreator;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1, J3, J7 (start and account) and J8-J12, J44, J45 (habits in the drawer). */
public class StartAndHabitsTest extends AppTestCase {

    // J1: "Start without an account" makes a guid, its own database and a saved Parse user, then opens the calendar
    @Test
    public void anonymousStartOpensCalendarOnOwnDatabase() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_anonymous).performClick();
        // nextStarted polls until the login has started something. The assertions then require
        // that something to be the calendar and the login to be finishing.
        Intent next = nextStarted(login);
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The guid read from shared prefs must match the stored user's GUID and name the database
        // file as guid + ".db". If the pref were missing, the "" default would fail both checks.
        String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        assertEquals(guid, DBAccess.getInstance(context).getUser().getGUID().toString());
        assertEquals(guid + ".db", new File(DBHelper.getInstanceOrNull().getDatabaseName()).getName());
        final ParseUser[] saved = new ParseUser[1];
        // The query's callback writes into a one-element array because a lambda cannot assign a
        // local. The assertion on the next line requires the callback to have run before
        // getFirstInBackground returns.
        ParseUser.getQuery().whereEqualTo("parse_user_var_guid", guid).getFirstInBackground((user, e) -> saved[0] = user);
        assertNotNull(saved[0]);

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
        idle();
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.left_drawer).getVisibility()); // no habit yet: the drawer opens
    }

    // J3: sign up with e-mail: the account is made, the calendar opens and the welcome mail is sent
    @Test
    public void emailSignUpSendsWelcomeMail() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("ann@example.org");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.login_signup).performClick();
        Intent next = nextStarted(login);
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ann@example.org", ParseUser.getCurrentUser().get("email"));
        // The welcome mail reaches the server asynchronously, so its list is polled rather than
        // read once.
        waitFor(() -> !server.getWelcomeMailsSent().isEmpty());
        assertTrue(server.getWelcomeMailsSent().get(0).contains("ann@example.org"));
    }

    // J7: opened from a reminder notification, the gate goes straight to the calendar on that habit; a forum push opens the post
    @Test
    public void deepLinksOpenHabitAndForumPost() throws Exception {
        CalendarActivity calendar = startCalendar();
        createHabit(calendar, "Walk");
        createHabit(calendar, "Read");

        // The extra names the habit the way a reminder notification would. The assertion requires
        // the calendar built from the login's next intent to show that habit.
        Intent fromNotification = new Intent(context, LoginActivity.class).putExtra("starting_habit_name", "Read");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, fromNotification).setup().get();
        CalendarActivity opened = Robolectric.buildActivity(CalendarActivity.class, nextStarted(login)).setup().get();
        idle();
        assertEquals("Read", opened.getCalendarFragment().getCurrentHabit().getName());

        // The post id 42 and category 3 are only checked to arrive unchanged in PostActivity's
        // extras. A missing extra reads as -1 and fails.
        Intent fromPush = new Intent(context, LoginActivity.class).putExtra("starting_forum_post_id", 42).putExtra("starting_forum_post_category", 3);
        login = Robolectric.buildActivity(LoginActivity.class, fromPush).setup().get();
        opened = Robolectric.buildActivity(CalendarActivity.class, nextStarted(login)).setup().get();
        idle();
        // PostActivity is started by the calendar, not by the login, so the calendar's shadow is
        // asked.
        Intent post = shadowOf(opened).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(42, post.getIntExtra(PostActivity.TITLE_POST_ID, -1));
        assertEquals(3, post.getIntExtra(PostActivity.TITLE_CATEGORY_ID, -1));
    }

    // J8: FAB -> type -> category -> habit creator -> goal dialog -> the habit and its goal are stored and in the drawer
    @Test
    public void createHabitThroughDrawer() throws Exception {
        CalendarActivity calendar = startCalendar();
        // Position 0 of the type list, then the first popular category.
        openCreator(calendar, 0);
        HabitCreator creator = dialog(calendar, HabitCreator.TAG);
        ((EditText) creator.getView().findViewById(R.id.add_habit_name)).setText("Run");
        click(creator, R.id.sdl__positive_button);
        GoalDialog goalDialog = dialog(calendar, GoalDialog.TAG);
        ((RadioGroup) goalDialog.getView().findViewById(R.id.radio_goal_xpery).getParent()).check(R.id.radio_goal_xpery);
        ((EditText) goalDialog.getView().findViewById(R.id.x_goal_xpery)).setText("3");
        click(goalDialog, R.id.sdl__positive_button);

        Habit habit = DBAccess.getInstance(context).getHabit("Run");
        assertNotNull(habit);
        Goal goal = DBAccess.getInstance(context).getGoal(habit);
        assertTrue(goal instanceof GoalXPerY);
        assertEquals(3, ((GoalXPerY) goal).getNumberOfTimesX());
        // Only X was typed, so the expected period WEEK is what the goal dialog keeps when the
        // period is left untouched.
        assertEquals(GoalXPerY.PerY.WEEK, ((GoalXPerY) goal).getPerY());
        ListView list = calendar.findViewById(R.id.listview);
        // Adapter position 0 of the ListView is the header (see header()), so the first habit row
        // is position 1.
        assertEquals("Run", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.habit_title)).getText().toString());
        assertEquals("Run", calendar.getCalendarFragment().getCurrentHabit().getName());
    }

    // HabitCreator:304-349: the name must be unique, at most 100 characters and free of |||
    @Test
    public void habitCreatorRejectsBadNames() throws Exception {
        CalendarActivity calendar = startCalendar();
        createHabit(calendar, "Run");
        // Paired by index with the messages below: a copy of the stored "Run", 101 characters (one
        // over 100), a name containing "|||", and an empty name.
        String[] bad = {"Run", "x".repeat(101), "a|||b", ""};
        int[] messages = {R.string.habitnamemustbeunique, R.string.habitnametoolong, R.string.habitnamecannotcontain, R.string.habitnamecannotbeempt};
        openCreator(calendar, 0);
        HabitCreator creator = dialog(calendar, HabitCreator.TAG);
        for (int i = 0; i < bad.length; i++) {
            ((EditText) creator.getView().findViewById(R.id.add_habit_name)).setText(bad[i]);
            click(creator, R.id.sdl__positive_button);
            // The actual toast text is the failure message. startsWith allows the toast to carry
            // more after the expected string.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(context.getString(messages[i])));
            // No GoalDialog means the creator stayed open, so the same creator instance takes the
            // next bad name.
            assertNull(calendar.getSupportFragmentManager().findFragmentByTag(GoalDialog.TAG));
        }
        // The creator is cancelled so openCreator can show a fresh one for the numeric type.
        click(creator, R.id.sdl__negative_button);

        openCreator(calendar, 1); // a numeric habit: its success bound must lie within +-1e6
        creator = dialog(calendar, HabitCreator.TAG);
        ((EditText) creator.getView().findViewById(R.id.add_habit_name)).setText("Steps");
        ((EditText) creator.getView().findViewById(R.id.add_habit_real_streakbound)).setText("2000000");
        click(creator, R.id.sdl__positive_button);
        assertEquals(context.getString(R.string.successvaluebetween), ShadowToast.getTextOfLatestToast());
        assertNull(calendar.getSupportFragmentManager().findFragmentByTag(GoalDialog.TAG));
        // Only "Run" from the start of the test is stored; neither rejected attempt added a habit.
        assertEquals(1, DBAccess.getInstance(context).getHabitCount());
    }

    // J9: edit from the menu: new name and goal are stored
    @Test
    public void editHabitRenamesAndChangesGoal() throws Exception {
        CalendarActivity calendar = startCalendar();
        createHabit(calendar, "Run");
        // The edit menu acts on the habit the calendar currently shows, here the only one, "Run".
        shadowOf(calendar).clickMenuItem(R.id.menu_edit_habit);
        idle();
        HabitCreator creator = dialog(calendar, HabitCreator.TAG);
        ((EditText) creator.getView().findViewById(R.id.add_habit_name)).setText("Jog");
        click(creator, R.id.sdl__positive_button);
        GoalDialog goalDialog = dialog(calendar, GoalDialog.TAG);
        ((RadioGroup) goalDialog.getView().findViewById(R.id.radio_goal_xpery).getParent()).check(R.id.radio_goal_xpery);
        ((EditText) goalDialog.getView().findViewById(R.id.x_goal_xpery)).setText("5");
        click(goalDialog, R.id.sdl__positive_button);

        assertNull(DBAccess.getInstance(context).getHabit("Run"));
        Goal goal = DBAccess.getInstance(context).getGoal(DBAccess.getInstance(context).getHabit("Jog"));
        assertEquals(5, ((GoalXPerY) goal).getNumberOfTimesX());
        // The drawer holds just "Jog", so the rename replaced the old row instead of adding one.
        assertEquals(List.of("Jog"), drawerNames(calendar));
    }

    // J10 + J11: inactivate from the edit dialog, then reactivate from the drawer via HabitInfo (shown again after the
    // screen turned); then delete
    @Test
    public void inactivateReactivateAndDeleteHabit() throws Exception {
        // The controller is kept, not just the activity, so recreate() can later rebuild the
        // screen as a rotation does.
        ActivityController<CalendarActivity> screen = calendarScreen();
        CalendarActivity calendar = screen.get();
        createHabit(calendar, "Run");
        createHabit(calendar, "Read");
        shadowOf(calendar).clickMenuItem(R.id.menu_edit_habit); // "Read" is shown
        idle();
        // HabitCreator's neutral button opens "simple_dialog". In this test its positive button
        // inactivates the habit and its neutral button deletes it.
        click(dialog(calendar, HabitCreator.TAG), R.id.sdl__neutral_button);
        click(dialog(calendar, "simple_dialog"), R.id.sdl__positive_button); // Inactivate
        assertFalse(DBAccess.getInstance(context).getHabit("Read").getIsActive());

        ListView list = calendar.findViewById(R.id.listview);
        // drawerNames lists habits only, while the ListView has the header at 0, hence the + 1.
        int row = drawerNames(calendar).indexOf("Read") + 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        // The HabitInfo dialog opened by the row click must survive the rebuild and be found by
        // tag on the new activity. calendar is reassigned because the old instance is destroyed.
        calendar = screen.recreate().get();
        assertFalse(DBAccess.getInstance(context).getHabit("Read").getIsActive());
        click(dialog(calendar, "HabitInfo"), R.id.sdl__positive_button); // Activate
        assertTrue(DBAccess.getInstance(context).getHabit("Read").getIsActive());

        // Whichever habit is shown after reactivation is the one deleted, so the test does not
        // depend on which one that is.
        String shown = calendar.getCalendarFragment().getCurrentHabit().getName();
        shadowOf(calendar).clickMenuItem(R.id.menu_edit_habit);
        idle();
        click(dialog(calendar, HabitCreator.TAG), R.id.sdl__neutral_button);
        click(dialog(calendar, "simple_dialog"), R.id.sdl__neutral_button); // Delete
        assertNull(DBAccess.getInstance(context).getHabit(shown));
        assertEquals(1, DBAccess.getInstance(context).getHabitCount(true));
        assertEquals(1, drawerNames(calendar).size());
        assertFalse(drawerNames(calendar).contains(shown));
    }

    // J12: dropping a dragged row stores the new order; the toggle switches to ordering by score and back
    @Test
    public void reorderHabitsByDragAndToggle() throws Exception {
        CalendarActivity calendar = startCalendar();
        createHabit(calendar, "A");
        createHabit(calendar, "B");
        createHabit(calendar, "C");
        DragSortListView list = calendar.findViewById(R.id.listview);
        // The private drop listener is read by reflection and called directly. This stands in for
        // releasing a drag of the row at 0 onto 2.
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(list)).drop(0, 2);
        idle();
        List<String> order = new ArrayList<>();
        for (Habit habit : DBAccess.getInstance(context).getAllHabits(true)) order.add(habit.getName());
        // Moving A from 0 to 2 shifts the others up: A, B, C becomes B, C, A.
        assertEquals(List.of("B", "C", "A"), order);

        // header() asks the adapter for position 0, the header row that holds the order toggle.
        View toggle = header(calendar).findViewById(R.id.ordertoggle);
        toggle.performClick();
        // Each click flips the stored setting, by_user to by_score and back.
        assertEquals("by_score", DBAccess.getInstance(context).getHabitOrderSetting());
        toggle.performClick();
        assertEquals("by_user", DBAccess.getInstance(context).getHabitOrderSetting());
    }

    // the drawer's adapter counts and shows the rows of a list it is given
    @Test
    public void drawerAdapterFollowsTheHabitsItIsGiven() throws Exception {
        CalendarActivity calendar = startCalendar();
        createHabit(calendar, "A");
        createHabit(calendar, "B");
        // The adapter is handed a list holding only "B", while both habits remain in the database.
        calendar.getLeftDrawerFragment().getAdapter().setHabits(new ArrayList<>(List.of(DBAccess.getInstance(context).getHabit("B"))));
        assertEquals(List.of("B"), drawerNames(calendar));
    }

    // RestrictionUtils: after an edit the drawer lists at most 5 habits, 100 once sharing unlocked them
    @Test
    public void habitCapAfterEditUnlockedBySharing() throws Exception {
        CalendarActivity calendar = startCalendar();
        // Six habits, one more than the cap of five.
        for (int i = 1; i <= 6; i++) createHabit(calendar, "H" + i);
        // The cap is applied when the drawer is refreshed after an edit, hence the unchanged edit
        // before counting.
        editWithoutChange(calendar);
        assertEquals(5, drawerNames(calendar).size());

        footer(calendar).findViewById(R.id.participate_link).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        editWithoutChange(calendar);
        // All six are listed once the cap is 100.
        assertEquals(6, drawerNames(calendar).size());
    }

    // J44: each update of the habit shows the next, least shown quote
    @Test
    public void quoteRotatesOnHabitUpdate() throws Exception {
        CalendarActivity calendar = startCalendar();
        createHabit(calendar, "Run");
        TextView quote = calendar.findViewById(R.id.quote_text);
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.quote_box).getVisibility());
        List<String> seen = new ArrayList<>();
        seen.add(quote.getText().toString());
        // Each of five edits must show a quote not seen before. With the first one, that needs at
        // least six distinct quotes.
        for (int i = 0; i < 5; i++) {
            editWithoutChange(calendar);
            String shown = quote.getText().toString();
            assertFalse(shown, seen.contains(shown));
            seen.add(shown);
        }
    }

    // J45: the drawer's quick tutorial shows the tutorial dialog; FAQ and privacy policy open the browser
    @Test
    public void drawerTutorialFaqAndPrivacy() throws Exception {
        CalendarActivity calendar = startCalendar();
        View footer = footer(calendar);
        footer.findViewById(R.id.quick_guide_link).performClick();
        idle();
        assertNotNull(calendar.getSupportFragmentManager().findFragmentByTag(CustomViewSimpleAlertDialog.TAG));

        // getNextStartedActivity takes intents off the shadow's list, so the FAQ intent is read
        // before the privacy-policy click adds its own.
        footer.findViewById(R.id.faq_link).performClick();
        Intent faq = shadowOf(calendar).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Uri.parse("http://www.tracker-app.example/faq"), faq.getData());
        footer.findViewById(R.id.disclaimer_link).performClick();
        assertEquals(Uri.parse("https://www.tracker-app.example/privacy-policy/"), shadowOf(calendar).getNextStartedActivity().getData());
    }

    // Helpers ---------------------------------------------------------------------------------------------------

    private CalendarActivity startCalendar() throws Exception {
        return calendarScreen().get();
    }

    /**
     * Opens a calendar the same way as the anonymous start test and returns the controller after
     * setup and idle, with no assertions on the login.
     */
    private ActivityController<CalendarActivity> calendarScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_anonymous).performClick();
        ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class, nextStarted(login)).setup();
        idle();
        return calendar;
    }

    // the FAB, then the habit type at typePosition, then the first popular category
    private void openCreator(CalendarActivity calendar, int typePosition) {
        // Each idle lets the shown dialog fragment commit before it is looked up by tag.
        calendar.findViewById(R.id.fab).performClick();
        idle();
        ListView types = findList(dialog(calendar, CustomSelectorAlertDialog.TAG).getView());
        // The row view comes fresh from the adapter and is not attached to the list. Position and
        // id are both the index.
        types.performItemClick(types.getAdapter().getView(typePosition, null, types), typePosition, typePosition);
        idle();
        AdapterView<?> grid = dialog(calendar, CategorySelector.TAG).getView().findViewById(R.id.category_level_2);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
    }

    /**
     * The goal dialog is accepted with its defaults.
     */
    private void createHabit(CalendarActivity calendar, String name) {
        openCreator(calendar, 0);
        HabitCreator creator = dialog(calendar, HabitCreator.TAG);
        ((EditText) creator.getView().findViewById(R.id.add_habit_name)).setText(name);
        click(creator, R.id.sdl__positive_button);
        click(dialog(calendar, GoalDialog.TAG), R.id.sdl__positive_button);
    }

    /**
     * Both dialogs are accepted untouched. This still counts as an update of the current habit,
     * which the drawer cap and quote tests rely on.
     */
    private void editWithoutChange(CalendarActivity calendar) {
        shadowOf(calendar).clickMenuItem(R.id.menu_edit_habit);
        idle();
        click(dialog(calendar, HabitCreator.TAG), R.id.sdl__positive_button);
        click(dialog(calendar, GoalDialog.TAG), R.id.sdl__positive_button);
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(CalendarActivity calendar, String tag) {
        Fragment fragment = calendar.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return (T) fragment;
    }

    private static void click(DialogFragment dialog, int buttonId) {
        dialog.getView().findViewById(buttonId).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /**
     * Reads the drawer fragment's own adapter, which holds habits only, unlike the ListView's
     * adapter with its header and footer.
     */
    private static List<String> drawerNames(CalendarActivity calendar) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < calendar.getLeftDrawerFragment().getAdapter().getCount(); i++)
            names.add(calendar.getLeftDrawerFragment().getAdapter().getItem(i).getName());
        return names;
    }

    private static View header(CalendarActivity calendar) {
        ListView list = calendar.findViewById(R.id.listview);
        return list.getAdapter().getView(0, null, list);
    }

    /**
     * The footer is the ListView adapter's last position.
     */
    private static View footer(CalendarActivity calendar) {
        ListView list = calendar.findViewById(R.id.listview);
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /**
     * The one-element array lets the lambda keep the intent it found, which matters because
     * getNextStartedActivity consumes it.
     */
    private static Intent nextStarted(android.app.Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    // work done on the app's own threads posts back to the main looper
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles before testing the condition so results posted to the main looper
        // count. After 2000 rounds of at least 10 ms, about 20 seconds, it fails with "timed out".
        for (int i = 0; i < 2000; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
