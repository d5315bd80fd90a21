/*
 * Shows a calendar of habit entries, either for one habit by month or for all habits by week, and
 * routes the user's taps and swipes into data changes. onCreateView reads the starting habit and
 * view options from the arguments and picks a layout. onStart records the activity and calls
 * initialize, which resolves the starting habit, sizes the CalendarView and wires the header
 * controls. Cell touches pass through onTouch, which works in one of three ways: pick a period
 * start and end, pick a day for a note, or set the day's units. The activity sets the pick flags
 * through setters. A startingHabitIndex of -1 marks "no habits" and disables most work, and
 * blockingMode suppresses user input. The header score is computed on a background thread and
 * posted back to the main looper.
 */
package com.teltania.habitbull.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.CalendarView;
import com.teltania.habitbull.Cell;
import com.teltania.habitbull.R;
import com.teltania.habitbull.SimpleGestureFilter;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.NumberPickerDialogFragment;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.BitmapUtils;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.HabitUtils;
import com.teltania.habitbull.utils.ScreenUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives cell touches from its CalendarView and swipes from a gesture filter, and keeps the
 * current habit, header texts and pick state in its fields.
 */
public class CalendarFragment extends Fragment implements CalendarView.OnCellTouchListener, SimpleGestureFilter.SimpleGestureListener {
    /**
     * Argument keys. When both are present, the name wins over the index.
     */
    public static final String STARTING_HABIT_NAME = "starting_habit_name";
    public static final String STARTING_HABIT_INDEX = "starting_habit_index";
    private View fragmentView;
    private CalendarView calendarView = null;
    private String currentMonthAndYear = null;
    private int year;
    private int month;
    private int day;
    private int currentStreak;
    private String date;
    /**
     * Pick flags form a small flow: a start pick switches itself off and turns on the end pick.
     * Any pick made in weekly mode clears all three flags.
     */
    private Boolean pickStartingDate = false;
    private Boolean pickEndingDate = false;
    private Boolean pickAddNoteDate = false;
    /**
     * Date string of the first pick, in DateTimeUtils.dayMonthYearToString form. It is compared as
     * a string with the end pick to order the period.
     */
    private String startingDatePicked;
    /**
     * -1 means no habits. After changeCurrentHabit it mirrors currentHabitIndex.
     */
    private int startingHabitIndex;
    private String startingHabitName;
    HabitActivity habitActivity;
    private int currentHabitIndex = 0;
    private Habit currentHabit = null;
    private double percentSuccessful = 0;
    private String dateString;
    private boolean hasStartingName = false;
    /**
     * When true, cell touches, swipes and period navigation are ignored.
     */
    private boolean blockingMode = false;
    private Context context;
    /**
     * Handed to CalendarView.initialize. Each stays null unless the arguments supply it.
     */
    private Calendar rightNowToPass = null;
    private Boolean isWeeklyToPass = null;

