/*
 * Shows a dialog that lists one habit's reminders in an everyday section and seven weekday
 * sections, each split into a recurring box and a single box. show() stores the full-screen flag
 * in the arguments, and setHabit must supply the habit before build() runs, because build() reads
 * its name and initiate() loads its reminders and goal through DBAccess. initiate() wires up the
 * per-day views and fills the boxes through addReminderView. addReminderView records each row's
 * Reminder in a view-to-reminder map. initiate() then greys the titles of empty days and expands
 * the days that have reminders. Tapping a row or a plus icon opens ReminderSetDialog, and the OK
 * button saves whether any reminders remain; in full-screen mode it also moves on to
 * OnboardingActivity.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.HBActivity;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.activities.OnboardingActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.fragments.LeftDrawerFragment;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.helpers.ReturnReminder;
import com.teltania.habitbull.utils.AnimUtils;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialog that shows all reminders of the
 * given habit, grouped by day.
 */
public class ReminderOverviewDialog extends BaseDialogFragment {

    /**
     * Tag under which show() adds the dialog to the fragment manager.
     */
    public static String TAG = "ReminderOverviewDialog";
    /**
     * The hosting activity, captured in build(). onResume, onDismiss and all the click listeners
     * use it, so none of them can work before build() has run.
     */
    private Context context;
    /**
     * The builder passed to build(), kept so that initiate() can attach the OK button to it.
     */
    BaseDialogFragment.Builder builder;
    /**
     * The host activity cast to HabitActivity in build(); it is only used there to reach the
     * drawer fragment.
     */
    HabitActivity habitActivity;
    /**
     * The drawer fragment from the host activity. The OK handler refreshes it after the habit's
     * remind flag is saved.
     */
    LeftDrawerFragment leftDrawerFragment;

    /**
     * The habit whose reminders are listed. It must be set through setHabit before the dialog is
     * built, since build() reads its name straight away.
     */
    private Habit habit;

    /**
     * Root of the inflated light or dark layout; every findViewById in initiate() searches this
     * view.
     */
    private View mainView;

    /**
     * Argument key for the full-screen flag, written by show() and read in build().
     */
    private static final String FULLSCREEN = "fullscreen";
    /**
     * When true, the dialog cannot be cancelled, and the OK button opens OnboardingActivity and
     * finishes the host activity.
     */
    private boolean fullScreen = false;

    /**
     * The ImageView elements responsible for adding reminders to the given day.
     */
    private ImageView addMonday;
    private ImageView addTuesday;
    private ImageView addWednesday;
    private ImageView addThursday;
    private ImageView addFriday;
    private ImageView addSaturday;
    private ImageView addSunday;
    private ImageView addEveryDay;

    /**
     * The two arrows that expand and collapse the content of reminders for each day.
     */
    private ImageView ecMonday;
    private ImageView ecTuesday;
    private ImageView ecWednesday;
    private ImageView ecThursday;
    private ImageView ecFriday;
    private ImageView ecSaturday;
    private ImageView ecSunday;

    /**
     * Reference to each day title for collapse/expand of elements.
     */
    private TextView titleEveryDay;
    private TextView titleMonday;
    private TextView titleTuesday;
    private TextView titleWednesday;
    private TextView titleThursday;
    private TextView titleFriday;
    private TextView titleSaturday;
    private TextView titleSunday;

    /**
     * LinearLayout Container for reminders of every day, collapsed/expanded on demand.
     */
    LinearLayout everydayAllReminders;
    LinearLayout mondayAllReminders;
    LinearLayout tuesdayAllReminders;
    LinearLayout wednesdayAllReminders;
    LinearLayout thursdayAllReminders;
    LinearLayout fridayAllReminders;
    LinearLayout saturdayAllReminders;
    LinearLayout sundayAllReminders;

    /**
     * LinearLayout Containers to which single and recurring reminders reside. Visible
     * when expanded.
     */
    private List<LinearLayout> singleBoxArrayList;
    /**
     * Both lists are indexed by the REMINDER_DAYS values 0 to 7, so
     * recurringBoxArrayList.get(Calendar.MONDAY) returns Monday's recurring box.
     */
    private List<LinearLayout> recurringBoxArrayList;

    /**
     * Data structure to map view to reminder.
     */
    private Map<View, Reminder> remindersForViews;

    /**
     * ReminderSetDialog which is displayed after clicking on the add sign at each day.
     */
    private ReminderSetDialog reminderSetDialog;

    /**
     * All days that can have reminders.
     */
    public final static int REMINDER_EVERYDAY = 0;
    /**
     * Holds the values 0 to 7: the everyday slot, then Calendar.SUNDAY (1) through
     * Calendar.SATURDAY (7). Each value doubles as an index into the box lists and into the
     * eight-element flag arrays in initiate().
     */
    private final static int [] REMINDER_DAYS = new int[]{REMINDER_EVERYDAY,
            Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY};

    /**
     * Runs after build() has inflated mainView. It gives the dialog's title view the app typeface
     * and stretches mainView to the full screen width.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView titleView = (TextView) getView().findViewById(R.id.sdl__title);
        // This cast requires the host to extend HBActivity; the title font comes from that
        // activity's PersistentData.
        titleView.setTypeface(((HBActivity) getActivity()).getPersistentData().getTypeFace());
        //settings necessary for the dialog to take the whole width
        mainView.getLayoutParams().width = ScreenUtils.getScreenWidth(context);
    }

    /**
     * Creates the dialog with the full-screen flag in its arguments and shows it under TAG. The
     * caller still has to pass the habit to setHabit on the returned dialog, because build() reads
     * it.
     */
    public static ReminderOverviewDialog show(FragmentActivity context, boolean fullScreen) {
        ReminderOverviewDialog dialog = new ReminderOverviewDialog();
        Bundle args = new Bundle();
        args.putBoolean(FULLSCREEN, fullScreen);
        dialog.setArguments(args);
        dialog.show(context.getSupportFragmentManager(), ReminderOverviewDialog.TAG);
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unFixDefaultOrientation call in onDismiss; both use the context captured
        // in build().
        ScreenUtils.fixDefaultOrientation(context);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Counterpart of the fixDefaultOrientation call made in onResume.
        ScreenUtils.unFixDefaultOrientation(context);
    }

