/*
 * Exercises the list, grid and weekly home-screen widgets under Robolectric the way a launcher
 * would. A widget is placed on the shadow AppWidgetManager, the app's refresh produces its
 * RemoteViews, and the collection's RemoteViewsFactory is built from the service intent found
 * inside those views. Taps are simulated by merging a row's fill-in intent into the collection's
 * pending-intent template and running WidgetService synchronously; the tests then read the stored
 * day values back through DBAccess. Private fields of RemoteViews and of the shadow manager are
 * read by reflection to reach intents and the views last pushed. Most tests sign in, add habits
 * and set the premium flag before placing a widget.
 */
package com.teltania.habitbull;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.activities.NumberPickerFromWidgetActivity;
import com.teltania.habitbull.activities.SettingsActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.NumberPickerDialogFragment;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.services.WidgetService;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.WidgetUtils;
import com.teltania.habitbull.widget.WidgetGridViewProvider;
import com.teltania.habitbull.widget.WidgetGridViewService;
import com.teltania.habitbull.widget.WidgetListViewProvider;
import com.teltania.habitbull.widget.WidgetListViewService;
import com.teltania.habitbull.widget.WidgetWeeklyViewProvider;
import com.teltania.habitbull.widget.WidgetWeeklyViewService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26-J28: the home-screen widgets, driven as the launcher drives them. */
public class WidgetsTest extends AppTestCase {

    @Test
    public void listWidgetTicksTodaysHabits() throws Exception {
        signIn();
        // Read is a yes/no habit and Pushups a numeric one, since the second argument of addHabit
        // picks which Habit constructor is used.
        Habit read = addHabit("Read", false, new GoalEveryDay(1));
        Habit pushups = addHabit("Pushups", true, new GoalEveryDay(1));
        unlockPremium();
        // Premium is set before the widget is placed; without it the list stays empty, as
        // listWidgetShowsOnlyWhatIsDueAndAllowed checks.
        RemoteViews widget = place(WidgetListViewProvider.class, R.layout.widget_listview);
        RemoteViewsService.RemoteViewsFactory rows = factory(widget, R.id.widget_listview, WidgetListViewService.class);
        assertEquals(2, rows.getCount());
        assertEquals("Read", text(rows.getViewAt(0), R.id.widget_habit_title));

        // a BOOL tick cycles blank -> done -> failed -> blank
        double[] expected = {1, 0, Habit.getBlankValue()};
        // Each pass taps the tick once and reloads the rows, so pass one expects 1, pass two 0 and
        // pass three the blank value, following the cycle above.
        for (double value : expected) {
            tap(widget, R.id.widget_listview, rows.getViewAt(0), R.id.widget_habitsuccesstoday);
            // The factory is reloaded after each tap so the rows are rebuilt from the stored value
            // before the next getViewAt and tap.
            rows.onDataSetChanged();
            assertEquals(value, DBAccess.getInstance(context).getValueInDay(read, today()), 0);
        }
        // NUMBER: + twice, - once
        tap(widget, R.id.widget_listview, rows.getViewAt(1), R.id.widget_plus);
        rows.onDataSetChanged();
        tap(widget, R.id.widget_listview, rows.getViewAt(1), R.id.widget_plus);
        rows.onDataSetChanged();
        tap(widget, R.id.widget_listview, rows.getViewAt(1), R.id.widget_minus);
        rows.onDataSetChanged();
        assertEquals(1, DBAccess.getInstance(context).getValueInDay(pushups, today()), 0);
        assertEquals("1", text(rows.getViewAt(1), R.id.widget_number));
    }

    // WidgetService.widgetAction stores the value for the habit and day it is given
    @Test
    public void widgetActionStoresTheValue() throws Exception {
        Habit read = addHabit("Read", false, new GoalEveryDay(1));
        // No sign-in is needed here: widgetAction only queues a service start, so the value
        // appears only after the queued intent is taken from the shadow application and run.
        WidgetService.widgetAction(app(), WidgetService.INTENT_ACTION_TO_RUNNING, read, today(), 1, 0);
        send(shadowOf(app()).getNextStartedService());
        assertEquals(1, DBAccess.getInstance(context).getValueInDay(read, today()), 0);
    }