    DBAccess dbAccess;
    //Is called while fragements are still initializing.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resolves which habit to start on. A name is kept here and turned into an index only in
        // initialize, once the habit list is read.
        Bundle b = getArguments();
        //Indicate whether or not we will start with a particular name or particular index.
        if (b != null) {
            if (b.containsKey(STARTING_HABIT_NAME)) {
                startingHabitIndex = 0;
                startingHabitName = b.getString(STARTING_HABIT_NAME);
                hasStartingName = true;
            } else if (b.containsKey(STARTING_HABIT_INDEX)) {
                startingHabitIndex = b.getInt(STARTING_HABIT_INDEX, 0);
            }
            if (b.containsKey("current_display_date_in_calendar_view")) {
                // The display date arrives as a serialized Calendar object, hence the cast.
                rightNowToPass = (Calendar) b.get("current_display_date_in_calendar_view");
            }
            if (b.containsKey("current_is_weekly_view")) {
                isWeeklyToPass = (Boolean) b.get("current_is_weekly_view");
            }
        } else {
            //Default to 0 if no bundle is passed.
            startingHabitIndex = 0;
        }
        // A negative starting index selects the no-habits layout. Both branches also choose a dark
        // or light variant.
        if (startingHabitIndex < 0) {
            if (PersistentData.getInstance(context).isDarkMode()) {
                fragmentView = inflater.inflate(R.layout.calendar_fragment_no_habits_dark, container, false);
            } else {
                fragmentView = inflater.inflate(R.layout.calendar_fragment_no_habits, container, false);
            }
        } else {
            if (PersistentData.getInstance(context).isDarkMode()) {
                fragmentView = inflater.inflate(R.layout.calendar_fragment_dark, container, false);
            } else {
                fragmentView = inflater.inflate(R.layout.calendar_fragment, container, false);
            }
        }
        return fragmentView;
    }

    /**
     * Needs context and habitActivity, which onStart sets before calling this. It also needs the
     * inflated view, because it looks up views through getView().
     */
    public void initialize(){
        DBAccess dbi = DBAccess.getInstance(context);
        ArrayList<Habit> habits = dbi.getAllHabitsFromCache(false);
        //Set the starting habit index.
        //Set index (will use name if it has been provided).
        if (hasStartingName) {
            // The first habit with a matching name wins. If no name matches, the index stays 0 as
            // set in onCreateView.
            for (int i = 0; i < habits.size(); i++) {
                if (habits.get(i).getName().equals(startingHabitName)) {
                    startingHabitIndex = i;
                    break;
                }
            }
        }
        // Clamps an index that is too large to the last habit; for example, index 5 with 3 habits
        // becomes 2. With an empty list the index becomes -1, so changeCurrentHabit below does
        // nothing.
        if (startingHabitIndex >= habits.size()) {
            startingHabitIndex = habits.size() - 1;
        }
        changeCurrentHabit(startingHabitIndex);
        // When initialize runs again, the previous view's weekly or monthly mode replaces the
        // argument value.
        if (calendarView != null) {
            isWeeklyToPass = calendarView.isWeeklyMode();
        }
        // calendarView must be assigned before the layout sizing and setHabitElements, since both
        // read it.
        calendarView = (CalendarView) fragmentView.findViewById(R.id.calendar);
        calendarView.initialize(this, rightNowToPass, isWeeklyToPass);
        setCalendarViewLayoutParams(true);
        //Sets/overwrites the elements for the current habit.
        setHabitElements();
        calendarView.setOnCellTouchListener(this);
        //Update monthandyear
        SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");
        currentMonthAndYear = formatter.format(calendarView.getDate().getTime());
        TextView monthyear = (TextView) getView().findViewById(R.id.monthyear);
        monthyear.setText(currentMonthAndYear);
        //Notify that this is all done.
        habitActivity.onCalendarFragmentLoaded();
        //Handlers for habit name text view (description toast).
        TextView habitName = (TextView) getView().findViewById(R.id.habit_name);
        habitName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description toast shows only in monthly view, and only when the description
                // is neither empty nor a single space.
                if (currentHabit.getDescription().length() != 0 && !currentHabit.getDescription().equals(" ") && !calendarView.isWeeklyMode()) {
                    Toast.makeText(getActivity(), currentHabit.getDescription(), Toast.LENGTH_LONG).show();
                }
            }
        });
        //Previous, Current, and Next Handlers
        LinearLayout prev = (LinearLayout) getView().findViewById(R.id.prev);
        LinearLayout next = (LinearLayout) getView().findViewById(R.id.next);
        // One listener serves three views and dispatches on the view id: prev and next move one
        // period, and the month label jumps to today.
        View.OnClickListener movePeriod = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!blockingMode) {
                    switch (v.getId()) {
                        case R.id.prev:
                            calendarView.previousPeriod();
                            break;
                        case R.id.next:
                            calendarView.nextPeriod();
                            break;
                        case R.id.monthyear:
                            calendarView.goToday();
                            break;
                        default:
                    }
                    // After every move the header label and the activity's notes are refreshed, so
                    // both match the new period.
                    setCalendarMonthAndYearText();
                    //Refresh the notes.
                    habitActivity.refreshNotes();
                }
            }
        };
        prev.setOnClickListener(movePeriod);
        next.setOnClickListener(movePeriod);
        monthyear.setOnClickListener(movePeriod);

        ImageView prevImage = (ImageView) getView().findViewById(R.id.previmage);
        ImageView nextImage = (ImageView) getView().findViewById(R.id.nextimage);
        // In dark mode the arrow icons are tinted white.
        if (PersistentData.getInstance(context).isDarkMode()) {
            prevImage.setColorFilter(context.getResources().getColor(R.color.white));
            nextImage.setColorFilter(context.getResources().getColor(R.color.white));
        }
    }

    /**
     * Sizes the calendar to the screen height minus the bars above it. Weekly mode uses a unit
     * height: each habit row takes 1.625 units and the header takes 0.625. For example, a unit of
     * 100 with 4 habits gives 100*4*1.625 + 100*0.625 = 712.5, rounded to 713.
     */
    public void setCalendarViewLayoutParams(boolean setCellMargins) {
        //Set the layout parameters for calendarView.
        if (calendarView != null) {
            int width = ScreenUtils.getScreenWidth(context);
            int height = ScreenUtils.getScreenHeight(context) - calculateTotalHeightToSubtract();
            LinearLayout.LayoutParams params;
            //In weekly view the height grows with the number of habits, plus one header row.
            if (calendarView.isWeeklyMode()) {
                // In landscape the calendar takes half the screen width. In weekly landscape the
                // unit is a sixth of the available height.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    height = (int) Math.round(
                            ScreenUtils.getCalendarFragmentUnitHeight(width) * DBAccess.getInstance(context).getHabitCount() * 1.625 + ScreenUtils.getCalendarFragmentUnitHeight(width) * .625
                    );
                } else {
                    width = width / 2;
                    height = (int) Math.round(
                            ((double) height) / 6 * Double.valueOf(DBAccess.getInstance(context).getHabitCount()) * 1.625 + ((double) height) / 6 * .625
                    );
                }
                params = new LinearLayout.LayoutParams(width, height);
            } else {
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Monthly portrait height comes from the screen width. Monthly landscape keeps
                    // the full available height.
                    height = ScreenUtils.getCalendarFragmentHeight(width);
                } else {
                    width = width / 2;
                }
                params = new LinearLayout.LayoutParams(width, height);
            }
            calendarView.setLayoutParams(params);
            if (setCellMargins) {
                //No left margin.
                calendarView.WEEK_LEFT_MARGIN = 0;
                // Each cell is one seventh of the view's current width from its last layout, not
                // of the width just set.
                calendarView.CELL_WIDTH = calendarView.getWidth() / 7;

                //The top margin keeps the aspect ratio of the week header drawable.
                Drawable d = getResources().getDrawable(R.drawable.calendar_week_sunday);
                // The header height keeps the week drawable's aspect ratio across seven columns.
                // For example, a cell width of 100 and a 700x70 drawable give 100*7*70/700 = 70.
                // The multiplications come before the division, so the integer division loses
                // less.
                calendarView.CELL_MARGIN_TOP = calendarView.CELL_WIDTH * 7 * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                if (calendarView.isWeeklyMode()) {
                    // The space left under the header is split into the same units as the view
                    // height: habits*1.625 + 0.625 in weekly mode, or six week rows in monthly
                    // mode.
                    calendarView.CELL_HEIGHT = (int) Math.round(
                            (height - Double.valueOf(calendarView.CELL_MARGIN_TOP)) / (Double.valueOf(DBAccess.getInstance(context).getHabitCount()) * 1.625 + .625)
                    );
                } else {
                    calendarView.CELL_HEIGHT = (int) Math.round(
                            (height - Double.valueOf(calendarView.CELL_MARGIN_TOP)) / 6);
                }
                calendarView.CELL_MARGIN_LEFT = 0;
                calendarView.CELL_MARGIN_LEFT = 0;
                calendarView.WEEK_LEFT_MARGIN = 0;
                // Text size is the cell height divided by 2.6, rounded up. For example, a height
                // of 150 gives 58.
                calendarView.CELL_TEXT_SIZE = (int) Math.ceil(Double.valueOf(calendarView.CELL_HEIGHT) / 2.6);
            }
        }
    }

    /**
     * Totals the action bar (if any), the color bar, the date bar and the status bar. Views that
     * have not been laid out report a height of 0, which would leave the calendar taller.
     */
    public int calculateTotalHeightToSubtract() {
        int heightToSubtract = 0;
        if (habitActivity.getMyActionBar() != null) {
            heightToSubtract += habitActivity.getMyActionBar().getHeight();
        }
        heightToSubtract += getActivity().findViewById(R.id.colorbar).getHeight();
        heightToSubtract += getActivity().findViewById(R.id.datebar).getHeight();
        heightToSubtract += ScreenUtils.getStatusBarHeight(context);
        return heightToSubtract;
    }

    public void setCalendarMonthAndYearText() {
        //Update monthAndYear
        SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");
        // In weekly mode the label uses the week's fourth day. The month holding that day holds at
        // least 4 of the 7 days, so a week spanning two months shows the month with most of its
        // days.
        if (calendarView.isWeeklyMode()) {
            Calendar temp = (Calendar) calendarView.getDate().clone();
            temp.set(Calendar.DAY_OF_WEEK, temp.getFirstDayOfWeek());
            temp.add(Calendar.DATE, 3);
            currentMonthAndYear = formatter.format(temp.getTime());
        } else {
            currentMonthAndYear = formatter.format(calendarView.getDate().getTime());
        }
        TextView monthyear = (TextView) getView().findViewById(R.id.monthyear);
        monthyear.setText(currentMonthAndYear);
    }

    /**
     * Tries the given name first, then the current habit's name, then the current index clamped to
     * the last habit.
     */
    public void goToHabit(String habitName) {
        DBAccess dbi = DBAccess.getInstance(context);
        ArrayList<Habit> habits = dbi.getAllHabitsFromCache(false);
        if (habits.size() > 0) {
            // Resets the -1 marker once habits exist, because changeCurrentHabit and
            // changeCurrentHabitIfExists do nothing while it is -1.
            startingHabitIndex = 0;
        }
        if (habitName == null || !changeCurrentHabitIfExists(habitName)) {
            if (currentHabit == null || !changeCurrentHabitIfExists(currentHabit.getName())) {
                if (habits.size() != 0) {
                    if (currentHabitIndex < habits.size()) {
                        changeCurrentHabit(currentHabitIndex);
                    } else {
                        changeCurrentHabit(habits.size() - 1);
                    }
                } else {
                    startingHabitIndex = 0;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // context and habitActivity are assigned here, before initialize, which reads both.
        context = getActivity();
        habitActivity = (HabitActivity) getActivity();
        //Only initialize if we have at least 1 habit.
        if (startingHabitIndex != -1) {
            initialize();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared bitmap cache and drops its single instance when the fragment is
        // destroyed.
        BitmapUtils.getInstance(context).clear();
        BitmapUtils.setInstance(null);
    }

    @Override
    public void onTouch(Cell cell, Boolean startDate) {
        Habit habit = null;
        // In weekly mode each row is a different habit, so the cell's habit index selects from the
        // full cached list. Monthly mode always acts on the current habit.
        if (calendarView.isWeeklyMode()) {
            DBAccess dba = DBAccess.getInstance(context);
            ArrayList<Habit> habits = dba.getAllHabitsFromCache(false);
            habit = habits.get(cell.getHabitIndex());
        } else {
            habit = currentHabit;
        }
        // Touches do nothing while blocking, when there are no habits, or on grayed-out cells.
        if (!blockingMode && startingHabitIndex != -1 && !cell.isGrayedOut()) {
            year = calendarView.getYear();
            month = calendarView.getMonth();
            //If the habit is in different month, we need to add it to that month.
            day = cell.getDayOfMonth();
            // Cells from a neighbouring month are mapped by their day number. A day under 15 is
            // taken as the next month, and 15 or more as the previous month. For example, while
            // December is shown, a different-month cell with day 3 becomes January of the next
            // year.
            if (cell.isDifferentMonth()) {
                if (day < 15) {
                    if (month == Calendar.DECEMBER) {
                        month = Calendar.JANUARY;
                        year += 1;
                    } else {
                        month += 1;
                    }
                } else {
                    if (month == Calendar.JANUARY) {
                        month = Calendar.DECEMBER;
                        year -= 1;
                    } else {
                        month -= 1;
                    }
                }
            }
            // Both forms are kept: date in the DateTimeUtils storage form for data calls, and
            // dateString as "d MMM yyyy" for display.
            date = DateTimeUtils.dayMonthYearToString(day, month, year);
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day);
            dateString = formatter.format(cal.getTime());
            // Starting date picked only
            if (pickStartingDate) {
                //If this is a weekly view, ignore the start date.
                if (!calendarView.isWeeklyMode()) {
                    cal = Calendar.getInstance();
                    cal.set(getYear(), getMonth(), cell.getDayOfMonth());
                    Date selectedDate = cal.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
                    String dateString = sdf.format(selectedDate);
                    String msg = getString(R.string.startedstreakon) + " " + dateString + ".";
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    startingDatePicked = date;
                    pickStartingDate = false;
                    pickEndingDate = true;
                } else {
                    pickStartingDate = false;
                    pickEndingDate = false;
                    pickAddNoteDate = false;
                }
            }
            // Ending date picked only
            else if (pickEndingDate) {
                if (!calendarView.isWeeklyMode()) {
                    cal = Calendar.getInstance();
                    cal.set(getYear(), getMonth(), cell.getDayOfMonth());
                    Date selectedDate = cal.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
                    String dateString = sdf.format(selectedDate);
                    String msg = getString(R.string.endedstreakon) + " " + dateString + ".";
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    // Orders the two picks by string comparison, so firstDate is never after
                    // secondDate in that ordering. The user may tap the end before the start.
                    String firstDate = (startingDatePicked.compareTo(date) > 0) ? date : startingDatePicked;
                    String secondDate = (startingDatePicked.compareTo(date) > 0) ? startingDatePicked : date;
                    // Yes/no habits get the boolean period dialog. All other types get the numeric
                    // one.
                    if (habit.getHabitType() == Habit.HabitType.BOOL) {
                        NumberPickerDialogFragment.showPeriodBool(getActivity(), context.getString(R.string.thisperiod), firstDate, secondDate, habit, true, cell.isMandatory());
                    } else {
                        NumberPickerDialogFragment.showPeriod(getActivity(), context.getString(R.string.thisperiod), firstDate, secondDate, habit, true, cell.isMandatory());
                    }
                    // The refresh runs right after the dialog is shown and clears the end pick,
                    // which completes the period flow.
                    habitActivity.completeRefresh(true);
                    pickEndingDate = false;
                } else {
                    pickStartingDate = false;
                    pickEndingDate = false;
                    pickAddNoteDate = false;
                }
            } else if (pickAddNoteDate) {
                if (!calendarView.isWeeklyMode()) {
                    // A note is attached to the single touched day, and the note flag then clears.
                    NumberPickerDialogFragment.showOneDayComment(((FragmentActivity) context), date, dateString, habit, true, cell.isMandatory());
                    pickAddNoteDate = false;
                } else {
                    pickStartingDate = false;
                    pickEndingDate = false;
                    pickAddNoteDate = false;
                }
            } else {
                //Otherwise, set the units for the touched day.
                HabitUtils.setUnits(context, startDate, habit, date, dateString, true, cell.isMandatory());
                habitActivity.completeRefresh(true);
            }
        }
    }

    /**
     * Swipes cycle through the habits in monthly view only. Down goes to the previous habit and up
     * to the next, wrapping at both ends. For example, with 3 habits, down from 0 gives (0-1+3)%3
     * = 2 and up from 2 gives 0.
     */
    @Override
    public void onSwipe(int direction) {
        DBAccess dba = DBAccess.getInstance(context);
        ArrayList<Habit> habits = dba.getAllHabitsFromCache(false);
        switch (direction) {
            case SimpleGestureFilter.SWIPE_DOWN:
                if (!blockingMode && startingHabitIndex != -1 && !calendarView.isWeeklyMode()) {
                    currentHabitIndex = (currentHabitIndex - 1 + habits.size()) % habits.size();
                    changeCurrentHabit(currentHabitIndex);
                    // After the switch, the activity, quote, info box and month label are all
                    // refreshed for the new habit.
                    habitActivity.completeRefresh(true);
                    habitActivity.refreshQuote(false);
                    habitActivity.refreshInfoBox();
                    setCalendarMonthAndYearText();
                }
                break;
            case SimpleGestureFilter.SWIPE_UP:
                if (!blockingMode && startingHabitIndex != -1 && !calendarView.isWeeklyMode()) {
                    currentHabitIndex = (currentHabitIndex + 1 + habits.size()) % habits.size();
                    changeCurrentHabit(currentHabitIndex);
                    habitActivity.completeRefresh(true);
                    habitActivity.refreshQuote(false);
                    habitActivity.refreshInfoBox();
                    setCalendarMonthAndYearText();
                }
                break;
            default:
        }
    }

    @Override
    public void onDoubleTap() {
    }

    /**
     * Fills the top bar. In weekly mode it shows a theme color, the label "all habits" and the
     * overall score. In monthly mode it shows the habit's color, its name and its percentage. The
     * streak number comes from the currentStreak field, which is set through its setter.
     */
    public void setHabitElements() {
        //Only show the top rows with habit names if we have at least one habit.
        if (startingHabitIndex != -1) {
            LinearLayout colorBar = (LinearLayout) getView().findViewById(R.id.colorbar);
            if (calendarView.isWeeklyMode()) {
                if (PersistentData.getInstance(getContext()).isDarkMode()) {
                    colorBar.setBackgroundColor(getResources().getColor(R.color.hb_green));
                } else {
                    colorBar.setBackgroundColor(getResources().getColor(R.color.hb_purple));
                }
            } else {
                colorBar.setBackgroundColor(currentHabit.getColor());
            }
            final TextView habitName = (TextView) getView().findViewById(R.id.habit_name);
            final TextView streakView = (TextView) getView().findViewById(R.id.habit_score_top);
            final TextView habitPercentTextView = (TextView) getView().findViewById(R.id.habit_percent_top);
            final ImageView linkImage = (ImageView) getView().findViewById(R.id.monthly_view_habit_name_link_image);
            final String streak = Integer.valueOf(currentStreak).toString();
            streakView.setText(streak);
            streakView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String daysOrDay;
                    if (currentStreak == 1) {
                        daysOrDay = context.getString(R.string.day);
                    } else {
                        daysOrDay = context.getString(R.string.days);
                    }
                    Toast.makeText(getActivity(), context.getString(R.string.yourcurrentstreakis) + Integer.valueOf(currentStreak).toString() + " " + daysOrDay + context.getString(R.string.themorethebetter), Toast.LENGTH_LONG).show();
                }
            });
            final CalendarFragment calFragThis = this;
            // Runs on the main looper so the background result can update views. isAdded skips the
            // update if the fragment is no longer attached when the message arrives.
            final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (calFragThis.isAdded()) {
                        final String percentage;
                        if (calendarView.isWeeklyMode()) {
                            // The score is shown with no decimals and with grouping; for example,
                            // 87.6 shows as "88%".
                            percentage = String.format("%1$,.0f", msg.getData().getDouble("habitbullScore")) + "%";
                            habitName.setText(getString(R.string.allhabits));
                            habitName.setTextColor(Color.WHITE);
                            habitPercentTextView.setText(percentage);
                            habitPercentTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(getActivity(), context.getString(R.string.yourhabitbullscoreis) + percentage + context.getString(R.string.indicatorofhowwellyouredoing), Toast.LENGTH_LONG).show();
                                }
                            });
                            linkImage.setVisibility(View.GONE);
                        } else {
                            // Monthly view shows percentSuccessful, a field set from outside, not
                            // the computed score.
                            percentage = String.format("%1$,.0f", percentSuccessful) + "%";
                            habitName.setText(currentHabit.getName());
                            habitName.setTextColor(Color.WHITE);
                            habitPercentTextView.setText(percentage);
                            habitPercentTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(getActivity(), context.getString(R.string.yourcurrentpercentageofsuccessfuldaysis) + percentage + "!", Toast.LENGTH_LONG).show();
                                }
                            });

                            // The link icon appears only when the habit has a Google Fit data
                            // type.
                            if (currentHabit.getGoogleFitDataType() != null) {
                                linkImage.setVisibility(View.VISIBLE);
                            } else {
                                linkImage.setVisibility(View.GONE);
                            }
                        }
                        //Ensure that the drawer is forced to refresh each time the streak is refreshed.
                        if (habitActivity != null && habitActivity.getLeftDrawerFragment() != null) {
                            habitActivity.getLeftDrawerFragment().refreshAllHabitsPercentage();
                        }

                    }
                }
            };
            // The overall score is computed off the main thread. It is cached in shared prefs as a
            // long, which truncates it (87.6 becomes 87), and then posted to the handler.
            new Thread() {
                @Override
                public void run() {
                    double habitbullScore = HabitUtils.getHabitIndex(context);
                    SharedPrefsUtils.updateLongSharedPrefsPermissions(context, "shared_pref_cached_habitbull_score", (long) habitbullScore);
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putDouble("habitbullScore", habitbullScore);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Keeps currentHabitIndex, startingHabitIndex and startingHabitName in step. It does nothing
     * while the -1 marker is set, and the index must be valid in the cached list.
     */
    public void changeCurrentHabit(int index) {
        if (startingHabitIndex != -1) {
            currentHabitIndex = index;
            startingHabitIndex = currentHabitIndex;
            currentHabit = DBAccess.getInstance(context).getAllHabitsFromCache(false).get(index);
            startingHabitName = currentHabit.getName();
        }
    }

    /**
     * Returns false when there are no habits or no name matches. The first match becomes current.
     */
    public boolean changeCurrentHabitIfExists(String habitName) {
        Boolean foundHabit = false;
        if (startingHabitIndex != -1) {
            DBAccess dbi = DBAccess.getInstance(context);
            ArrayList<Habit> habits = dbi.getAllHabitsFromCache(false);
            for (int i = 0; i < habits.size(); i++) {
                if (habits.get(i).getName().equals(habitName)) {
                    changeCurrentHabit(i);
                    foundHabit = true;
                    break;
                }
            }
        }
        return foundHabit;
    }

    /**
     * Layout is recalculated first so the refreshed cells use current sizes. Without habits, only
     * the sizing runs.
     */
    public void completeRefresh() {
        setCalendarViewLayoutParams(true);
        if (startingHabitIndex != -1) {
            if (calendarView != null) {
                calendarView.refresh();
            }
            setHabitElements();
        }
    }

    public void refreshHabit(String habitName) {
        setCalendarViewLayoutParams(true);
        if (startingHabitIndex != -1 && calendarView != null) {
            // In monthly view this refreshes only when the named habit is the one shown. Weekly
            // view always refreshes and passes the name to the view.
            if (currentHabit.getName().equals(habitName) || calendarView.isWeeklyMode()) {
                if (calendarView.isWeeklyMode()) {
                    calendarView.refresh(true, habitName);
                } else {
                    calendarView.refresh();
                }
                setHabitElements();
            }
        }
    }

    public void setCalendarView(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    public String getCurrentMonthAndYear() {
        return currentMonthAndYear;
    }

    public void setCurrentMonthAndYear(String currentMonthAndYear) {
        this.currentMonthAndYear = currentMonthAndYear;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Boolean getPickStartingDate() {
        return pickStartingDate;
    }

    /**
     * Setting this true starts the two-tap period flow handled in onTouch.
     */
    public void setPickStartingDate(Boolean pickStartingDate) {
        this.pickStartingDate = pickStartingDate;
    }

    public Boolean getPickAddNoteDate() {
        return pickAddNoteDate;
    }

    /**
     * Setting this true makes the next monthly tap open a note dialog for that day.
     */
    public void setPickAddNoteDate(Boolean pickAddNoteDate) {
        this.pickAddNoteDate = pickAddNoteDate;
    }

    public Boolean getPickEndingDate() {
        return pickEndingDate;
    }

    public void setPickEndingDate(Boolean pickEndingDate) {
        this.pickEndingDate = pickEndingDate;
    }

    public String getStartingDatePicked() {
        return startingDatePicked;
    }

    /**
     * Normally filled by the first tap of a period pick. The end pick reads it to order the range.
     */
    public void setStartingDatePicked(String startingDatePicked) {
        this.startingDatePicked = startingDatePicked;
    }

    public HabitActivity getHabitActivity() {
        return habitActivity;
    }

    public void setHabitActivity(HabitActivity habitActivity) {
        this.habitActivity = habitActivity;
    }

    public int getCurrentHabitIndex() {
        return currentHabitIndex;
    }

    /**
     * Changes only the index. currentHabit and startingHabitIndex stay unchanged until
     * changeCurrentHabit runs.
     */
    public void setCurrentHabitIndex(int currentHabitIndex) {
        this.currentHabitIndex = currentHabitIndex;
    }

    public Habit getCurrentHabit() {
        return currentHabit;
    }

    /**
     * Replaces the habit object without touching the indexes or the name.
     */
    public void setCurrentHabit(Habit currentHabit) {
        this.currentHabit = currentHabit;
    }

    public int getCurrentStreak() {
        return currentStreak;
    }

    /**
     * Read when the header is next filled by setHabitElements and by the streak toast.
     */
    public void setCurrentStreak(int currentStreak) {
        this.currentStreak = currentStreak;
    }

    public double getPercentSuccessful() {
        return percentSuccessful;
    }

    /**
     * Shown in monthly view by the next setHabitElements call.
     */
    public void setPercentSuccessful(double percentSuccessful) {
        this.percentSuccessful = percentSuccessful;
    }

    public boolean isBlockingMode() {
        return blockingMode;
    }

    /**
     * While true, taps, swipes and period navigation are ignored.
     */
    public void setBlockingMode(boolean blockingMode) {
        this.blockingMode = blockingMode;
    }
}
