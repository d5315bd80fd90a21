package com.teltania.habitbull;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltania.habitbull.activities.HBActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.fragments.CalendarFragment;
import com.teltania.habitbull.helpers.CalendarItem;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.BitmapUtils;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.ScreenUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Draws habit days as a grid of cells. Monthly mode shows one habit in 6 rows of 7, and weekly
 * mode shows one row of 7 per habit with its name above. The previous period's data is kept beside
 * the current one so a switch can slide from one to the other.
 */
@SuppressLint("DrawAllocation")
public class CalendarView extends ImageView{
	
	public static final String CURRENT_DISPLAY_DATE_IN_CALENDAR_VIEW = "current_display_date_in_calendar_view";
	public static final String CURRENT_IS_WEEKLY_VIEW = "current_is_weekly_view";
	
	/**
	 * Constant value for the factor which determines the spacing between the
	 * title of the habit and the next row
	 */
	public static final double SPACING_FACTOR_FOR_HABIT_TITLES = 1.625;

	private static final int MONHTLY_MODE_NR_ROWS = 6;
	private static final int NR_COLS = 7;
	private static final int WEEKLY_MODE_NR_ROWS = 1;
	/**
	 * A full period switch draws 15 frames over 120 ms.
	 */
	private static final int MAX_FRAMES = 15;
	/**
	 * Weekly views with more habits than this switch periods without animation.
	 */
	private static final int MAX_HABITS_BEFORE_DRAGGING_DISABLED_IN_WEEKLY_VIEW = 15;
	private static final int MAX_TIME_IN_MILLIS = 120;
	
	// Flag for the mode
	private boolean weeklyMode = false;

	// Number of rows in the view depending on the mode
	private int nrOfRows = MONHTLY_MODE_NR_ROWS;
	
	Handler handler;
	Runnable runnable;
	
	Handler handlerDragFinishIfNeeded;
	Runnable runnableDragFinishIfNeeded;

	// Contains all the cells for all the habits, per month/week
	private ArrayList<Cell[][]> cellGrid;

	private ArrayList<boolean[]> soberArray;
	private ArrayList<double[]> unitsArrayDouble;
	private ArrayList<boolean[]> actionArray;
	private ArrayList<boolean[]> textBoolArray;
	private ArrayList<int[]> streakValuesArray;
	private ArrayList<Goal> goalArray;

	private ArrayList<boolean[]> prevSoberArray;
	private ArrayList<double[]> prevUnitsArrayDouble;
	private ArrayList<boolean[]> prevActionArray;
	private ArrayList<boolean[]> prevTextBoolArray;
	private ArrayList<int[]> prevStreakValuesArray;
	private ArrayList<Goal> prevGoalArray;
	private ArrayList<Cell[][]> prevCellGrid;
	private String prevStartDate;
	private int prevTodayWeek;
	private int prevTodayDay;
	private boolean prevIsCurrentPeriod;

	private ArrayList<Cell> todayCell = null;
	private ArrayList<Cell> prevTodayCell = null;

	/**
	 * startTiming holds from a DOWN until the gesture is handled; timer, xDown and yDown record
	 * that DOWN.
	 */
	private boolean startTiming = false;
	private long timer = 0;
	private float xDown = 0;
	private float yDown=0;
	private String startDate;
	private String endDate;

	private Calendar rightNow = null;
	private Drawable week = null;
	MonthDisplayHelper monthDisplayHelper;

	// Default sizes of the week title and the cells
	public int WEEK_LEFT_MARGIN = 40;
	public int CELL_WIDTH = 58;
	public int CELL_HEIGHT = 53;
	public int CELL_MARGIN_TOP = 92;
	public int CELL_MARGIN_LEFT = 39;

	public float CELL_TEXT_SIZE;
	private Paint textPaintHabitNames;
	private SimpleGestureFilter detector;
	private int startYear;
	private int endYear;
	private int startMonth;
	private int endMonth;
	private int startDay;
	private int endDay;
	private int todayDay;
	private int todayWeek;

	private boolean isCurrentPeriod;

	private OnCellTouchListener onCellTouchListener = null;

	private boolean animationOngoing = false;
	/**
	 * True when moving to an earlier period; this decides which buffer half holds the new period.
	 */
	private boolean displayPrevLeft = false;
	private double xOffsetPercent = 0;
	private Bitmap bitmapBufferForAnimation;
	private int animationCounter = 0;
	/**
	 * actualFrames and timeInMillis are reset to 15 and 120 ms on each fresh navigation.
	 */
	private int actualFrames = MAX_FRAMES;
	private int timeInMillis = MAX_TIME_IN_MILLIS;
	private Paint paint = new Paint();
	Paint paintWhite = new Paint();
	CalendarFragment calendarFragment;
	private boolean draggingOngoing = false;
	private boolean draggingNeedsToBeInitialized = false;
	private int weekStartDay;
	private Context context;
	private Calendar minDate;
	private Calendar maxDate;
	private ArrayList<Habit> habitsToDisplay;
	private int dragCounter = 0;
	
	private boolean animationEnabledInWeeklyMode = false;
	private boolean skipAnimationOngoingWhenAnimationDisabled = false;

	/**
	 * initialize must run before layout or touch handling, since onLayout and dispatchTouchEvent
	 * use the fragment, the week drawable and the detector it sets up.
	 */
	public CalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	/**
	 * A null selectedTime means now. A null isWeeklyMode reads the startup mode preference, where
	 * "1" selects weekly mode.
	 */
	public void initialize(CalendarFragment calendarFragment,
			Calendar selectedTime, Boolean isWeeklyMode) {
		
		if (selectedTime!=null)
			this.rightNow = selectedTime;
		else this.rightNow = Calendar.getInstance();
		
		if (isWeeklyMode!=null)
			changeMode(isWeeklyMode);
		else changeMode("1".equals(SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_startup_mode, getResources().getStringArray(R.array.pref_startup_mode_array_values)[1])));
		
		initStartDay();
		this.calendarFragment = calendarFragment;
		String[] tempDates;
		tempDates = DBAccess.getInstance(getContext()).getMinAndMaxDates();
		this.minDate = Calendar.getInstance();
		this.maxDate = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		
		try {
			// The stored range covers whole days, from 00:00:00.000 on the first date to
			// 23:59:59.999 on the last.
			this.minDate.setTime(df.parse(tempDates[0]+"T00:00:00.000"));
			this.maxDate.setTime(df.parse(tempDates[1]+"T23:59:59.999"));
			
			// Navigation is then bounded one month inside the stored range: a step that puts
			// rightNow after maxDate or before minDate is rejected. If parsing fails, both bounds
			// stay at the moment of initialisation.
			this.minDate.add(Calendar.MONTH, 1);
			this.maxDate.add(Calendar.MONTH, -1);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		initArraysFromDB();
		detector = new SimpleGestureFilter(calendarFragment.getActivity(), calendarFragment);
	
		textPaintHabitNames = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.SUBPIXEL_TEXT_FLAG);
		textPaintHabitNames.setTypeface(((HBActivity) context).getPersistentData()
				.getTypeFace());
		textPaintHabitNames.setTextAlign(Paint.Align.LEFT);
		textPaintHabitNames.setTextSize(getResources().getDimension(
				R.dimen.quote_text_size));
		
