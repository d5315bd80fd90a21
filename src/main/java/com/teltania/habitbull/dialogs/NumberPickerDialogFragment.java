package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.michaelnovakjr.numberpicker.DynamicFormatterBool;
import com.michaelnovakjr.numberpicker.DynamicFormatterDouble;
import com.michaelnovakjr.numberpicker.NumberPicker;
import com.michaelnovakjr.numberpicker.NumberPickerButton;
import com.teltania.habitbull.R;
import com.teltania.habitbull.TypeFacedTextView;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.fragments.CalendarFragment;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.HabitUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.WidgetUtils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * DialogFragment to support the get value (Number or Boolean) and/or comment dialog box
 * <strong>NumberPickerDialogFragment.TAG</strong>.
 */
public class NumberPickerDialogFragment extends SimpleDialogFragment implements ISimpleDialogListener {

	/**
	 * The fragment manager registers the dialog under this tag in every show helper.
	 */
	public static String TAG = "NumberPickerDialogFragment";

	Context context;
	private NumberPicker numberPicker;
	EditText numberPickerEditText;
	private EditText editText;
	private int initialValue;
	boolean oneDay;
	boolean isPeriodBool;
	boolean isJustComment = false;
	String today;
	boolean fromWidget;
	int rowToBeUpdated = 0;
	int widgetType = 0;
	String dateString;
	String date;
	String periodName;
	String startDate;
	String endDate;
	Habit currentHabit = null;

