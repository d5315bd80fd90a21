package com.teltania.habitbull.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.MonthDisplayHelper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.CalendarItem;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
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
 * Row factory for the weekly-view widget: one row per habit, seven day cells per row. habits and
 * returnStreaks are parallel lists, so index n of each must describe the same habit, and
 * getCount() follows habits alone.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetWeeklyViewFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	private int appWidgetId;

	private ArrayList<Habit> habits;
	private ArrayList<ReturnStreak> returnStreaks;

	private SparseIntArray dayMapping;
	private SparseIntArray dayMappingTop;
	private SparseIntArray daySubMapping;
	private SparseIntArray daySubSubMapping;
	private SparseIntArray textMapping;

	private Bitmap check, cross, crossYellow;
	private SparseArray<Bitmap> circleInnerGreen;
	private SparseArray<Bitmap> circleInnerYellow;
	private Bitmap circleInnerBlue, circleInnerYellowLight, circleInnerGray, circleInnerRed;
	private SparseArray<Bitmap> circleLeft, circleRight, circleBoth, circleNone;
	private Bitmap circleTodayMarker;
	private boolean darkBitmaps;
	private String colorScheme;

	private Calendar rightNow;
	private MonthDisplayHelper monthDisplayHelper;
	private Drawable weekTitleDrawable;
	private int weekStartDay;

	String[] dates;
	CalendarItem[][] calendarItems;
	private String startDate, endDate;
	private int startDay, startMonth, startYear, endDay, endMonth, endYear;

	public WidgetWeeklyViewFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public int getCount() {
		if (habits != null) {
			return habits.size();
		} else {
			return 0;
		}
	}

	/**
	 * Called once per habit row. returnStreaks.get(position) must describe the same habit as
	 * habits.get(position).
	 */
	@Override
	public RemoteViews getViewAt(int position) {

		// set the layout for this view
		RemoteViews rv;

		if (PersistentData.getInstance(context).isDarkWidgetMode()) {
			rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_weeklyview_row_dark);
		} else {
			rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_weeklyview_row);
		}

		// grab the habit for this row
		Habit habit = this.habits.get(position);

		this.colorScheme = SharedPrefsUtils.getStringSharedPrefsDefault(context,
				R.string.pref_color_scheme, context
						.getString(R.string.pref_color_scheme_0));

		// set displayName title
		rv.setTextViewText(R.id.widget_habit_title, habit.getName());
		rv.setTextColor(R.id.widget_habit_title, habit.getColor());

		// Reset the alphas of the day cells
		rv.setInt(R.id.widget_habitsuccess_1, "setAlpha", 255);
		rv.setInt(R.id.widget_habitsuccess_2, "setAlpha", 255);
		rv.setInt(R.id.widget_habitsuccess_3, "setAlpha", 255);
		rv.setInt(R.id.widget_habitsuccess_4, "setAlpha", 255);
		rv.setInt(R.id.widget_habitsuccess_5, "setAlpha", 255);
		rv.setInt(R.id.widget_habitsuccess_6, "setAlpha", 255);
		rv.setInt(R.id.widget_habitsuccess_7, "setAlpha", 255);

		// now deal with each day's status; get the day-successes for this week
		ReturnStreak currentReturnStreak = this.returnStreaks.get(position);
		double[] values = currentReturnStreak.getValues();
		boolean[] daysSuccessful = currentReturnStreak.getDaySuccessful();
		boolean[] needToBeSuccessful = currentReturnStreak.getNeedsToBeSuccessful();
		int[] streaks = currentReturnStreak.getStreak();
		Goal currentGoal = currentReturnStreak.getGoal();

		// Scheme 0 tints successes green per habit colour. Scheme 1 uses blue in light mode and
		// the habit-based tint in dark mode. Scheme 2 draws a gray circle with a check or cross
		// icon on top.
		boolean colorSchemeOne = this.colorScheme.equals(this.context.getResources().getString(R.string.pref_color_scheme_0));
		boolean colorSchemeTwo = this.colorScheme.equals(this.context.getResources().getString(R.string.pref_color_scheme_1));
		boolean colorSchemeThree = this.colorScheme.equals(this.context.getResources().getString(R.string.pref_color_scheme_2));

		// We want independent streaks in the Widget
		boolean[] streakConnectedLeft = new boolean[7];
		boolean[] streakConnectedRight = new boolean[7];

		// Each cell links to a neighbour when that neighbour's streak is non-zero, so each widget
		// week has its own streaks. Cells 0 and 6 always count as linked outward, so a streak
		// leaving the shown week draws open at the edge. Example: streaks {0,3,4,0,…} gives cell 1
		// left=false and right=true, and cell 2 left=true and right=false.
		for (int i = 0; i < 7; i++) {
			if (i - 1 >= 0) {
				if (streaks[i - 1] == 0) {
					streakConnectedLeft[i] = false;
				} else {
					streakConnectedLeft[i] = true;
				}
			}
			if (i + 1 < 7) {
				if (streaks[i + 1] == 0) {
					streakConnectedRight[i] = false;
				} else {
					streakConnectedRight[i] = true;
				}
			}
			if (i == 0) {
				streakConnectedLeft[i] = true;
			}
			if (i == 6) {
				streakConnectedRight[i] = true;
			}
		}

		// Check whether the shown week is the current week, in which case future dates exist in it
		Calendar tempCal = Calendar.getInstance();
		tempCal.setFirstDayOfWeek(this.weekStartDay);     // set the first day of the week
		// The shown week counts as current when the helper's year and month match today's, and
		// rightNow's day and today's day fall in the same row of that month's grid.
		boolean isCurrentWeek = monthDisplayHelper.getYear() == tempCal.get(Calendar.YEAR) && monthDisplayHelper.getMonth() == tempCal.get(Calendar.MONTH) && monthDisplayHelper.getRowOf(rightNow.get(Calendar.DAY_OF_MONTH)) == monthDisplayHelper.getRowOf(tempCal.get(Calendar.DAY_OF_MONTH));

		// Check which days need to be canceled out
		String todaysDate = DateTimeUtils.dayMonthYearToString(tempCal.get(Calendar.DAY_OF_MONTH), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.YEAR));
		boolean[] cancel = new boolean[7];
		boolean[] isTodaysDate = new boolean[7];
		// Dates are compared as strings. This keeps date order only because todaysDate and dates[]
		// share the zero-padded yyyy-MM-dd form built in setStartAndEndDate. In the current week,
		// days after today are cancelled and today is flagged. In any other week, all seven cells
		// are cancelled only when the whole week starts after today.
		for (int j = 0; j < 7; j++) {
			isTodaysDate[j] = false;
			if (isCurrentWeek) {
				if (todaysDate.compareTo(dates[j]) < 0) {
					cancel[j] = true;
				} else if (todaysDate.compareTo(dates[j]) == 0) {
					isTodaysDate[j] = true;
				}
			} else {
				if (todaysDate.compareTo(startDate) < 0) {
					cancel[j] = true;
				}
			}
		}

		// All four layers of the cell are cleared first, so a layer left unset in this pass cannot
		// keep a bitmap from an earlier render of the row. From bottom to top the layers are:
		// today marker (subsub), streak ring (sub), inner circle (dayMapping) and check/cross icon
		// (top).
		for (int i = 0; i < values.length; i++) {
			rv.setImageViewBitmap(this.daySubMapping.get(i), null);
			rv.setImageViewBitmap(this.dayMapping.get(i), null);
			rv.setImageViewBitmap(this.daySubSubMapping.get(i), null);
			rv.setImageViewBitmap(this.dayMappingTop.get(i), null);

			// if it's today's marker
			if (isTodaysDate[i]) {
				rv.setImageViewBitmap(this.daySubSubMapping.get(i), this.circleTodayMarker);
			}

            // if it is any other (non-empty) day
            if (streaks[i] != 0) {
				// it's not a future date
				if (!cancel[i]) {
					// if it needs to be connected to an adjacent side
					if (streakConnectedLeft[i]) {
						// On today's cell the ring never opens to the right, because the following
						// days are still in the future. A cell linked both ways therefore gets
						// circleLeft, and a cell linked only to the right gets circleNone. All
						// ring and inner bitmaps are looked up by habit colour. A colour missing
						// from the caches built in onCreate makes SparseArray.get return null, so
						// that layer is drawn empty.
						if (streakConnectedRight[i]) {
							if (isTodaysDate[i]) { // it has to be connected to left, but if it is a todays date treat it specially
								rv.setImageViewBitmap(this.daySubMapping.get(i), this.circleLeft.get(habit.getColor()));
							} else {
								rv.setImageViewBitmap(this.daySubMapping.get(i), this.circleBoth.get(habit.getColor()));
							}
						} else {
							rv.setImageViewBitmap(this.daySubMapping.get(i), this.circleLeft.get(habit.getColor()));
						}
					} else if (streakConnectedRight[i]) {
						if (isTodaysDate[i]) {   // it has to be connected to right, but if it is a todays date treat it specially
							rv.setImageViewBitmap(this.daySubMapping.get(i), this.circleNone.get(habit.getColor()));
						} else {
							rv.setImageViewBitmap(this.daySubMapping.get(i), this.circleRight.get(habit.getColor()));
						}
					} else {
						rv.setImageViewBitmap(this.daySubMapping.get(i), this.circleNone.get(habit.getColor()));
					}
				}
			}

			// if there is a value on this day
			if (values[i] != Habit.getBlankValue()) {
				// if it was a successful day
				if (daysSuccessful[i]) {
					// choose the corresponding icon
					if (colorSchemeOne) {
						rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerGreen.get(habits.get(position).getColor()));
					} else if (colorSchemeTwo) {
						if (PersistentData.getInstance(this.context).isDarkWidgetMode()) {
							rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerGreen.get(habits.get(position).getColor()));
						} else {
							rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerBlue);
						}
					} else {
						rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerGray);
						rv.setImageViewBitmap(this.dayMappingTop.get(i), this.check);
					}
				} // not a successful day
				else {
					if (needToBeSuccessful[i]) {
						// choose the corresponding icon
						if (colorSchemeThree) {
							rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerGray);
							rv.setImageViewBitmap(this.dayMappingTop.get(i), this.cross);
						} else {
							rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerRed);
						}
					} else {
						// choose the corresponding icon
						if (colorSchemeOne) {
							rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerYellow.get(habits.get(position).getColor()));
						} else if (colorSchemeTwo) {
							if (PersistentData.getInstance(this.context).isDarkWidgetMode()) {
								rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerYellow.get(habits.get(position).getColor()));
							} else {
								rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerYellowLight);
							}
						} else {
							rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerGray);
							rv.setImageViewBitmap(this.dayMappingTop.get(i), this.crossYellow);
						}
					}
				}
			} else {    // that day has no value entered; display an empty circle
				rv.setImageViewBitmap(this.dayMapping.get(i), this.circleInnerGray);
			}

			// Set the text to the correct day
			rv.setTextViewText(this.textMapping.get(i),
					String.valueOf(this.calendarItems[0][i].day));

			// set the font color
			if (PersistentData.getInstance(this.context).isDarkWidgetMode()) {
				// Day numbers are drawn strong when the day must be successful, or for an X-per-Y
				// goal where any day counts. Otherwise they are greyed out.
				if (needToBeSuccessful[i]) {
					rv.setTextColor(this.textMapping.get(i), this.context.getResources().getColor(R.color.white));
				} else if (currentGoal.getClass().equals(GoalXPerY.class)) {
					rv.setTextColor(this.textMapping.get(i), this.context.getResources().getColor(R.color.white));
				} else {
					rv.setTextColor(this.textMapping.get(i), this.context.getResources().getColor(R.color.very_light_grey));
				}
			} else {
				if (needToBeSuccessful[i]) {
					rv.setTextColor(this.textMapping.get(i), 0xFF3A3A3A);
				} else if (currentGoal.getClass().equals(GoalXPerY.class)) {
					rv.setTextColor(this.textMapping.get(i), 0xFF3A3A3A);
				} else {
					rv.setTextColor(this.textMapping.get(i), 0xFFBABABA);
				}
			}

			if (habit.getHabitType().equals(Habit.HabitType.BOOL)) {
				// Now set the onClickFillInIntent to the current row into which the entry on this day occured,
				// so as to allow the intent (a call to WidgetService) to know which widget we're deailng with
				// Change the value to reach a simple in-code toggle
				double newValue;
				// A BOOL day cycles through blank, then 1.0, then 0, then blank. Any value other
				// than blank or 1.0 goes back to blank.
				if (values[i] == Habit.getBlankValue()) {    // Empty day, goes to full on
					newValue = 1.0;
				} else {
					if (values[i] == 1.0) {                    // if full on, go to empty
						newValue = 0;
					} else {                                // anything else goes to blank
						newValue = Habit.getBlankValue();
					}
				}

				Intent changeValueRowIntent =
						WidgetService.getWidgetServiceFillInIntentAddValue(habit, dates[i],
								newValue, position, appWidgetId, WidgetService.WIDGET_TYPE_WEEKLYVIEW);
				rv.setOnClickFillInIntent(this.dayMapping.get(i), changeValueRowIntent);
			} else {                             // if the Habit is NUMBER or TIMER
				// Now set the onClickFillInIntent to the current row into which the entry on this day occured,
				// so as to allow the intent (a call to WidgetService) to know which widget we're dealing with
				// Change the value by way of a Numberpicker popup
				Intent changeValueRowIntent =
						WidgetService.getWidgetServiceFillInIntentAddValueNumberPicker(
								habit, dates[i],
								position, appWidgetId);
				rv.setOnClickFillInIntent(this.dayMapping.get(i), changeValueRowIntent);
			}
		}

		// go to application
		Intent goToApplicationIntent =
				WidgetService.getWidgetServiceFillInIntentGoToApp(
						habit, appWidgetId);
		rv.setOnClickFillInIntent(R.id.widget_habit_title,
				goToApplicationIntent);

		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 2;    // the light and the dark row
	}

	/**
	 * Ids are row positions, and rows can be refiltered on every reload, so they are not stable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Builds the day-cell id maps and all bitmap caches, then resets the view to the current week.
	 * It runs again from onDataSetChanged on a theme change, which discards returnStreaks.
	 */
	@Override
	public void onCreate() {
		this.dayMapping = new SparseIntArray();
		this.dayMapping.put(0, R.id.widget_habitsuccess_1);
		this.dayMapping.put(1, R.id.widget_habitsuccess_2);
		this.dayMapping.put(2, R.id.widget_habitsuccess_3);
		this.dayMapping.put(3, R.id.widget_habitsuccess_4);
		this.dayMapping.put(4, R.id.widget_habitsuccess_5);
		this.dayMapping.put(5, R.id.widget_habitsuccess_6);
		this.dayMapping.put(6, R.id.widget_habitsuccess_7);

		this.textMapping = new SparseIntArray();
		this.textMapping.put(0, R.id.widget_habitsuccess_text_1);
		this.textMapping.put(1, R.id.widget_habitsuccess_text_2);
		this.textMapping.put(2, R.id.widget_habitsuccess_text_3);
		this.textMapping.put(3, R.id.widget_habitsuccess_text_4);
		this.textMapping.put(4, R.id.widget_habitsuccess_text_5);
		this.textMapping.put(5, R.id.widget_habitsuccess_text_6);
		this.textMapping.put(6, R.id.widget_habitsuccess_text_7);

		this.daySubMapping = new SparseIntArray();
		this.daySubMapping.put(0, R.id.widget_habitsuccess_sub_1);
		this.daySubMapping.put(1, R.id.widget_habitsuccess_sub_2);
		this.daySubMapping.put(2, R.id.widget_habitsuccess_sub_3);
		this.daySubMapping.put(3, R.id.widget_habitsuccess_sub_4);
		this.daySubMapping.put(4, R.id.widget_habitsuccess_sub_5);
		this.daySubMapping.put(5, R.id.widget_habitsuccess_sub_6);
		this.daySubMapping.put(6, R.id.widget_habitsuccess_sub_7);

		this.daySubSubMapping = new SparseIntArray();
		this.daySubSubMapping.put(0, R.id.widget_habitsuccess_subsub_1);
		this.daySubSubMapping.put(1, R.id.widget_habitsuccess_subsub_2);
		this.daySubSubMapping.put(2, R.id.widget_habitsuccess_subsub_3);
		this.daySubSubMapping.put(3, R.id.widget_habitsuccess_subsub_4);
		this.daySubSubMapping.put(4, R.id.widget_habitsuccess_subsub_5);
		this.daySubSubMapping.put(5, R.id.widget_habitsuccess_subsub_6);
		this.daySubSubMapping.put(6, R.id.widget_habitsuccess_subsub_7);

		this.dayMappingTop = new SparseIntArray();
		this.dayMappingTop.put(0, R.id.widget_habitsuccess_top_1);
		this.dayMappingTop.put(1, R.id.widget_habitsuccess_top_2);
		this.dayMappingTop.put(2, R.id.widget_habitsuccess_top_3);
		this.dayMappingTop.put(3, R.id.widget_habitsuccess_top_4);
		this.dayMappingTop.put(4, R.id.widget_habitsuccess_top_5);
		this.dayMappingTop.put(5, R.id.widget_habitsuccess_top_6);
		this.dayMappingTop.put(6, R.id.widget_habitsuccess_top_7);

		// Create all the graphics

			float intHeight = ScreenUtils.dpToPx(44);
			float crossHeight = ScreenUtils.dpToPx(13);
			// The inner circle radius is 0.4 of the cell, for example 17.6 for a 44-pixel cell.
			// The ring radius adds borderThickness to that, so the ring shows around the inner
			// circle. The today marker uses 0.48 so it stays larger than the inner circle.
			int borderThickness = (int) Math.ceil((double) intHeight / BitmapUtils.LINE_THICKNESS_FACTOR);

			this.returnStreaks = new ArrayList<ReturnStreak>();

			/** Based on color of habit now */
			// Get all habit-colours of all habits for the Bitmap caches
			int[] allHabitColours = DBAccess.getInstance(this.context)
					.getAllHabitColours();
			// This records which theme the bitmaps were built for, so onDataSetChanged can rebuild
			// them after a theme switch.
			this.darkBitmaps = PersistentData.getInstance(this.context).isDarkWidgetMode();

			this.circleInnerGreen = new SparseArray<Bitmap>();
			this.circleInnerYellow = new SparseArray<Bitmap>();

			// In dark mode, success and partial tints blend the habit colour into the dark
			// background at 0.6 and 0.2. In light mode every colour gets the same green and
			// yellow, but they are still keyed by colour so getViewAt looks them up the same way.
			if (PersistentData.getInstance(this.context).isDarkWidgetMode()) {
				// Add dark values
				this.circleInnerRed = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.COLOR_RED_DARK);

				// Create all colours of all habits
				for (int i = 0; i < allHabitColours.length; i++) {
					this.circleInnerGreen.put(allHabitColours[i], BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.blendColors(allHabitColours[i], this.context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker), 0.6f)));
					this.circleInnerYellow.put(allHabitColours[i], BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.blendColors(allHabitColours[i], this.context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker), 0.2f)));
				}

				// Add general values
				this.circleInnerGray = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), this.context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
				this.circleInnerBlue = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.COLOR_BLUE);
				this.circleInnerYellowLight = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.COLOR_YELLOW_LIGHT);
			} else {
				// Add light values
				this.circleInnerRed = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.COLOR_RED);

				// Create all colours of all habits
				for (int i = 0; i < allHabitColours.length; i++) {
					this.circleInnerGreen.put(allHabitColours[i], BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.COLOR_GREEN));
					this.circleInnerYellow.put(allHabitColours[i], BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.COLOR_YELLOW));
				}

				// Add general values
				this.circleInnerGray = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), this.context.getResources().getColor(R.color.light_theme_grey_bg_widget_slightly_darker));
				this.circleInnerBlue = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.COLOR_BLUE);
				this.circleInnerYellowLight = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.4f), BitmapUtils.COLOR_YELLOW_LIGHT);
			}

			// ---------
			this.circleLeft = new SparseArray<Bitmap>();
			this.circleRight = new SparseArray<Bitmap>();
			this.circleBoth = new SparseArray<Bitmap>();
			this.circleNone = new SparseArray<Bitmap>();

			// Create all these bitmaps (no grey for any of them)
			for (int i = 0; i < allHabitColours.length; i++) {
				// One ring variant is built per habit colour for each open side: left, right, both
				// and none.
				this.circleLeft.put(allHabitColours[i], BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, true, false, borderThickness, (intHeight * 0.4f + borderThickness), allHabitColours[i]));
				this.circleRight.put(allHabitColours[i], BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, true, borderThickness, (intHeight * 0.4f + borderThickness), allHabitColours[i]));
				this.circleBoth.put(allHabitColours[i], BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, true, true, borderThickness, (intHeight * 0.4f + borderThickness), allHabitColours[i]));
				this.circleNone.put(allHabitColours[i], BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, borderThickness, (intHeight * 0.4f + borderThickness), allHabitColours[i]));
			}

			// ------
			this.cross = BitmapUtils.returnScaledBitmap(this.context,
					R.drawable.cross, (int) crossHeight, (int) crossHeight);
			this.crossYellow = BitmapUtils.returnScaledBitmap(this.context,
					R.drawable.crossyellow, (int) crossHeight, (int) crossHeight);
			this.check = BitmapUtils.returnScaledBitmap(this.context,
					R.drawable.check, (int) crossHeight, (int) crossHeight);

			// The today marker has no border.
			this.circleTodayMarker = BitmapUtils.returnCircleBitmap((int) intHeight, (int) intHeight, false, false, 0, (intHeight * 0.48f), BitmapUtils.COLOR_TODAYMARKER);

		initialize();
	}

	@Override
	public void onDataSetChanged() {
		// Permissions
		if (LoginUtils.checkIfUserHasAccess(this.context) &&
				(SharedPrefsUtils.getBoolSharedPrefsPermissions(context,"premium_enabled", false) ||
						(SharedPrefsUtils.getBoolSharedPrefsPermissions(context,"premium_extras_enabled", false)))) {
			// OK PERMISSIONS ARE IN ORDER

			// Graphics made for the other widget theme are made again; the week shown stays
			if (this.darkBitmaps != PersistentData.getInstance(this.context).isDarkWidgetMode()) {
				// onCreate() calls initialize(), which jumps back to the current week and
				// overwrites the stored shown date. So the shown week and its stored time are
				// saved before and restored after. onCreate() also replaces returnStreaks with an
				// empty list, which makes the one-row branch below fail and forces a full reload.
				Calendar shownDate = this.rightNow;
				MonthDisplayHelper shownMonth = this.monthDisplayHelper;
				long shownTime = SharedPrefsUtils.getLongSharedPrefsPermissions(context, "shared_pref_weekly_currently_shown_date" + appWidgetId, 0);
				onCreate();
				this.rightNow = shownDate;
				this.monthDisplayHelper = shownMonth;
				SharedPrefsUtils.updateLongSharedPrefsPermissions(context, "shared_pref_weekly_currently_shown_date" + appWidgetId, shownTime);
			}

			// Get the date up to which the widget currently views the calendar
			setStartAndEndDate();

			// Load once only for updating 1 row
			boolean updateOneRow = SharedPrefsUtils.getBoolSharedPrefsPermissions(this.context, "shared_pref_widget_only_update_one_row_weeklyview", false);

			// Only the row index stored in prefs is refreshed, and that index must still be inside
			// habits. The habit is reloaded from the database by its current name. The flag is
			// cleared after either branch, so the next change reloads every row unless the flag is
			// set again.
			if (this.habits != null && !this.habits.isEmpty() && this.returnStreaks != null &&
					!this.returnStreaks.isEmpty() && updateOneRow) {    // If only 1 row is to be updated
				// Just update 1 row
				int rowToBeUpdatedId = SharedPrefsUtils.getIntSharedPrefsPermissions(this.context, "shared_pref_row_to_be_updated_id_weeklyview", 0);
				this.habits.set(rowToBeUpdatedId, DBAccess.getInstance(this.context).getHabit(this.habits.get(rowToBeUpdatedId).getName()));
				Habit currentHabit = this.habits.get(rowToBeUpdatedId);
				this.returnStreaks.set(rowToBeUpdatedId, DBAccess.getInstance(context).getStreakAndPossibleStreakCompletion(currentHabit, this.startDate, this.endDate));
			} else {            // if we need to reload all the rows anyway
				ArrayList<Habit> allHabits = DBAccess.getInstance(this.context).getAllHabits();
				this.habits = new ArrayList<Habit>();

				// Only return nr of habits as per premium permissions
				RestrictionUtils.limitNrOfHabits(this.context, allHabits, false);

				// If any certain days of week habits, check here for whether they should be displayed on this particular day
				Calendar cal = Calendar.getInstance();
				int day = cal.get(Calendar.DAY_OF_WEEK);

				for (Habit habit : allHabits) {
					Goal goal = DBAccess.getInstance(this.context).getGoal(habit);
					// Filtering uses today's weekday, not the days of the shown week. A
					// certain-days habit appears only when today is one of its selected days.
					if (goal.getClass().equals(GoalCertainDaysOfWeek.class)) {
						GoalCertainDaysOfWeek goalWeek = (GoalCertainDaysOfWeek) goal;
						switch (day) {
							case Calendar.SUNDAY:
								if (goalWeek.isSunday())
									this.habits.add(habit);
								break;
							case Calendar.MONDAY:
								if (goalWeek.isMonday())
									this.habits.add(habit);
								break;
							case Calendar.TUESDAY:
								if (goalWeek.isTuesday())
									this.habits.add(habit);
								break;
							case Calendar.WEDNESDAY:
								if (goalWeek.isWednesday())
									this.habits.add(habit);
								break;
							case Calendar.THURSDAY:
								if (goalWeek.isThursday())
									this.habits.add(habit);
								break;
							case Calendar.FRIDAY:
								if (goalWeek.isFriday())
									this.habits.add(habit);
								break;
							case Calendar.SATURDAY:
								if (goalWeek.isSaturday())
									this.habits.add(habit);
								break;
							default:
								break;
						}
					} else if (goal.getClass().equals(GoalEveryDay.class)) {
						// For an interval longer than one day, the streak is queried for today
						// alone. Slot 0 of the result then tells whether today must be successful,
						// and only then is the habit shown.
						GoalEveryDay goalDay = (GoalEveryDay) goal;

						// An every 1 day goal always appears; for longer intervals, check whether today needs to be successful
						if (goalDay.getRecurringIntervalDays() > 1) {
							// If the habit is an each x days habit
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							Date date = new Date();
							String todaysDate = formatter.format(date);

							boolean[] isValidDate = DBAccess.getInstance(this.context).getStreakAndPossibleStreakCompletion(habit, todaysDate, todaysDate).getNeedsToBeSuccessful();
							if (isValidDate[0]) {
								this.habits.add(habit);
							}
						} else {    // if it's an every day habit
							this.habits.add(habit);
						}
					} else {
						this.habits.add(habit);
					}
				}

				this.returnStreaks.clear();

				// Get the values of all the habits
				for (Habit habit : this.habits) {
					this.returnStreaks.add(DBAccess.getInstance(context).getStreakAndPossibleStreakCompletion(habit, this.startDate, this.endDate));
				}
			}
			// Reset the boolean
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_widget_only_update_one_row_weeklyview",
					false);
		} else {    // no permissions
			// clear the list
			if (this.habits != null) {
				// Without access, both lists are emptied, so getCount() returns 0 and the widget
				// shows no rows.
				this.habits.clear();
				this.returnStreaks.clear();
			} else {
				this.habits = new ArrayList<Habit>();
				this.returnStreaks = new ArrayList<ReturnStreak>();
			}
		}
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public RemoteViews getLoadingView() {
		return null;    // the host's own loading view
	}

	/**
	 * The id is the row position only, matching hasStableIds() returning false.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Resets the shown week to today and stores that time for this widget. The start-of-week pref
	 * is read as a string and parsed as an integer, defaulting to Calendar.MONDAY. The week title
	 * drawable is swapped to match the start day but keeps its earlier bounds.
	 */
	public void initialize() {
		// initialize the calendar; we want to display the current date to start with
		this.rightNow = Calendar.getInstance();
		// store the currently shown date for this widget instance, defaulting to the current time
		SharedPrefsUtils.updateLongSharedPrefsPermissions(context, "shared_pref_weekly_currently_shown_date" + appWidgetId, rightNow.getTimeInMillis());

		// get start of week value and set rightNow to that
		this.weekStartDay = Integer.valueOf(SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_start_of_week, String.valueOf(Calendar.MONDAY)));    // set the first day of the week; default is 2 for Monday
		// The helper builds its month grid from this first day of week, so the row layout depends
		// on this value.
		this.rightNow.setFirstDayOfWeek(this.weekStartDay);     // set the first day of the week; default is 2 for Monday

		// monthDisplayHelper will take care of calculating which days are shown
		this.monthDisplayHelper = new MonthDisplayHelper(this.rightNow.get(Calendar.YEAR), this.rightNow.get(Calendar.MONTH), this.rightNow.getFirstDayOfWeek());

		// Set the week title drawable, keeping previous bounds
		Resources resources = this.context.getResources();
		Rect bounds = null;
		if (this.weekTitleDrawable != null) {
			bounds = this.weekTitleDrawable.getBounds();
		}
		if (this.weekStartDay == Calendar.SUNDAY) {
			this.weekTitleDrawable = resources.getDrawable(R.drawable.calendar_week_sunday);
		} else {
			this.weekTitleDrawable = resources.getDrawable(R.drawable.calendar_week);
		}
		if (bounds != null) {
			this.weekTitleDrawable.setBounds(bounds);
		}
	}

	public void setStartAndEndDate() {
		// initialize the calendar if not done yet or if switching back to the current week was requested
		boolean getCurrent = SharedPrefsUtils.getBoolSharedPrefsPermissions(this.context,
				"shared_pref_clicked_switch_to_current" + this.appWidgetId, false);
		// The order matters. First the base date is reset (on first use or on a switch-to-current
		// request), then a pending week step is applied, and only then is the range computed. Each
		// flag is cleared after use, so one click moves exactly one week. Every key carries
		// appWidgetId, so each widget instance keeps its own week.
		if (this.rightNow == null || this.monthDisplayHelper == null || getCurrent) {
			this.initialize();
			if (getCurrent) {
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(this.context,
						"shared_pref_clicked_switch_to_current" + this.appWidgetId, false);
			}
		}

		// Update the date as needed
		boolean updateDate = SharedPrefsUtils.getBoolSharedPrefsPermissions(
				this.context, "shared_pref_clicked_switch_week" +
						this.appWidgetId, false);
		boolean updateDateToPreviousWeek = SharedPrefsUtils.getBoolSharedPrefsPermissions(
				this.context, "shared_pref_clicked_switch_week_is_previous" +
						this.appWidgetId, false);

		// update the calendar and monthDisplayHelper if that (next week/previous week) button was clicked
		if (updateDate) {
			if (updateDateToPreviousWeek) {
				this.rightNow.add(Calendar.DAY_OF_MONTH, -7);            // back one week worth
			} else {
				this.rightNow.add(Calendar.DAY_OF_MONTH, +7);        // advance one week worth
			}
			// The helper is rebuilt after the seven-day step because the new week may lie in
			// another month.
			this.monthDisplayHelper = new MonthDisplayHelper(this.rightNow.get(Calendar.YEAR), this.rightNow.get(Calendar.MONTH), this.rightNow.getFirstDayOfWeek());
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(this.context, "shared_pref_clicked_switch_week" +
					this.appWidgetId, false);
		}

		// Get the current Month and display the corresponding calendar
		this.calendarItems = DateTimeUtils.initTempCalArray(1, 7, monthDisplayHelper, rightNow, true);

		// The first cell of the row may belong to the month before the helper's month. Calendar
		// months are 0-based, so January (0) wraps back to month 11 of the previous year.
		if (this.calendarItems[0][0].thisMonth) {        // if this month is part of the current month
			// just directly get the month and year
			startMonth = monthDisplayHelper.getMonth();
			startYear = monthDisplayHelper.getYear();
		} else {
			// thus getting the month's boundary before that in which the first day of week lies in
			if (monthDisplayHelper.getMonth() == 0) {
				// take the last month
				startMonth = 11;
				startYear = monthDisplayHelper.getYear() - 1;
			} else {
				startMonth = monthDisplayHelper.getMonth() - 1;
				startYear = monthDisplayHelper.getYear();
			}
		}
		startDay = this.calendarItems[0][0].day;

		if (this.calendarItems[0][6].thisMonth) {
			// just directly get the month and year
			endMonth = monthDisplayHelper.getMonth();
			endYear = monthDisplayHelper.getYear();
		} else {
			// The last cell may belong to the following month. December (11) wraps forward to
			// month 0 of the next year.
			if (monthDisplayHelper.getMonth() == 11) {
				endMonth = 0;
				endYear = monthDisplayHelper.getYear() + 1;
			} else {
				endMonth = monthDisplayHelper.getMonth() + 1;
				endYear = monthDisplayHelper.getYear();
			}
		}
		endDay = this.calendarItems[0][6].day;

		// Create a date String to get all entries for that whole period
		endMonth++;
		// Months are 0-based until this increment, and days and months are zero-padded to two
		// digits. Example: month index 2 with day 5 gives "03" and "05".
		String endMonthString = String.valueOf(endMonth);
		if (endMonthString.length() == 1) {    // pad months with leading zero
			endMonthString = "0" + endMonth;
		}
		startMonth++;
		String startMonthString = String.valueOf(startMonth);
		if (startMonthString.length() == 1) {
			startMonthString = "0" + startMonth;
		}
		String endDayString = String.valueOf(endDay);
		if (endDayString.length() == 1) {    // pad days with leading zero
			endDayString = "0" + endDay;
		}
		String startDayString = String.valueOf(startDay);
		if (startDayString.length() == 1) {
			startDayString = "0" + startDay;
		}
		this.startDate = startYear + "-" + startMonthString + "-" + startDayString;
		this.endDate = endYear + "-" + endMonthString + "-" + endDayString;

		this.dates = new String[7];
		this.dates[0] = startDate;
		int markerForNewMonth = 0;
		// Neighbouring days in the same month differ by exactly 1. At a month change the gap is 27
		// or more (for example 31 to 1), and the marker keeps every later cell in the end month.
		// Example: days 29,30,31,1,2,3,4 put three dates in the start month and four in the end
		// month.
		for (int i = 0; i < 6; i++) {
			String currentDay = String.valueOf(this.calendarItems[0][i + 1].day);

			if (currentDay.length() == 1) {
				currentDay = "0" + currentDay;
			}

			// Check for whether it's still the first calendar
			if ((Math.abs(this.calendarItems[0][i].day - this.calendarItems[0][i + 1].day) == 1) && (markerForNewMonth == 0)) {    // if the first set
				dates[i + 1] = startYear + "-" + startMonthString + "-" + currentDay;
			} else {
				dates[i + 1] = endYear + "-" + endMonthString + "-" + currentDay;
				markerForNewMonth = 1;
			}
		}
	}
}