		paintWhite.setColor(Color.WHITE);
	}
	
	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void refresh(){
		refresh(false, null);
	}

	/**
	 * During an animation each call draws one frame and the arguments are ignored.
	 */
	public void refresh(boolean oneHabitOnly, String oneHabitName) {
		int index = 0;
		if (animationOngoing){
			// The first frame moves the displayed period into the previous arrays and loads the
			// new one, so the buffer can show both.
			if (animationCounter == 0){
				passToPrevious();
				initStartDay();
				initArraysFromDB();
				initCells();
			}
			if (animationCounter < this.actualFrames){
			// The frame fraction runs from 0 to 1 inclusive. With 15 frames, counter 7 gives 0.5
			// and counter 14 gives 1.0.
			xOffsetPercent = Double.valueOf(animationCounter) / Double.valueOf(actualFrames - 1);
			invalidate();
			}
			else{
				// Once every frame is drawn the flags reset without another invalidate, because
				// the last frame already shows the new period at full offset.
				animationOngoing = false;
				animationCounter = 0;
			}
		}else{
			// Only weekly mode keeps one row per habit, so monthly mode always reloads everything.
			if (oneHabitOnly && isWeeklyMode()){
				// only refresh for ONE habit
				ArrayList<Habit> tempHabits = DBAccess.getInstance(context).getAllHabitsFromCache(false);
				// The index follows the habit cache order, which must match the order loaded in
				// weekly mode. If no name matches, index stays 0 and the first habit is reloaded.
				for (int i = 0; i < tempHabits.size(); i++){
					if (tempHabits.get(i).getName().equals(oneHabitName)){
						index = i;
						break;
					}
				}
				
				passToPrevious();

				initStartDay();

				initArraysFromDB(oneHabitOnly, index);
				initCells(oneHabitOnly, index);

				invalidate();
			}else{
				// refresh for ALL habits
				passToPrevious();

				initStartDay();

				initArraysFromDB();
				initCells();

				invalidate();
			}
		}
	}
	
	private void callRefreshHandler(){
		handler = new Handler();runnable = new Runnable() {
	         @Override
	         public void run() {
	            refresh();
	         }
		};
		// The per-frame delay uses integer division: 120 ms over 15 frames gives 8 ms.
		handler.postDelayed(runnable, timeInMillis/actualFrames);
	}
	
	private void callDragFinishIfNeededHandler(){
		// After 100 ms, a drag with fewer than 3 moves is treated as released, and the remaining
		// animation plays from the current offset.
		handlerDragFinishIfNeeded = new Handler();runnableDragFinishIfNeeded = new Runnable() {
	         @Override
	         public void run() {
	        	 //WE NEED TO MAKE SURE THE USER IS NOT STILL DRAGGING FOR A LONG TIME AND THEN LET GO
	        	 if (draggingOngoing && dragCounter<3){
	        		 dragCounter=0;
	        		 draggingOngoing = false;
	        		 animationOngoing = true;
	    			 startTiming=false;
	        		 // An actualFrames of 1 leaves no frame to animate, so the view jumps straight
	        		 // to the new period.
	        		 if (actualFrames==1){
	         			animationOngoing = false;
	         			animationCounter = 0;
	         			refresh();
	         		 }else{
	         			animationCounter = (int) Math.round(1 + (xOffsetPercent * (Double.valueOf(actualFrames)-1)));
			 			if (animationCounter == actualFrames)
							animationCounter = actualFrames-1;
	         			callRefreshHandler();
	         		}
	        	}else if (skipAnimationOngoingWhenAnimationDisabled){
	        		// This reset lets the next gesture perform a one-shot switch again.
	        		skipAnimationOngoingWhenAnimationDisabled = false;
	        		startTiming=false;
	        	}
	         }
		};
		handlerDragFinishIfNeeded.postDelayed(runnableDragFinishIfNeeded, 100);
	}

	/*
	 * Call this function to change the mode of the view
	 */
	public void changeMode(boolean weeklyMode) {

		//reset the singleton instance
		BitmapUtils.getInstance(context).clear();
		// Together with emptying both data sets below, this means passToPrevious copies nothing
		// until the new mode has loaded data.
		BitmapUtils.setInstance(null);
		
		// reset the current data arrays
		cleanArrays(true, true);

		// set mode
		this.weeklyMode = weeklyMode;
		this.nrOfRows = (!weeklyMode) ? MONHTLY_MODE_NR_ROWS
				: WEEKLY_MODE_NR_ROWS;
	}

	/**
	 * Cleans the arrays for new research
	 */
	public void cleanArrays(boolean current, boolean previous) {
		// reset the current data
		if (current) {
			if (this.soberArray != null)
				this.soberArray.clear();
			else
				this.soberArray = new ArrayList<boolean[]>();
			if (this.unitsArrayDouble != null)
				this.unitsArrayDouble.clear();
			else
				this.unitsArrayDouble = new ArrayList<double[]>();
			if (this.actionArray != null)
				this.actionArray.clear();
			else
				this.actionArray = new ArrayList<boolean[]>();
			if (this.goalArray != null)
				this.goalArray.clear();
			else
				this.goalArray = new ArrayList<Goal>();
			if (this.textBoolArray != null)
				this.textBoolArray.clear();
			else
				this.textBoolArray = new ArrayList<boolean[]>();
			if (this.streakValuesArray != null)
				this.streakValuesArray.clear();
			else
				this.streakValuesArray = new ArrayList<int[]>();
			if (this.cellGrid != null)
				this.cellGrid.clear();
			else
				this.cellGrid = new ArrayList<Cell[][]>();
			if (this.todayCell != null)
				this.todayCell.clear();
			else
				this.todayCell = new ArrayList<Cell>();
		}

		// reset the previous data
		if (previous) {
			if (this.prevSoberArray != null)
				this.prevSoberArray.clear();
			else
				this.prevSoberArray = new ArrayList<boolean[]>();
			if (this.prevUnitsArrayDouble != null)
				this.prevUnitsArrayDouble.clear();
			else
				this.prevUnitsArrayDouble = new ArrayList<double[]>();
			if (this.prevActionArray != null)
				this.prevActionArray.clear();
			else
				this.prevActionArray = new ArrayList<boolean[]>();
			if (this.prevGoalArray != null)
				this.prevGoalArray.clear();
			else
				this.prevGoalArray = new ArrayList<Goal>();
			if (this.prevTextBoolArray != null)
				this.prevTextBoolArray.clear();
			else
				this.prevTextBoolArray = new ArrayList<boolean[]>();
			if (this.prevStreakValuesArray != null)
				this.prevStreakValuesArray.clear();
			else
				this.prevStreakValuesArray = new ArrayList<int[]>();
			if (this.prevCellGrid != null)
				this.prevCellGrid.clear();
			else{
				this.prevCellGrid = new ArrayList<Cell[][]> ();
				}
			if (this.prevTodayCell != null)
				this.prevTodayCell.clear();
			else
				this.prevTodayCell = new ArrayList<Cell>();
		}
	}

	/**
	 * Check with current mode which should be start and end date
	 */
	public void initStartDay() {

		// get starting day
		weekStartDay = Integer.valueOf(SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_start_of_week, String.valueOf(Calendar.MONDAY)));
		// The MonthDisplayHelper rows and the week header follow this first day of the week. It is
		// stored as a Calendar day constant, with Monday as the default.
		rightNow.setFirstDayOfWeek(weekStartDay);
		
		Resources resources = getResources();
		// A freshly loaded drawable has empty bounds. The old bounds are carried over because
		// onLayout is the only other place that sets them.
		Rect oldBounds = (week != null) ? week.getBounds() : null;
		if (PersistentData.getInstance(context).isDarkMode()){
			if (weekStartDay == Calendar.SUNDAY)
				week = resources.getDrawable(R.drawable.calendar_week_sunday_dark);
			else
				week = resources.getDrawable(R.drawable.calendar_week_dark);
		}else{
			if (weekStartDay == Calendar.SUNDAY){
				week = resources.getDrawable(R.drawable.calendar_week_sunday);
			}	
			else{
				week = resources.getDrawable(R.drawable.calendar_week);
			}
		}
		if (oldBounds != null)
			week.setBounds(oldBounds);

		// get MonthDisplayHelper according to starting day and mode
		monthDisplayHelper = new MonthDisplayHelper(
				rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
				rightNow.getFirstDayOfWeek());
		
		// This overrides any value given to setAnimationEnabled each time initStartDay runs. More
		// than 15 habits turns weekly animation off, and 15 or fewer turns it on.
		if (DBAccess.getInstance(context).getHabitCount()>MAX_HABITS_BEFORE_DRAGGING_DISABLED_IN_WEEKLY_VIEW){
			animationEnabledInWeeklyMode = false;
		}else{
			animationEnabledInWeeklyMode = true;
		}
	}

	/*
	 * This function copies data from current to previous arrays
	 */
	public void passToPrevious() {

		// Copying only happens when current data exists; otherwise the previous arrays keep what
		// they held. changeMode empties both sets, so a copy never mixes the row counts of two
		// modes.
		if (this.soberArray.size() != 0 && this.cellGrid.size() != 0) {
			// reset the previous data
			cleanArrays(false, true);
			for (int i = 0; i < this.soberArray.size(); i++) {
				this.prevSoberArray.add(new boolean[this.soberArray.get(i).length]);
				this.prevUnitsArrayDouble.add(new double[this.unitsArrayDouble.get(i).length]);
				this.prevActionArray.add(new boolean[this.actionArray.get(i).length]);
				this.prevTextBoolArray.add(new boolean[this.textBoolArray.get(i).length]);
				this.prevStreakValuesArray.add(new int[this.streakValuesArray.get(i).length]);
				// The per-day arrays are copied element by element so that reloading the current
				// lists cannot alter what the previous period shows. Cell rows become new arrays
				// holding the same Cell objects, and goals are shared references.
				System.arraycopy(this.soberArray.get(i), 0, this.prevSoberArray.get(i), 0, this.soberArray.get(i).length);
				System.arraycopy(this.unitsArrayDouble.get(i), 0, this.prevUnitsArrayDouble.get(i), 0, this.unitsArrayDouble.get(i).length);
				System.arraycopy(this.actionArray.get(i), 0, this.prevActionArray.get(i), 0, this.actionArray.get(i).length);
				System.arraycopy(this.textBoolArray.get(i), 0, this.prevTextBoolArray.get(i), 0, this.textBoolArray.get(i).length);
				System.arraycopy(this.streakValuesArray.get(i), 0, this.prevStreakValuesArray.get(i), 0, this.streakValuesArray.get(i).length);
				this.prevGoalArray.add(this.goalArray.get(i));
				// These rows are replaced below by copies of the current grid's rows, so the
				// current grid must have the same row count.
				this.prevCellGrid.add(new Cell[this.nrOfRows][NR_COLS]);
				
				for (int j = 0; j < this.cellGrid.get(i).length; j++) {
					Cell[] temp = this.cellGrid.get(i)[j];
					Cell[] arrayCopy = new Cell[temp.length];
					System.arraycopy(temp, 0, arrayCopy, 0,	temp.length);
					this.prevCellGrid.get(i)[j] = arrayCopy;
				}
				this.prevTodayCell.add(this.todayCell.get(i));
			}
			this.prevTodayWeek = todayWeek;
			this.prevTodayDay = todayDay;
			this.prevIsCurrentPeriod = isCurrentPeriod;
			this.prevStartDate = startDate;
		}
	}

	/*
	 * Get the start, end date values we expect to work with Get data of the row
	 * from db
	 */
	public void initArraysFromDB() {
		initArraysFromDB(false, 0);
	}

	public void initArraysFromDB(boolean oneHabitOnly, int indexHabit) {

		// Temp array with nrOfRows and nr of columns of days in week
		CalendarItem[][] tempCalArray = DateTimeUtils.initTempCalArray(
				nrOfRows, NR_COLS, monthDisplayHelper, rightNow, weeklyMode);

		/*
		 * Search for the first cell having its date in this month -> this will
		 * be the start of the previous month and check the number of this
		 * month's days -> this will be the end of this month
		 */
		if (tempCalArray[0][0].thisMonth) {
			this.startMonth = monthDisplayHelper.getMonth();
			this.startYear = monthDisplayHelper.getYear();
		} else {
			// Months from MonthDisplayHelper are 0-based. When the top-left cell belongs to the
			// preceding month, January (0) wraps to December (11) of the previous year.
			if (monthDisplayHelper.getMonth() == 0) {
				this.startMonth = 11;
				this.startYear = monthDisplayHelper.getYear() - 1;
			} else {
				this.startMonth = monthDisplayHelper.getMonth() - 1;
				this.startYear = monthDisplayHelper.getYear();
			}
		}
		this.startDay = tempCalArray[0][0].day;

		if (tempCalArray[this.nrOfRows - 1][NR_COLS - 1].thisMonth) {
			this.endMonth = monthDisplayHelper.getMonth();
			this.endYear = monthDisplayHelper.getYear();
		} else {
			// Likewise, when the bottom-right cell belongs to the following month, December wraps
			// to January of the next year.
			if (monthDisplayHelper.getMonth() == 11) {
				this.endMonth = 0;
				this.endYear = monthDisplayHelper.getYear() + 1;

			} else {
				this.endMonth = monthDisplayHelper.getMonth() + 1;
				this.endYear = monthDisplayHelper.getYear();
			}
		}
		this.endDay = tempCalArray[this.nrOfRows - 1][NR_COLS - 1].day;

		// The months are converted to 1-based and zero-padded so the dates read as year-month-day.
		// For example, month index 2 and day 5 give "03" and "05".
		this.startMonth++;
		this.endMonth++;

		String endMonthtemp = String.valueOf(this.endMonth);
		if (endMonthtemp.length() == 1)
			endMonthtemp = "0" + this.endMonth;
		String startMonthtemp = String.valueOf(this.startMonth);
		if (startMonthtemp.length() == 1)
			startMonthtemp = "0" + this.startMonth;
		String endDaytemp = String.valueOf(this.endDay);
		if (endDaytemp.length() == 1)
			endDaytemp = "0" + this.endDay;
		String startDaytemp = String.valueOf(this.startDay);
		if (startDaytemp.length() == 1)
			startDaytemp = "0" + this.startDay;
		this.startDate = this.startYear + "-" + startMonthtemp + "-"
				+ startDaytemp;
		this.endDate = this.endYear + "-" + endMonthtemp + "-" + endDaytemp;

		habitsToDisplay = null;
		
		// Weekly mode loads every cached habit, one row each. Monthly mode loads only the
		// fragment's current habit, so every list below holds one entry.
		if (weeklyMode){
			habitsToDisplay = DBAccess.getInstance(context).getAllHabitsFromCache(false);
		}else{
			habitsToDisplay = new ArrayList<Habit>();
			habitsToDisplay.add(calendarFragment.getCurrentHabit());
		}
		
		// List.set needs an entry already at indexHabit. A one-habit reload therefore only works
		// after a full load with the same habit order; otherwise set throws
		// IndexOutOfBoundsException.
		if (oneHabitOnly){
			// Get current streak
			ReturnStreak returnStreak;

			returnStreak = DBAccess.getInstance(getContext()).getStreakAndPossibleStreakCompletion(
					habitsToDisplay.get(indexHabit), startDate, endDate);

			// If weekly mode, we don't care about current streak
			if (!weeklyMode)
				this.calendarFragment.setCurrentStreak(returnStreak.getCurrentStreak());

			// Days successful in calendar
			this.soberArray.set(indexHabit, returnStreak.getDaySuccessful());

			// Days with notes - comment
			String[] Arraytext = DBAccess.getInstance(getContext()).getComment(startDate, endDate, habitsToDisplay.get(indexHabit));

			// If arraytext is not empty - means there is a note, then set the value to true
			textBoolArray.set(indexHabit, new boolean[Arraytext.length]);
			// A day has a note when its comment string is non-empty. Each entry must be non-null
			// so that equals can be called on it.
			for (int i = 0; i < Arraytext.length; i++)
				textBoolArray.get(indexHabit)[i] = !Arraytext[i].equals("");

			// Units
			this.unitsArrayDouble.set(indexHabit, returnStreak.getValues());

			// Streak value
			this.streakValuesArray.set(indexHabit, returnStreak.getStreak());

			// Days respecting action rule for the habit
			this.actionArray.set(indexHabit, returnStreak.getNeedsToBeSuccessful());
			
			// Goal of the habit
			this.goalArray.set(indexHabit, returnStreak.getGoal());

		}else{
			// Cleans the old arrays from previous queries
			this.soberArray.clear();
			this.textBoolArray.clear();
			this.unitsArrayDouble.clear();
			this.streakValuesArray.clear();
			this.actionArray.clear();
			this.goalArray.clear();

			for (int i = 0; i < this.habitsToDisplay.size(); i++){

				// Get current streak
				ReturnStreak returnStreak;
				
				// In monthly mode this loop runs once, so the current streak comes from the single
				// habit shown.
				returnStreak = DBAccess.getInstance(getContext()).getStreakAndPossibleStreakCompletion(
						this.habitsToDisplay.get(i), startDate, endDate);
				// If weekly mode, we don't care about current streak
				if (!weeklyMode)
					this.calendarFragment.setCurrentStreak(returnStreak.getCurrentStreak());

				// Days successful in calendar
				this.soberArray.add(returnStreak.getDaySuccessful());

				// Days with notes - comment
				String[] Arraytext = DBAccess.getInstance(getContext()).getComment(startDate, endDate, this.habitsToDisplay.get(i));
				
				// If arraytext is not empty - means there is a note, then set the value to true
				this.textBoolArray.add(new boolean[Arraytext.length]);
				for (int j = 0; j < Arraytext.length; j++)
					this.textBoolArray.get(i)[j] = !Arraytext[j].equals("");

				// Units
				this.unitsArrayDouble.add(returnStreak.getValues());

				// Streak value
				this.streakValuesArray.add(returnStreak.getStreak());

				// Days respecting action rule for the habit
				this.actionArray.add(returnStreak.getNeedsToBeSuccessful());
				
				// Goal of the habit
				this.goalArray.add(returnStreak.getGoal());
			}
		}
	}

	/*
	 * This function initializes the cells according to the nr of rows and cols
	 * of the view
	 */
	private void initCells(){
		initCells(false, 0);
	}
	
	private void initCells(boolean oneHabitOnly, int index) {

		// temporary Calendar array
		CalendarItem[][] tempCalArray = DateTimeUtils.initTempCalArray(
				nrOfRows, NR_COLS, monthDisplayHelper, rightNow, weeklyMode);

		// Cal instance to get the current day and choose today display
		final Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(weekStartDay);
		// today stays 0 outside the current month, which matches no cell.
		int today = 0;

		// only display today in bold if we are on the current month
		if (monthDisplayHelper.getYear() == cal.get(Calendar.YEAR)
				&& monthDisplayHelper.getMonth() == cal.get(Calendar.MONTH)) {
			today = cal.get(Calendar.DAY_OF_MONTH);
			
			// In weekly mode the period is current only when rightNow and today fall on the same
			// row of the month.
			if(weeklyMode){
				if (monthDisplayHelper.getRowOf(rightNow
						.get(Calendar.DAY_OF_MONTH)) == monthDisplayHelper
						.getRowOf(cal.get(Calendar.DAY_OF_MONTH)))
					isCurrentPeriod = true;
				else
					isCurrentPeriod = false;
			}else
				isCurrentPeriod = true;
		} else
			isCurrentPeriod = false;

		/*
		 * Create a paint object and a bound rectangle which will be shared by
		 * all the cells for efficiency reasons
		 */
		final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.SUBPIXEL_TEXT_FLAG);
		textPaint.setColor(0xFF3A3A3A);
		textPaint.setTypeface(((HBActivity) context).getPersistentData()
				.getTypeFace());
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(CELL_TEXT_SIZE);
		// Setting the bounds of the rect for the first cell in the first row
		final Rect bounds = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP,
				CELL_MARGIN_LEFT + CELL_WIDTH, CELL_MARGIN_TOP + CELL_HEIGHT);
		
		// In weekly mode every habit row has a title band above it of 0.625 row heights; with
		// CELL_HEIGHT 53 that is round(33.125) = 33 px. One row plus its band makes the 1.625 of
		// SPACING_FACTOR_FOR_HABIT_TITLES.
		if (weeklyMode)
			{bounds.offset(0, (int) Math.round(Double.valueOf(CELL_HEIGHT) * 0.625));
			bounds.left = CELL_MARGIN_LEFT;
			bounds.right = CELL_MARGIN_LEFT + CELL_WIDTH;
			}
		
		int firstHabit=0;
		// The number of grids follows the loaded data lists.
		int lastHabit = this.soberArray.size(); 
		
		// This skips the rows above the target habit. With CELL_HEIGHT 53 in weekly mode, habit 2
		// starts 2 × (53 + 33) = 172 px lower.
		if (oneHabitOnly){ 
			firstHabit = index;
			lastHabit = index+1;
			// each habit above has its row and, in the WEEKLY MODE, its title height
			bounds.offset(0, (CELL_HEIGHT + (weeklyMode ? (int) Math.round(Double.valueOf(CELL_HEIGHT) * 0.625) : 0))*index);
		}else{
			// A full rebuild starts from empty lists. A one-habit rebuild replaces the entries at
			// index, so they must already exist.
			this.cellGrid.clear();
			this.todayCell.clear();
		}
		
		for (int k = firstHabit; k < lastHabit; k++) {
			
			if (oneHabitOnly)
				this.cellGrid.set(index, new Cell[this.nrOfRows][NR_COLS]);
			else
				this.cellGrid.add(new Cell[this.nrOfRows][NR_COLS]);

			Cell[][] tempCellGrid = this.cellGrid.get(k);
			for (int i = 0; i < this.nrOfRows; i++) {
				for (int j = 0; j < NR_COLS; j++) {
					/*
					 * Create the cell according to this pattern: displayday,
					 * bounds, paint
					 */
					int[] weekEnds ;
					
					// These are the column indices of Saturday and Sunday. Calendar.SUNDAY is 1
					// and SATURDAY is 7, so a Sunday start gives columns 6 and 0, and any other
					// start day gives 5 and 6.
					if (weekStartDay == Calendar.SUNDAY)
						weekEnds = new int[] {Calendar.SATURDAY - 1, Calendar.SUNDAY - 1};
					else{
						weekEnds = new int[] {Calendar.SATURDAY - 2, Calendar.SATURDAY - 1};
					}

					boolean isWeekEnd = (j == weekEnds[0] || j == weekEnds[1]);
					boolean isFaded =false;
					boolean isEmptySquare=false;
					
					if (weeklyMode){
						if (!tempCalArray[i][j].thisMonth){
							isEmptySquare=true;
						}
					}else{
						if (!tempCalArray[i][j].thisMonth){
							isEmptySquare=true;
							isFaded = true;
						}
					}

					// Each cell gets its own Rect copy because bounds keeps moving.
					tempCellGrid[i][j] = new Cell(context,
							tempCalArray[i][j].day, new Rect(bounds), textPaint,
							isWeekEnd, isFaded, isEmptySquare,k);

					// Increase the bounds
					bounds.offset(CELL_WIDTH, 0);

					// todayWeek and todayDay are shared by all habits. Every grid has the same
					// layout, so each match gives the same position.
					if (tempCalArray[i][j].day == today
							&& tempCalArray[i][j].thisMonth){
						if (oneHabitOnly)
							this.todayCell.set(index, this.cellGrid.get(k)[i][j]);
						else
							this.todayCell.add(this.cellGrid.get(k)[i][j]);
						todayWeek = i;
						todayDay = j;
					}
				}

				bounds.offset(0, CELL_HEIGHT);
				bounds.left = CELL_MARGIN_LEFT;
				bounds.right = CELL_MARGIN_LEFT + CELL_WIDTH;
			}
			
			// add the habit title height only if we are in the WEEKLY MODE
			if (weeklyMode)
				{
				bounds.offset(0, (int) Math.round(Double.valueOf(CELL_HEIGHT) * 0.625));
				bounds.left = CELL_MARGIN_LEFT;
				bounds.right = CELL_MARGIN_LEFT + CELL_WIDTH;
				}
		}
		
		// This should only get hit if today is not contained in todayCell arraylist,
		// implying we are NOT on the current month. We add a cell anyway for clarity
		// when now actually displaying today or not.
		if (todayCell.size()==0){
			// drawCells reads todayCellFinal.get(k) for every habit, so each habit needs a
			// placeholder cell with an empty rectangle.
			for (int k = 0; k < this.soberArray.size(); k++) {
				this.todayCell.add(new Cell(context, 0, new Rect(), new Paint(), true, true, true, k));
			}
		}
	}
	

	/*
	 * Block the slide of the listview unless the touch of the screen is at the most
	 * left side
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Beyond 20 dp from the left edge the parent may not intercept, so a swipe there moves the
		// calendar. In weekly mode this only holds while an animation or drag runs; otherwise the
		// parent may take the gesture.
		if (ev.getX() > ScreenUtils.dpToPx(20)){
			 if (weeklyMode && (animationOngoing || draggingOngoing)){
		    	getParent().requestDisallowInterceptTouchEvent(true);
		    }else if (!weeklyMode){
		    	getParent().requestDisallowInterceptTouchEvent(true);
		    }
		}
		
		this.onTouchEvent(ev);

		detector.onTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}

	/*
	 * Initializes the bitmaps according to the correct sizes Called in
	 * onLayout(...) and at the beginning of onDraw()
	 */
	public void initBitmaps(Context context, boolean force) {

		// Initialize the BitmapUtils singleton instance
		BitmapUtils utils = BitmapUtils.getInstance(context);

		if (!utils.isIntializedWithCorrectSizes() || force) {
			utils.initializeBitmaps(CELL_WIDTH, CELL_HEIGHT, true);
		}
	}
	
	@Override 
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		calendarFragment.setCalendarViewLayoutParams(true);
		
		// Forced, because layout may have changed the cell sizes the bitmaps were built for.
		initBitmaps(context, true);
		// The header spans seven cells and keeps the drawable's aspect ratio. With CELL_WIDTH 58
		// it is 406 px wide, and a 400×50 drawable then gets a height of 406*50/400 = 50 px after
		// integer division.
		week.setBounds(
				WEEK_LEFT_MARGIN, 
				0, 
				CELL_WIDTH*7+WEEK_LEFT_MARGIN,
				CELL_WIDTH*7*week.getIntrinsicHeight()/week.getIntrinsicWidth());
		// The cells are rebuilt so their rectangles use the sizes set by layout.
		initCells();
	}
	
	/*
	 * Perform actions for a 'Next' period
	 */
	public void nextPeriod() {
		// rightNow is stepped first and then checked against the bound; an out-of-range step is
		// undone and a toast shown. In monthly mode Calendar.add clamps the day, so stepping from
		// the 31st into a 30-day month and back ends on the 30th.
		rightNowSwitchPeriod(true);
		if (rightNow.compareTo(maxDate)<=0){
			// get MonthDisplayHelper according to new selected date and
			// mode
			monthDisplayHelper = new MonthDisplayHelper(
					rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
					rightNow.getFirstDayOfWeek());
			
			// With weekly animation off, the new period is shown at once.
			if (!animationEnabledInWeeklyMode && isWeeklyMode()){
				refresh();
			}else{
				displayPrevLeft = false;
				// set the animationOngoing variable to true and invalidate: the onDraw function
				// will recognize that and display a single frame of the animation
				if (animationOngoing){
					actualFrames = animationCounter * (MAX_FRAMES - 1) / actualFrames * 0 + 1;
					timeInMillis = Math.round(actualFrames*MAX_TIME_IN_MILLIS/MAX_FRAMES);
					animationCounter = 0;
					if (actualFrames==1){
						animationOngoing = false;
						refresh();
					}else
						callRefreshHandler();
				}else{
					// A fresh navigation plays all 15 frames over 120 ms.
					actualFrames = MAX_FRAMES;
					timeInMillis = MAX_TIME_IN_MILLIS;
					animationOngoing = true;
					callRefreshHandler();
				}
			}
		}else{
			// Do not go further
			rightNowSwitchPeriod(false);
			Toast.makeText(getContext(), R.string.cannotgofurther, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * Perform actions for a 'Previous' period
	 */
	public void previousPeriod() {
		rightNowSwitchPeriod(false);
		if (rightNow.compareTo(minDate)>=0){
			// get MonthDisplayHelper according to new selected date and
			// mode
			monthDisplayHelper = new MonthDisplayHelper(
					rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
					rightNow.getFirstDayOfWeek());
			
			if (!animationEnabledInWeeklyMode && isWeeklyMode()){
				refresh();
			}else{
				displayPrevLeft = true;
				// set the animationOngoing variable to true and invalidate: the onDraw function
				// will recognize that and display a single frame of the animation
				if (animationOngoing){
					actualFrames = animationCounter * (MAX_FRAMES - 1) / actualFrames * 0 + 1;
					timeInMillis = Math.round(actualFrames*MAX_TIME_IN_MILLIS/MAX_FRAMES);
					animationCounter = 0;
					if (actualFrames==1){
						animationOngoing = false;
						refresh();
					}
					else
						callRefreshHandler();
				}else{
					actualFrames = MAX_FRAMES;
					timeInMillis = MAX_TIME_IN_MILLIS;
					animationOngoing = true;
					callRefreshHandler();
				}
			}
		}else{
			// Do not go further back
			rightNowSwitchPeriod(true);
			Toast.makeText(getContext(), R.string.cannotgoback, Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * Switches the window period: either next or previous
	 */
	public void rightNowSwitchPeriod(boolean next){
		// Weekly mode steps 7 days and monthly mode one month.
		if (weeklyMode){
			if (next)
				rightNow.add(Calendar.DAY_OF_MONTH, 7);
			else
				rightNow.add(Calendar.DAY_OF_MONTH, -7);
		} else {
			if (next)
				rightNow.add(Calendar.MONTH, 1);
			else
				rightNow.add(Calendar.MONTH, -1);
		}
	}
	
	/* 
	 * Check whether we are displaying the last day of the month 
	 */
	public boolean lastDay(int displayDay) {
		int last = monthDisplayHelper.getNumberOfDaysInMonth();
		return (last == displayDay);
	}
	
	public void goToday(){
		Calendar today = Calendar.getInstance();
		today.setFirstDayOfWeek(weekStartDay);
		monthDisplayHelper = new MonthDisplayHelper(
				today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.getFirstDayOfWeek());
		// Only the fields down to seconds are set, so rightNow keeps its milliseconds.
		rightNow.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), today.get(Calendar.SECOND));
		refresh();
	}
	
	// Interface for listener
	public interface OnCellTouchListener {

		// We'll just pass up the instance of the cell touched
		void onTouch(Cell theCell, Boolean longPress);
	}

	/*
	 * Important note: Only 3 types of touch events are received: DOWN, MOVE and
	 * UP. 
	 * Note: Most important case is 'lifted finger instantly': DOWN -> UP
	 * Note: Another important case is to 'move the cursor' while still keeping a finger on the touchscreen: DOWN -> MOVE -> UP
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		System.out.println("1111");
		if (!calendarFragment.isBlockingMode()){
			System.out.println("2222");
			System.out.println(skipAnimationOngoingWhenAnimationDisabled);
			System.out.println(draggingOngoing);
			System.out.println(event.getAction()==MotionEvent.ACTION_UP);
			System.out.println(startTiming);
			System.out.println(Math.abs(event.getX() - xDown) <= ScreenUtils.dpToPx(30));
			System.out.println(Math.abs(event.getY() - yDown) <= ScreenUtils.dpToPx(30));
			
			// startTiming marks a gesture that began with a DOWN here and is not yet finished;
			// moves without it are ignored.
			if (event.getAction()==MotionEvent.ACTION_MOVE && startTiming){
				System.out.println("3333");
				float deltaXfromBeginning = event.getX() - xDown;
				float deltaYfromBeginning = event.getY() - yDown;
				
				boolean xMovingAndNotDiagonally = false;
				if (!animationOngoing){
					System.out.println("4444");
					// A drag starts only after 7 dp of horizontal travel. In monthly mode the move
					// must also be more horizontal than vertical, while in weekly mode any
					// direction counts.
					if (Math.abs(deltaXfromBeginning)>ScreenUtils.dpToPx(7)){
						if (!draggingOngoing){
							if ((Math.abs(deltaYfromBeginning)< Math.abs(deltaXfromBeginning)) || weeklyMode)
								xMovingAndNotDiagonally = true;
							
							if (xMovingAndNotDiagonally || weeklyMode){	
								// Without animation the period switches once per gesture. The flag
								// blocks further switches until the 100 ms handler or an UP clears
								// it. The handler also clears startTiming, so later moves of the
								// same gesture are ignored.
								if (!animationEnabledInWeeklyMode && isWeeklyMode()){
									// Without animation, switch the period only once per drag
									if (!skipAnimationOngoingWhenAnimationDisabled) {
										skipAnimationOngoingWhenAnimationDisabled = true;
										
										if (deltaXfromBeginning>0)
											previousPeriod();
										else
											nextPeriod();
										
										callDragFinishIfNeededHandler();
										
									}
								}else{	
									// The period is stepped as soon as the drag starts, and a
									// positive delta selects the previous period. A step past
									// minDate or maxDate is undone and the drag is abandoned.
									draggingOngoing = true;
									boolean showDrag = false;
									if (deltaXfromBeginning>0){	
										displayPrevLeft = true;
										rightNowSwitchPeriod(false);
										if (rightNow.compareTo(minDate)<0){
											// Do not go further back
											rightNowSwitchPeriod(true);
											Toast.makeText(getContext(), R.string.cannotgoback, Toast.LENGTH_SHORT).show();
										}else{
											// get MonthDisplayHelper according to new selected date and
											// mode
											monthDisplayHelper = new MonthDisplayHelper(
													rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
													rightNow.getFirstDayOfWeek());
											showDrag = true;
										}
										
									}else{
										displayPrevLeft = false;
										rightNowSwitchPeriod(true);
										if (rightNow.compareTo(maxDate)>0){
											// Do not go further
											rightNowSwitchPeriod(false);
											Toast.makeText(getContext(), R.string.cannotgofurther, Toast.LENGTH_SHORT).show();
										}else{
											// get MonthDisplayHelper according to new selected date and
											// mode
											monthDisplayHelper = new MonthDisplayHelper(
													rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
													rightNow.getFirstDayOfWeek());
											showDrag = true;
										}
									}
									
									if (showDrag){
										// The shown period moves into the previous arrays and the
										// new one is loaded, so the buffer can be redrawn with
										// both halves.
										passToPrevious();
										initStartDay();
										initArraysFromDB();
										initCells();
										xOffsetPercent = 0;
										draggingNeedsToBeInitialized = true;
										calendarFragment.setCalendarMonthAndYearText();
										if (calendarFragment.getHabitActivity()!=null)
											calendarFragment.getHabitActivity().refreshNotes();
										callDragFinishIfNeededHandler();
										invalidate();
									}else{
										draggingOngoing = false;
									}
								
								}
							}
						}else if (!animationEnabledInWeeklyMode && isWeeklyMode()){
							/*
							 * No dragging display without animation, so do nothing here
							 */
						}else{
							// This is the drag's fraction of the view width: 270 px on a 1080 px
							// view gives 0.25, and a zero width gives 0. dragCounter counts the
							// moves that the 100 ms handler checks.
							xOffsetPercent = (getWidth() != 0)?Math.abs(deltaXfromBeginning) / getWidth():0;
							dragCounter ++;
							invalidate();
						}
					}
				}
				
			}else if (event.getAction()==MotionEvent.ACTION_DOWN){
				
				// A touch during an animation ends it at once and shows the new period before the
				// new gesture starts.
				if (animationOngoing){
					animationOngoing = false;
					animationCounter = 0;
					refresh();
				}
				startTiming = true;
				timer = System.currentTimeMillis();
				xDown = event.getX();
				yDown = event.getY();
			}else if (!skipAnimationOngoingWhenAnimationDisabled && !draggingOngoing && event.getAction()==MotionEvent.ACTION_UP 
					&& startTiming && Math.abs(event.getX() - xDown) <= ScreenUtils.dpToPx(30)
					&& Math.abs(event.getY() - yDown) <= ScreenUtils.dpToPx(30)){
				System.out.println("3333OK");
				// A tap is an UP within 30 dp of the DOWN on both axes, with no drag and no
				// one-shot switch in this gesture.
				startTiming=false;
				long timePassed = System.currentTimeMillis() - timer;
				System.out.println(this.onCellTouchListener!=null);
				System.out.println(timePassed>4);
				System.out.println(!animationOngoing);
				if (this.onCellTouchListener!=null && !animationOngoing){
					System.out.println("4444OK");
					
					// This is a touch after UP event!
					calcTapLocation(event, timePassed);
				}
			}else if (draggingOngoing && event.getAction()==MotionEvent.ACTION_UP && startTiming){
				long timePassed = System.currentTimeMillis() - timer;
				
				startTiming=false;
				draggingOngoing = false;
				dragCounter = 0;
				// The switch is kept when the drag covered more than 20% of the width or lasted
				// under 500 ms. The remaining frames then play from the current offset.
				if (xOffsetPercent>0.2 || timePassed < 500){
					animationOngoing = true;
					if (actualFrames==1){
	        			animationOngoing = false;
	        			animationCounter = 0;
	        			refresh();
	        		 }else{
	        			// The animation resumes at the frame matching the offset: with 15 frames,
	        			// 0.5 gives round(1 + 7) = 8. The cap at actualFrames - 1 leaves at least
	        			// one frame to draw.
	        			animationCounter = (int) Math.round(1 + (xOffsetPercent * (Double.valueOf(actualFrames)-1)));
			 			if (animationCounter == actualFrames)
							animationCounter = actualFrames-1;
	        			callRefreshHandler();
	        		}
				}else{
					// Otherwise rightNow steps back the opposite way and refresh reloads the
					// original period.
					if (displayPrevLeft){
						rightNowSwitchPeriod(true);
						// get MonthDisplayHelper according to new selected date and
						// mode
						monthDisplayHelper = new MonthDisplayHelper(
								rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
								rightNow.getFirstDayOfWeek());
					}else{
						rightNowSwitchPeriod(false);
						// get MonthDisplayHelper according to new selected date and
						// mode
						monthDisplayHelper = new MonthDisplayHelper(
								rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
								rightNow.getFirstDayOfWeek());
					}
					calendarFragment.setCalendarMonthAndYearText();
					if (calendarFragment.getHabitActivity()!=null)
						calendarFragment.getHabitActivity().refreshNotes();
					// we want to go back to the original situation
					animationOngoing = false;
					animationCounter = 0;
					refresh();
				}
			}else if (event.getAction()==MotionEvent.ACTION_UP){
				startTiming=false;
				draggingOngoing = false;
				dragCounter = 0;
				// Any other UP ends the gesture and allows a one-shot switch again.
				skipAnimationOngoingWhenAnimationDisabled = false;
			}
		}
		// True is returned for every event, even in blocking mode, so the rest of each gesture
		// keeps arriving here.
		return true;
	}

	/*
	 * Helper function to calculate the X and Y location of a motion event over
	 * the screen and dispatch the event to the respective cell
	 */
	private void calcTapLocation(MotionEvent event, long timePassed) {

		// origin coordinates
		final int currentX = (int) event.getX();
		final int currentY = (int) event.getY();

		// Find the cell that got tapped
		for (int j = 0; j < this.cellGrid.size(); j++) {
			Cell tempGrid[][] = this.cellGrid.get(j);
			for (Cell[] temp : tempGrid)
				for (Cell temprow : temp) {
					// Check to see whether it is a hit
					if (temprow.hitTest(currentX, currentY)) {
			
						System.out.println("55555OK");		
						// A touch held longer than 300 ms counts as a long press. Only the first
						// cell hit is reported.
						if (timePassed > 300){
							onCellTouchListener.onTouch(temprow, true);
						}else{
							// call the registered cell touch listener method
							onCellTouchListener.onTouch(temprow, false);
						}
						
						return;
					}
				}
		}
	}

	/*
	 * 
	 * Ondraw function. We draw everything on the surface (cells, bg, ...)
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		if (PersistentData.getInstance(this.context).isDarkMode()){
			canvas.drawColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
		}
		
		Context context = this.context;
		String colorPref = SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_color_scheme, context.getString(R.string.pref_color_scheme_0));
		initBitmaps(context, false);

		Canvas tempCanvas = canvas;
		
		if (animationOngoing){
			//Use a buffered image to save cpu when frame by frame slide/animation occur. Fetched bitmap image will be manipulated to
			//display the animation.
			if (animationCounter == 0 || bitmapBufferForAnimation == null || draggingNeedsToBeInitialized){
				// A full redraw into the buffer happens on the first frame, when no buffer exists,
				// or after a drag has loaded new data. Every later frame only draws the buffer at
				// a new offset.
				tempCanvas = initializeBufferBitmapAndDraw(tempCanvas, colorPref);
				draggingNeedsToBeInitialized = false;
			}else{
				tempCanvas = drawBufferBitmap(tempCanvas);
			}
			animationCounter ++;
			
			// Each drawn frame schedules the next refresh, which advances xOffsetPercent and
			// invalidates again. The animation therefore runs as refresh, onDraw, refresh until
			// animationCounter reaches actualFrames.
			handler.postDelayed(runnable, timeInMillis/actualFrames);
			
		}else {
			if (draggingOngoing){
				if (draggingNeedsToBeInitialized || bitmapBufferForAnimation == null){
					tempCanvas = initializeBufferBitmapAndDraw(tempCanvas, colorPref);
					draggingNeedsToBeInitialized = false;
				}else {
					tempCanvas = drawBufferBitmap(tempCanvas);
				}
			}else{
				tempCanvas = drawCells(tempCanvas, 0 , colorPref, soberArray, unitsArrayDouble, actionArray, goalArray, textBoolArray, streakValuesArray, todayWeek, todayDay, isCurrentPeriod, cellGrid, startDate, todayCell, false, 0);
			}
		}
	}
	
	private Canvas initializeBufferBitmapAndDraw(Canvas displayCanvas, String colorPref){
		if (bitmapBufferForAnimation == null){
			// The buffer is twice the display width so both periods fit in one bitmap. It is only
			// rebuilt when the height changes, and a reused buffer is first cleared with the
			// background colour.
			bitmapBufferForAnimation = Bitmap.createBitmap(displayCanvas.getWidth()*2, displayCanvas.getHeight(), Bitmap.Config.ARGB_8888);
		}else if (bitmapBufferForAnimation.getHeight() != displayCanvas.getHeight()){
			// recycle frees the old pixels before the replacement is allocated.
			bitmapBufferForAnimation.recycle();
			bitmapBufferForAnimation = null;
			bitmapBufferForAnimation = Bitmap.createBitmap(displayCanvas.getWidth()*2, displayCanvas.getHeight(), Bitmap.Config.ARGB_8888);
		}else if (PersistentData.getInstance(context).isDarkMode()) {
			bitmapBufferForAnimation.eraseColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
		}else {
			bitmapBufferForAnimation.eraseColor(Color.WHITE);
		}
			
			
		Canvas tempDisplayCanvas = new Canvas(bitmapBufferForAnimation);
		
		int currentMonthZeroOffset, prevMonthZeroOffset;
		if (displayPrevLeft){
			currentMonthZeroOffset = 0;
			prevMonthZeroOffset = displayCanvas.getWidth();
		}else{
			currentMonthZeroOffset = displayCanvas.getWidth();
			prevMonthZeroOffset = -displayCanvas.getWidth();
		}
		
		// The buffer holds two periods side by side. Going back puts the new period in the left
		// half and the old one in the right half; going forward puts the old one left and the new
		// one right. The offsets passed are relative, because drawCells keeps the translation.
		tempDisplayCanvas = drawCells(tempDisplayCanvas, currentMonthZeroOffset, colorPref, soberArray, unitsArrayDouble, actionArray, goalArray, textBoolArray, streakValuesArray, todayWeek, todayDay, isCurrentPeriod, cellGrid, startDate, todayCell, false, 0);
		if (prevSoberArray != null)
			tempDisplayCanvas = drawCells(tempDisplayCanvas, prevMonthZeroOffset, colorPref, prevSoberArray, prevUnitsArrayDouble, prevActionArray, prevGoalArray, prevTextBoolArray, prevStreakValuesArray, prevTodayWeek, prevTodayDay, prevIsCurrentPeriod, prevCellGrid, prevStartDate, prevTodayCell, false, 0);
		
		// At the first frame the old period must fill the screen, so when going back the buffer is
		// drawn shifted left by one width.
		if (displayPrevLeft)
			displayCanvas.drawBitmap(bitmapBufferForAnimation, -displayCanvas.getWidth(), 0, paint);
		else
			displayCanvas.drawBitmap(bitmapBufferForAnimation, 0, 0, paint);
		return displayCanvas;
	}
	
	
	private Canvas drawBufferBitmap(Canvas displayCanvas){
		double percent;
		if (displayPrevLeft)
			percent = 1-xOffsetPercent;
		else
			percent = xOffsetPercent;
		// The buffer is shifted left by this fraction of the width. Going back, the fraction is
		// inverted so that 0 shows the old right half and 1 the new left half. For example,
		// xOffsetPercent 0.25 on a 1080 px canvas gives an 810 px shift going back and 270 px
		// going forward.
		int cropOffset = (int) (percent*Double.valueOf(displayCanvas.getWidth()));
		displayCanvas.drawBitmap(bitmapBufferForAnimation, -cropOffset, 0, paint);
		return displayCanvas;
	}
	
	
	private Canvas drawCells(Canvas tempDisplayCanvas, int currentMonthZeroOffset, String colorPref, ArrayList<boolean[]> inputSoberArray, ArrayList<double[]> inputUnitsArray, ArrayList<boolean[]> inputActionArray, ArrayList<Goal> inputGoalArray, ArrayList<boolean[]> inputTextBoolArray, ArrayList<int[]> inputStreakValuesArray, int referenceWeek, int referenceDay, boolean isCurrentPeriod, ArrayList<Cell[][]> affectedCells, String tempStartDate, ArrayList<Cell> todayCellFinal, boolean oneHabitOnly, int index) {
		/*
		 * Draw the cells, weeks, etc
		 */
		
		Calendar aCal = GregorianCalendar.getInstance();
		String currentDate = DateTimeUtils.dayMonthYearToString(aCal.get(Calendar.DAY_OF_MONTH), aCal.get(Calendar.MONTH), aCal.get(Calendar.YEAR));
		
		// The translation is never undone, so a second drawCells call on the same canvas adds its
		// offset to the first. initializeBufferBitmapAndDraw relies on this: moving forward it
		// shifts by +width and then by -width, which leaves the previous period at x 0 and the
		// current one at x width.
		tempDisplayCanvas.translate(currentMonthZeroOffset, 0);
		int firstHabit=0;
		int lastHabit = affectedCells.size(); 
		if (oneHabitOnly){
			firstHabit = index;
			lastHabit = index+1;
		}
		
		for (int k = firstHabit; k < lastHabit; k++) {
			Cell[][] tempGrid = affectedCells.get(k);
			Habit thisHabit;
			if (weeklyMode) {
				// The stored list is used when it covers every habit drawn; otherwise the habit is
				// read from the cache by the same index.
				if (this.habitsToDisplay != null && this.habitsToDisplay.size() >= lastHabit)
					thisHabit = this.habitsToDisplay.get(k);
				else {
					thisHabit = DBAccess.getInstance(context).getAllHabitsFromCache(false).get(k);
				
				}}
			else {
				thisHabit = this.calendarFragment.getCurrentHabit();
			}
			
			int i = 0;
			for (Cell[] row : tempGrid) {
				if (weeklyMode)
				{
	            textPaintHabitNames.setColor(thisHabit.getColor());
	            // The title's x is the midpoint between the first cell's left edge and its centre.
	            // Halving ascent plus descent centres the text vertically on the row's top edge.
	            tempDisplayCanvas.drawText(thisHabit.getName(), 
						(int) Math.round((Double.valueOf(row[0].boundedRect.centerX())+ Double.valueOf(row[0].boundedRect.left))/2), 
						row[0].boundedRect.top + (textPaintHabitNames.descent() + textPaintHabitNames.ascent()) * 0.5f, 
						textPaintHabitNames);
				}
				int j = 0;
				for (Cell cell : row) {

					// The per-day arrays are indexed row-major, day i*7 + j counted from the
					// top-left cell. runFrom and runTo tell the cell whether the streak joins the
					// neighbouring day.
					boolean runFrom, runTo;
					runFrom = runTo = false;

					// Check whether the streak continues from the previous day
					if ((i * 7 + j -1) >= 0) {
						if (inputStreakValuesArray.get(k)[(i * 7 + j) -1] != 0)
							runFrom = true;
					}
					
					// Check whether the streak continues to the next day
					if ((i * 7 + j +1) < inputSoberArray.get(k).length) {
						if (inputStreakValuesArray.get(k)[(i * 7 + j) + 1] != 0)
							runTo = true;
					}
					
					// In weekly mode the row edges are always drawn as continuing.
					if (weeklyMode){
						if (j==0){
							runFrom=true;
						}else if (j==6){
							runTo = true;
						}
					}				
					
					/*
					 * Make it gray if it it the current period - nothing after
					 * today if it is not the current period - nothing as well
					 */
					boolean todayOrOver;
					// In the current period only cells up to and including today count as reached.
					// In other periods every cell counts when the period starts on or before
					// today. The string comparison needs dayMonthYearToString to give the same
					// zero-padded year-month-day form as startDate.
					if (isCurrentPeriod)
						todayOrOver = ((i * NR_COLS) + j <= (referenceWeek * NR_COLS)
								+ referenceDay);
					else
						todayOrOver = (currentDate.compareTo(tempStartDate) >= 0);
					
					cell.draw(
							tempDisplayCanvas,
							inputSoberArray.get(k)[i * 7 + j], inputUnitsArray.get(k)[i * 7 + j],
							inputActionArray.get(k)[i * 7 + j],
							inputTextBoolArray.get(k)[i * 7 + j],
							inputStreakValuesArray.get(k)[i * 7 + j],
							BitmapUtils.getInstance(context),
							thisHabit, inputGoalArray.get(k),
							runFrom, runTo, cell.equals(todayCellFinal.get(k)), !todayOrOver,
							colorPref);
					j++;
				}
 
				i++;
			}
		}

		// The header area is filled with the background and the week drawable is drawn on top
		// after the cells. Both are drawn in the translated coordinates, so the header moves with
		// its period.
		Paint defaultPaint = new Paint();
		if (PersistentData.getInstance(context).isDarkMode()){
			defaultPaint.setColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
		}else
			defaultPaint.setColor(Color.WHITE);
		tempDisplayCanvas.drawRect(
				WEEK_LEFT_MARGIN+1, 1, 
				CELL_WIDTH*7+WEEK_LEFT_MARGIN, 
				CELL_WIDTH*7*week.getIntrinsicHeight()/week.getIntrinsicWidth(), defaultPaint);
		week.draw(tempDisplayCanvas);
		return tempDisplayCanvas;
	}

	public void setTimeInMillis(long timeInMillis){
		this.rightNow.setTimeInMillis(timeInMillis);
		refresh();
	}
	
	/**
	 * This applies to weekly mode only, and initStartDay overwrites it from the habit count.
	 */
	public boolean isAnimationEnabled(){
		return animationEnabledInWeeklyMode;
	}
	
	public void setAnimationEnabled(boolean animation){
		this.animationEnabledInWeeklyMode = animation;
		
	}
	
	/**
	 * @return the year
	 */
	public int getYear() {
		return monthDisplayHelper.getYear();
	}

	/**
	 * @return the month
	 */
	public int getMonth() {
		return monthDisplayHelper.getMonth();
	}
	
	public Calendar getDate(){
		return this.rightNow;
	}

	public void setOnCellTouchListener(
			OnCellTouchListener onCellTouchListener) {
		this.onCellTouchListener = onCellTouchListener;
	}

	public MonthDisplayHelper getmHelper() {
		return monthDisplayHelper;
	}

	public void setmHelper(MonthDisplayHelper mhelper) {
		this.monthDisplayHelper = mhelper;
	}

	public boolean isWeeklyMode() {
		return weeklyMode;
	}


	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public boolean firstDay(int displayDay) {

		if (displayDay == 1)
			return true;
		else
			return false;
	}
}