	/**
	 * Show number picker method for one day
	 *
	 * @param fa {@link FragmentActivity} whose fragment manager shows the DialogFragment
	 * @param date {@link String} date represented by the dialog
	 * @param dateString {@link String} formatted date for title of the dialog
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory {@link Boolean} Determine if show "mandatory/optional" in dialog
	 * @param isMandatory {@link Boolean} Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static void showOneDay(FragmentActivity fa, String date, String dateString, Habit currentHabit, boolean showMandatory, boolean isMandatory) {
		newInstanceOneDay(date, dateString, currentHabit, showMandatory, isMandatory).show(fa.getSupportFragmentManager(), TAG);
	}

	/**
	 * Show number picker method for one day for a comment only
	 *
	 * @param fa {@link FragmentActivity} whose fragment manager shows the DialogFragment
	 * @param date {@link String} date represented by the dialog
	 * @param dateString {@link String} formatted date for title of the dialog
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory {@link Boolean} Determine if show "mandatory/optional" in dialog
	 * @param isMandatory {@link Boolean} Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static void showOneDayComment(FragmentActivity fa, String date, String dateString, Habit currentHabit, boolean showMandatory, boolean isMandatory) {
		newInstanceOneDayComment(date, dateString, currentHabit, showMandatory, isMandatory).show(fa.getSupportFragmentManager(), TAG);
	}

	/**
	 * Show number picker method for one day from widget.
	 *
	 * @param fa {@link FragmentActivity} whose fragment manager shows the DialogFragment
	 * @param date {@link String} date represented by the dialog
	 * @param dateString {@link String} formatted date for title of the dialog
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory Determine if show "mandatory/optional" in dialog
	 * @param isMandatory Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static void showOneDayFromWidget(FragmentActivity fa, String date, String dateString, Habit currentHabit, boolean showMandatory, boolean isMandatory, int rowToBeUpdated, int widgetType) {
		newInstanceOneDayFromWidget(date, dateString, currentHabit, showMandatory, isMandatory, rowToBeUpdated, widgetType).show(fa.getSupportFragmentManager(), TAG);
	}

	/**
	 * Show number picker method for period (not one day)
	 *
	 * @param fa {@link FragmentActivity} whose fragment manager shows the DialogFragment
	 * @param periodName {@link String} the period the the dialog represent (e.g. month, week)
	 * @param startDate {@link String} start date of period
	 * @param endDate {@link String} end date of period
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory Determine if show "mandatory/optional" in dialog
	 * @param isMandatory Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static void showPeriod(FragmentActivity fa, String periodName, String startDate, String endDate, Habit currentHabit, boolean showMandatory, boolean isMandatory) {
		newInstancePeriod(periodName, startDate, endDate, currentHabit, showMandatory, isMandatory).show(fa.getSupportFragmentManager(), TAG);
	}

	/**
	 * Show number picker method for period (not one day) for boolean
	 *
	 * @param fa {@link FragmentActivity} whose fragment manager shows the DialogFragment
	 * @param periodName {@link String} the period the the dialog represent (e.g. month, week)
	 * @param startDate {@link String} start date of period
	 * @param endDate {@link String} end date of period
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory Determine if show "mandatory/optional" in dialog
	 * @param isMandatory Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static void showPeriodBool(FragmentActivity fa, String periodName, String startDate, String endDate, Habit currentHabit, boolean showMandatory, boolean isMandatory) {
		newInstancePeriodBool(periodName, startDate, endDate, currentHabit, showMandatory, isMandatory).show(fa.getSupportFragmentManager(), TAG);
	}

	/**
	 * Static helper to create dialog fragment for one day.
	 *
	 * @param date {@link String} date represented by the dialog
	 * @param dateString {@link String} formatted date for title of the dialog
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory {@link Boolean} Determine if show "mandatory/optional" in dialog
	 * @param isMandatory {@link Boolean} Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static final NumberPickerDialogFragment newInstanceOneDay(String date, String dateString, Habit currentHabit, boolean showMandatory, boolean isMandatory) {
		// Values go into the arguments bundle rather than fields so they survive recreation of the
		// fragment. build reads them back by these same keys.
		NumberPickerDialogFragment dialog = new NumberPickerDialogFragment();
		Bundle arg = new Bundle();
		arg.putBoolean("FROMWIDGET", false);
		arg.putBoolean("PERIODBOOL", false);
		arg.putBoolean("JUSTCOMMENT", false);
		arg.putBoolean("ONEDAY", true);
		arg.putString("DATE", date);
		arg.putString("DATESTRING", dateString);
		arg.putSerializable("HABIT", currentHabit);
		arg.putBoolean("SHOW_MANDATORY", showMandatory);
		arg.putBoolean("IS_MANDATORY", isMandatory);
		dialog.setArguments(arg);
		return dialog;
	}

	/**
	 * Static helper to create dialog fragment for one day comment.
	 *
	 * @param date {@link String} date represented by the dialog
	 * @param dateString {@link String} formatted date for title of the dialog
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory {@link Boolean} Determine if show "mandatory/optional" in dialog
	 * @param isMandatory {@link Boolean} Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static final NumberPickerDialogFragment newInstanceOneDayComment(String date, String dateString, Habit currentHabit, boolean showMandatory, boolean isMandatory) {
		NumberPickerDialogFragment dialog = new NumberPickerDialogFragment();
		Bundle arg = new Bundle();
		arg.putBoolean("FROMWIDGET", false);
		arg.putBoolean("PERIODBOOL", false);
		// This factory differs from newInstanceOneDay only in the JUSTCOMMENT flag, which hides
		// the picker and makes deletion remove just the comment.
		arg.putBoolean("JUSTCOMMENT", true);
		arg.putBoolean("ONEDAY", true);
		arg.putString("DATE", date);
		arg.putString("DATESTRING", dateString);
		arg.putSerializable("HABIT", currentHabit);
		arg.putBoolean("SHOW_MANDATORY", showMandatory);
		arg.putBoolean("IS_MANDATORY", isMandatory);
		dialog.setArguments(arg);
		return dialog;
	}

	/**
	 * Static helper to create dialog fragment for one day (from widget).
	 *
	 * @param date {@link String} date represented by the dialog
	 * @param dateString {@link String} formatted date for title of the dialog
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory Determine if show "mandatory/optional" in dialog
	 * @param isMandatory Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 * @param rowToBeUpdated Widget row to be updated when dialog closes
	 * @param widgetType Widget type: Could be
	 *                   <ul>
	 *                      <li><strong>0</strong>: Weekly</li>
	 *                      <li><strong>1</strong>: List-View</li>
	 *                      <li><strong>2</strong>: Grid-View</li>
	 *                   </ul>
	 */
	public static final NumberPickerDialogFragment newInstanceOneDayFromWidget(String date, String dateString, Habit currentHabit, boolean showMandatory, boolean isMandatory, int rowToBeUpdated, int widgetType) {
		NumberPickerDialogFragment dialog = new NumberPickerDialogFragment();
		Bundle arg = new Bundle();
		arg.putBoolean("FROMWIDGET", true);
		arg.putBoolean("PERIODBOOL", false);
		arg.putBoolean("JUSTCOMMENT", false);
		arg.putBoolean("ONEDAY", true);
		arg.putString("DATE", date);
		arg.putString("DATESTRING", dateString);
		arg.putSerializable("HABIT", currentHabit);
		arg.putBoolean("SHOW_MANDATORY", showMandatory);
		arg.putBoolean("IS_MANDATORY", isMandatory);
		// The row and widget type are stored only for widget launches. build reads them only when
		// FROMWIDGET is true.
		arg.putInt("ROWTOBEUPDATED", rowToBeUpdated);
		arg.putInt("WIDGETTYPE", widgetType);
		dialog.setArguments(arg);
		return dialog;
	}