    /**
     * Assembles the dialog content. The order matters: context and builder are stored, the layout
     * is inflated, the title set, the host's drawer fetched, and only then does initiate() run,
     * because it needs mainView, builder and the drawer-holding activity.
     */
    @SuppressLint("InflateParams")
    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // The activity is captured first because the layout choice, the title string and every
        // later listener read context.
        context = getActivity();
        this.builder = builder;
        // getArguments() is non-null only when the dialog was created through show(); an instance
        // created any other way throws here.
        fullScreen = getArguments().getBoolean(FULLSCREEN);
        // Dark mode picks a separate layout. initiate() repeats the same check to tint the icons
        // and text.
        if(PersistentData.getInstance(context).isDarkMode()) {
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.reminder_overview_dark, null);
        } else {
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.reminder_overview, null);
        }
        builder.setView(mainView);
        // Needs habit to be non-null; the habit's name is appended in double quotes after the
        // localized title text.
        builder.setTitle(context.getString(R.string.add_reminders_dialog_title)
                + " \"" + habit.getName() + "\"");
        // Throws ClassCastException if the host is not a HabitActivity.
        habitActivity = (HabitActivity) getActivity();
        leftDrawerFragment = habitActivity.getLeftDrawerFragment();
        // In full-screen mode, the back key and taps outside cannot cancel the dialog. The OK
        // button is then the only way out, and it also launches OnboardingActivity.
        if(fullScreen) ReminderOverviewDialog.this.setCancelable(false);
        // Must run after mainView and builder are set, because it looks up every view inside
        // mainView and adds the OK button to builder.
        initiate();

        // Replaces the window attributes with a fresh LayoutParams: pinned to the top, centred
        // horizontally, and filling both width and height.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        params.y = 0;
        // This dim amount only takes effect once FLAG_DIM_BEHIND is added below.
        params.dimAmount = 0.7f;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        //Needed to dim the background
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return builder;
    }

    /**
     * Rebuilds the whole dialog content from the database. It looks up the per-day views, clears
     * and refills the reminder boxes, colours the titles, sets the everyday title from the goal
     * and decides which sections start expanded.
     */
    @SuppressLint("InflateParams")
    public void initiate() {

        //reference view elements responsible for displaying reminder box
        singleBoxArrayList = new ArrayList<LinearLayout>();
        recurringBoxArrayList = new ArrayList<LinearLayout>();

        // A fresh map on each run. addReminderView fills it, and both the sorted insert and
        // updateReminderListener read from it.
        remindersForViews = new HashMap<View, Reminder>();

        //reference item containers responsible for showing each day
        singleBoxArrayList.add(REMINDER_EVERYDAY, (LinearLayout) mainView.findViewById(R.id.everyday_reminder_remindersbox_single));
        // ArrayList.add(index, element) only accepts an index up to the current size, so these
        // calls must stay in the order 0, then 1 to 7. Calendar.SUNDAY is 1 and Calendar.SATURDAY
        // is 7, which makes each list index equal to its day value.
        singleBoxArrayList.add(Calendar.SUNDAY, (LinearLayout) mainView.findViewById(R.id.sunday_reminder_remindersbox_single));
        singleBoxArrayList.add(Calendar.MONDAY, (LinearLayout) mainView.findViewById(R.id.monday_reminder_remindersbox_single));
        singleBoxArrayList.add(Calendar.TUESDAY, (LinearLayout) mainView.findViewById(R.id.tuesday_reminder_remindersbox_single));
        singleBoxArrayList.add(Calendar.WEDNESDAY, (LinearLayout) mainView.findViewById(R.id.wednesday_reminder_remindersbox_single));
        singleBoxArrayList.add(Calendar.THURSDAY, (LinearLayout) mainView.findViewById(R.id.thursday_reminder_remindersbox_single));
        singleBoxArrayList.add(Calendar.FRIDAY, (LinearLayout) mainView.findViewById(R.id.friday_reminder_remindersbox_single));
        singleBoxArrayList.add(Calendar.SATURDAY, (LinearLayout) mainView.findViewById(R.id.saturday_reminder_remindersbox_single));

        // Same ordering rule as for the single boxes: index 0 is everyday, then Sunday (1) through
        // Saturday (7).
        recurringBoxArrayList.add(REMINDER_EVERYDAY, (LinearLayout) mainView.findViewById(R.id.everyday_reminder_remindersbox_recurring));
        recurringBoxArrayList.add(Calendar.SUNDAY, (LinearLayout) mainView.findViewById(R.id.sunday_reminder_remindersbox_recurring));
        recurringBoxArrayList.add(Calendar.MONDAY, (LinearLayout) mainView.findViewById(R.id.monday_reminder_remindersbox_recurring));
        recurringBoxArrayList.add(Calendar.TUESDAY, (LinearLayout) mainView.findViewById(R.id.tuesday_reminder_remindersbox_recurring));
        recurringBoxArrayList.add(Calendar.WEDNESDAY, (LinearLayout) mainView.findViewById(R.id.wednesday_reminder_remindersbox_recurring));
        recurringBoxArrayList.add(Calendar.THURSDAY, (LinearLayout) mainView.findViewById(R.id.thursday_reminder_remindersbox_recurring));
        recurringBoxArrayList.add(Calendar.FRIDAY, (LinearLayout) mainView.findViewById(R.id.friday_reminder_remindersbox_recurring));
        recurringBoxArrayList.add(Calendar.SATURDAY, (LinearLayout) mainView.findViewById(R.id.saturday_reminder_remindersbox_recurring));

        //clear all reminder views to prevent double entries
        for(int day: REMINDER_DAYS) {
            // Empties both boxes of all eight slots, matching the fresh remindersForViews above,
            // so no row is left in a box without its map entry.
            singleBoxArrayList.get(day).removeAllViews();
            recurringBoxArrayList.get(day).removeAllViews();
        }

        //reference the add buttons for each day
        addMonday = (ImageView) mainView.findViewById(R.id.monday_reminder_add);
        addTuesday = (ImageView) mainView.findViewById(R.id.tuesday_reminder_add);
        addWednesday = (ImageView) mainView.findViewById(R.id.wednesday_reminder_add);
        addThursday = (ImageView) mainView.findViewById(R.id.thursday_reminder_add);
        addFriday = (ImageView) mainView.findViewById(R.id.friday_reminder_add);
        addSaturday = (ImageView) mainView.findViewById(R.id.saturday_reminder_add);
        addSunday = (ImageView) mainView.findViewById(R.id.sunday_reminder_add);
        addEveryDay = (ImageView) mainView.findViewById(R.id.everyday_reminder_add);

        //set dark mode
        if(PersistentData.getInstance(context).isDarkMode()) {
            // In dark mode every plus icon is tinted with the app green; in light mode the
            // layout's own colours stay.
            addMonday.setColorFilter(context.getResources().getColor(R.color.hb_green));
            addTuesday.setColorFilter(context.getResources().getColor(R.color.hb_green));
            addWednesday.setColorFilter(context.getResources().getColor(R.color.hb_green));
            addThursday.setColorFilter(context.getResources().getColor(R.color.hb_green));
            addFriday.setColorFilter(context.getResources().getColor(R.color.hb_green));
            addSaturday.setColorFilter(context.getResources().getColor(R.color.hb_green));
            addSunday.setColorFilter(context.getResources().getColor(R.color.hb_green));
            addEveryDay.setColorFilter(context.getResources().getColor(R.color.hb_green));
        }

        //reference ImageView elements responsible for collapse/expand
        ecMonday = (ImageView) mainView.findViewById(R.id.monday_reminder_expand_collapse);
        ecTuesday = (ImageView) mainView.findViewById(R.id.tuesday_reminder_expand_collapse);
        ecWednesday = (ImageView) mainView.findViewById(R.id.wednesday_reminder_expand_collapse);
        ecThursday = (ImageView) mainView.findViewById(R.id.thursday_reminder_expand_collapse);
        ecFriday = (ImageView) mainView.findViewById(R.id.friday_reminder_expand_collapse);
        ecSaturday = (ImageView) mainView.findViewById(R.id.saturday_reminder_expand_collapse);
        ecSunday = (ImageView) mainView.findViewById(R.id.sunday_reminder_expand_collapse);


        //set dark mode
        if(PersistentData.getInstance(context).isDarkMode()) {
            // Semi-transparent white tint for the arrows in dark mode. The everyday section has no
            // arrow, so only seven are tinted.
            ecMonday.setColorFilter(0x99ffffff);
            ecTuesday.setColorFilter(0x99ffffff);
            ecWednesday.setColorFilter(0x99ffffff);
            ecThursday.setColorFilter(0x99ffffff);
            ecFriday.setColorFilter(0x99ffffff);
            ecSaturday.setColorFilter(0x99ffffff);
            ecSunday.setColorFilter(0x99ffffff);

        }


        //reference TextView elements for title
        titleEveryDay = (TextView) mainView.findViewById(R.id.everyday_reminder_title);
        titleMonday = (TextView) mainView.findViewById(R.id.monday_reminder_title);
        titleTuesday = (TextView) mainView.findViewById(R.id.tuesday_reminder_title);
        titleWednesday = (TextView) mainView.findViewById(R.id.wednesday_reminder_title);
        titleThursday = (TextView) mainView.findViewById(R.id.thursday_reminder_title);
        titleFriday = (TextView) mainView.findViewById(R.id.friday_reminder_title);
        titleSaturday = (TextView) mainView.findViewById(R.id.saturday_reminder_title);
        titleSunday = (TextView) mainView.findViewById(R.id.sunday_reminder_title);

        // In dark mode all titles turn white at first; the weekday titles are recoloured again
        // further down, depending on whether the day has reminders.
        if(PersistentData.getInstance(context).isDarkMode()) {
            titleEveryDay.setTextColor(context.getResources().getColor(R.color.white));
            titleMonday.setTextColor(context.getResources().getColor(R.color.white));
            titleTuesday.setTextColor(context.getResources().getColor(R.color.white));
            titleWednesday.setTextColor(context.getResources().getColor(R.color.white));
            titleThursday.setTextColor(context.getResources().getColor(R.color.white));
            titleFriday.setTextColor(context.getResources().getColor(R.color.white));
            titleSaturday.setTextColor(context.getResources().getColor(R.color.white));
            titleSunday.setTextColor(context.getResources().getColor(R.color.white));
        }

        //reference LinearLayout containers for collapse/expand
        everydayAllReminders = (LinearLayout) mainView.findViewById(R.id.everyday_reminder_all_reminders);
        mondayAllReminders = (LinearLayout) mainView.findViewById(R.id.monday_reminder_all_reminders);
        tuesdayAllReminders = (LinearLayout) mainView.findViewById(R.id.tuesday_reminder_all_reminders);
        wednesdayAllReminders = (LinearLayout) mainView.findViewById(R.id.wednesday_reminder_all_reminders);
        thursdayAllReminders = (LinearLayout) mainView.findViewById(R.id.thursday_reminder_all_reminders);
        fridayAllReminders = (LinearLayout) mainView.findViewById(R.id.friday_reminder_all_reminders);
        saturdayAllReminders = (LinearLayout) mainView.findViewById(R.id.saturday_reminder_all_reminders);
        sundayAllReminders = (LinearLayout) mainView.findViewById(R.id.sunday_reminder_all_reminders);

        //set all onClick Listeners
        addMonday.setOnClickListener(onAddClickListener);
        // All the plus icons share one listener, which switches on the view id to pick the day.
        addTuesday.setOnClickListener(onAddClickListener);
        addWednesday.setOnClickListener(onAddClickListener);
        addThursday.setOnClickListener(onAddClickListener);
        addFriday.setOnClickListener(onAddClickListener);
        addSaturday.setOnClickListener(onAddClickListener);
        addSunday.setOnClickListener(onAddClickListener);
        addEveryDay.setOnClickListener(onAddClickListener);


        //set onClick Listeners for collapse/expand
        ecMonday.setOnClickListener(onExpandCollapseClickListener);
        // Only the seven weekdays get an arrow listener, so the everyday section is opened or
        // closed only by initiate() itself.
        ecTuesday.setOnClickListener(onExpandCollapseClickListener);
        ecWednesday.setOnClickListener(onExpandCollapseClickListener);
        ecThursday.setOnClickListener(onExpandCollapseClickListener);
        ecFriday.setOnClickListener(onExpandCollapseClickListener);
        ecSaturday.setOnClickListener(onExpandCollapseClickListener);
        ecSunday.setOnClickListener(onExpandCollapseClickListener);

        //Expand/Collapse copy for title click listener
        titleMonday.setOnClickListener(onExpandCollapseClickListener);
        // Tapping a weekday title does the same toggle as tapping its arrow; titleEveryDay gets no
        // listener.
        titleTuesday.setOnClickListener(onExpandCollapseClickListener);
        titleWednesday.setOnClickListener(onExpandCollapseClickListener);
        titleThursday.setOnClickListener(onExpandCollapseClickListener);
        titleFriday.setOnClickListener(onExpandCollapseClickListener);
        titleSaturday.setOnClickListener(onExpandCollapseClickListener);
        titleSunday.setOnClickListener(onExpandCollapseClickListener);

        //set all collapsed
        collapseRemindersForDay(everydayAllReminders, null);
        // All sections start hidden. null is passed for everyday because that section has no arrow
        // image, and the expand and collapse helpers skip a null image.
        collapseRemindersForDay(mondayAllReminders, ecMonday);
        collapseRemindersForDay(tuesdayAllReminders, ecTuesday);
        collapseRemindersForDay(wednesdayAllReminders, ecWednesday);
        collapseRemindersForDay(thursdayAllReminders, ecThursday);
        collapseRemindersForDay(fridayAllReminders, ecFriday);
        collapseRemindersForDay(saturdayAllReminders, ecSaturday);
        collapseRemindersForDay(sundayAllReminders, ecSunday);

        //on dismiss clicker
        builder.setNegativeButton(getString(R.string.ok), clickHandlerSecondOk);

        //get all reminders
        ReturnReminder allReminders = DBAccess.getInstance(context).getAllReminders(habit);

        // The everyday reminders collected in these lists are the reference for the duplicate
        // checks in the weekday loops. That is why the everyday slot, which comes first in
        // REMINDER_DAYS, must be processed before any weekday.
        ArrayList<Reminder> recurringEverydayReminders = new ArrayList<Reminder>();
        ArrayList<Reminder> singleEverydayReminders = new ArrayList<Reminder>();

        //[0 = everyday; 1 = sunday; 2 = monday...]
        boolean[] dayIsRecurring = new boolean[]{false, false, false, false, false, false, false, false};
        // Each array has one entry per slot. daySingle mirrors dayIsRecurring for single
        // reminders. dayHasReminders is set by any reminder at all and only drives the title
        // colours.
        boolean[] daySingle = new boolean[]{false, false, false, false, false, false, false, false};
        boolean[] dayHasReminders = new boolean[]{false, false, false, false, false, false, false, false};

        //iterate through all days
        for(int day: REMINDER_DAYS) {

            //handle everyday reminders
            if(day == REMINDER_EVERYDAY) {

                //iterate through all everyday reminders
                for(Reminder reminder: allReminders.getGoalDayReminders(true)) {

                    // getGoalDayReminders(true) yields the everyday recurring reminders. Each one
                    // is kept for comparison and rendered into slot 0's recurring box.
                    recurringEverydayReminders.add(reminder);

                    //if there are everyday reminders, we toggle a boolean
                    dayIsRecurring[REMINDER_EVERYDAY] = true;
                    dayHasReminders[REMINDER_EVERYDAY] = true;

                    View reminderView;

                    if(PersistentData.getInstance(context).isDarkMode()) {
                        reminderView = getActivity().getLayoutInflater().inflate(R.layout.reminder_view_dark, null);
                    } else {
                        reminderView = getActivity().getLayoutInflater().inflate(R.layout.reminder_view, null);
                    }

                    TextView timeView = (TextView) reminderView.findViewById(R.id.time);

                    boolean is24HourFormat = DateFormat.is24HourFormat(context);

                    //generate the reminder text
                    String time = DateTimeUtils.formatTime(is24HourFormat, reminder.getStartHour(), reminder.getStartMinute());

                    String endTime = DateTimeUtils.formatTime(is24HourFormat, reminder.getEndHour(), reminder.getEndMinute());

                    // The interval is in milliseconds and is split into whole hours and leftover
                    // minutes by integer division. For example, 5,400,000 ms gives 5,400,000 /
                    // 3,600,000 = 1 hour, and 5,400,000 / 60,000 - 60 = 30 minutes. A zero
                    // interval gives 0 hours and 0 minutes.
                    int hour = (int) (reminder.getIntraDayRecurringInterval() == 0 ?
                                0 : reminder.getIntraDayRecurringInterval() / DateUtils.HOUR_IN_MILLIS);
                    int minute = (int) (reminder.getIntraDayRecurringInterval() == 0 ?
                                0 : (reminder.getIntraDayRecurringInterval() / DateUtils.MINUTE_IN_MILLIS) - hour * 60);

                    String interval = DateTimeUtils.formatTimeInterval(context, hour, minute);

                    // The pieces are joined without extra spaces, so any spacing has to come from
                    // the every, between and and string resources.
                    timeView.setText(context.getString(R.string.every) + interval +
                            context.getString(R.string.between) + time +
                            context.getString(R.string.and) + endTime);

                    if(PersistentData.getInstance(context).isDarkMode()) {
                        timeView.setTextColor(context.getResources().getColor(R.color.white));
                    }

                    // Sets the row's click listener, tag and map entry, and inserts the row at the
                    // top of the everyday recurring box.
                    this.addReminderView(reminderView, REMINDER_EVERYDAY, true, reminder);

                }

                //iterate through all everyday reminders
                for(Reminder reminder: allReminders.getGoalDayReminders(false)) {

                    // Single everyday reminders are kept for the weekday comparison and shown with
                    // their start time only, with no end time or interval.
                    singleEverydayReminders.add(reminder);

                    //if there are everyday reminders, we toggle a boolean
                    daySingle[REMINDER_EVERYDAY] = true;
                    dayHasReminders[REMINDER_EVERYDAY] = true;

                    View reminderView;

                    if(PersistentData.getInstance(context).isDarkMode()) {
                        reminderView = getActivity().getLayoutInflater().inflate(R.layout.reminder_view_dark, null);
                    } else {
                        reminderView = getActivity().getLayoutInflater().inflate(R.layout.reminder_view, null);
                    }

                    TextView timeView = (TextView) reminderView.findViewById(R.id.time);

                    boolean is24HourFormat = DateFormat.is24HourFormat(context);

                    //generate the reminder text
                    String time = DateTimeUtils.formatTime(is24HourFormat, reminder.getStartHour(), reminder.getStartMinute());

                    timeView.setText(time);

                    if(PersistentData.getInstance(context).isDarkMode()) {
                        timeView.setTextColor(context.getResources().getColor(R.color.white));
                    }

                    // Single rows are placed in start-time order by addReminderView rather than at
                    // the top.
                    this.addReminderView(reminderView, REMINDER_EVERYDAY, false, reminder);

                }

            }

            //recurring reminders of this day
            for(Reminder reminder: allReminders.getRemindersForDay(day, true)) {

                //when there actually ARE reminders for this day, we toggle a boolean to display that day
                dayHasReminders[day] = true;

                //check whether this day has a recurring reminder that is not also an everyday reminder
                if(day != REMINDER_EVERYDAY && dayIsRecurring[day] == false) {

                    // The flag is set for each reminder while it is still false, and cleared again
                    // if that reminder equals an everyday one by compareTo. Once a reminder with
                    // no everyday match is found, the flag stays true. For example, Monday with A
                    // (equal to an everyday reminder) then B: A leaves the flag false, and B sets
                    // it true. The flag only decides auto-expansion; the row is rendered either
                    // way. Slot 0 skips this check.
                    dayIsRecurring[day] = true;

                    for(Reminder rem: recurringEverydayReminders) {

                        //if the reminder is the same as a everyday reminder, we toggle the recurring lock
                        //this way we avoid displaying double entries
                        if(rem.compareTo(reminder) == 0) {
                            dayIsRecurring[day] = false;
                            break;
                        }
                    }

                }

                // Rendered like the everyday recurring rows: the same layout choice and the same
                // interval text.
                View reminderView;

                if(PersistentData.getInstance(context).isDarkMode()) {
                    reminderView = getActivity().getLayoutInflater().inflate(R.layout.reminder_view_dark, null);
                } else {
                    reminderView = getActivity().getLayoutInflater().inflate(R.layout.reminder_view, null);
                }

                TextView timeView = (TextView) reminderView.findViewById(R.id.time);

                boolean is24HourFormat = DateFormat.is24HourFormat(context);

                //generate the reminder text
                String time = DateTimeUtils.formatTime(is24HourFormat, reminder.getStartHour(), reminder.getStartMinute());

                String endTime = DateTimeUtils.formatTime(is24HourFormat, reminder.getEndHour(), reminder.getEndMinute());

                // Same millisecond split as above; for example, 2,700,000 ms gives 0 hours and
                // 2,700,000 / 60,000 - 0 = 45 minutes.
                int hour = (int) (reminder.getIntraDayRecurringInterval() == 0 ?
                        0 : reminder.getIntraDayRecurringInterval() / DateUtils.HOUR_IN_MILLIS);
                int minute = (int) (reminder.getIntraDayRecurringInterval() == 0 ?
                        0 : (reminder.getIntraDayRecurringInterval() / DateUtils.MINUTE_IN_MILLIS) - hour * 60);

                String interval = DateTimeUtils.formatTimeInterval(context, hour, minute);

                timeView.setText(context.getString(R.string.every) + interval +
                        context.getString(R.string.between) + time +
                        context.getString(R.string.and) + endTime);

                if(PersistentData.getInstance(context).isDarkMode()) {
                    timeView.setTextColor(context.getResources().getColor(R.color.white));
                }

                // Added to this weekday's recurring box with the day as its tag, which
                // updateReminderListener later passes to ReminderSetDialog.
                this.addReminderView(reminderView, day, true, reminder);

            }

            //single reminders of this day
            for(Reminder reminder: allReminders.getRemindersForDay(day, false)) {

                // Any single reminder marks the day for title colouring, whether or not it matches
                // an everyday reminder.
                dayHasReminders[day] = true;

                if(day != REMINDER_EVERYDAY && daySingle[day] == false) {

                    // Same set-then-clear rule as for recurring reminders, but compared against
                    // singleEverydayReminders; slot 0 is excluded by the condition above.
                    daySingle[day] = true;

                    for(Reminder rem: singleEverydayReminders) {

                        //if the reminder is the same as a everyday reminder, we toggle the single lock
                        //this way we avoid displaying double entries
                        if(rem.compareTo(reminder) == 0) {
                            daySingle[day] = false;
                            break;
                        }
                    }

                }

                View reminderView;

                if(PersistentData.getInstance(context).isDarkMode()) {
                    reminderView = getActivity().getLayoutInflater().inflate(R.layout.reminder_view_dark, null);
                } else {
                    reminderView = getActivity().getLayoutInflater().inflate(R.layout.reminder_view, null);
                }

                TextView timeView = (TextView) reminderView.findViewById(R.id.time);

                boolean is24HourFormat = DateFormat.is24HourFormat(context);

                //generate the reminder text
                String time = DateTimeUtils.formatTime(is24HourFormat, reminder.getStartHour(), reminder.getStartMinute());

                timeView.setText(time);

                if(PersistentData.getInstance(context).isDarkMode()) {
                    timeView.setTextColor(context.getResources().getColor(R.color.white));
                }

                // Sorted into this weekday's single box by start time.
                this.addReminderView(reminderView, day, false, reminder);

            }

        }

        //grey out the titles of days without reminders
        if(PersistentData.getInstance(context).isDarkMode()) {
            // In dark mode, days without reminders get very light grey titles and the others get
            // white. Monday to Saturday are handled here and Sunday separately below; the everyday
            // title keeps the colour it was given earlier.
            if(dayHasReminders[Calendar.MONDAY] == false) {
                titleMonday.setTextColor(getResources().getColor(R.color.very_light_grey));
            } else {
                titleMonday.setTextColor(getResources().getColor(R.color.white));
            }

            if(dayHasReminders[Calendar.TUESDAY] == false) {
                titleTuesday.setTextColor(getResources().getColor(R.color.very_light_grey));
            } else {
                titleTuesday.setTextColor(getResources().getColor(R.color.white));
            }

            if(dayHasReminders[Calendar.WEDNESDAY] == false) {
                titleWednesday.setTextColor(getResources().getColor(R.color.very_light_grey));
            } else {
                titleWednesday.setTextColor(getResources().getColor(R.color.white));
            }

            if(dayHasReminders[Calendar.THURSDAY] == false) {
                titleThursday.setTextColor(getResources().getColor(R.color.very_light_grey));
            } else {
                titleThursday.setTextColor(getResources().getColor(R.color.white));
            }

            if(dayHasReminders[Calendar.FRIDAY] == false) {
                titleFriday.setTextColor(getResources().getColor(R.color.very_light_grey));
            } else {
                titleFriday.setTextColor(getResources().getColor(R.color.white));
            }

            if(dayHasReminders[Calendar.SATURDAY] == false) {
                titleSaturday.setTextColor(getResources().getColor(R.color.very_light_grey));
            } else {
                titleSaturday.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            // Light mode uses chart light grey for empty days and pitch black for the others.
            if(dayHasReminders[Calendar.MONDAY] == false) {
                titleMonday.setTextColor(getResources().getColor(R.color.chart_light_grey));
            } else {
                titleMonday.setTextColor(getResources().getColor(R.color.pitch_black));
            }

            if(dayHasReminders[Calendar.TUESDAY] == false) {
                titleTuesday.setTextColor(getResources().getColor(R.color.chart_light_grey));
            } else {
                titleTuesday.setTextColor(getResources().getColor(R.color.pitch_black));
            }

            if(dayHasReminders[Calendar.WEDNESDAY] == false) {
                titleWednesday.setTextColor(getResources().getColor(R.color.chart_light_grey));
            } else {
                titleWednesday.setTextColor(getResources().getColor(R.color.pitch_black));
            }

            if(dayHasReminders[Calendar.THURSDAY] == false) {
                titleThursday.setTextColor(getResources().getColor(R.color.chart_light_grey));
            } else {
                titleThursday.setTextColor(getResources().getColor(R.color.pitch_black));
            }

            if(dayHasReminders[Calendar.FRIDAY] == false) {
                titleFriday.setTextColor(getResources().getColor(R.color.chart_light_grey));
            } else {
                titleFriday.setTextColor(getResources().getColor(R.color.pitch_black));
            }

            if(dayHasReminders[Calendar.SATURDAY] == false) {
                titleSaturday.setTextColor(getResources().getColor(R.color.chart_light_grey));
            } else {
                titleSaturday.setTextColor(getResources().getColor(R.color.pitch_black));
            }
        }

        // Sunday follows the same rule, with the dark-mode check nested inside.
        if(dayHasReminders[Calendar.SUNDAY] == false) {
            if(PersistentData.getInstance(context).isDarkMode()) {
                titleSunday.setTextColor(getResources().getColor(R.color.very_light_grey));
            } else {
                titleSunday.setTextColor(getResources().getColor(R.color.chart_light_grey));
            }
        } else {
            if(PersistentData.getInstance(context).isDarkMode()) {
                titleSunday.setTextColor(getResources().getColor(R.color.white));
            } else {
                titleSunday.setTextColor(getResources().getColor(R.color.pitch_black));
            }
        }

        //Get marked days to display a proper Goal indicator
        Goal goal = DBAccess.getInstance(context).getGoal(habit);

        // With no goal stored for the habit, the dialog dismisses itself and skips setting the
        // everyday title and the expansion steps.
        if(goal == null) {
            ReminderOverviewDialog.this.dismiss();
        } else {
            // Classes are compared exactly with getClass().equals, so a subclass of any of the
            // three goal types matches no branch, and the everyday title keeps its layout text.
            if(goal.getClass().equals(GoalEveryDay.class)) {

                titleEveryDay.setText(context.getString(R.string.radio_goal_everyday));

            } else if(goal.getClass().equals(GoalCertainDaysOfWeek.class)) {

                // Seven flags and seven abbreviations, ordered to match the locale's first day of
                // the week, so the text reads in the user's weekday order.
                boolean[] markedDays = new boolean[7];
                String[] daysOfWeek = new String[7];

                //if first day of week is sunday
                if(Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY) {

                    // In Sunday-first locales, index 0 is Sunday and indexes 1 to 6 are Monday to
                    // Saturday.
                    markedDays[1] = ((GoalCertainDaysOfWeek) goal).isMonday();
                    markedDays[2] = ((GoalCertainDaysOfWeek) goal).isTuesday();
                    markedDays[3] = ((GoalCertainDaysOfWeek) goal).isWednesday();
                    markedDays[4] = ((GoalCertainDaysOfWeek) goal).isThursday();
                    markedDays[5] = ((GoalCertainDaysOfWeek) goal).isFriday();
                    markedDays[6] = ((GoalCertainDaysOfWeek) goal).isSaturday();
                    markedDays[0] = ((GoalCertainDaysOfWeek) goal).isSunday();

                    daysOfWeek[1] = context.getString(R.string.monday_goal_certaindaysofweek_abbr);
                    daysOfWeek[2] = context.getString(R.string.tuesday_goal_certaindaysofweek_abbr);
                    daysOfWeek[3] = context.getString(R.string.wednesday_goal_certaindaysofweek_abbr);
                    daysOfWeek[4] = context.getString(R.string.thursday_goal_certaindaysofweek_abbr);
                    daysOfWeek[5] = context.getString(R.string.friday_goal_certaindaysofweek_abbr);
                    daysOfWeek[6] = context.getString(R.string.saturday_goal_certaindaysofweek_abbr);
                    daysOfWeek[0] = context.getString(R.string.sunday_goal_certaindaysofweek_abbr);

                } else {

                    // Any other first day is laid out Monday first and Sunday last, so a
                    // Saturday-first locale also starts at Monday.
                    markedDays[0] = ((GoalCertainDaysOfWeek) goal).isMonday();
                    markedDays[1] = ((GoalCertainDaysOfWeek) goal).isTuesday();
                    markedDays[2] = ((GoalCertainDaysOfWeek) goal).isWednesday();
                    markedDays[3] = ((GoalCertainDaysOfWeek) goal).isThursday();
                    markedDays[4] = ((GoalCertainDaysOfWeek) goal).isFriday();
                    markedDays[5] = ((GoalCertainDaysOfWeek) goal).isSaturday();
                    markedDays[6] = ((GoalCertainDaysOfWeek) goal).isSunday();

                    daysOfWeek[0] = context.getString(R.string.monday_goal_certaindaysofweek_abbr);
                    daysOfWeek[1] = context.getString(R.string.tuesday_goal_certaindaysofweek_abbr);
                    daysOfWeek[2] = context.getString(R.string.wednesday_goal_certaindaysofweek_abbr);
                    daysOfWeek[3] = context.getString(R.string.thursday_goal_certaindaysofweek_abbr);
                    daysOfWeek[4] = context.getString(R.string.friday_goal_certaindaysofweek_abbr);
                    daysOfWeek[5] = context.getString(R.string.saturday_goal_certaindaysofweek_abbr);
                    daysOfWeek[6] = context.getString(R.string.sunday_goal_certaindaysofweek_abbr);

                }

                //write actual days of the week in the description
                CharSequence daysOfWeekCharSeq;
                StringBuilder daysOfWeekDescription = new StringBuilder();

                // The title is built from the parallel markedDays and daysOfWeek arrays, so both
                // must share the same order.
                daysOfWeekCharSeq = DateTimeUtils.constructWeekdayText(context, markedDays, daysOfWeek,
                        daysOfWeekDescription, 0);

                titleEveryDay.setText(daysOfWeekCharSeq);

            } else if(goal.getClass().equals(GoalXPerY.class)) {

                // An X-per-Y goal shows the same everyday label as GoalEveryDay.
                titleEveryDay.setText(getString(R.string.radio_goal_everyday));

            }

            // A weekday starts expanded only if it has a recurring or single reminder with no
            // everyday match. Slot 0 starts expanded if it has any everyday reminder at all.
            boolean[] expandDay = new boolean[]{false, false, false, false, false, false, false, false};

            for(int day = 0; day < 8; day++) {
                if(dayIsRecurring[day] || daySingle[day]) {
                    expandDay[day] = true;
                }
            }

            // Set once the everyday rule has opened all the weekdays, so that the per-day checks
            // below do nothing.
            boolean allExpanded = false;

            // If everyday is expanded and at least one weekday also has its own reminders, all
            // seven weekdays open together. For example, everyday reminders plus one Monday-only
            // reminder expand every section, while everyday reminders alone expand only the
            // everyday section.
            if(expandDay[REMINDER_EVERYDAY] == true) {

                expandRemindersForDay(everydayAllReminders, null);

                if(expandDay[Calendar.MONDAY] == true ||
                        expandDay[Calendar.TUESDAY] == true ||
                                expandDay[Calendar.WEDNESDAY] == true ||
                                        expandDay[Calendar.THURSDAY] == true ||
                                                expandDay[Calendar.FRIDAY] == true ||
                                                        expandDay[Calendar.SATURDAY] == true ||
                                                                expandDay[Calendar.SUNDAY] == true) {

                    expandRemindersForDay(mondayAllReminders, ecMonday);
                    expandRemindersForDay(tuesdayAllReminders, ecTuesday);
                    expandRemindersForDay(wednesdayAllReminders, ecWednesday);
                    expandRemindersForDay(thursdayAllReminders, ecThursday);
                    expandRemindersForDay(fridayAllReminders, ecFriday);
                    expandRemindersForDay(saturdayAllReminders, ecSaturday);
                    expandRemindersForDay(sundayAllReminders, ecSunday);

                    allExpanded = true;
                }

            }

            // Otherwise each weekday opens on its own flag. For example, if only Monday and Friday
            // have their own reminders, just those two open.
            if(expandDay[Calendar.MONDAY] == true && allExpanded == false) {

                expandRemindersForDay(mondayAllReminders, ecMonday);

            }

            if(expandDay[Calendar.TUESDAY] == true && allExpanded == false) {

                expandRemindersForDay(tuesdayAllReminders, ecTuesday);

            }

            if(expandDay[Calendar.WEDNESDAY] == true && allExpanded == false) {

                expandRemindersForDay(wednesdayAllReminders, ecWednesday);

            }

            if(expandDay[Calendar.THURSDAY] == true && allExpanded == false) {

                expandRemindersForDay(thursdayAllReminders, ecThursday);

            }

            if(expandDay[Calendar.FRIDAY] == true && allExpanded == false) {

                expandRemindersForDay(fridayAllReminders, ecFriday);

            }

            if(expandDay[Calendar.SATURDAY] == true && allExpanded == false) {

                expandRemindersForDay(saturdayAllReminders, ecSaturday);

            }

            if(expandDay[Calendar.SUNDAY] == true && allExpanded == false) {

                expandRemindersForDay(sundayAllReminders, ecSunday);

            }

        }

    }

    /**
     * Hide or show the reminders of the given day
     * displays the respective images
     * @param allReminders
     * @param ecView
     */
    private void toggleRemindersVisibilityForDay(LinearLayout allReminders, ImageView ecView) {

        // Visibility decides the direction. A visible container is animated closed and shows the
        // expand arrow; anything else is animated open and shows the collapse arrow. ecView is
        // used without a null check, so this method only serves the weekdays.
        if(allReminders.getVisibility() == View.VISIBLE) {
            ecView.setImageResource(R.drawable.double_arrow_expand);
            AnimUtils.collapse(allReminders);
        } else {
            ecView.setImageResource(R.drawable.double_arrow_collapse);
            AnimUtils.expand(allReminders);
        }

    }

    /**
     * Show the reminders of the given day
     * @param allReminders
     */
    private void expandRemindersForDay(LinearLayout allReminders, ImageView ecView) {

        // Unlike the toggle, this shows the container at once, without animation; initiate() uses
        // it for the starting state.
        allReminders.setVisibility(View.VISIBLE);

        // ecView is null for the everyday section, which has no arrow.
        if(ecView != null) {
            ecView.setImageResource(R.drawable.double_arrow_collapse);
        }

        // Resetting the height to wrap content lets the container size itself to its rows,
        // whatever height its layout params held before.
        allReminders.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

    }

    /**
     * Hide the reminders of the given day
     * @param allReminders
     */
    private void collapseRemindersForDay(LinearLayout allReminders, ImageView ecView) {

        // Hides the container at once, without the animation the toggle uses.
        allReminders.setVisibility(View.GONE);

        if(ecView != null) {
            ecView.setImageResource(R.drawable.double_arrow_expand);
        }

    }

    /**
     * All onClick Listeners to handle all Containers.
     */

    private View.OnClickListener onAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The plus icon's id picks the day. A null reminder and false are passed here, whereas
            // updateReminderListener passes the tapped row's reminder and true. The opened dialog
            // is kept in reminderSetDialog, where getReminderSetDialog can return it.
            switch(v.getId()) {
                case R.id.sunday_reminder_add:
                    reminderSetDialog = ReminderSetDialog.show((FragmentActivity) context, null, habit, Calendar.SUNDAY, false);
                    break;
                case R.id.monday_reminder_add:
                    reminderSetDialog = ReminderSetDialog.show((FragmentActivity) context, null, habit, Calendar.MONDAY, false);
                    break;
                case R.id.tuesday_reminder_add:
                    reminderSetDialog = ReminderSetDialog.show((FragmentActivity) context, null, habit, Calendar.TUESDAY, false);
                    break;
                case R.id.wednesday_reminder_add:
                    reminderSetDialog = ReminderSetDialog.show((FragmentActivity) context, null, habit, Calendar.WEDNESDAY, false);
                    break;
                case R.id.thursday_reminder_add:
                    reminderSetDialog = ReminderSetDialog.show((FragmentActivity) context, null, habit, Calendar.THURSDAY, false);
                    break;
                case R.id.friday_reminder_add:
                    reminderSetDialog = ReminderSetDialog.show((FragmentActivity) context, null, habit, Calendar.FRIDAY, false);
                    break;
                case R.id.saturday_reminder_add:
                    reminderSetDialog = ReminderSetDialog.show((FragmentActivity) context, null, habit, Calendar.SATURDAY, false);
                    break;
                case R.id.everyday_reminder_add:
                    // The everyday plus icon passes REMINDER_EVERYDAY (0) instead of a Calendar
                    // day.
                    reminderSetDialog = ReminderSetDialog.show((FragmentActivity) context, null, habit, REMINDER_EVERYDAY, false);
                    break;
            }
        }
    };

    private View.OnClickListener onExpandCollapseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The arrow id and the title id of the same weekday lead to the same toggle. The
            // everyday section has no case here, so its views do nothing through this listener.
            switch(v.getId()) {
                case R.id.sunday_reminder_expand_collapse:
                    toggleRemindersVisibilityForDay(sundayAllReminders, ecSunday);
                    break;
                case R.id.sunday_reminder_title:
                    toggleRemindersVisibilityForDay(sundayAllReminders, ecSunday);
                    break;
                case R.id.monday_reminder_expand_collapse:
                    toggleRemindersVisibilityForDay(mondayAllReminders, ecMonday);
                    break;
                case R.id.monday_reminder_title:
                    toggleRemindersVisibilityForDay(mondayAllReminders, ecMonday);
                    break;
                case R.id.tuesday_reminder_expand_collapse:
                    toggleRemindersVisibilityForDay(tuesdayAllReminders, ecTuesday);
                    break;
                case R.id.tuesday_reminder_title:
                    toggleRemindersVisibilityForDay(tuesdayAllReminders, ecTuesday);
                    break;
                case R.id.wednesday_reminder_expand_collapse:
                    toggleRemindersVisibilityForDay(wednesdayAllReminders, ecWednesday);
                    break;
                case R.id.wednesday_reminder_title:
                    toggleRemindersVisibilityForDay(wednesdayAllReminders, ecWednesday);
                    break;
                case R.id.thursday_reminder_expand_collapse:
                    toggleRemindersVisibilityForDay(thursdayAllReminders, ecThursday);
                    break;
                case R.id.thursday_reminder_title:
                    toggleRemindersVisibilityForDay(thursdayAllReminders, ecThursday);
                    break;
                case R.id.friday_reminder_expand_collapse:
                    toggleRemindersVisibilityForDay(fridayAllReminders, ecFriday);
                    break;
                case R.id.friday_reminder_title:
                    toggleRemindersVisibilityForDay(fridayAllReminders, ecFriday);
                    break;
                case R.id.saturday_reminder_expand_collapse:
                    toggleRemindersVisibilityForDay(saturdayAllReminders, ecSaturday);
                    break;
                case R.id.saturday_reminder_title:
                    toggleRemindersVisibilityForDay(saturdayAllReminders, ecSaturday);
                    break;
            }
        }
    };

    /**
     * Saves whether the habit has reminders and closes the dialog.
     */
    private View.OnClickListener clickHandlerSecondOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only for the builder's negative button, which initiate() labelled OK.
            if (v.getId() == R.id.sdl__negative_button) {

                //remind only if there are reminders left for this habit
                habit.setDoRemind(DBAccess.getInstance(context).getAllReminders(habit).getReminderCount() > 0);
                // The remind flag is recomputed from the database rather than from the rows on
                // screen, so reminders added or removed through ReminderSetDialog are counted. For
                // example, a count of 0 stores false.
                DBAccess.getInstance(context).updateHabitDetail(habit);
                // The drawer entry is refreshed by the habit's name, after the update has been
                // written.
                leftDrawerFragment.refreshHabit(habit.getName());
                ReminderOverviewDialog.this.dismiss();
                // In full-screen mode, OK continues to OnboardingActivity with the
                // after_set_reminder extra set to true, and the host activity finishes.
                if(fullScreen) {
                    Intent startIntent = new Intent(context, OnboardingActivity.class);
                    startIntent.putExtra("after_set_reminder", true);
                    startActivity(startIntent);
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Shared by every reminder row. The map returns the row's Reminder and the row's tag gives its
     * day slot, both set in addReminderView. ReminderSetDialog is then opened with that reminder
     * and true, where the plus icons pass null and false.
     */
    private View.OnClickListener updateReminderListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            //get reminder for the view from the map
            Reminder rem = remindersForViews.get(v);

            ReminderSetDialog.show((FragmentActivity) context, rem, habit, (Integer) v.getTag(), true);

        }
    };

    /**
     * Add the given reminder view to the given day
     * @param v
     * @param day
     * @param isRecurring
     * @param reminder //data representation of the view
     */
    public void addReminderView(View v, int day, boolean isRecurring, Reminder reminder) {

        // Every row shares updateReminderListener and carries its day slot as its tag; the map
        // entry is added at the end, after the row has been inserted.
        v.setOnClickListener(updateReminderListener);
        v.setTag(day);

        if(isRecurring) {

            // Recurring rows always go to index 0, so they appear in reverse of the order they
            // were added, with the last one loaded on top.
            LinearLayout reminderContainer = recurringBoxArrayList.get(day);
            reminderContainer.addView(v, 0);

        } else {

            LinearLayout reminderContainer = singleBoxArrayList.get(day);

            // Single rows are kept sorted by start time in minutes after midnight. This relies on
            // every existing child having a map entry, which holds because the boxes are cleared
            // in initiate() and filled through this method.
            int numReminders = reminderContainer.getChildCount();

            //if there are already reminders set
            if(numReminders != 0) {

                //put new reminder to the right spot (following time order)
                for(int i = 0; i < numReminders; i++) {

                    View innerView = reminderContainer.getChildAt(i);

                    Reminder innerReminder = remindersForViews.get(innerView);
                    // For example, with rows at 08:00 (480) and 12:30 (750) and a new row at 09:15
                    // (555): index 0 is not later but index 1 is, so the row is inserted at 1.
                    // Equal times do not count as greater, so a new row goes after any rows with
                    // the same start.
                    if((innerReminder.getStartHour() * 60 + innerReminder.getStartMinute())
                        > (reminder.getStartHour() * 60 + reminder.getStartMinute())) {
                        reminderContainer.addView(v, i);
                        break;
                    }

                    //if new reminder's time is after all other reminders, just add in the end
                    if(i + 1 == numReminders) {
                        // Reached only on the last pass when no later row was found; the break
                        // above skips this step once the row has been inserted.
                        reminderContainer.addView(v);
                    }

                }

            } else {
                // The first single row of an empty box is simply added.
                reminderContainer.addView(v);
            }

        }

        //add view with reminder to the list for update
        remindersForViews.put(v, reminder);

    }

    public Habit getHabit() {
        return habit;
    }

    /**
     * Must be called before the dialog is built, because build() and initiate() read this habit.
     */
    public void setHabit(Habit habit) {
        this.habit = habit;
    }

    /**
     * Returns the ReminderSetDialog last opened from a plus icon, or null if none has been opened;
     * dialogs opened by tapping a row are not stored.
     */
    public ReminderSetDialog getReminderSetDialog() {
        return reminderSetDialog;
    }

    /**
     * Replaces the stored dialog reference; within this class, only the getter reads it.
     */
    public void setReminderSetDialog(ReminderSetDialog reminderSetDialog) {
        this.reminderSetDialog = reminderSetDialog;
    }
}