    @Test
    public void listWidgetShowsOnlyWhatIsDueAndAllowed() throws Exception {
        signIn();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
        int todayNumeric = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        addHabit("Due today", false, weekdays(todayNumeric));
        // todayNumeric % 7 + 1 is tomorrow, wrapping at the week's end: Saturday 7 gives 7 % 7 + 1
        // = 1, Sunday; Tuesday 3 gives 4, Wednesday. This habit is therefore never due today.
        addHabit("Not today", false, weekdays(todayNumeric % 7 + 1));
        RemoteViews widget = place(WidgetListViewProvider.class, R.layout.widget_listview);
        RemoteViewsService.RemoteViewsFactory rows = factory(widget, R.id.widget_listview, WidgetListViewService.class);
        // The widget is placed before premium is set, to check that the factory yields no rows
        // without it.
        assertEquals("without premium the widget stays blank", 0, rows.getCount());

        unlockPremium();
        // Reloading the factory is enough for it to pick up the flag; the widget is not placed
        // again.
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        assertEquals("Due today", text(rows.getViewAt(0), R.id.widget_habit_title));
    }

    @Test
    public void gridWidgetShowsStreakAndPercentAndOpensTheApp() throws Exception {
        signIn();
        Habit run = addHabit("Run", false, new GoalEveryDay(1));
        // Stores 1 for day(0), day(-1) and day(-2), a three-day run that the tile must show as
        // streak 3 and 100%.
        for (int daysAgo = 0; daysAgo < 3; daysAgo++) {
            DBAccess.getInstance(context).updateValueInDay(run, day(-daysAgo), 1);
        }
        unlockPremium();
        RemoteViews widget = place(WidgetGridViewProvider.class, R.layout.widget_gridview);
        RemoteViewsService.RemoteViewsFactory tiles = factory(widget, R.id.widget_gridview, WidgetGridViewService.class);
        RemoteViews tile = tiles.getViewAt(0);
        assertEquals("Run", text(tile, R.id.widget_habit_title));
        assertEquals("3", text(tile, R.id.widget_streak));
        assertEquals("100%", text(tile, R.id.widget_percent));

        // A tap on the tile's outer view must start LoginActivity with the habit's name as the
        // starting_habit_name extra.
        tap(widget, R.id.widget_gridview, tile, R.id.widget_outer);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Run", started.getStringExtra("starting_habit_name"));
    }

