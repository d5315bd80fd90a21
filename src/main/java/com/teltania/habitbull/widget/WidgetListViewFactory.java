/*
 * Feeds a home-screen list widget with one row per habit due today, each row showing today's
 * value, a status image and click fill-in intents that set a new value or open the app. onCreate
 * draws every status bitmap once for the current widget theme, and keys the ringed green and
 * yellow circles by habit colour. onDataSetChanged reloads either the whole list or a single row
 * for today's date. getViewAt then reads habits and returnStreaks by the same position, so both
 * lists must keep equal length and order. Without login access and a premium flag, both lists are
 * emptied and the widget shows no rows.
 */
package com.teltania.habitbull.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.services.WidgetService;
import com.teltania.habitbull.utils.BitmapUtils;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.RestrictionUtils;
import com.teltania.habitbull.utils.ScreenUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Marked for Honeycomb because RemoteViewsService and collection widgets need that API level.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetListViewFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    /**
     * Read from the launching intent, and INVALID_APPWIDGET_ID when the extra is missing; it is
     * passed into every fill-in intent built in getViewAt.
     */
    private int appWidgetId;
    /**
     * Null until the first onDataSetChanged; getCount reports zero rows while it is null.
     */
    private ArrayList<Habit> habits;
    /**
     * One entry per habit at the same index; getViewAt reads element 0 of its value, success and
     * needs-to-be-successful arrays as today's data.
     */
    private ArrayList<ReturnStreak> returnStreaks;
    /**
     * Today's date string, recomputed on each refresh and used both for the streak queries and for
     * the value-setting click intents.
     */
    private String date;
    /**
     * Re-read from preferences on every getViewAt call, so a scheme change shows up without
     * rebuilding bitmaps.
     */
    private String colorScheme;

    private Bitmap circleInnerRed;
    /**
     * Keyed by habit colour int, so each row can look up the ring matching its own colour; a
     * colour missing from the database at onCreate time gives null from SparseArray.get.
     */
    private SparseArray<Bitmap> circleInnerGreen;
    private SparseArray<Bitmap> circleInnerYellow;
    private Bitmap circleInnerGray;
    private Bitmap circleInnerBlue;
    private Bitmap cross;
    private Bitmap crossYellow;
    private Bitmap check;
    private Bitmap circleInnerYellowLight;
    /**
     * Theme the bitmaps were drawn for; onDataSetChanged compares it with the current setting to
     * decide whether to redraw them.
     */
    private boolean darkBitmaps;

    public WidgetListViewFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Every circle is drawn on a square 40dp on a side, with a fill radius of 40% of that side.
     * For example, if dpToPx(40) returns 120, the fill radius is 48 px, and the ring bitmaps draw
     * their habit-colour ring out to 48 plus lineThickness.
     */
    @Override
    public void onCreate() {

        // Resetting the list here matters when onDataSetChanged calls onCreate after a theme
        // switch: the empty list then forces a full reload instead of a one-row update.
        returnStreaks = new ArrayList<>();

        int[] habitColours = DBAccess.getInstance(context).getAllHabitColours();
        darkBitmaps = PersistentData.getInstance(context).isDarkWidgetMode();
        circleInnerGreen = new SparseArray<>();
        circleInnerYellow = new SparseArray<>();

        if (PersistentData.getInstance(context).isDarkWidgetMode()) {
            circleInnerRed = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, BitmapUtils.COLOR_RED_DARK);
            // Ring width is the side divided by LINE_THICKNESS_FACTOR, rounded up so it is never
            // zero for a positive side.
            int lineThickness = (int) Math.ceil((double) ScreenUtils.dpToPx(40) / BitmapUtils.LINE_THICKNESS_FACTOR);
            for (int i = 0; i < habitColours.length; i++) {
                Bitmap circleInnerGreenTemp = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, lineThickness, ScreenUtils.dpToPx(40) * 0.4F + lineThickness, habitColours[i]);
                Bitmap circleInnerYellowTemp = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, lineThickness, ScreenUtils.dpToPx(40) * 0.4F + lineThickness, habitColours[i]);

                // Two passes per colour: first a ring in the habit colour, then a filled inner
                // circle chained onto it. In the dark theme the fill is blendColors of the habit
                // colour and the darker dark-theme grey, with ratio 0.6 for green and 0.2 for
                // yellow.
                circleInnerGreen.put(habitColours[i], BitmapUtils.returnCircleBitmapChained(circleInnerGreenTemp, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, BitmapUtils.blendColors(habitColours[i], context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker), 0.6f)));
                circleInnerYellow.put(habitColours[i], BitmapUtils.returnCircleBitmapChained(circleInnerYellowTemp, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40)* 0.4F, BitmapUtils.blendColors(habitColours[i], context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker), 0.2f)));
            }

            // These circles do not depend on habit colour, so one bitmap each serves all rows.
            circleInnerYellowLight = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, BitmapUtils.COLOR_YELLOW_LIGHT);
            circleInnerBlue = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, BitmapUtils.COLOR_BLUE);
            circleInnerGray = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, context.getResources().getColor(R.color.dark_theme_grey_bg));
        } else {
            circleInnerRed = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, BitmapUtils.COLOR_RED);
            int lineThickness = (int) Math.ceil((double) ScreenUtils.dpToPx(40) / BitmapUtils.LINE_THICKNESS_FACTOR);
            for (int i = 0; i < habitColours.length; i++) {
                Bitmap circleInnerGreenTemp = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, lineThickness, ScreenUtils.dpToPx(40) * 0.4F + lineThickness, habitColours[i]);
                Bitmap circleInnerYellowTemp = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, lineThickness, ScreenUtils.dpToPx(40) * 0.4F + lineThickness, habitColours[i]);

                // In the light theme the inner fill is a fixed green or yellow, and only the ring
                // carries the habit colour.
                circleInnerGreen.put(habitColours[i], BitmapUtils.returnCircleBitmapChained(circleInnerGreenTemp, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, BitmapUtils.COLOR_GREEN));
                circleInnerYellow.put(habitColours[i], BitmapUtils.returnCircleBitmapChained(circleInnerYellowTemp, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40)* 0.4F, BitmapUtils.COLOR_YELLOW));
            }

            circleInnerYellowLight = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, BitmapUtils.COLOR_YELLOW_LIGHT);
            circleInnerBlue = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, BitmapUtils.COLOR_BLUE);
            circleInnerGray = BitmapUtils.returnCircleBitmap(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false, false, 0, ScreenUtils.dpToPx(40) * 0.4F, context.getResources().getColor(R.color.light_theme_grey_bg_widget_slightly_darker));
        }

        // Image marks scaled to the same 40dp square, used by the third colour scheme in both
        // themes.
        cross = BitmapUtils.returnScaledBitmap(context, R.drawable.cross, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));
        crossYellow = BitmapUtils.returnScaledBitmap(context, R.drawable.crossyellow, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));
        check = BitmapUtils.returnScaledBitmap(context, R.drawable.check, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));
    }

    @Override
    public int getCount() {
        if (habits != null) {
            return habits.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onDataSetChanged() {
        // Rows are only filled when the user has access and either premium flag is set; otherwise
        // the else branch empties the lists.
        if (LoginUtils.checkIfUserHasAccess(context) &&
                (SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_enabled", false) ||
                        SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_extras_enabled", false))
                ) {

            // Graphics made for the other widget theme are made again
            if (darkBitmaps != PersistentData.getInstance(context).isDarkWidgetMode()) {
                onCreate();
            }

            final Calendar currentTime = Calendar.getInstance();
            date = DateTimeUtils.dayMonthYearToString(currentTime.get(Calendar.DAY_OF_MONTH), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.YEAR));

            // Set elsewhere to request a one-row refresh; it is reset to false at the end of this
            // branch after either path.
            boolean onlyUpdateOneRow = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_widget_only_update_one_row_listview", false);

            // The single-row path needs both lists already filled. On the first load or after a
            // theme switch, the full reload below runs even if a single row was requested.
            if (habits != null && !habits.isEmpty() && returnStreaks != null && !returnStreaks.isEmpty() && onlyUpdateOneRow) {

                // The index defaults to 0. The habit is fetched again by name, and its streak is
                // then recomputed from the refreshed object set in the line before.
                int rowToBeUpdated = SharedPrefsUtils.getIntSharedPrefsPermissions(context, "shared_pref_row_to_be_updated_id_listview", 0);
                habits.set(rowToBeUpdated, DBAccess.getInstance(context).getHabit(habits.get(rowToBeUpdated).getName()));
                returnStreaks.set(rowToBeUpdated, DBAccess.getInstance(context).getStreakAndPossibleStreakCompletion(habits.get(rowToBeUpdated), date, date));

            } else {

                ArrayList<Habit> allHabits = DBAccess.getInstance(context).getAllHabits();
                habits = new ArrayList<>();

                // The habit-count restriction is applied to the full list before the due-today
                // filter.
                RestrictionUtils.limitNrOfHabits(context, allHabits, false);

                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and matches the Calendar
                // constants in the switch below.
                int todayNumeric = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                // Only add the habits that are due today
                for (Habit habit : allHabits) {
                    Goal goal = DBAccess.getInstance(context).getGoal(habit);
                    // Exact class comparison: a subclass of either goal type falls through to the
                    // final else and is always shown.
                    if (goal.getClass().equals(GoalCertainDaysOfWeek.class)) {
                        switch (todayNumeric) {
                            case Calendar.SUNDAY: {
                                if (((GoalCertainDaysOfWeek) goal).isSunday()) {
                                    habits.add(habit);
                                }
                                break;
                            }
                            case Calendar.MONDAY: {
                                if (((GoalCertainDaysOfWeek) goal).isMonday()) {
                                    habits.add(habit);
                                }
                                break;
                            }
                            case Calendar.TUESDAY: {
                                if (((GoalCertainDaysOfWeek) goal).isTuesday()) {
                                    habits.add(habit);
                                }
                                break;
                            }
                            case Calendar.WEDNESDAY: {
                                if (((GoalCertainDaysOfWeek) goal).isWednesday()) {
                                    habits.add(habit);
                                }
                                break;
                            }
                            case Calendar.THURSDAY: {
                                if (((GoalCertainDaysOfWeek) goal).isThursday()) {
                                    habits.add(habit);
                                }
                                break;
                            }
                            case Calendar.FRIDAY: {
                                if (((GoalCertainDaysOfWeek) goal).isFriday()) {
                                    habits.add(habit);
                                }
                                break;
                            }
                            case Calendar.SATURDAY: {
                                if (((GoalCertainDaysOfWeek) goal).isSaturday()) {
                                    habits.add(habit);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else if (goal.getClass().equals(GoalEveryDay.class)) {
                        // With a recurring interval above one day, only add the habit if it needs to be successful today
                        if (((GoalEveryDay) goal).getRecurringIntervalDays() > 1) {
                            // Uses an ISO yyyy-MM-dd string here, separate from the date field, as
                            // the query range for this single day.
                            String todaysDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                            if (DBAccess.getInstance(context).getStreakAndPossibleStreakCompletion(habit, todaysDate, todaysDate).getNeedsToBeSuccessful()[0]) {
                                habits.add(habit);
                            }
                        } else {
                            habits.add(habit);
                        }
                    } else {
                        // Goal types other than the two above are always listed.
                        habits.add(habit);
                    }
                }

                // Streaks are rebuilt in the same order as habits, which keeps both lists aligned
                // by position.
                returnStreaks.clear();
                for (Habit habit : habits) {
                    returnStreaks.add(DBAccess.getInstance(context).getStreakAndPossibleStreakCompletion(habit, date, date));
                }
            }

            // Cleared after any refresh, so the next refresh does a full reload unless the flag is
            // set again.
            SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_widget_only_update_one_row_listview", false);
        } else {
            if (habits != null) {
                habits.clear();
                returnStreaks.clear();
            } else {
                habits = new ArrayList<>();
                returnStreaks = new ArrayList<>();
            }
        }


    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews rvToBeReturned;
        // The layout is chosen per call, so a theme switch changes row layouts on the next redraw.
        if (PersistentData.getInstance(context).isDarkWidgetMode()) {
            rvToBeReturned = new RemoteViews(context.getPackageName(), R.layout.widget_listview_row_dark);
        } else {
            rvToBeReturned = new RemoteViews(context.getPackageName(), R.layout.widget_listview_row);
        }

        Habit habitToBeAdded = habits.get(position);

        colorScheme = SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_color_scheme, context.getString(R.string.pref_color_scheme_0));

        rvToBeReturned.setTextViewText(R.id.widget_habit_title, habitToBeAdded.getName());

        // In the dark theme, the plus and minus icons are tinted white.
        if (PersistentData.getInstance(context).isDarkWidgetMode()) {
            rvToBeReturned.setInt(R.id.widget_plus, "setColorFilter", Color.WHITE);
            rvToBeReturned.setInt(R.id.widget_minus, "setColorFilter", Color.WHITE);
        }

        // Yes/no habits only use the status image, so the counter and its buttons are hidden.
        if (habitToBeAdded.getHabitType().equals(Habit.HabitType.BOOL)) {
            rvToBeReturned.setViewVisibility(R.id.widget_plus, View.GONE);
            rvToBeReturned.setViewVisibility(R.id.widget_minus, View.GONE);
            rvToBeReturned.setViewVisibility(R.id.widget_number, View.GONE);
        } else {
            rvToBeReturned.setViewVisibility(R.id.widget_plus, View.VISIBLE);
            rvToBeReturned.setViewVisibility(R.id.widget_minus, View.VISIBLE);
            rvToBeReturned.setViewVisibility(R.id.widget_number, View.VISIBLE);
        }

        // Show today's value
        double count = returnStreaks.get(position).getValues()[0];
        if (count != Habit.getBlankValue()) {
            // Rounded to a whole number in the default locale; for example, 2.6 shows as "3". A
            // blank value shows as "0".
            rvToBeReturned.setTextViewText(R.id.widget_number, String.format("%.0f", count));
        } else {
            rvToBeReturned.setTextViewText(R.id.widget_number, "0");
        }

        rvToBeReturned.setInt(R.id.widget_habit_color_view, "setBackgroundColor", habitToBeAdded.getColor());

        // Add the right image for success today
        rvToBeReturned.setInt(R.id.widget_habitsuccesstoday, "setAlpha", 255);
        // A blank value gives gray. A successful day gives green, blue or a check, depending on
        // the scheme. A required but failed day gives red or a cross. Any other logged day gives
        // yellow, light yellow or a faded yellow cross.
        if (returnStreaks.get(position).getValues()[0] != Habit.getBlankValue()) {
            if (returnStreaks.get(position).getDaySuccessful()[0]) {
                if (colorScheme.equals(context.getResources().getString(R.string.pref_color_scheme_0))) {
                    rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, circleInnerGreen.get(habits.get(position).getColor()));
                } else if (colorScheme.equals(context.getResources().getString(R.string.pref_color_scheme_1))) {
                    if (PersistentData.getInstance(context).isDarkWidgetMode()) {
                        rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, circleInnerGreen.get(habits.get(position).getColor()));
                    } else {
                        rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, circleInnerBlue);
                    }
                } else {
                    rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, check);
                }
            } else if (returnStreaks.get(position).getNeedsToBeSuccessful()[0]) {
                if (colorScheme.equals(context.getResources().getString(R.string.pref_color_scheme_2))) {
                    rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, cross);
                } else {
                    rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, circleInnerRed);
                }
            } else {
                if (colorScheme.equals(context.getResources().getString(R.string.pref_color_scheme_0))) {
                    rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, circleInnerYellow.get(habits.get(position).getColor()));
                } else if (colorScheme.equals(context.getResources().getString(R.string.pref_color_scheme_1))) {
                    if (PersistentData.getInstance(context).isDarkWidgetMode()) {
                        rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, circleInnerYellow.get(habits.get(position).getColor()));
                    } else {
                        rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, circleInnerYellowLight);
                    }
                } else {
                    rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, crossYellow);
                    rvToBeReturned.setInt(R.id.widget_habitsuccesstoday, "setAlpha", 120);
                }
            }
        } else {
            rvToBeReturned.setImageViewBitmap(R.id.widget_habitsuccesstoday, circleInnerGray);
        }

        // The plus and minus targets stay within ±1E06. For example, an original of 1E06 makes up
        // 1000001, which fails the check, so plus leaves the value at 1E06. Because of the negated
        // comparisons, a NaN also falls back to the original.
        double original = returnStreaks.get(position).getValues()[0];
        double up = original + 1;
        double down = original - 1;
        if (!(up <= 1E06)) {
            up = original;
        }
        if (!(down >= -1E06)) {
            down = original;
        }

        if (habitToBeAdded.getHabitType().equals(Habit.HabitType.BOOL)) {
            double newValueToAdd;
            // Tapping the status image cycles blank to 1, 1 to 0, and any other value (such as 0)
            // back to blank.
            if (original == Habit.getBlankValue()) {
                newValueToAdd = 1;
            } else if (original == 1) {
                newValueToAdd = 0;
            } else {
                newValueToAdd = Habit.getBlankValue();
            }
            rvToBeReturned.setOnClickFillInIntent(R.id.widget_habitsuccesstoday, WidgetService.getWidgetServiceFillInIntentAddValue(habits.get(position), date, newValueToAdd, position, appWidgetId, WidgetService.WIDGET_TYPE_LISTVIEW));
        } else if (habitToBeAdded.getHabitType().equals(Habit.HabitType.NUMBER)) {


            // A blank number habit has no real base value, so plus sets 1 and minus sets -1.
            if (original == Habit.getBlankValue()) {
                up = 1;
                down = -1;
            }

            rvToBeReturned.setOnClickFillInIntent(R.id.widget_plus, WidgetService.getWidgetServiceFillInIntentAddValue(habits.get(position), date, up, position, appWidgetId, WidgetService.WIDGET_TYPE_LISTVIEW));
            rvToBeReturned.setOnClickFillInIntent(R.id.widget_minus, WidgetService.getWidgetServiceFillInIntentAddValue(habits.get(position), date, down, position, appWidgetId, WidgetService.WIDGET_TYPE_LISTVIEW));

            double newValueToAdd;
            // Tapping the status image fills in a passing value. For example, a bound of 5 with
            // any operator other than smaller-than-or-equal sets 5, while smaller-than-or-equal
            // always sets 0.
            if (habitToBeAdded.getStreakOperator().equals(Habit.StreakOperator.SMALLER_THAN_OR_EQUAL_TO)) {
                newValueToAdd = 0;
            } else {
                newValueToAdd = habitToBeAdded.getStreakBound();
            }
            rvToBeReturned.setOnClickFillInIntent(R.id.widget_habitsuccesstoday, WidgetService.getWidgetServiceFillInIntentAddValue(habits.get(position), date, newValueToAdd, position, appWidgetId, WidgetService.WIDGET_TYPE_LISTVIEW));


        }

        // Tapping the title opens the app for this habit, on both habit types.
        rvToBeReturned.setOnClickFillInIntent(R.id.widget_habit_title, WidgetService.getWidgetServiceFillInIntentGoToApp(habits.get(position), appWidgetId));

        return rvToBeReturned;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;    // the host's own loading view
    }

    @Override
    public int getViewTypeCount() {
        return 2;    // the light and the dark row
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, and rows shift whenever the due-today list is rebuilt.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions that move with each reload, so they are reported as unstable.
        return false;
    }

    /**
     * Nothing is released here; the bitmaps stay held until the factory itself is dropped.
     */
    @Override
    public void onDestroy() {
    }
}
