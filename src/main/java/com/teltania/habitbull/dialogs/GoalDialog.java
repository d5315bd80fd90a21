/*
 * Lets the user pick a goal type and a target streak for a new or existing habit, then saves the
 * habit and goal to the database and refreshes the habit list and the host activity. The goal
 * types are every day, certain weekdays, X per week/month/year, and every N days. show() stores
 * the inputs before the dialog is built, because build() and initiate() read them while inflating
 * and wiring the views. onStart() loads the current streak and calls updateGoalFields(), which
 * turns goalTarget into a target date. The streak field and the date picker both write goalTarget,
 * and the positive button validates the form, builds the goal, and persists it.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.HabitListAdapter;
import com.teltania.habitbull.R;
import com.teltania.habitbull.TypeFacedArrayAdapter;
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
import com.teltania.habitbull.utils.CategoryUtils;
import com.teltania.habitbull.utils.RestrictionUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogDateListener;
import eu.inmite.android.lib.dialogs.SimpleDatePickerDialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class GoalDialog extends BaseDialogFragment {

    public static String TAG = "GoalDialog";
    RadioGroup radioGroup;
    private View mainView;
    private CheckBox checkBoxMonday;
    private CheckBox checkBoxTuesday;
    private CheckBox checkBoxWednesday;
    private CheckBox checkBoxThursday;
    private CheckBox checkBoxFriday;
    private CheckBox checkBoxSaturday;
    private CheckBox checkBoxSunday;
    private EditText numberX;
    private Spinner perY;
    private EditText numberRecurring;
    private LinearLayout linLayEveryday;
    private LinearLayout linLayCertainDaysOfWeek;
    private LinearLayout linLayXPerY;
    private LinearLayout linLayRecurring;
    private InputMethodManager inputMethodManager;
    private HabitListAdapter habitListAdapter;
    private HabitActivity habitActivity;
    private boolean isCreateNewHabit;
    private Habit habit;
    private Goal goal;
    private String newHabitName;
    private String habitCategory;
    private Context context;

    /**
     * Counts perY selection events, so the first one (fired after the adapter is set) can be told
     * apart from real user choices.
     */
    private int perYOnItemSelectedFiredCount = 0;

    EditText targetStreakEditText;
    TextView targetDateTextView;
    ImageView targetTickImageView;
    /**
     * Target streak length in days. It starts at 66 and is replaced by the stored goal's target,
     * by typed text, or by a date chosen in the picker.
     */
    private int goalTarget = 66;
    private int currentStreak = 0;
    /**
     * Guard flag: while false, updateGoalFields skips writing goalTarget back into
     * targetStreakEditText in its non-zero branches, so the text watcher is not re-entered by its
     * own refresh.
     */
    private boolean syncTargetStreakText = true;
    private Date goalTargetDate;
    /**
     * Once true, updateGoalFields stops reloading goalTarget from goal. It is set by every text
     * change, including the programmatic setText calls, so after the first refresh the stored
     * target is not read again.
     */
    private boolean hasChangedTarget = false;
    /**
     * When true, the dialog cannot be cancelled, has no Cancel button, and a successful confirm
     * opens onboarding and finishes the host activity.
     */
    private boolean fullScreen = false;

    /**
     * Opens the date picker, starting at today when there is no goal, otherwise at the current
     * goalTargetDate. The result goes to targetDateSetListener with request code 0.
     */
    private View.OnClickListener targetDateListener = new View.OnClickListener() {

        // We need this variable in order to initiate the datepicker dialog to this value
        Date displayDate;

        @Override
        public void onClick(View v) {

            // Initiating the datepicker dialog to this value
            if (goalTarget == 0) {
                // goal target of zero equals no goal
                displayDate = LocalDateTime.now().toDate();
            } else {
                // goalTargetDate has already been computed by updateGoalFields, which onStart
                // calls before the user can click.
                displayDate = goalTargetDate;
            }

            SimpleDatePickerDialogFragment.createBuilder(
                    context, ((FragmentActivity) context).getSupportFragmentManager())
                    .setTitle(getResources().getString(R.string.goal_target_datepicker_title))
                    .setPositiveButtonText(context.getString(R.string.set))
                    .setNegativeButtonText(context.getString(R.string.back))
                    .setCancelableOnTouchOutside(true)
                    .setCancelable(true)
                    .setListenerObject(targetDateSetListener, 0) // set request code to 0
                    .setDate(displayDate)
                    .show();
        }
    };

    /**
     * Converts a chosen date back into a target streak, so the date field and the streak field
     * stay consistent.
     */
    private ISimpleDialogDateListener targetDateSetListener = new ISimpleDialogDateListener() {

        @Override
        public void onPositiveButtonClicked(int requestCode, Date date) {

            Date todayDate = LocalDateTime.now().toDate();

            goalTargetDate = date;

            // A date of today or earlier means no goal. The empty text also makes the text watcher
            // fail to parse, which sets goalTarget to 0 again.
            if (goalTargetDate.compareTo(todayDate) <= 0) {
                goalTarget = 0;
                targetStreakEditText.setText("");
            } else {
                // add one to get the duration inclusive
                goalTarget = (currentStreak -
                        (Days.daysBetween(new LocalDateTime(goalTargetDate), new LocalDateTime(todayDate)).getDays()))+1;
                // Example: with a current streak of 5 and a date 10 whole days ahead,
                // daysBetween(target, today) is -10, so goalTarget = 5 + 10 + 1 = 16. setText
                // fires the text watcher, which parses the value again and calls updateGoalFields.
                targetStreakEditText.setText(String.valueOf(goalTarget));
            }

            // Refreshes the tick, the date text and the streak text from the new goalTarget.
            updateGoalFields();
        }

        // Backing out of the picker leaves goalTarget and the fields unchanged.
        @Override
        public void onNegativeButtonClicked(int requestCode, Date date) {
        }

        @Override
        public void onNeutralButtonClicked(int requestCode, Date date) {
        }
    };

    /**
     * Styles the library-provided title with the app typeface and colours the positive button to
     * match dark or light mode.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        // Without a dialog, show the fragment as a plain view
        if (getDialog() == null)
            setShowsDialog(false);
        super.onActivityCreated(savedInstanceState);

        TextView titleTV = (TextView) getView().findViewById(R.id.sdl__title);
        titleTV.setTypeface(((HBActivity) getActivity()).getPersistentData().getTypeFace());

        Button positiveBtn = getPositiveButton();

        if (PersistentData.getInstance(getContext()).isDarkMode()) {

            positiveBtn.setTextColor(getResources().getColor(R.color.hb_green));

        } else {

            positiveBtn.setTextColor(getResources().getColor(R.color.hb_purple_dark));
        }
    }

    /**
     * Stores the arguments in fields before showing, because build() runs during showing and reads
     * them. The activity must be a HabitActivity, since its drawer adapter is taken here.
     * executePendingTransactions makes the fragment transaction run now, so the dialog is attached
     * before this instance is returned.
     */
    public GoalDialog show(FragmentActivity activity,
                           Habit habit,
                           boolean isCreateNewHabit,
                           Goal goal,
                           String newHabitName,
                           String habitCategory,
                           boolean fullScreen) {

        this.habit = habit;
        this.goal = goal;
        this.isCreateNewHabit = isCreateNewHabit;
        this.newHabitName = newHabitName;
        this.habitCategory = habitCategory;
        this.fullScreen = fullScreen;
        this.habitListAdapter = ((HabitActivity)activity).getLeftDrawerFragment().getAdapter();

        show(activity.getSupportFragmentManager(), TAG);

        activity.getSupportFragmentManager().executePendingTransactions();

        return this;
    }


    /**
     * Runs on every start: it stretches the dialog window to fill the screen, pins it to the top,
     * and reloads the current streak that updateGoalFields needs to compute the target date.
     */
    @Override
    public void onStart() {

        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {

            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            dialog.getWindow().setLayout(width, height);
        }

        moveToTopOfScreen();

        // Read on each start, so the target date reflects the streak stored in the database at
        // that moment.
        currentStreak = DBAccess.getInstance(context).getCurrentStreak(habit);
        updateGoalFields();
    }

    /**
     * Calls ScreenUtils.unFixDefaultOrientation on every dismissal, whether by confirm, cancel or
     * the system.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        ScreenUtils.unFixDefaultOrientation(context);
    }

    /**
     * Builds goal from the checked radio button, with goalTarget as its target. Recurring goals
     * are stored as GoalEveryDay with an interval. If no button is checked, goal keeps its
     * previous value. It is called only after clickHandlerSecondOk has rejected empty X and
     * recurring fields, which parseInt relies on.
     */
    public void setGoalAttributesFromSecondForm() {

        switch (radioGroup.getCheckedRadioButtonId()) {

            case R.id.radio_goal_certaindaysofweek:
                goal = new GoalCertainDaysOfWeek(
                        checkBoxMonday.isChecked(),
                        checkBoxTuesday.isChecked(),
                        checkBoxWednesday.isChecked(),
                        checkBoxThursday.isChecked(),
                        checkBoxFriday.isChecked(),
                        checkBoxSaturday.isChecked(),
                        checkBoxSunday.isChecked(), goalTarget);
                break;

            case R.id.radio_goal_everyday:
                goal = new GoalEveryDay(goalTarget);
                break;

            case R.id.radio_goal_recurring:
                goal = new GoalEveryDay(goalTarget);
                ((GoalEveryDay)goal).setRecurringIntervalDays(
                        Integer.parseInt(numberRecurring.getText().toString()));
                break;

            // Spinner positions follow the option order built in initiate (week, month, year), and
            // PerY.valueOf maps the position back to the period.
            case R.id.radio_goal_xpery:
                goal = new GoalXPerY(
                        Integer.parseInt(numberX.getText().toString()),
                        GoalXPerY.PerY.valueOf(perY.getSelectedItemPosition()), goalTarget);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the dialog content. context and habitActivity are assigned before mainView is
     * inflated for the current theme, since initiate() needs both. After that come the title for
     * create or edit mode, view wiring, the default panel, and prefilling from an existing goal.
     */
    @SuppressLint("InflateParams")
    @Override
    public Builder build(Builder builder) {

        if (fullScreen) {
            setCancelable(false);
        }

        context = getActivity();
        habitActivity = (HabitActivity) getActivity();

        if (PersistentData.getInstance(context).isDarkMode()) {

            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_goal_dark, null);

        } else {
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_goal, null);
        }

        builder.setView(mainView);

        if (isCreateNewHabit) {
            builder.setTitle(context.getString(R.string.add_habit_dialog_title));
        } else {
            builder.setTitle(context.getString(R.string.edit_habit_dialog_title));
        }

        // A NullPointerException while wiring the views dismisses the dialog.
        try {
            this.initiate(builder, fullScreen);
        } catch (NullPointerException e) {
            dismiss();
        }

        // Starts with only the every-day panel visible. The radioGroup.check calls below also
        // switch panels through the checked-change listener.
        linLayEveryday.setVisibility(View.VISIBLE);
        linLayCertainDaysOfWeek.setVisibility(View.GONE);
        linLayXPerY.setVisibility(View.GONE);
        linLayRecurring.setVisibility(View.GONE);

        // If we're updating an existing habit's goal, set the attributes of this goal
        if (!isCreateNewHabit) {

            // Editing requires an existing goal. Without one the dialog is dismissed.
            if (goal == null) {
                dismiss();
            } else if (goal.getClass().equals(GoalEveryDay.class)) {

                // These are exact class comparisons, so only GoalEveryDay itself matches here. The
                // interval text is filled in even when the every-day option is shown.
                int recurringIntervalDays = ((GoalEveryDay) goal).getRecurringIntervalDays();
                numberRecurring.setText(String.valueOf(recurringIntervalDays));

                // An interval above 1 is shown as recurring. Example: interval 3 checks the
                // recurring option with "3" in its field, while interval 1 checks every day.
                if (recurringIntervalDays > 1) {

                    radioGroup.check(R.id.radio_goal_recurring);
                    linLayRecurring.setVisibility(View.VISIBLE);

                } else {

                    radioGroup.check(R.id.radio_goal_everyday);
                    linLayEveryday.setVisibility(View.VISIBLE);
                }
            } else if (goal.getClass().equals(GoalCertainDaysOfWeek.class)) {

                radioGroup.check(R.id.radio_goal_certaindaysofweek);
                linLayCertainDaysOfWeek.setVisibility(View.VISIBLE);
                checkBoxMonday.setChecked(((GoalCertainDaysOfWeek) goal).isMonday());
                checkBoxTuesday.setChecked(((GoalCertainDaysOfWeek) goal).isTuesday());
                checkBoxWednesday.setChecked(((GoalCertainDaysOfWeek) goal).isWednesday());
                checkBoxThursday.setChecked(((GoalCertainDaysOfWeek) goal).isThursday());
                checkBoxFriday.setChecked(((GoalCertainDaysOfWeek) goal).isFriday());
                checkBoxSaturday.setChecked(((GoalCertainDaysOfWeek) goal).isSaturday());
                checkBoxSunday.setChecked(((GoalCertainDaysOfWeek) goal).isSunday());

            } else if (goal.getClass().equals(GoalXPerY.class)) {

                radioGroup.check(R.id.radio_goal_xpery);
                linLayXPerY.setVisibility(View.VISIBLE);
                numberX.setText(Integer.valueOf(((GoalXPerY) goal).getNumberOfTimesX()).toString());
                // getValue() is the inverse of the PerY.valueOf(position) used when reading the
                // spinner back.
                perY.setSelection(((GoalXPerY) goal).getPerY().getValue());
            }
        }

        return builder;
    }

    /**
     * A fresh LayoutParams replaces the window's attributes, anchoring the dialog to the top
     * centre and dimming what is behind it at 0.7.
     */
    private void moveToTopOfScreen() {

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        wlp.y = 0; // Distance from top
        wlp.dimAmount = 0.7f;
        window.setAttributes(wlp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Looks up the form views in mainView, applies dark-mode colours and the app typeface, and
     * attaches every listener. It must run after mainView is inflated and context is set, which
     * build() does first.
     */
    public void initiate(Builder builder, boolean fullScreen) {

        // Used to hide the keyboard
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // @UGLY, avoid the perYOnItemSelected event firing upon creation
        perYOnItemSelectedFiredCount = 0;

        checkBoxMonday = (CheckBox) mainView.findViewById(R.id.monday_goal_certaindaysofweek);
        checkBoxTuesday = (CheckBox) mainView.findViewById(R.id.tuesday_goal_certaindaysofweek);
        checkBoxWednesday = (CheckBox) mainView.findViewById(R.id.wednesday_goal_certaindaysofweek);
        checkBoxThursday = (CheckBox) mainView.findViewById(R.id.thursday_goal_certaindaysofweek);
        checkBoxFriday = (CheckBox) mainView.findViewById(R.id.friday_goal_certaindaysofweek);
        checkBoxSaturday = (CheckBox) mainView.findViewById(R.id.saturday_goal_certaindaysofweek);
        checkBoxSunday = (CheckBox) mainView.findViewById(R.id.sunday_goal_certaindaysofweek);

        numberX = (EditText) mainView.findViewById(R.id.x_goal_xpery);

        if (PersistentData.getInstance(context).isDarkMode()) {
            numberX.setTextColor(context.getResources().getColor(R.color.white));
            numberX.setHintTextColor(context.getResources().getColor(R.color.white));
        }

        // Enter or D-pad centre on key-down hides the keyboard and consumes the key. Every other
        // key returns false and gets default handling.
        numberX.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                        || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Hide the keyboard
                    inputMethodManager.hideSoftInputFromWindow(numberX.getWindowToken(), 0);

                    return true;
                }

                return false;
            }
        });

        perY = (Spinner) mainView.findViewById(R.id.y_goal_xpery);
        // The order here fixes the position-to-period mapping used by PerY.valueOf and
        // GoalXPerY.getPerY().getValue().
        String[] fillerSpinnerOptions = {
                context.getString(R.string.add_goal_xpery_week),
                context.getString(R.string.add_goal_xpery_month),
                context.getString(R.string.add_goal_xpery_year) };

        TypeFacedArrayAdapter adapter;

        if (PersistentData.getInstance(context).isDarkMode()) {

            adapter = new TypeFacedArrayAdapter(
                    context, R.layout.custom_simple_spinner_item_dark, fillerSpinnerOptions);

        } else {

            adapter = new TypeFacedArrayAdapter(
                    context, R.layout.custom_simple_spinner_item, fillerSpinnerOptions);
        }

        perY.setAdapter(adapter);
        perY.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The first event, at count 0, is skipped. Every later selection hides the
                // keyboard left open from numberX.
                if (perYOnItemSelectedFiredCount > 0) {
                    // Hide keyboard
                    inputMethodManager.hideSoftInputFromWindow(numberX.getWindowToken(), 0);
                }

                perYOnItemSelectedFiredCount++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        numberRecurring = (EditText) mainView.findViewById(R.id.x_goal_recurring);

        if (PersistentData.getInstance(context).isDarkMode()) {
            numberRecurring.setTextColor(context.getResources().getColor(R.color.white));
            numberRecurring.setHintTextColor(context.getResources().getColor(R.color.white));
        }

        radioGroup = (RadioGroup) mainView.findViewById(R.id.radio_goal_list);
        linLayEveryday = (LinearLayout) mainView.findViewById(R.id.linlay_goal_everyday);
        linLayCertainDaysOfWeek = (LinearLayout) mainView.findViewById(R.id.linlay_goal_certaindaysofweek);
        linLayXPerY = (LinearLayout) mainView.findViewById(R.id.linlay_goal_xpery);
        linLayRecurring = (LinearLayout) mainView.findViewById(R.id.linlay_goal_recurring);

        // Each goal type shows exactly its own panel and hides the other three.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int buttonID) {

                switch (buttonID) {

                    case R.id.radio_goal_certaindaysofweek:
                        linLayEveryday.setVisibility(View.GONE);
                        linLayCertainDaysOfWeek.setVisibility(View.VISIBLE);
                        linLayXPerY.setVisibility(View.GONE);
                        linLayRecurring.setVisibility(View.GONE);
                        break;

                    case R.id.radio_goal_everyday:
                        linLayEveryday.setVisibility(View.VISIBLE);
                        linLayCertainDaysOfWeek.setVisibility(View.GONE);
                        linLayXPerY.setVisibility(View.GONE);
                        linLayRecurring.setVisibility(View.GONE);
                        break;

                    case R.id.radio_goal_recurring:
                        linLayEveryday.setVisibility(View.GONE);
                        linLayCertainDaysOfWeek.setVisibility(View.GONE);
                        linLayXPerY.setVisibility(View.GONE);
                        linLayRecurring.setVisibility(View.VISIBLE);
                        break;

                    case R.id.radio_goal_xpery:
                        linLayEveryday.setVisibility(View.GONE);
                        linLayCertainDaysOfWeek.setVisibility(View.GONE);
                        linLayXPerY.setVisibility(View.VISIBLE);
                        linLayRecurring.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
            }
        });

        RadioButton rb1 = (RadioButton) mainView.findViewById(R.id.radio_goal_everyday);
        RadioButton rb2 = (RadioButton) mainView.findViewById(R.id.radio_goal_certaindaysofweek);
        RadioButton rb3 = (RadioButton) mainView.findViewById(R.id.radio_goal_xpery);
        RadioButton rb4 = (RadioButton) mainView.findViewById(R.id.radio_goal_recurring);

        Typeface typeFace = ((HBActivity) getActivity()).getPersistentData().getTypeFace();

        rb1.setTypeface(typeFace);
        rb2.setTypeface(typeFace);
        rb3.setTypeface(typeFace);
        rb4.setTypeface(typeFace);

        TextView addHabitIntro = (TextView) mainView.findViewById(R.id.add_goal_intro);
        addHabitIntro.setText(context.getString(R.string.add_goal_intro));

        // Both buttons share clickHandlerSecondOk, which tells them apart by the library button
        // ids.
        if (isCreateNewHabit) {
            builder.setPositiveButton(getString(R.string.create), clickHandlerSecondOk);
        } else {
            builder.setPositiveButton(getString(R.string.update), clickHandlerSecondOk);
        }

        // Without a Cancel button, and with cancelling disabled in build(), a full-screen dialog
        // can only be left by a valid confirm.
        if (!fullScreen) {
            builder.setNegativeButton(getString(R.string.cancel), clickHandlerSecondOk);
        }

        targetStreakEditText = (EditText) mainView.findViewById(R.id.goal_target_streak);
        targetDateTextView = (TextView) mainView.findViewById(R.id.goal_target_date);
        targetTickImageView = (ImageView) mainView.findViewById(R.id.goal_target_tick_image);

        targetDateTextView.setOnClickListener(targetDateListener);

        if (PersistentData.getInstance(context).isDarkMode()) {
            targetStreakEditText.setTextColor(context.getResources().getColor(R.color.white));
            targetStreakEditText.setHintTextColor(context.getResources().getColor(R.color.white));
            targetDateTextView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Keeps goalTarget in step with the typed streak. Example: "30" sets goalTarget to 30,
        // while empty or non-numeric text sets it to 0.
        targetStreakEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                hasChangedTarget = true;

                if (syncTargetStreakText) {

                    // Convert input string to int if possible
                    try {
                        goalTarget = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        // goal target of zero equals no goal
                        goalTarget = 0;
                    }

                    // Cleared around the refresh so updateGoalFields does not set this field's
                    // text while it is being edited, which would retrigger this watcher.
                    syncTargetStreakText = false;

                    updateGoalFields();

                    syncTargetStreakText = true;
                }
            }
        });
    }

    /**
     * Derives the target date as now plus (goalTarget - currentStreak) days, then shows a blank
     * form, a reached state, or a pending state. Example: target 66 and streak 10 give a date 56
     * days ahead with the tick hidden. Target 20 and streak 25 give a date 5 days back with the
     * tick shown.
     */
    public void updateGoalFields() {

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

        // The stored goal's target is used only until the streak text has changed.
        if (goal != null && !hasChangedTarget) {
            goalTarget = goal.getTarget();
        }

        // Computed for every branch, so the date picker can start from it even when goalTarget is
        // 0.
        goalTargetDate = LocalDateTime.now().plusDays(goalTarget-currentStreak).toDate();

        if (goalTarget == 0) {

            // goal target of zero equals no goal
            targetDateTextView.setText("");
            targetTickImageView.setVisibility(View.INVISIBLE);
            targetStreakEditText.setText("");

        } else if ((goalTarget - currentStreak) <= 0) {

            // goal target reached
            targetTickImageView.setVisibility(View.VISIBLE);
            targetDateTextView.setText(dateFormat.format(goalTargetDate));

            if (syncTargetStreakText) {
                targetStreakEditText.setText(String.valueOf(goalTarget));
            }
        } else {

            // goal target not reached yet
            targetTickImageView.setVisibility(View.INVISIBLE);
            targetDateTextView.setText(dateFormat.format(goalTargetDate));

            if (syncTargetStreakText) {
                targetStreakEditText.setText(String.valueOf(goalTarget));
            }
        }
    }

    /**
     * Writes the habit, its detail, and then the goal, in that order. It then inserts the habit
     * into the drawer adapter and reloads the activity. The insert position is the database count
     * minus one, clamped to the adapter size. Example: 5 habits in the database give position 4,
     * but an adapter showing 3 items appends at 3.
     */
    public void createNewHabitAndGoal(Goal goal) {

        // The category key is converted to its English name through CategoryUtils before it is
        // stored.
        DBAccess.getInstance(context).addHabit(habit, CategoryUtils.categoryKeyToEnglish.get(habitCategory));
        DBAccess.getInstance(context).addHabitDetail(habit);

        DBAccess.getInstance(context).addGoal(habit, goal);

        // Now one habit has been created, note that this is not necessarily the last position of our current
        // collection of habits, as the user can have selected to hide or display all, or only active habits,
        // in which case the position of the new one could be different

        int newPosition = DBAccess.getInstance(context).getHabitCount(false) - 1;
        if (newPosition < habitListAdapter.getCount())
            habitListAdapter.insert(habit, newPosition);
        else
            habitListAdapter.insert(habit, habitListAdapter.getCount());

        LeftDrawerFragment leftDrawerFragment = habitActivity.getLeftDrawerFragment();

        // Reload is keyed by the new habit's name.
        habitActivity.reloadAfterHabitsChange(true, habit.getName());

        // Reload other stuff if necessary
        if (habitListAdapter.getCount() >= 2) {
            // Quote and info box are refreshed only once the adapter holds at least two habits,
            // while the drawer is refreshed every time.
            habitActivity.refreshQuote(true);
            habitActivity.refreshInfoBox();
        }

        // Refresh the drawer in any case
        leftDrawerFragment.completeRefresh();
    }

    /**
     * Handles both dialog buttons. On confirm, it checks the fields of the selected goal type,
     * shows a toast and keeps the dialog open on the first failed check, and otherwise saves and
     * dismisses. Every-day goals have no field checks.
     */
    private View.OnClickListener clickHandlerSecondOk = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.sdl__positive_button:

                    boolean allChecked = true;

                    if (radioGroup.getCheckedRadioButtonId() == R.id.radio_goal_xpery) {

                        // NumberX cannot be empty
                        if (numberX.getText().toString().equals("")) {
                            allChecked = false;
                            Toast.makeText(context, R.string.allfieldsneedtobefilledin, Toast.LENGTH_LONG).show();

                        } else if (GoalXPerY.PerY.valueOf(perY.getSelectedItemPosition()) == GoalXPerY.PerY.WEEK
                                && Integer.parseInt(numberX.getText().toString()) > 7) {

                            // Checks stop at the first failure. Example: 8 with week selected
                            // fails this cap, while 8 with month passes all three caps.
                            allChecked = false;
                            Toast.makeText(context, R.string.maxvalueis7days, Toast.LENGTH_LONG).show();

                        } else if (GoalXPerY.PerY.valueOf(perY.getSelectedItemPosition()) == GoalXPerY.PerY.MONTH
                                && Integer.parseInt(numberX.getText().toString()) > 28) {

                            allChecked = false;
                            Toast.makeText(context, R.string.maxvalueis28days, Toast.LENGTH_LONG).show();

                        } else if (GoalXPerY.PerY.valueOf(perY.getSelectedItemPosition()) == GoalXPerY.PerY.YEAR
                                && Integer.parseInt(numberX.getText().toString()) > 365) {

                            allChecked = false;
                            Toast.makeText(context, R.string.maxvalueis365days, Toast.LENGTH_LONG).show();
                        }
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.radio_goal_certaindaysofweek) {

                        boolean anyChecked =
                                checkBoxMonday.isChecked()
                                        || checkBoxTuesday.isChecked()
                                        || checkBoxWednesday.isChecked()
                                        || checkBoxThursday.isChecked()
                                        || checkBoxFriday.isChecked()
                                        || checkBoxSaturday.isChecked()
                                        || checkBoxSunday.isChecked();

                        if (!anyChecked) {

                            allChecked = false;
                            Toast.makeText(context, R.string.selectatleastoneday, Toast.LENGTH_LONG).show();
                        }
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.radio_goal_recurring) {

                        // Only the exact texts "" and "0" are rejected here.
                        if (numberRecurring.getText().toString().equals("")
                                || numberRecurring.getText().toString().equals("0")) {

                            allChecked = false;
                            Toast.makeText(context, R.string.pleaseentermorethan0days, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Both branches build goal from the form first, because createNewHabitAndGoal
                    // and updateHabitAndGoal persist whatever goal holds.
                    if (allChecked) {

                        // Store the habit and its goal in the database
                        if (isCreateNewHabit) {

                            setGoalAttributesFromSecondForm();
                            createNewHabitAndGoal(goal);

                        } else {

                            setGoalAttributesFromSecondForm();
                            updateHabitAndGoal(goal);
                        }

                        // In full-screen mode, success starts OnboardingActivity with
                        // after_habit_creation set to true and finishes the host activity when one
                        // is still attached.
                        if (fullScreen) {

                            Intent intent = new Intent(context, OnboardingActivity.class);
                            intent.putExtra("after_habit_creation", true);
                            startActivity(intent);

                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        if (habitActivity != null) {
                            habitActivity.openDrawerIfNeeded();
                        }

                        // Dismissing also triggers onDismiss and its orientation call.
                        dismiss();
                    }

                    break;

                case R.id.sdl__negative_button:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Updates the habit row, its detail, its category and its goal. It renames only when a
     * non-null newHabitName differs from the current name. It then rebuilds the adapter from
     * getAllHabits(true), passed through RestrictionUtils.limitNrOfHabits, and refreshes the
     * activity and drawer.
     */
    public void updateHabitAndGoal(Goal goal) {

        DBAccess.getInstance(context).updateHabit(habit);
        DBAccess.getInstance(context).updateHabitDetail(habit);
        DBAccess.getInstance(context).updateHabitCategory(habit, CategoryUtils.categoryKeyToEnglish.get(habitCategory));
        DBAccess.getInstance(context).updateGoal(habit, goal);

        if (newHabitName != null && !habit.getName().equals(newHabitName)) {

            DBAccess.getInstance(context).updateHabitName(habit, newHabitName);
        }

        // Reload the habits into the list
        habitListAdapter.clear();
        ArrayList<Habit> habits = DBAccess.getInstance(context).getAllHabits(true);
        RestrictionUtils.limitNrOfHabits(context, habits, false);

        for (int i = 0; i < habits.size(); i++) {

            habitListAdapter.add(habits.get(i));
        }

        // Reload other stuff
        habitActivity.reloadAfterHabitsChange(true, newHabitName);
        habitActivity.refreshQuote(true);
        habitActivity.refreshInfoBox();
        habitActivity.getLeftDrawerFragment().completeRefresh();
    }
}