	/**
	 * Static helper to create dialog fragment for period (not one day).
	 *
	 * @param periodName {@link String} the period the the dialog represent (e.g. month, week)
	 * @param startDate {@link String} start date of period
	 * @param endDate {@link String} end date of period
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory Determine if show "mandatory/optional" in dialog
	 * @param isMandatory Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static final NumberPickerDialogFragment newInstancePeriod(String periodName, String startDate, String endDate, Habit currentHabit, boolean showMandatory, boolean isMandatory) {
		NumberPickerDialogFragment dialog = new NumberPickerDialogFragment();
		Bundle arg = new Bundle();
		arg.putBoolean("FROMWIDGET", false);
		arg.putBoolean("PERIODBOOL", false);
		arg.putBoolean("JUSTCOMMENT", false);
		arg.putBoolean("ONEDAY", false);
		arg.putString("PERIODNAME", periodName);
		arg.putString("STARTDATE", startDate);
		arg.putString("ENDDATE", endDate);
		arg.putSerializable("HABIT", currentHabit);
		arg.putBoolean("SHOW_MANDATORY", showMandatory);
		arg.putBoolean("IS_MANDATORY", isMandatory);
		dialog.setArguments(arg);
		return dialog;
	}

	/**
	 * Static helper to create dialog fragment for period (not one day) for boolean.
	 *
	 * @param periodName {@link String} the period the the dialog represent (e.g. month, week)
	 * @param startDate {@link String} start date of period
	 * @param endDate {@link String} end date of period
	 * @param currentHabit The {@link Habit} represented in the dialog
	 * @param showMandatory Determine if show "mandatory/optional" in dialog
	 * @param isMandatory Set "mandatory" when <code>showMandatory</code> is <code>true</code>
	 *                 ("mandatory" if <code>true</code>, "optional" otherwise).
	 */
	public static final NumberPickerDialogFragment newInstancePeriodBool(String periodName, String startDate, String endDate, Habit currentHabit, boolean showMandatory, boolean isMandatory) {
		NumberPickerDialogFragment dialog = new NumberPickerDialogFragment();
		Bundle arg = new Bundle();
		arg.putBoolean("FROMWIDGET", false);
		arg.putBoolean("PERIODBOOL", true);
		arg.putBoolean("JUSTCOMMENT", false);
		arg.putBoolean("ONEDAY", false);
		arg.putString("PERIODNAME", periodName);
		arg.putString("STARTDATE", startDate);
		arg.putString("ENDDATE", endDate);
		arg.putSerializable("HABIT", currentHabit);
		arg.putBoolean("SHOW_MANDATORY", showMandatory);
		arg.putBoolean("IS_MANDATORY", isMandatory);
		dialog.setArguments(arg);
		return dialog;
	}