    @Test
    public void weeklyWidgetPagesWeeksAndTakesNumbersFromThePicker() throws Exception {
        signIn();
        Habit km = addHabit("Km", true, new GoalEveryDay(1));
        unlockPremium();
        RemoteViews widget = place(WidgetWeeklyViewProvider.class, R.layout.widget_weeklyview);
        RemoteViewsService.RemoteViewsFactory rows = factory(widget, R.id.widget_weeklyview, WidgetWeeklyViewService.class);
        Calendar weekStart = Calendar.getInstance();
        while (weekStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) weekStart.add(Calendar.DATE, -1);
        assertEquals(String.valueOf(weekStart.get(Calendar.DAY_OF_MONTH)), text(rows.getViewAt(0), R.id.widget_habitsuccess_text_1));

        // previous week: the provider's title and the rows move back 7 days
        send(shadowOf(find(widget, R.id.widget_prev, PendingIntent.class)).getSavedIntent());
        weekStart.add(Calendar.DATE, -7);
        rows.onDataSetChanged();
        assertEquals(String.valueOf(weekStart.get(Calendar.DAY_OF_MONTH)), text(rows.getViewAt(0), R.id.widget_habitsuccess_text_1));
        // The RemoteViews held so far are the ones from placing, so the title is read from the
        // views the provider last pushed for the single widget id.
        widget = views(AppWidgetManager.getInstance(app()).getAppWidgetIds(new ComponentName(app(), WidgetWeeklyViewProvider.class))[0]);
        // The title must start with that Monday formatted as "d MMM" in the default locale.
        assertTrue(text(widget, R.id.widget_title).startsWith(new SimpleDateFormat("d MMM", Locale.getDefault()).format(weekStart.getTime())));

        // a tap on the Monday of that week opens the number picker; the number set is stored for that day
        tap(widget, R.id.widget_weeklyview, rows.getViewAt(0), R.id.widget_habitsuccess_1);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(NumberPickerFromWidgetActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a real activity so its dialog fragment can be
        // driven.
        FragmentActivity picker = Robolectric.buildActivity(NumberPickerFromWidgetActivity.class, started).setup().get();
        idle();
        NumberPickerDialogFragment dialog = (NumberPickerDialogFragment) picker.getSupportFragmentManager().getFragments().get(0);
        // Typing 7 and pressing the positive button must store 7 for the Monday of the week shown
        // and finish the picker.
        dialog.getNumberPicker().getText().setText("7");
        dialog.getDialog().findViewById(R.id.sdl__positive_button).performClick();
        idle();
        // The day key is built from the Monday of the week shown, the previous week here, not from
        // today.
        String monday = DateTimeUtils.dayMonthYearToString(weekStart.get(Calendar.DAY_OF_MONTH), weekStart.get(Calendar.MONTH), weekStart.get(Calendar.YEAR));
        assertEquals(7, DBAccess.getInstance(context).getValueInDay(km, monday), 0);
        assertTrue(picker.isFinishing());

        // delete asks first: the picker stays open until the answer, then the day is blank
        tap(widget, R.id.widget_weeklyview, rows.getViewAt(0), R.id.widget_habitsuccess_1);
        picker = Robolectric.buildActivity(NumberPickerFromWidgetActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        idle();
        ((DialogFragment) picker.getSupportFragmentManager().getFragments().get(0)).getDialog().findViewById(R.id.sdl__neutral_button).performClick();
        idle();
        assertFalse(picker.isFinishing());
        ((DialogFragment) picker.getSupportFragmentManager().getFragments().get(1)).getDialog().findViewById(R.id.sdl__positive_button).performClick();
        idle();
        assertFalse(DBAccess.getInstance(context).checkIfHabitDataExistsInDay(km, monday));
        assertTrue(picker.isFinishing());

        // "current" goes back to this week
        send(shadowOf(find(widget, R.id.widget_weeklyview_current, PendingIntent.class)).getSavedIntent());
        weekStart.add(Calendar.DATE, 7);
        rows.onDataSetChanged();
        assertEquals(String.valueOf(weekStart.get(Calendar.DAY_OF_MONTH)), text(rows.getViewAt(0), R.id.widget_habitsuccess_text_1));
    }

    // the widget theme switched in the settings: the weekly rows draw their days in it, the week shown stays
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weeklyWidgetFollowsTheWidgetThemeSwitchedTo() throws Exception {
        signIn();
        addHabit("Km", true, new GoalEveryDay(1));
        unlockPremium();
        RemoteViews widget = place(WidgetWeeklyViewProvider.class, R.layout.widget_weeklyview);
        RemoteViewsService.RemoteViewsFactory rows = factory(widget, R.id.widget_weeklyview, WidgetWeeklyViewService.class);
        // Moving to the previous week first lets the last assertion show that a theme change does
        // not reset the week shown.
        send(shadowOf(find(widget, R.id.widget_prev, PendingIntent.class)).getSavedIntent());
        rows.onDataSetChanged();
        String shownMonday = text(rows.getViewAt(0), R.id.widget_habitsuccess_text_1);

        // The theme is changed through the real settings screen's ListPreference, writing the
        // value "1".
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference(context.getString(R.string.pref_theme_widget))).setValue("1");
        rows.onDataSetChanged();
        // The row is inflated so the drawn day image can be sampled; real pixels need the native
        // graphics mode set on this test.
        View row = rows.getViewAt(0).apply(app(), null);
        Bitmap day = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.widget_habitsuccess_1)).getDrawable()).getBitmap();
        // The centre pixel of the Monday cell must equal that colour resource of the theme
        // switched to.
        assertEquals(context.getColor(R.color.dark_theme_grey_bg_slightly_darker), day.getPixel(day.getWidth() / 2, day.getHeight() / 2));
        assertEquals(shownMonday, text(rows.getViewAt(0), R.id.widget_habitsuccess_text_1));
    }

    // ---- helpers (also used by PremiumTest) ----

    /** Runs the launcher and registers anonymously, as a new user does. */
    static Intent signIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_anonymous).performClick();
        // the registration runs on a thread of its own and ends by opening the calendar
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError("registration did not finish");
    }

    /** Stores a habit and its goal as GoalDialog does on "OK". */
    static Habit addHabit(String name, boolean number, Goal goal) {
        // Uses the first colour the database lists, so the database must list at least one.
        int colour = DBAccess.getInstance(app()).getAllHabitColours()[0];
        Habit habit = number
                ? new Habit(app(), name, "", -1000000, 1000000, 0, 1, 10, Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO, colour, 0, false, 0, 0, true, null)
                : new Habit(app(), name, "", 0, colour, 0, false, 0, 0, true, null);
        DBAccess.getInstance(app()).addHabit(habit, "Read");
        DBAccess.getInstance(app()).addHabitDetail(habit);
        DBAccess.getInstance(app()).addGoal(habit, goal);
        // The habit is read back by name so callers get what the database stored rather than the
        // object built here.
        return DBAccess.getInstance(app()).getHabit(name);
    }

    private static GoalCertainDaysOfWeek weekdays(int calendarDay) {
        // Builds a goal due only on the given Calendar day: at most one flag, in Monday-to-Sunday
        // order, is true. For example Calendar.SUNDAY sets only the last flag.
        return new GoalCertainDaysOfWeek(calendarDay == Calendar.MONDAY, calendarDay == Calendar.TUESDAY, calendarDay == Calendar.WEDNESDAY,
                calendarDay == Calendar.THURSDAY, calendarDay == Calendar.FRIDAY, calendarDay == Calendar.SATURDAY, calendarDay == Calendar.SUNDAY, 1);
    }

    /** What PremiumActivity writes after a purchase. */
    private void unlockPremium() {
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
    }

    static String today() {
        return day(0);
    }

    /**
     * The offset is in days, negative for the past; Calendar rolls over month and year ends, so
     * day(-1) on 1 March gives the last day of February. The month passed on is Calendar's
     * zero-based value.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return DateTimeUtils.dayMonthYearToString(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
    }

    /** Puts a widget of the provider on the home screen, sends the app's update broadcast and returns its views. */
    static RemoteViews place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        // The shadow manager registers a widget id for the provider and layout;
        // completelyRefreshWidgets then has the provider build views for it.
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
        WidgetUtils.completelyRefreshWidgets(app());
        idle();
        return views(id);
    }

    /** The RemoteViews the provider last gave the widget host. */
    static RemoteViews views(int widgetId) throws Exception {
        // Reads the shadow's private widgetInfos map; each entry keeps the last RemoteViews set
        // for that widget id.
        Map<?, ?> infos = (Map<?, ?>) field(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        return (RemoteViews) field(infos.get(widgetId), "lastRemoteViews");
    }

    /** The factory the host gets from the RemoteViewsService the provider named for the collection. */
    static RemoteViewsService.RemoteViewsFactory factory(RemoteViews widget, int collection, Class<? extends RemoteViewsService> service) throws Exception {
        // The collection view's Intent is the one set for its remote adapter, naming the service
        // and carrying its extras.
        Intent intent = find(widget, collection, Intent.class);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        // Called in the host's order, onCreate then onDataSetChanged, so getCount and getViewAt
        // see current data as soon as this returns.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** A tap on a cell of a collection row: its fill-in intent merged into the provider's template. */
    static void tap(RemoteViews widget, int collection, RemoteViews row, int cell) throws Exception {
        // The saved intent is copied so fillIn does not alter the template held by the
        // PendingIntent; fillIn with no flags only sets fields the template leaves empty, while
        // extras are merged.
        Intent intent = new Intent(shadowOf(find(widget, collection, PendingIntent.class)).getSavedIntent());
        intent.fillIn(find(row, cell, Intent.class), 0);
        send(intent);
    }

    private static void send(Intent intent) {
        // Runs WidgetService synchronously on this thread through its IntentService handling,
        // instead of waiting for a started service.
        Robolectric.buildIntentService(WidgetService.class, intent).create().handleIntent();
        idle();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(RemoteViews views, int id) {
        // apply inflates a fresh view on each call, so the text comes from these RemoteViews
        // alone.
        View view = views.apply(app(), null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first value of the given type that the RemoteViews set on the view (click responses included). */
    static <T> T find(RemoteViews views, int viewId, Class<T> type) throws Exception {
        // Walks the private action list in order; the first action on the view whose checked field
        // holds a value of the type wins, fields tried in the order below.
        for (Object action : (List<?>) field(views, "mActions")) {
            if ((int) field(action, "mViewId") != viewId) continue;
            for (String name : new String[] {"mIntent", "mPendingIntentTemplate", "mResponse"}) {
                Object value = field(action, name);
                // A click response keeps its fill-in intent and pending intent inside itself, so
                // both are unpacked; a missing field reads as null and matches no type.
                for (Object v : name.equals("mResponse") && value != null
                        ? new Object[] {field(value, "mFillIntent"), field(value, "mPendingIntent")} : new Object[] {value}) {
                    if (type.isInstance(v)) return type.cast(v);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on view " + viewId);
    }

    private static Object field(Object o, String name) throws Exception {
        // Searches the class and then each superclass, since the wanted fields may be declared on
        // a parent; the first field with that name is returned.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(o);
                }
            }
        }
        // A name absent from the whole hierarchy yields null rather than an exception.
        return null;
    }
}
