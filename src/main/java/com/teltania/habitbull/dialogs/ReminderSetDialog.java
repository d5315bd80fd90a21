/*
 * Lets the user add, update or remove a habit reminder from a dialog that offers either a single
 * daily time or a recurring window with a start, an end and an interval. The static show method
 * packs a reminder id, the habit name, a weekday selector and an update flag into arguments, and
 * build unpacks them, reloads the habit and reminder from DBAccess and calls initiate to fill the
 * views. Time fields open pickers whose results come back through onPositiveButtonClicked and are
 * kept in the hour and minute fields, while the checkboxes are read only when the positive button
 * is pressed. Saving writes one reminder per chosen weekday through addReminder, which stores each
 * in the database and schedules its alarm with AlarmUtils, and then refreshes the reminder
 * overview.
 */
package com.teltania.habitbull.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.HBActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.DateTimeUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogDateListener;
import eu.inmite.android.lib.dialogs.SimpleDatePickerDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleTimePickerDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReminderSetDialog extends BaseDialogFragment implements ISimpleDialogDateListener {

	/**
	 * Used as the fragment manager tag when show displays the dialog.
	 */
	public static String TAG = ReminderSetDialog.class.getSimpleName();

	/**
	 * Request code passed with the storage permission request made when the sound label is tapped.
	 */
	public static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 36;

	/**
	 * Argument keys shared by show, which writes them, and build, which reads them back.
	 */
	private static final String IS_UPDATE = "is_update";
	private static final String HABIT_NAME = "habit_name";
	private static final String REMINDER_ID = "reminder_id";
	private static final String REMINDER_TYPE = "reminder_type";

	/**
	 * Set in build and used by every method that reads or writes reminders and goals, so nothing
	 * may touch the database before build has run.
	 */
	DBAccess dbAccess;
	private Context context;
	private View mainView;
	private RadioGroup radioGroup;
	private LinearLayout linLaySingleReminder;
	private LinearLayout linLayRecurringReminder;
	private TextView timeSingleTextView;
	private TextView timeRecurringStartTextView;
	private TextView timeRecurringEndTextView;
	private TextView timeRecurringEveryTextView;
	private CheckBox checkboxSound;
	private TextView textViewSound;
	private CheckBox checkboxVibrate;
	private CheckBox checkboxOnSuccessful;

	private CheckBox checkboxXPerYSuccessfulPeriod;

	private CheckBox checkboxRepeatingOffDays;

	/**
	 * Reloaded in build from the habit name in the arguments, not taken from the object passed to
	 * show.
	 */
	Habit habit;

	/**
	 * Null when adding a reminder; otherwise the stored reminder loaded by reminderId and used to
	 * prefill the views and as the template for deleteReminder.
	 */
	private Reminder reminder;
	/**
	 * Holds -1 when adding a reminder; any other value means an existing reminder is being edited,
	 * which also adds the Remove button.
	 */
	private long reminderId;
	/**
	 * 0 means one reminder for each day the habit's goal covers; any other value is taken as a
	 * single Calendar weekday constant such as Calendar.MONDAY.
	 */
	private int reminderDays;
	private boolean isUpdate;
	private boolean isRecurring;
	private boolean sound;
	/**
	 * Despite its name, this holds a sound title: onActivityResult stores Ringtone.getTitle, and
	 * showChooseSoundPickerDialog matches it against MediaStore titles.
	 */
	private String ringtoneURI;
	private boolean vibrate;
	private boolean onSuccessful;
	private boolean xperySuccessfulPeriods;
	private boolean repeatingOffDays;

	/**
	 * The current times shown in the four time fields; the pickers update them and the save
	 * handler reads them directly, never from the text views.
	 */
	private int hourSingle;
	private int hourRecurringStart;
	private int hourRecurringEnd;
	/**
	 * Together with minuteRecurringEvery this is an interval length, not a clock time, and is
	 * turned into milliseconds in addRecurringReminder.
	 */
	private int hourRecurringEvery;
	private int minuteSingle;
	private int minuteRecurringStart;
	private int minuteRecurringEnd;
	private int minuteRecurringEvery;

	private ReminderOverviewDialog reminderOverview;

	/**
	 * Holds this fragment so the anonymous time click listener can register it as the picker's
	 * listener object.
	 */
	private Fragment reminderDialogAsListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Applies the app typeface to the dialog title view supplied by the dialog library layout.
		TextView title = (TextView) getView().findViewById(R.id.sdl__title);
		title.setTypeface(((HBActivity) getActivity()).getPersistentData().getTypeFace());

		Button dialogPositiveButton = getPositiveButton();
		// Uses the context field assigned in build to read the dark mode setting and picks the
		// positive button colour to match.
		if (PersistentData.getInstance(context).isDarkMode()) {
			dialogPositiveButton.setTextColor(getResources().getColor(R.color.hb_green));
		} else {
			dialogPositiveButton.setTextColor(getResources().getColor(R.color.hb_purple_dark));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// Must equal the request code used in showChooseSoundPickerDialog; a result with any other
		// code or a cancelled pick leaves ringtoneURI unchanged.
		int REQUEST_CODE_CHOOSE_SOUND = 6;
		if (requestCode == REQUEST_CODE_CHOOSE_SOUND && resultCode == Activity.RESULT_OK) {
			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				// Keeps the picked sound's title rather than its URI, so the picker can find it
				// again later by a title search in MediaStore.
				this.ringtoneURI = ringtone.getTitle(context);
			}
		}

	}

	/**
	 * Creates the dialog with its arguments and displays it; passing a null reminder stores id -1,
	 * which makes build open the dialog in add mode.
	 */
	public static ReminderSetDialog show(FragmentActivity context, Reminder reminder, Habit habit, int reminderDays,
			boolean isUpdate) {

		ReminderSetDialog fragment = new ReminderSetDialog();
		Bundle bundle = new Bundle();
		if (reminder == null) bundle.putLong(REMINDER_ID, -1);
		else bundle.putLong(REMINDER_ID, reminder.getReminderId());
		// Only the habit name is stored, so build must be able to find the habit by that name
		// through DBAccess.getHabit.
		bundle.putString(HABIT_NAME, habit.getName());
		bundle.putInt(REMINDER_TYPE, reminderDays);
		bundle.putBoolean(IS_UPDATE, isUpdate);
		fragment.setArguments(bundle);
		fragment.show(context.getSupportFragmentManager(), TAG);
		return fragment;
	}

	/**
	 * Creates recurring reminders for one weekday, or for every weekday the habit's goal covers
	 * when reminderDays is 0, and passes each to addReminder so duplicates are skipped and alarms
	 * are set.
	 */
	public void addRecurringReminder(Habit habit, int reminderDays, int hourStart, int minuteStart, int hourEnd,
			int minuteEnd, int hour, int minute, boolean sound, boolean vibrate, boolean onsuccessful,
			boolean xperySuccessfulPeriods, boolean repeatingOffDays) {

		// Converts the interval to milliseconds; for example 1 hour 30 minutes gives 3,600,000 +
		// 1,800,000 = 5,400,000.
		long intradayinterval = hour * 60 * 60 * 1000 + minute * 60 * 1000;

		if (reminderDays == 0) {

			Goal goal = dbAccess.getGoal(habit);
			// Only a goal of exactly GoalCertainDaysOfWeek limits the days; the exact class check
			// means a subclass would fall through to the every-day loop.
			if (goal.getClass() == GoalCertainDaysOfWeek.class) {

				GoalCertainDaysOfWeek certainDaysGoal = (GoalCertainDaysOfWeek) goal;

				if (certainDaysGoal.isMonday()) {
					// Each selected day gets its own Reminder row and alarm, all sharing the same
					// window, interval and ringtoneURI.
					addReminder(new Reminder(habit, Calendar.MONDAY, true, sound, vibrate, onsuccessful, true, hourStart,
							minuteStart, hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
							xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isTuesday()) {
					addReminder(new Reminder(habit, Calendar.TUESDAY, true, sound, vibrate, onsuccessful, true,
							hourStart, minuteStart, hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
							xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isWednesday()) {
					addReminder(new Reminder(habit, Calendar.WEDNESDAY, true, sound, vibrate, onsuccessful, true,
							hourStart, minuteStart, hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
							xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isThursday()) {
					addReminder(new Reminder(habit, Calendar.THURSDAY, true, sound, vibrate, onsuccessful, true,
							hourStart, minuteStart, hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
							xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isFriday()) {
					addReminder(new Reminder(habit, Calendar.FRIDAY, true, sound, vibrate, onsuccessful, true,
							hourStart, minuteStart, hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
							xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isSaturday()) {
					addReminder(new Reminder(habit, Calendar.SATURDAY, true, sound, vibrate, onsuccessful, true,
							hourStart, minuteStart, hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
							xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isSunday()) {
					addReminder(new Reminder(habit, Calendar.SUNDAY, true, sound, vibrate, onsuccessful, true,
							hourStart, minuteStart, hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
							xperySuccessfulPeriods, repeatingOffDays));
				}

			} else {

				// create an alarm on each day of the week
				for (int i = Calendar.SUNDAY; i < Calendar.SATURDAY + 1; i++) {
					addReminder(new Reminder(habit, i, true, sound, vibrate, onsuccessful, true, hourStart, minuteStart,
							hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
							xperySuccessfulPeriods, repeatingOffDays));
				}

			}
		} else { // only one day of the week is selected
			// reminderDays is used directly as the weekday, so it must hold a Calendar weekday
			// constant here.
			addReminder(new Reminder(habit, reminderDays, true, sound, vibrate, onsuccessful, true, hourStart,
					minuteStart, hourEnd, minuteEnd, 1L, intradayinterval, ringtoneURI,
					xperySuccessfulPeriods, repeatingOffDays));
		}

	}

	/**
	 * Stores the reminder and schedules its alarm unless a stored reminder for this habit already
	 * compares equal and falls on the same weekday.
	 */
	private void addReminder(Reminder reminder) {

		// check if this reminder already exists
		boolean reminderExists = false;
		for (Reminder aReminder : dbAccess.getAllReminders(habit).getAllReminders()) {
			// compareTo alone is not enough, because the same settings on two different weekdays
			// are two separate reminders.
			if (reminder.compareTo(aReminder) == 0 && reminder.getWeekday() == aReminder.getWeekday()) {
				reminderExists = true;
				break;
			}
		}

		if (reminderExists == false) {

			// The id from the insert is set on the reminder before it is passed to AlarmUtils, so
			// the alarm belongs to the stored row.
			long reminderId = dbAccess.addReminder(reminder);
			reminder.setReminderId(reminderId);

			AlarmUtils.setReminderAlarm(context, reminder);
		}
	}

	/**
	 * Same day selection as addRecurringReminder, but each reminder holds a single hour and minute
	 * and uses the shorter Reminder constructor without a time window or interval.
	 */
	public void addSingleReminder(Habit habit, int reminderDays, int hourAlarm, int minuteAlarm, boolean sound,
			boolean vibrate, boolean onsuccessful, boolean xperySuccessfulPeriods, boolean repeatingOffDays) {

		if (reminderDays == 0) {

			Goal goal = dbAccess.getGoal(habit);
			if (goal.getClass() == GoalCertainDaysOfWeek.class) {

				GoalCertainDaysOfWeek certainDaysGoal = (GoalCertainDaysOfWeek) goal;

				if (certainDaysGoal.isMonday()) {
					addReminder(new Reminder(habit, Calendar.MONDAY, sound, vibrate, onsuccessful, true, hourAlarm,
							minuteAlarm, this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isTuesday()) {
					addReminder(new Reminder(habit, Calendar.TUESDAY, sound, vibrate, onsuccessful, true, hourAlarm,
							minuteAlarm, this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isWednesday()) {
					addReminder(new Reminder(habit, Calendar.WEDNESDAY, sound, vibrate, onsuccessful, true, hourAlarm,
							minuteAlarm, this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isThursday()) {
					addReminder(new Reminder(habit, Calendar.THURSDAY, sound, vibrate, onsuccessful, true, hourAlarm,
							minuteAlarm, this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isFriday()) {
					addReminder(new Reminder(habit, Calendar.FRIDAY, sound, vibrate, onsuccessful, true, hourAlarm,
							minuteAlarm, this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isSaturday()) {
					addReminder(new Reminder(habit, Calendar.SATURDAY, sound, vibrate, onsuccessful, true, hourAlarm,
							minuteAlarm, this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
				}

				if (certainDaysGoal.isSunday()) {
					addReminder(new Reminder(habit, Calendar.SUNDAY, sound, vibrate, onsuccessful, true, hourAlarm,
							minuteAlarm, this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
				}

			} else {

				// create an alarm on each day of the week
				for (int i = Calendar.SUNDAY; i < Calendar.SATURDAY + 1; i++) {
					// With no certain-days goal, a single reminder is copied onto all seven
					// weekdays.
					addReminder(new Reminder(habit, i, sound, vibrate, onsuccessful, true, hourAlarm, minuteAlarm,
							this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
				}

			}
		} else { // only one day of the week is selected
			addReminder(new Reminder(habit, reminderDays, sound, vibrate, onsuccessful, true, hourAlarm, minuteAlarm,
					this.ringtoneURI, xperySuccessfulPeriods, repeatingOffDays));
		}
	}

	/**
	 * Removes stored reminders and stops their alarms; with reminderDays 0 it removes every
	 * matching copy across the week, otherwise only the one being edited.
	 */
	public void deleteReminder(Reminder reminder, int reminderDays) {

		if (reminderDays == 0) { // delete from all weekdays

			// and possibly update
			for (int i = Calendar.SUNDAY; i < Calendar.SATURDAY + 1; i++) {

				// Only reminders of the same kind, recurring or single, are checked for each day,
				// and those that compare equal to the template are removed.
				for (Reminder myreminder : dbAccess.getAllReminders(habit).getRemindersForDay(i,
						reminder.isRecurring())) {
					if (myreminder.compareTo(reminder) == 0) {

						// Overwrites the passed reminder's id with the match's id on each hit, so
						// the same object is reused to delete and stop each copy in turn.
						reminder.setReminderId(myreminder.getReminderId());
						dbAccess.deleteReminder(reminder);

						AlarmUtils.stopReminderAlarm(context, reminder);
					}
				}
			}

		} else { // delete from only one weekday

			// The id passed to show is used for the single-day case, so only that one row and its
			// alarm are removed.
			reminder.setReminderId(this.reminderId);
			dbAccess.deleteReminder(reminder);

			AlarmUtils.stopReminderAlarm(context, reminder);
		}

	}

	@Override
	@SuppressLint("InflateParams")
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {

		// Pulls shared objects from the hosting activity, which must be a CalendarActivity, before
		// any other step needs them.
		context = getActivity();
		reminderOverview = ((CalendarActivity) context).getReminderOverview();
		dbAccess = DBAccess.getInstance(context);

		Bundle arguments = this.getArguments();

		reminderDays = arguments.getInt(REMINDER_TYPE);
		isUpdate = arguments.getBoolean(IS_UPDATE);
		// Both the habit and the reminder are looked up again from the database instead of being
		// passed in as objects.
		habit = dbAccess.getHabit(arguments.getString(HABIT_NAME));
		reminderId = arguments.getLong(REMINDER_ID);

		// A stored id that no longer exists gives a null reminder, which initiate also treats as
		// add mode.
		if (this.reminderId != -1) {
			this.reminder = dbAccess.getReminder(this.reminderId);
		} else {
			this.reminder = null;
		}

		if (PersistentData.getInstance(context).isDarkMode()) {
			mainView = LayoutInflater.from(getActivity()).inflate(R.layout.reminder_set_dark, null);
		} else {
			mainView = LayoutInflater.from(getActivity()).inflate(R.layout.reminder_set, null);
		}

		builder.setView(mainView);

		if (isUpdate) {
			builder.setTitle(context.getString(R.string.add_reminder_dialog_title_update));
		} else {
			builder.setTitle(context.getString(R.string.add_reminder_dialog_title_add));
		}

		// initiate needs mainView and the argument fields set above, and it adds the buttons to
		// the builder before the builder is returned.
		initiate(builder);

		Window window = getDialog().getWindow();
		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
		// Pins the dialog to the top centre and dims the screen behind it at 70 percent.
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		params.y = 0;
		params.dimAmount = 0.7f;
		window.setAttributes(params);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		return builder;
	}

	/**
	 * Finds the views, sets up the checkbox and radio listeners, fills the times and options from
	 * the reminder or from defaults, and adds the Cancel, Set or Update, and Remove buttons.
	 */
	public void initiate(Builder builder) {

		reminderDialogAsListener = this;

		radioGroup = (RadioGroup) mainView.findViewById(R.id.radio_reminder_list);
		linLaySingleReminder = (LinearLayout) mainView.findViewById(R.id.radio_reminder_single_box);
		linLayRecurringReminder = (LinearLayout) mainView.findViewById(R.id.radio_reminder_recurring_box);

		// Switching between single and recurring only changes which block is visible; both blocks
		// keep their values, and the checked button decides the kind on save.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
					case R.id.radio_reminder_recurring:
						linLayRecurringReminder.setVisibility(View.VISIBLE);
						linLaySingleReminder.setVisibility(View.GONE);
						break;
					case R.id.radio_reminder_single:
						linLayRecurringReminder.setVisibility(View.GONE);
						linLaySingleReminder.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}
			}
		});

		RadioButton radioReminderSingle = (RadioButton) mainView.findViewById(R.id.radio_reminder_single);
		RadioButton radioReminderRecurring = (RadioButton) mainView.findViewById(R.id.radio_reminder_recurring);

		// set typeface
		PersistentData persistentData = ((HBActivity) getActivity()).getPersistentData();
		Typeface typeface = persistentData.getTypeFace();
		radioReminderSingle.setTypeface(typeface);
		radioReminderRecurring.setTypeface(typeface);

		checkboxSound = (CheckBox) mainView.findViewById(R.id.checkbox_reminder_sound);
		textViewSound = (TextView) mainView.findViewById(R.id.textbox_reminder_sound);
		checkboxVibrate = (CheckBox) mainView.findViewById(R.id.checkbox_reminder_vibrate);
		checkboxOnSuccessful = (CheckBox) mainView.findViewById(R.id.checkbox_reminder_alsoonsuccessful);
		checkboxXPerYSuccessfulPeriod = (CheckBox) mainView.findViewById(R.id.checkbox_reminder_xpery_successful_period);
		checkboxRepeatingOffDays = (CheckBox) mainView.findViewById(R.id.checkbox_reminder_repeating_off_days);

		Goal habitGoal = dbAccess.getGoal(habit);

		// The successful-period option is shown only for a goal of exactly GoalXPerY.
		if (habitGoal.getClass() == GoalXPerY.class) {
			checkboxXPerYSuccessfulPeriod.setVisibility(View.VISIBLE);
		} else {
			checkboxXPerYSuccessfulPeriod.setVisibility(View.GONE);
		}

		// The off-days option is shown only for a GoalEveryDay whose recurring interval is above
		// one day, for example every 2 days.
		if (habitGoal.getClass() == GoalEveryDay.class) {
			GoalEveryDay goalEveryDay = (GoalEveryDay) habitGoal;
			if (goalEveryDay.getRecurringIntervalDays() <= 1) {
				checkboxRepeatingOffDays.setVisibility(View.GONE);
			} else {
				checkboxRepeatingOffDays.setVisibility(View.VISIBLE);
			}
		} else {
			checkboxRepeatingOffDays.setVisibility(View.GONE);
		}

		timeSingleTextView = (TextView) mainView.findViewById(R.id.radio_reminder_single_alarm_time);
		timeRecurringStartTextView = (TextView) mainView.findViewById(R.id.radio_reminder_recurring_start_time);
		timeRecurringEndTextView = (TextView) mainView.findViewById(R.id.radio_reminder_recurring_end_time);
		timeRecurringEveryTextView = (TextView) mainView.findViewById(R.id.radio_reminder_recurring_every_time);

		timeSingleTextView.setOnClickListener(onTimeClickListener);
		timeRecurringStartTextView.setOnClickListener(onTimeClickListener);
		timeRecurringEndTextView.setOnClickListener(onTimeClickListener);
		timeRecurringEveryTextView.setOnClickListener(onTimeClickListener);

		String timeSingle;
		String timeRecurringStart;
		String timeRecurringEnd;
		String timeRecurringEvery;
		boolean is24HourFormat = DateFormat.is24HourFormat(context);

		Calendar calendar = new GregorianCalendar();

		// Add mode: the single time starts at the current clock time and the recurring block at
		// 07:00 to 22:00 every 1 hour; sound and vibrate keep their false field defaults while the
		// three day options start as true.
		if (this.reminderId == -1 || this.reminder == null) { // add reminder

			radioGroup.check(R.id.radio_reminder_single);
			linLayRecurringReminder.setVisibility(View.GONE);
			linLaySingleReminder.setVisibility(View.VISIBLE);

			hourSingle = calendar.get(Calendar.HOUR_OF_DAY);
			minuteSingle = calendar.get(Calendar.MINUTE);

			hourRecurringStart = 7;
			minuteRecurringStart = 0;
			hourRecurringEnd = 22;
			minuteRecurringEnd = 0;
			hourRecurringEvery = 1;
			minuteRecurringEvery = 0;

			this.onSuccessful = true;
			this.xperySuccessfulPeriods = true;
			this.repeatingOffDays = true;

		} else { // modify reminder

			isRecurring = reminder.isRecurring();
			this.ringtoneURI = reminder.getReminderSoundURI();

			if (this.isRecurring) {
				radioGroup.check(R.id.radio_reminder_recurring);
				linLayRecurringReminder.setVisibility(View.VISIBLE);
				linLaySingleReminder.setVisibility(View.GONE);

				hourSingle = calendar.get(Calendar.HOUR_OF_DAY);
				minuteSingle = calendar.get(Calendar.MINUTE);

				hourRecurringStart = this.reminder.getStartHour();
				minuteRecurringStart = this.reminder.getStartMinute();
				hourRecurringEnd = this.reminder.getEndHour();
				minuteRecurringEnd = this.reminder.getEndMinute();
				// Splits the stored millisecond interval back into hours and minutes; 5,400,000 ms
				// gives 5,400,000 / 3,600,000 = 1 hour, and the remaining 1,800,000 / 60,000 = 30
				// minutes.
				hourRecurringEvery = (int) (this.reminder.getIntraDayRecurringInterval() == 0 ? 0
						: this.reminder.getIntraDayRecurringInterval() / (60 * 60 * 1000));
				minuteRecurringEvery = (int) ((this.reminder.getIntraDayRecurringInterval()
						- hourRecurringEvery * 60 * 60 * 1000) == 0 ? 0
								: (this.reminder.getIntraDayRecurringInterval()
										- hourRecurringEvery * 60 * 60 * 1000) / (60 * 1000));

				sound = reminder.isSoundEnabled();
				vibrate = reminder.isVibrateEnabled();
				onSuccessful = reminder.isEnabledOnSuccessfulDay();
				xperySuccessfulPeriods = reminder.isEnabledOnXPerYSuccessfulPeriods();
				repeatingOffDays = reminder.isEnabledOnRepeatingOffDays();

			} else {
				radioGroup.check(R.id.radio_reminder_single);
				linLayRecurringReminder.setVisibility(View.GONE);
				linLaySingleReminder.setVisibility(View.VISIBLE);

				// A single reminder keeps its alarm time in the start hour and minute fields.
				hourSingle = this.reminder.getStartHour();
				minuteSingle = this.reminder.getStartMinute();

				sound = reminder.isSoundEnabled();
				vibrate = reminder.isVibrateEnabled();
				onSuccessful = reminder.isEnabledOnSuccessfulDay();
				xperySuccessfulPeriods = reminder.isEnabledOnXPerYSuccessfulPeriods();
				repeatingOffDays = reminder.isEnabledOnRepeatingOffDays();

				hourRecurringStart = 7;
				minuteRecurringStart = 0;
				hourRecurringEnd = 22;
				minuteRecurringEnd = 0;
				// When editing a single reminder, the unused recurring block defaults to an
				// interval of 1 minute instead of the 1 hour used in add mode.
				hourRecurringEvery = 0;
				minuteRecurringEvery = 1;
			}
		}

		timeSingle = DateTimeUtils.formatTime(is24HourFormat, hourSingle, minuteSingle);
		timeSingleTextView.setText(timeSingle);

		timeRecurringStart = DateTimeUtils.formatTime(is24HourFormat, hourRecurringStart, minuteRecurringStart);
		timeRecurringStartTextView.setText(timeRecurringStart);

		timeRecurringEnd = DateTimeUtils.formatTime(is24HourFormat, hourRecurringEnd, minuteRecurringEnd);
		timeRecurringEndTextView.setText(timeRecurringEnd);

		// The interval is shown as a duration, not as a clock time.
		timeRecurringEvery = DateTimeUtils.formatTimeInterval(context, hourRecurringEvery, minuteRecurringEvery);
		timeRecurringEveryTextView.setText(timeRecurringEvery);

		checkboxSound.setChecked(this.sound);
		// The sound label is visible only while sound is enabled, and the sound checkbox listener
		// below keeps this in step.
		textViewSound.setVisibility(this.sound ? View.VISIBLE : View.GONE);
		checkboxVibrate.setChecked(this.vibrate);
		checkboxOnSuccessful.setChecked(this.onSuccessful);
		checkboxXPerYSuccessfulPeriod.setChecked(this.xperySuccessfulPeriods);
		checkboxRepeatingOffDays.setChecked(this.repeatingOffDays);

		// The library returns the clicked button's view to these handlers, and
		// clickHandlerSecondOk tells Cancel from Set or Update by its view id.
		builder.setNegativeButton(getString(R.string.cancel), clickHandlerSecondOk);
		if (reminderId == -1) {
			builder.setPositiveButton(getString(R.string.set), clickHandlerSecondOk);
		} else {
			// Remove is offered only when an existing reminder id was passed in.
			builder.setNeutralButton(getString(R.string.remove), clickHandlerDelete);
			builder.setPositiveButton(getString(R.string.update), clickHandlerSecondOk);
		}

		checkboxSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (checkboxSound.isChecked()) {
					textViewSound.setVisibility(View.VISIBLE);

				} else {
					textViewSound.setVisibility(View.GONE);

				}

			}
		});

		textViewSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without storage read permission the picker is not opened; a permission request
				// is made, and when the system suggests showing a rationale a toast explains it
				// first.
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
							Manifest.permission.READ_EXTERNAL_STORAGE)) {

						Toast.makeText(context, R.string.permissionneededtoreadnotificationsounds, Toast.LENGTH_LONG)
								.show();

						ActivityCompat.requestPermissions(getActivity(),
								new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
								READ_EXTERNAL_STORAGE_REQUEST_CODE);

					} else {

						ActivityCompat.requestPermissions(getActivity(),
								new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
								READ_EXTERNAL_STORAGE_REQUEST_CODE);
					}
				} else {

					// The picker opens only once the permission has already been granted.
					showChooseSoundPickerDialog();
				}
			}
		});
	}

	/**
	 * Handles Cancel and the Set or Update button; the positive path reads the checkboxes and
	 * radio group now, while the times come from the fields set by the pickers.
	 */
	private View.OnClickListener clickHandlerSecondOk = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.sdl__negative_button:
					dismiss();
					break;
				case R.id.sdl__positive_button:

					isRecurring = radioGroup.getCheckedRadioButtonId() == R.id.radio_reminder_recurring;

					sound = checkboxSound.isChecked();
					vibrate = checkboxVibrate.isChecked();
					onSuccessful = checkboxOnSuccessful.isChecked();
					xperySuccessfulPeriods = checkboxXPerYSuccessfulPeriod.isChecked();
					repeatingOffDays = checkboxRepeatingOffDays.isChecked();

					if (reminderId == -1) { // add reminder

						if (isRecurring == true) {
							addRecurringReminder(habit, reminderDays, hourRecurringStart, minuteRecurringStart,
									hourRecurringEnd, minuteRecurringEnd, hourRecurringEvery, minuteRecurringEvery,
									sound, vibrate, onSuccessful, xperySuccessfulPeriods, repeatingOffDays);
						} else {
							addSingleReminder(habit, reminderDays, hourSingle, minuteSingle, sound, vibrate,
									onSuccessful, xperySuccessfulPeriods, repeatingOffDays);
						}

					} else { // update reminder

						// An update is a delete followed by a fresh add, so edited reminders get
						// new database ids and newly scheduled alarms.
						deleteReminder(reminder, reminderDays);

						if (isRecurring == true) {
							addRecurringReminder(habit, reminderDays, hourRecurringStart, minuteRecurringStart,
									hourRecurringEnd, minuteRecurringEnd, hourRecurringEvery, minuteRecurringEvery,
									sound, vibrate, onSuccessful, xperySuccessfulPeriods, repeatingOffDays);
						} else {
							addSingleReminder(habit, reminderDays, hourSingle, minuteSingle, sound, vibrate,
									onSuccessful, xperySuccessfulPeriods, repeatingOffDays);
						}
					}

					// Refreshes the overview before closing so the changed list is shown.
					reminderOverview.initiate();

					dismiss();

					break;
			}
		}
	};

	/**
	 * Deletes the edited reminder using the same weekday rule as an update, refreshes the
	 * overview, and then closes the dialog either way.
	 */
	private View.OnClickListener clickHandlerDelete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// remove the existing reminder, if any
			if (reminderId != -1) {
				deleteReminder(reminder, reminderDays);

				reminderOverview.initiate();
			}

			dismiss();
		}
	};

	/**
	 * Opens a time picker preset to the clicked field's current value and tags it with an id from
	 * 0 to 3, which comes back as the request code in onPositiveButtonClicked.
	 */
	private View.OnClickListener onTimeClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			boolean is24HourFormat = DateFormat.is24HourFormat(context);

			String dialogTitle = "";
			// Only the hour and minute of today's date are replaced, so the picker starts at the
			// stored time.
			Calendar calendar = Calendar.getInstance();
			int timePickerId = -1;

			switch (v.getId()) {
				case R.id.radio_reminder_single_alarm_time:

					dialogTitle = context.getString(R.string.remindertime);
					calendar.set(Calendar.HOUR_OF_DAY, hourSingle);
					calendar.set(Calendar.MINUTE, minuteSingle);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					timePickerId = 0;

					break;
				case R.id.radio_reminder_recurring_start_time:

					dialogTitle = context.getString(R.string.starttime);
					calendar.set(Calendar.HOUR_OF_DAY, hourRecurringStart);
					calendar.set(Calendar.MINUTE, minuteRecurringStart);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					timePickerId = 1;

					break;
				case R.id.radio_reminder_recurring_end_time:

					dialogTitle = context.getString(R.string.endtime);
					calendar.set(Calendar.HOUR_OF_DAY, hourRecurringEnd);
					calendar.set(Calendar.MINUTE, minuteRecurringEnd);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					timePickerId = 2;

					break;

				case R.id.radio_reminder_recurring_every_time:

					dialogTitle = context.getString(R.string.interval);
					calendar.set(Calendar.HOUR_OF_DAY, hourRecurringEvery);
					calendar.set(Calendar.MINUTE, minuteRecurringEvery);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					timePickerId = 3;
					// The interval picker is forced to 24-hour mode so a value such as 13 is read
					// as 13 hours instead of a 1 PM clock time.
					is24HourFormat = true;

					break;

			}

			SimpleDatePickerDialogFragment.SimpleDialogBuilder simpleDialogBuilder = SimpleTimePickerDialogFragment
					.createBuilder(context, ((FragmentActivity) context).getSupportFragmentManager())
					.setTitle(dialogTitle)
					.setPositiveButtonText(context.getString(R.string.set))
					.setNegativeButtonText(context.getString(R.string.back))
					.setCancelableOnTouchOutside(true)
					.setCancelable(true)
					.setListenerObject(reminderDialogAsListener, timePickerId);

			// Uses the device's current time zone so the hour and minute read back in
			// onPositiveButtonClicked match the ones set here.
			simpleDialogBuilder.setTimeZone(Time.getCurrentTimezone())
					.setDate(calendar.getTime())
					.set24hour(is24HourFormat)
					.show();
		}
	};

	/**
	 * Shows the sound chooser picker dialog
	 */
	@SuppressLint("WrongConstant")
	public void showChooseSoundPickerDialog() {
		System.out.println(" showchoosesoundpickerdialog");
		// Must match the request code checked in onActivityResult, or the picked sound is ignored.
		final int requestcode_choose_sound = 6;

		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		if (this.ringtoneURI != null) {
			System.out.println(" ringtoneuri not null");
			Uri uri = null;

			// LOOK IN INTERNAL MEDIA
			Cursor cursor;
			// Searches internal audio first and takes the first row whose title equals the stored
			// title, ignoring case, building its content URI from that row's _ID.
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID }, null, null, null);
			while (cursor.moveToNext()) {
				if (this.ringtoneURI.compareToIgnoreCase(
						cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))) == 0) {
					uri = Uri
							.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
									cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
					break;
				}
			}
			cursor.close();

			// LOOK IN EXTERNAL MEDIA
			if (uri == null) {
				cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID }, null, null, null);
				while (cursor.moveToNext()) {

					if (this.ringtoneURI.compareToIgnoreCase(
							cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))) == 0) {
						uri = Uri
								.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
						break;
					}
				}
				cursor.close();
			}

			if (uri != null) {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
			} else {
				// With no title match, the default URI for all ringtone types is preselected.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL));
			}

		} else {
			System.out.println(" ringtoneuri null");
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL));
		}

		System.out.println(" startactivityforresult ");
		startActivityForResult(intent, requestcode_choose_sound);

	}

	/**
	 * Receives the time picked in any of the four pickers; the request code is the timePickerId
	 * from onTimeClickListener and decides which field and label are updated.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode, Date date) {

		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// Formats the label using the device's 12- or 24-hour setting; the interval case below
		// replaces it with a duration.
		String time = DateTimeUtils.formatTime(DateFormat.is24HourFormat(context), date);

		switch (requestCode) {
			case 0:
				timeSingleTextView.setText(time);
				hourSingle = hour;
				minuteSingle = minute;
				break;
			case 1:
				timeRecurringStartTextView.setText(time);
				hourRecurringStart = hour;
				minuteRecurringStart = minute;
				break;
			case 2:
				timeRecurringEndTextView.setText(time);
				hourRecurringEnd = hour;
				minuteRecurringEnd = minute;
				break;
			case 3:
				time = DateTimeUtils.formatTimeInterval(context, date);
				timeRecurringEveryTextView.setText(time);
				hourRecurringEvery = hour;

				// A 0:00 interval is stored as 1 minute so the recurring interval never becomes
				// zero; for example, picking 0:00 gives hourRecurringEvery 0 and
				// minuteRecurringEvery 1.
				if (hourRecurringEvery == 0 && minute == 0) {
					minuteRecurringEvery = 1;
				} else {
					minuteRecurringEvery = minute;
				}

				break;
		}
	}

	/**
	 * Backing out of a time picker keeps the previous time, since nothing is changed here.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode, Date date) {
	}

	@Override
	public void onNeutralButtonClicked(int requestCode, Date date) {
	}
}