	@Override
	@SuppressLint("InflateParams")
	public Builder build(Builder builder) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_number_picker, null);
		PersistentData persistentData = PersistentData.getInstance(getContext());
		if (persistentData.isDarkMode()) {
			((NumberPickerButton) v.findViewById(R.id.increment)).setBackgroundResource(R.drawable.highlighting_greybox_dark);
			((NumberPickerButton) v.findViewById(R.id.decrement)).setBackgroundResource(R.drawable.highlighting_greybox_dark);
			EditText numPickerInput = (EditText) v.findViewById(R.id.numpicker_input);
			numPickerInput.setBackgroundResource(R.drawable.highlighting_greybox_dark);
			numPickerInput.setTextColor(getContext().getResources().getColor(R.color.white));
		}
		builder.setView(v);

		String[] operatorName;
		Bundle arg = getArguments();
		// All state is rebuilt from the arguments bundle each time the dialog is built. The keys
		// must stay in step with those written by the newInstance helpers.
		isPeriodBool = arg.getBoolean("PERIODBOOL");
		oneDay = arg.getBoolean("ONEDAY");
		if (oneDay == true) {
			date = arg.getString("DATE");
			dateString = arg.getString("DATESTRING");
		} else {
			periodName = arg.getString("PERIODNAME");
			startDate = arg.getString("STARTDATE");
			endDate = arg.getString("ENDDATE");
		}
		boolean isMandatory = arg.getBoolean("IS_MANDATORY");
		boolean showMandatory = arg.getBoolean("SHOW_MANDATORY");
		isJustComment = arg.getBoolean("JUSTCOMMENT");
		fromWidget = arg.getBoolean("FROMWIDGET");
		if (fromWidget == true) {
			rowToBeUpdated = arg.getInt("ROWTOBEUPDATED");
			widgetType = arg.getInt("WIDGETTYPE");
		}
		// Outside widget mode this context is later cast to HabitActivity, so the dialog must be
		// hosted by that activity.
		context = getActivity();
		currentHabit = (Habit) arg.getSerializable("HABIT");
		TypeFacedTextView title = (TypeFacedTextView) v.findViewById(R.id.setthenumber);
		if(oneDay) {
			title.setText(dateString);
		} else {
			title.setText(context.getString(R.string.setnrofunitsperiod) + " " + periodName + ".\n\n" + context.getString(R.string.setnrofunitsperiodafter));
		}

		// The index order must match the indices produced by
		// HabitCreator.HABIT_CONSTRAINT_OPERATOR_TO_SPINNER, which selects an entry from this
		// array below.
		operatorName = new String[3];
		operatorName[0] = context.getString(R.string.add_habit_int_streakoperator_smaller_equal);
		operatorName[1] = context.getString(R.string.add_habit_int_streakoperator_larger_equal);
		operatorName[2] = context.getString(R.string.add_habit_int_streakoperator_equal);


		TypeFacedTextView goalText = (TypeFacedTextView) v.findViewById(R.id.number_picker_goal_text);
		// The goal line only makes sense for habits with a numeric bound, so it is hidden for
		// boolean habits and in comment-only mode.
		if (currentHabit.getHabitType() != Habit.HabitType.BOOL && !isJustComment){
			goalText.setVisibility(View.VISIBLE);

			int operatorIndex = HabitCreator.HABIT_CONSTRAINT_OPERATOR_TO_SPINNER.get(currentHabit.getStreakOperator().getValue());
			String mandatoryOrNot;
			if (!showMandatory) {
				mandatoryOrNot = "";
			} else if (isMandatory) {
				mandatoryOrNot = getResources().getString(R.string.number_picker_goal_mandatory_text);
			}
			else {
				mandatoryOrNot = getResources().getString(R.string.number_picker_goal_optional_text);
			}
			goalText.setText(getResources().getString(R.string.number_picker_goal_text) + currentHabit.getVerb() + " "
					+ operatorName[operatorIndex] + " "  + String.valueOf(currentHabit.getStreakBound()) + " "
					+ currentHabit.getNoun() + mandatoryOrNot);
		}
		else{
			goalText.setVisibility(View.GONE);
		}

		numberPicker = (NumberPicker) v.findViewById(R.id.num_picker);
		numberPicker.setCurrent(initialValue);
		numberPickerEditText=numberPicker.getText();
		numberPickerEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		TextView enteracomment = (TextView) v.findViewById(R.id.enteracomment);
		enteracomment.setText(Html.fromHtml(getString(R.string.enteracomment)));
		editText = (EditText) v.findViewById(R.id.edit_text_habit);

		if (PersistentData.getInstance(context).isDarkMode()) {
			goalText.setTextColor(context.getResources().getColor(R.color.white));
			title.setTextColor(context.getResources().getColor(R.color.white));
			enteracomment.setTextColor(context.getResources().getColor(R.color.white));
			editText.setTextColor(context.getResources().getColor(R.color.white));
			editText.setHintTextColor(context.getResources().getColor(R.color.white));
		}

		builder.setTitle(getText(R.string.setnrofunitstitle));
		builder.setPositiveButton(getText(R.string.dialog_set_number), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This commits any text typed into the picker field, so getCurrent returns the
				// typed value and not the last button value.
				numberPicker.validateInput(numberPicker.getText());
				onNumberSet(numberPicker.getCurrent(), editText.getText().toString());
				dismiss();
				if (fromWidget == true) {
					getActivity().finish();
				}
			}
		});
		builder.setNeutralButton(getText(R.string.delete), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDelete();
				// In widget mode the dialog must stay open here. Dismissing it would make
				// onDismiss finish the host activity before the confirmation dialog could be
				// shown.
				if (fromWidget != true) {
					dismiss();
				}
			}
		});
		builder.setNegativeButton(getText(R.string.dialog_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (fromWidget == true) {
					getActivity().finish();
				}
			}
		});

		// In boolean period mode the value can only be changed with the picker buttons, not by
		// typing.
		if (isPeriodBool==true){
			numberPickerEditText.setFocusable(false);
		} else if (isJustComment) {
			editText.setFocusableInTouchMode(true);
			editText.setFocusable(true);
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			numberPickerEditText.requestFocus();
		}
		if (oneDay ==true) {
			// Only one-day dialogs preload the existing comment, from the first element of the
			// returned array. Period dialogs start with an empty comment field.
			editText.setText(DBAccess.getInstance(getActivity()).getComment(date,currentHabit)[0]);
		}
		if (currentHabit.getHabitType() == Habit.HabitType.NUMBER) {
			if (isJustComment) {
				numberPicker.setVisibility(View.GONE);
				// The title depends on the comment loaded above, so this check must run after the
				// preload.
				if (editText.getText().toString().equals("")) {
					builder.setTitle(context.getString(R.string.setcommenttitle));
				} else {
					builder.setTitle(context.getString(R.string.editcommenttitle));
				}
				title.setText(context.getString(R.string.setcomment) + " " + dateString + ".");

			} else {
				numberPicker.setVisibility(View.VISIBLE);
				// Picker positions are steps of the habit's grain, offset so that values start at -1000000
				numberPicker.setChangeBy((int) Math.round(1 / currentHabit.getGrain()));
				numberPicker.setFormatter(new DynamicFormatterDouble(currentHabit.getGrain(), -1000000, 1000000));
				numberPicker.setFormatType(0);
				// This is the number of grain steps spanning -1000000 to 1000000. With a grain of
				// 0.5 the top position is 4000000, which displays as 1000000.
				int maxResolution = (int) (2000000 / currentHabit.getGrain());
				// The range starts at -1 rather than 0 because onNumberSet treats position -1 as
				// "delete this data" instead of as a value.
				numberPicker.setRange(-1, maxResolution);
				numberPicker.updateTextInputType();

				int startValue;
				// Period dialogs always start at zero because a range has no single stored value
				// to show.
				if (oneDay == true) {
					double dayValue = DBAccess.getInstance(getActivity()).getValueInDay(currentHabit, date);
					// A day with no entry starts the picker at 0 rather than at the blank marker
					// value.
					if (dayValue == Habit.getBlankValue()) {
						startValue = ((DynamicFormatterDouble) numberPicker.getFormatter()).fromString(String.valueOf(0));
					} else {
						// The stored value is converted back into a picker position through the
						// same formatter that displays it.
						startValue = ((DynamicFormatterDouble) numberPicker.getFormatter()).fromString(String.valueOf(dayValue));
					}
				} else {
					startValue = ((DynamicFormatterDouble) numberPicker.getFormatter()).fromString(String.valueOf(0));
				}

				numberPicker.setCurrent(startValue);
			}
		} else if (isPeriodBool) {   //BOOLEAN
			numberPicker.setFormatter(new DynamicFormatterBool());

			numberPicker.setFormatType(2);
			numberPicker.setRange(-1, 1);
			numberPicker.updateTextInputType();
			int startValue = ((DynamicFormatterBool) numberPicker.getFormatter()).fromString(String.valueOf(0));
			numberPicker.setCurrent(startValue);

		} else {
			// Any non-number habit outside boolean period mode shows only the comment field. The
			// picker is hidden.
			numberPicker.setVisibility(View.GONE);
			if (editText.getText().toString().equals("")) {
				builder.setTitle(context.getString(R.string.setcommenttitle));
			} else {
				builder.setTitle(context.getString(R.string.editcommenttitle));
			}
			title.setText(context.getString(R.string.setcomment) + " " + dateString + ".");
		}

		// The dialog is pinned to the top of the screen with the background dimmed to 0.7, which
		// leaves room for the soft keyboard below it.
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		wlp.gravity = Gravity.TOP | Gravity.CENTER;
		wlp.y = 0;
		float dim = 0.7f;
		wlp.dimAmount = dim;
		window.setAttributes(wlp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		if (isJustComment) {
			// Comment-only dialogs open with the keyboard already visible, matching the focus
			// request made on the comment field above.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		return builder;
	}

	/**
	 * Method on which comment and number is set, and activity results is adjusted to refresh views.
	 */
	public void onNumberSet(int number, String comment) {
		// The streak is captured before any write so that checkTarget can compare the state before
		// and after this change.
		ReturnStreak oldStreak = DBAccess.getInstance(context).getStreakAndPossibleStreakCompletionUntilToday(currentHabit);

		// In one-day mode the day is used as both bounds, so the range-based database calls below
		// affect only that day.
		if (oneDay) {
			startDate = date;
			endDate = date;
		}
		// An empty comment deletes any existing comment for the range instead of storing an empty
		// one.
		if ("".equals(comment)) {
			DBAccess.getInstance(getActivity()).deleteComment(startDate, endDate, currentHabit, comment);
		} else {
			// Triple-bar sequences are stripped before the length check, so the 500-character cap
			// applies to the text that is actually stored.
			comment = comment.replaceAll("\\|\\|\\|", "");
			if (comment.length() <= 500) {
				DBAccess.getInstance(getActivity()).updateComment(startDate, endDate, currentHabit, comment);
			} else {
				// An over-long comment is still saved, cut to its first 500 characters, and the
				// user is told so by a toast.
				comment = comment.substring(0, 500);
				DBAccess.getInstance(getActivity()).updateComment(startDate, endDate, currentHabit, comment);
				Toast.makeText(getActivity(), R.string.yourcommentistoolong, Toast.LENGTH_SHORT).show();
			}
		}
		// Position -1 is the delete marker for both the number picker and the boolean picker. It
		// removes the stored values for the range rather than writing one.
		if (number == -1) {
			DBAccess.getInstance(getActivity()).deleteHabitData(currentHabit, startDate, endDate);
		} else {
			// Comment-only dialogs and non-number habits outside period-boolean mode write no
			// value here, only the comment handled above.
			if (currentHabit.getHabitType() == Habit.HabitType.NUMBER) {
				if (!isJustComment) {
					String s = ((DynamicFormatterDouble) numberPicker.getFormatter()).toString(number);
					// This inverts the position mapping. With a grain of 0.5, position 2000002
					// gives -1000000 + 2000002 * 0.5 = 1.0, and position 2000000 gives 0.0.
					Double valueToWrite = -1000000 + number * currentHabit.getGrain();
					Toast.makeText(context, context.getString(R.string.newnrofunits)+ " " + s, Toast.LENGTH_LONG).show();
					DBAccess.getInstance(getActivity()).updateValueBetween(currentHabit, startDate, endDate, valueToWrite);
				}
			} else if (isPeriodBool) {
				// For the boolean period picker the position itself is written. Its range is -1 to
				// 1, and -1 has already been handled as delete above.
				DBAccess.getInstance(getActivity()).updateValueBetween(currentHabit, startDate, endDate, number);
			}
		}
		reloadHabits();
		HabitUtils.checkTarget(context, currentHabit, oldStreak);

		// Outside widget mode the host must be a HabitActivity. In widget mode the widget is
		// refreshed and its host activity is closed instead.
		if (!fromWidget) {
			((HabitActivity) context).completeRefresh(true);
		} else {
			refreshWidgetAndCloseActivity();
		}
	}


	/**
	 * Displays an alert dialog to confirm deletion of data.
	 */
	public void onDelete() {
		// The bounds are set now, not on confirmation, because onPositiveButtonClicked reads
		// startDate and endDate and does not set them itself.
		if (oneDay) {
			startDate = date;
			endDate = date;
		}
		SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager());
		builder.setCancelable(true);
		builder.setTitle(context.getString(R.string.reallydeletedata));
		if (oneDay) {
			builder.setMessage(context.getString(R.string.thiswillpermanentlydeletedaydaya));
		} else {
			builder.setMessage(context.getString(R.string.thiswillpermanentlydeleteperioddata));
		}
		// The confirmation dialog reports its buttons back to this fragment, which is why
		// onPositiveButtonClicked here performs the actual deletion.
		builder.setTargetFragment(this, 0);
		builder.setPositiveButtonText(getString(R.string.delete));
		builder.setNegativeButtonText(getString(R.string.cancel));
		builder.show();
	}

	/**
	 * Refresh the {@link CalendarFragment} when a habit is changed.
	 */
	private void reloadHabits() {
		if (!fromWidget) {
			// Only a HabitActivity host has calendar fragments. Widget mode has none to refresh
			// and is skipped.
			for(CalendarFragment fragment : ((HabitActivity) context).getCalendarFragments()) {
				fragment.changeCurrentHabitIfExists(currentHabit.getName());
			}
		}
	}

	/**
	 * Return the {@link NumberPicker} of the dialog.
	 */
	public NumberPicker getNumberPicker() {
		return this.numberPicker;
	}

	/**
	 * Return the comment {@link EditText} of the dialog.
	 */
	public EditText getEditText() {
		return this.editText;
	}

	/**
	 * Defining what to do if clicking on <strong>Yes</strong> button of alert dialog confirming
	 * "Really delete it?".
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {

		if(isJustComment){
			// A comment-only dialog deletes just the comment and leaves the habit's values
			// untouched.
			DBAccess.getInstance(getActivity()).deleteComment(startDate, endDate, currentHabit, null);

		}
		else{
			ReturnStreak oldStreak = null;

			// The streak is taken before deleteHabitData so that checkTarget compares against the
			// state before the deletion.
			oldStreak = DBAccess.getInstance(context).getStreakAndPossibleStreakCompletionUntilToday(currentHabit);

			DBAccess.getInstance(context).deleteHabitData(currentHabit, startDate, endDate);
			HabitUtils.checkTarget(context, currentHabit, oldStreak);
		}
		reloadHabits();
		if (fromWidget != true) {
			((HabitActivity) context).completeRefresh(true);
		} else {
			refreshWidgetAndCloseActivity();
		}

	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// Do nothing
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		FragmentActivity a = getActivity();
		// The activity can already be detached when dismissal happens, so it is checked before
		// finishing. A widget-launched dialog always closes its host activity when it goes away.
		if (fromWidget == true && a != null) {
			getActivity().finish();
		}
	}


	/**
	 * Updates the widget afterward
	 */
	public void refreshWidgetAndCloseActivity() {
		// Each widget type stores its own row id and single-row flag before the refresh. A type
		// other than 0, 1 or 2 skips this step and gets only the full refresh below.
		switch(widgetType){
			case 0:
				SharedPrefsUtils.updateIntSharedPrefsPermissions(context, "shared_pref_row_to_be_updated_id_weeklyview", rowToBeUpdated);
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(context,"shared_pref_widget_only_update_one_row_weeklyview",true);
				break;
			case 1:
				SharedPrefsUtils.updateIntSharedPrefsPermissions(context, "shared_pref_row_to_be_updated_id_listview", rowToBeUpdated);
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(context,"shared_pref_widget_only_update_one_row_listview",true);
				break;
            case 2:
                SharedPrefsUtils.updateIntSharedPrefsPermissions(context, "shared_pref_row_to_be_updated_id_gridview", rowToBeUpdated);
                SharedPrefsUtils.updateBoolSharedPrefsPermissions(context,"shared_pref_widget_only_update_one_row_gridview",true);
                break;
		}

		WidgetUtils.completelyRefreshWidgets(context);

		// This may run after the fragment has lost its activity, so the activity is checked before
		// it is finished.
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
}
