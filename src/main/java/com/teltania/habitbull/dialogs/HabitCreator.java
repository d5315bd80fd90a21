/*
 * Shows the first step of a two-step flow for creating or editing a habit, as a dialog form for
 * name, description, color and category, plus streak operator, bound, noun and verb for numeric
 * habits. show() packs the caller's choices into a Bundle; build() reads them back, takes the
 * habit list adapter and user from the activity's left drawer, and calls initiate() to inflate and
 * fill the form. The Next button checks the fields, copies them into the Habit through
 * updateHabitAndGoal(), dismisses this dialog and opens GoalDialog. In edit mode a neutral button
 * opens a confirmation whose callbacks inactivate or delete the habit and refresh the activity.
 * The clickNextDialog flag, set on the way to GoalDialog and read in onDismiss, decides whether
 * the screen orientation lock is released.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.HabitListAdapter;
import com.teltania.habitbull.R;
import com.teltania.habitbull.TypeFacedArrayAdapter;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.HBActivity;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.fragments.LeftDrawerFragment;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Habit.HabitType;
import com.teltania.habitbull.helpers.Habit.StreakOperator;
import com.teltania.habitbull.helpers.MutableString;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.User;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.CategoryUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment.SimpleDialogBuilder;

/**
 * Serves as the click listener for the eight color swatches and as the ISimpleDialogListener for
 * the inactivate/delete confirmation, which reaches it through habitCreatorAsListener.
 */
public class HabitCreator extends BaseDialogFragment implements OnClickListener, ISimpleDialogListener {

    /**
     * Fragment tag used when show() adds the dialog to the support fragment manager.
     */
    public static String TAG = HabitCreator.class.getSimpleName();

    /**
     * Read from the arguments in build(); it picks the title, the buttons, the uniqueness rule for
     * the name, the order computation, the keyboard pop-up and whether category spinners are
     * shown.
     */
    private boolean createNewHabit;
    private Habit habit;
    private User user;
    private Goal goal;
    private EditText habitName, habitDescription, constraintValueEditReal, nounEditReal, verbEditReal;
    private Spinner constraintOperatorEditSpinnerReal, categoryLevelOne, categoryLevelTwo;
    private HabitListAdapter habitListAdapter; // used to compute the order of a new habit
    /**
     * colors holds the eight tappable swatches and colorsSelect the checkmark images, paired by
     * index, so colorsSelect[i] marks colors[i].
     */
    private ImageView[] colors, colorsSelect;
    /**
     * Loaded from the database in initiate(); index i is the color painted on colors[i], so it
     * needs at least eight entries for the loops that index it up to 7.
     */
    private int[] habitColors;
    private Context context;
    /**
     * Level-two category key handed in by the caller; when non-empty in create mode it is used as
     * the category directly and the spinners are hidden.
     */
    private String categorySelected;
    private InputMethodManager inputMethodManager;
    /**
     * Set to this in initiate() and passed to the confirmation builder, so its buttons call back
     * into the onPositive/Negative/NeutralButtonClicked methods below.
     */
    private Fragment habitCreatorAsListener;
    private HabitActivity habitActivity;
    /**
     * Only set in edit mode, where the edited name is passed to GoalDialog instead of being
     * written into habit; in create mode it stays null.
     */
    private String newHabitNameString;

    /**
     * First entry of the level-one spinner; while it is chosen setLevel2Selection() does nothing,
     * so levelTwoCategorySelected keeps its previous value.
     */
    private static final String NO_SELECTION = "No Selection";

    /**
     * Resource keys parallel to the spinner display names; the level-one array has no NO_SELECTION
     * slot, so spinner position p maps to index p - 1.
     */
    private String[] levelOneCategoriesStringKeyArray;
    private String[] levelTwoCategoriesStringKeyArray;
    /**
     * Both selections hold resource keys, not display names; levelTwoCategorySelected must be
     * non-null before Next is accepted.
     */
    private String levelOneCategorySelected;
    private String levelTwoCategorySelected;

    private View mainView;

    /**
     * Child 0 is the numeric form and child 1 the boolean form, chosen in initiate() from the
     * habit type.
     */
    private ViewFlipper viewFlipper;

    /**
     * The two maps are inverses: spinner position 0, 1, 2 maps to operator value 1, 3, 4 and back,
     * e.g. position 1 gives 3 and 3 gives position 1. SparseIntArray.get returns 0 for a missing
     * key, so any other operator value shows spinner position 0.
     */
    public static final SparseIntArray HABIT_CONSTRAINT_OPERATOR_TO_SPINNER = new SparseIntArray();
    public static final SparseIntArray HABIT_SPINNER_TO_CONSTRAINT_OPERATOR = new SparseIntArray();

    static {
        HABIT_SPINNER_TO_CONSTRAINT_OPERATOR.put(0, 1); // Correspondance between constraint operator values in the spinner, and values in the DB
        HABIT_SPINNER_TO_CONSTRAINT_OPERATOR.put(1, 3);
        HABIT_SPINNER_TO_CONSTRAINT_OPERATOR.put(2, 4);
        HABIT_CONSTRAINT_OPERATOR_TO_SPINNER.put(1, 0); // Correspondance between constraint operator values in the spinner, and values in the DB
        HABIT_CONSTRAINT_OPERATOR_TO_SPINNER.put(3, 1);
        HABIT_CONSTRAINT_OPERATOR_TO_SPINNER.put(4, 2);
    };

    /**
     * Bundle keys written by show() and read back in build().
     */
    private static final String CREATE_NEW_HABIT = "create_new_habit";
    private static final String CLICKED_HABIT = "clicked_habit";
    private static final String CATEGORY_SELECTED = "category_selected";
    private static final String FULLSCREEN = "fullscreen";

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is not shown as a dialog, so the window is
        // only resized when one exists.
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            // Set the size of the dialog not wrapping around the content but going true fullscreen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after build() has supplied the content, so the library's title view and positive
        // button already exist; the activity must be an HBActivity for the typeface cast.
        super.onActivityCreated(savedInstanceState);

        TextView text = (TextView) getView().findViewById(R.id.sdl__title);
        text.setTypeface(((HBActivity) getActivity()).getPersistentData().getTypeFace());

        Button button = getPositiveButton();
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            button.setTextColor(getResources().getColor(R.color.hb_green));
        } else {
            button.setTextColor(getResources().getColor(R.color.hb_purple_dark));
        }
    }

    /**
     * Creates the dialog and shows it at once under TAG; the arguments go into a Bundle, which
     * Android keeps when it recreates the fragment, and build() reads them back. The habit is
     * stored as a Serializable.
     */
    public static HabitCreator show(FragmentActivity activity, Habit habit, boolean isCreateNewHabit, String habitCategory, boolean fullScreen) {
        final HabitCreator fragment = new HabitCreator();
        final Bundle args = new Bundle();
        args.putBoolean(CREATE_NEW_HABIT, isCreateNewHabit);
        args.putSerializable(CLICKED_HABIT, habit);
        args.putString(CATEGORY_SELECTED, habitCategory);
        args.putBoolean(FULLSCREEN, fullScreen);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // When Next or simulateNextClick() set clickNextDialog first, the lock is left in place
        // because the flow goes on into GoalDialog.
        super.onDismiss(dialog);
        // release the screen orientation again
        if (!clickNextDialog) ScreenUtils.unFixDefaultOrientation(context);
    }

    /**
     * Skips the form and goes straight to GoalDialog for a stored habit, loading its goal from the
     * database and passing false for create mode and null for the new name and category. context
     * must be a CalendarActivity or the cast throws ClassCastException.
     */
    public void simulateNextClick(Context context, Habit newHabitCreated) {
        goal = DBAccess.getInstance(context).getGoal(newHabitCreated);
        final GoalDialog goalDialog = new GoalDialog();
        goalDialog.show((CalendarActivity) context, newHabitCreated, false, goal, null, null, fullScreen);
        // Must be set before dismiss(), since dismissing runs onDismiss, which reads this flag.
        clickNextDialog = true; // Set to true because we want to keep the screen locked.
        this.dismiss();
    }

    /**
     * Copies the form into habit before GoalDialog opens; it does not touch goal. In create mode
     * the name is written directly and the order is one past the highest order in the drawer's
     * list, e.g. orders 2, 5 and 3 give 6, and an empty list gives 1. In edit mode the name stays
     * on newHabitNameString.
     */
    public void updateHabitAndGoal() {
        if (createNewHabit) {
            // Create new habit
            habit.setName(habitName.getText().toString());
            setHabitAttributesFromFirstForm();
            int habitOrder = 0;
            for (int i = 0; i < habitListAdapter.getCount(); i++) {
                if (habitListAdapter.getItem(i).getOrder() > habitOrder) {
                    habitOrder = habitListAdapter.getItem(i).getOrder();
                }
            }
            habit.setOrder(habitOrder + 1);
        } else {
            // Update existing habit
            newHabitNameString = habitName.getText().toString();
            setHabitAttributesFromFirstForm();
        }
    }

    /**
     * Reads the description, the color chosen through currentColor and, for numeric habits only,
     * the operator, bound, noun and verb. Double.parseDouble throws NumberFormatException on bad
     * text, so callers check the bound first, as the Next handler does. Example: spinner position
     * 2 maps to operator value 4, which goes to StreakOperator.valueOf.
     */
    public void setHabitAttributesFromFirstForm() {
        habit.setDescription(habitDescription.getText().toString());
        habit.setColor(habitColors[this.currentColor]);
        if (habit.getHabitType() == HabitType.NUMBER) {
            habit.setStreakOperator(StreakOperator.valueOf(HABIT_SPINNER_TO_CONSTRAINT_OPERATOR.get(constraintOperatorEditSpinnerReal.getSelectedItemPosition())));
            habit.setStreakBound(Double.parseDouble(constraintValueEditReal.getText().toString()));
            habit.setNoun(nounEditReal.getText().toString());
            habit.setVerb(verbEditReal.getText().toString());
        }
    }

    /**
     * Positive button of the confirmation built in clickHandlerFirstOk, labelled inactivate: marks
     * the habit inactive in the database, reschedules all reminders, reloads the activity and its
     * drawer, then closes this dialog.
     */
    @Override
    public void onPositiveButtonClicked(int which) {
        // user accepted inactivation
        final Habit habit = this.habit;
        DBAccess.getInstance(context).inactivateHabit(habit);
        AlarmUtils.rescheduleAllReminders(context);
        this.habitActivity.reloadAfterHabitsChange(false, null);
        this.habitActivity.getLeftDrawerFragment().completeRefresh();
        dismiss();
    }

    @Override
    public void onNegativeButtonClicked(int which) {
        // user clicked cancel, cancel the inactivation and do nothing
    }

    /**
     * Neutral button of the same confirmation, labelled delete: removes the habit from the
     * drawer's adapter, deletes it in the database, reloads the activity and drawer, then closes
     * this dialog.
     */
    @Override
    public void onNeutralButtonClicked(int which) {
        // user clicked delete, delete this habit.
        final Habit habit = this.habit;

        // refresh UI or perform any other necessary actions for a deleted habit
        this.habitActivity.getLeftDrawerFragment().getAdapter().remove(habit);

        DBAccess.getInstance(context).deleteHabit(habit);

        this.habitActivity.reloadAfterHabitsChange(false, null);
        this.habitActivity.getLeftDrawerFragment().completeRefresh();

        dismiss();
    }

    public boolean isCreateNewHabit() {
        return createNewHabit;
    }

    public void setCreateNewHabit(boolean createNewHabit) {
        this.createNewHabit = createNewHabit;
    }

    public Habit getHabit() {
        return habit;
    }

    public void setHabit(Habit habit) {
        this.habit = habit;
    }

    @SuppressWarnings("unused")
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Goal getGoal() {
        return goal;
    }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    /**
     * Needs mainView from initiate(). Boolean habits hide the link button; other types show it,
     * labelled by whether the habit already has a fit data type, and a click opens
     * GoogleFitPickerDialog with this dialog, the habit and the passed-in category.
     */
    public void setGoogleFitButton() {
        // Link to Google fit button
        LinearLayout linkToGoogleFitButton = (LinearLayout) mainView.findViewById(R.id.add_habit_google_fit_button);
        // Kept in a local because inside the anonymous listener below, this refers to the
        // listener, not the dialog.
        final HabitCreator habitCreator = this;

        if (habit.getHabitType() == HabitType.BOOL) {
            // Google fit is not available for Boolean habits.
            linkToGoogleFitButton.setVisibility(View.GONE);
        } else {
            linkToGoogleFitButton.setVisibility(View.VISIBLE);

            TextView linkToGoogleFitButtonText = (TextView) mainView.findViewById(R.id.link_to_google_fit_button_text);
            // One-element array so the anonymous listener can read it; the value is fixed when
            // this method runs, so a click uses the link state as of then.
            final boolean[] showUnlinkButton = {false};

            if (habit.getGoogleFitDataType() == null) {
                linkToGoogleFitButtonText.setText(R.string.link_to_google_fit);
                showUnlinkButton[0] = false;
            } else {
                // Habit is already linked with Google fit data type.
                linkToGoogleFitButtonText.setText(R.string.edit_google_fit);
                showUnlinkButton[0] = true;
            }

            linkToGoogleFitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // context is the activity set in build(), hence the FragmentActivity cast.
                    GoogleFitPickerDialog.show((FragmentActivity) context, habit, habitCreator, categorySelected, showUnlinkButton[0]);
                }
            });
        }
    }

    /**
     * Shared by all three dialog buttons and told apart by view id: neutral opens the
     * inactivate/delete confirmation, positive is Next, negative closes the dialog.
     */
    private OnClickListener clickHandlerFirstOk = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.sdl__neutral_button:

                    // open a delete confirmation
                    final SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(getActivity(), ((FragmentActivity)context).getSupportFragmentManager());
                    builder.setTitle(R.string.delete_habit_title);
                    // Not cancelable, so the user must pick a button; positive inactivates,
                    // neutral deletes and negative does nothing, through the listener methods
                    // above.
                    builder.setMessage(Html.fromHtml(getString(R.string.delete_habit_message))).setCancelable(false).setPositiveButtonText(R.string.inactivate).setNegativeButtonText(R.string.cancel).setNeutralButtonText(R.string.delete).setListenerObject(habitCreatorAsListener, -1);
                    builder.show();


                    break;

                case R.id.sdl__positive_button: // first dialog ok button, the Next button
                    // The habit looked up by the typed name is discarded; only the message filled
                    // into MutableString is used, to tell whether that name is taken.
                    boolean allowNextForm = false;
                    MutableString message = new MutableString();
                    DBAccess db = DBAccess.getInstance(context);
                    db.getHabit(habitName.getText().toString(), message);
                    // Checks run in order and the first failure shows a toast and blocks Next;
                    // e.g. an empty name shows only the empty-name toast, even with a description
                    // over 300 characters.
                    if (habitName.getText().toString().equals("")) {
                        Toast.makeText(context, R.string.habitnamecannotbeempt, Toast.LENGTH_LONG).show();
                    } else if (habitName.getText().toString().contains("|||")) {
                        Toast.makeText(context, context.getString(R.string.habitnamecannotcontain) + "|||", Toast.LENGTH_LONG).show();
                    } else if (habitDescription.getText().toString().contains("|||")) {
                        Toast.makeText(context, context.getString(R.string.habitdescrcannotcontain) + "|||", Toast.LENGTH_LONG).show();
                    } else if (createNewHabit && !message.getMessage().equals("Habit does not exist for specified name.")) {
                        Toast.makeText(context, R.string.habitnamemustbeunique, Toast.LENGTH_LONG).show();
                    } else if (!createNewHabit && !message.getMessage().equals("Habit does not exist for specified name.") && !habitName.getText().toString().equals(habit.getName())) { // ignore namecheck in any case except when name similar
                        Toast.makeText(context, R.string.habitnamemustbeunique, Toast.LENGTH_LONG).show();
                    } else if (habitName.getText().toString().length() > 100) {
                        Toast.makeText(context, R.string.habitnametoolong, Toast.LENGTH_LONG).show();
                    } else if (habitDescription.getText().toString().length() > 300) {
                        Toast.makeText(context, R.string.habitdescrtoolong, Toast.LENGTH_LONG).show();
                    } else if (levelTwoCategorySelected == null){
                        Toast.makeText(context, R.string.pleaseselecthabitcat, Toast.LENGTH_LONG).show();
                    } else {
                        // Numeric habits also need bound, noun and verb filled and a bound from
                        // -1000000 to 1000000; "2000000" shows the range toast and "abc" lands in
                        // the catch with the invalid-number toast.
                        if (habit.getHabitType() == HabitType.NUMBER) { // check bound field out only for real habits
                            if (constraintValueEditReal.getText().toString().equals("") || nounEditReal.getText().toString().equals("") || verbEditReal.getText().toString().equals("")) {
                                Toast.makeText(context, R.string.allfieldsneedtobefilledin, Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    double value = Double.parseDouble(constraintValueEditReal.getText().toString());
                                    if (value < -1000000 || value > 1000000) {
                                        Toast.makeText(context, R.string.successvaluebetween, Toast.LENGTH_LONG).show();
                                    } else {
                                        allowNextForm = true;
                                    }
                                } catch (NumberFormatException e) {
                                    allowNextForm = false;
                                    Toast.makeText(context, R.string.notavalidnumber, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            allowNextForm = true;
                        }
                    }

                    if (!allowNextForm) {
                        break;
                    }

                    // In edit mode the stored goal is loaded so GoalDialog starts from it; in
                    // create mode goal is passed as it stands in the field.
                    if (!createNewHabit) {
                        // need to load proper values into goal and habit
                        goal = DBAccess.getInstance(context).getGoal(habit);
                        if (goal == null) {
                            dismiss();
                        }
                    }

                    // Set before dismiss() so onDismiss keeps the orientation fixed for
                    // GoalDialog.
                    HabitCreator.this.clickNextDialog = true; // Set to true because we want to keep the screen locked.
                    HabitCreator.this.dismiss();
                    final GoalDialog goalDialog = new GoalDialog();
                    // The form is copied into habit after dismiss() but before GoalDialog gets
                    // habit, goal, the edited name and the level-two key.
                    updateHabitAndGoal();
                    goalDialog.show(getActivity(), habit, createNewHabit, goal, newHabitNameString, levelTwoCategorySelected, fullScreen);

                    break;

                case R.id.sdl__negative_button:

                    dismiss();
                    break;
            }

        }
    };

    /**
     * Index into habitColors and colorsSelect; it stays 0 unless a swatch is tapped or the habit's
     * color matches a swatch in initiate().
     */
    private int currentColor = 0;
    /**
     * Counts level-one selection callbacks so the first one does not reset level two; initiate()
     * sets it back to 0.
     */
    int levelOneOnItemSelectedFiredCount = 0;

    private boolean clickNextDialog = false; // False by default, set when moving on to the goal dialog.
    /**
     * Read from the arguments in build(); when true the dialog can't be cancelled and has no
     * Cancel button, and the value is passed on to GoalDialog.
     */
    private boolean fullScreen = false;

    /**
     * Called by the dialog library to assemble the dialog. The activity must be a HabitActivity,
     * and initiate() must run before the buttons are added since it sets the view and title.
     * Example: create mode without fullScreen gets Next and Cancel; edit mode with fullScreen gets
     * Next and Inactivate/Delete but no Cancel.
     */
    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        Bundle args = getArguments();
        fullScreen = args.getBoolean(FULLSCREEN);
        if (fullScreen) {
            this.setCancelable(false);
        }

        habitActivity = (HabitActivity) getActivity();
        LeftDrawerFragment leftDrawerFragment = habitActivity.getLeftDrawerFragment();
        Bundle arguments = getArguments();
        createNewHabit = arguments.getBoolean(CREATE_NEW_HABIT);
        habit = (Habit) arguments.getSerializable(CLICKED_HABIT);
        // Stored with putString; a String is Serializable, so reading it with getSerializable and
        // casting works.
        categorySelected = (String) arguments.getSerializable(CATEGORY_SELECTED);
        context = getActivity();
        habitListAdapter = leftDrawerFragment.getAdapter();
        user = leftDrawerFragment.getUser();
        initiate(habit, builder);
        if (createNewHabit) {
            builder.setPositiveButton(getString(R.string.next), clickHandlerFirstOk); // Allows user to enter goal
        } else {
            builder.setPositiveButton(getString(R.string.next), clickHandlerFirstOk); // Allows user to enter updated goal
            builder.setNeutralButton(Html.fromHtml(getString(R.string.inactivate_delete)), clickHandlerFirstOk); // Allows user to delete habit or inactivate it
        }
        if (!fullScreen) builder.setNegativeButton(getString(R.string.cancel), clickHandlerFirstOk);

        // Needs the dialog to exist already. Pins the window to the top center and dims what is
        // behind it at 0.7; onStart later sets width and height to MATCH_PARENT.
        Window dialogWindow = this.getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        layoutParams.y=0;
        layoutParams.dimAmount=0.7f;
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return builder;
    }

    private OnItemSelectedListener levelOneSpinnerItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // get level 1 category selection
            if (position == 0) {
                levelOneCategorySelected = parent.getSelectedItem().toString();
            } else {
                levelOneCategorySelected = levelOneCategoriesStringKeyArray[position - 1];
            }

            // the reason for this check is that for the first item that
            // is rendered for level one category, this method will be called multiple
            // times, which is unnecessary as the same thing is always going to be rendered
            // (which is null since we haven't made a selection yet)
            if (levelOneOnItemSelectedFiredCount > 0) {
                // hide the keyboard
                inputMethodManager.hideSoftInputFromWindow(habitName.getWindowToken(), 0);

                // Refills the level-two spinner with no preselection, so its first entry becomes
                // the level-two choice.
                setLevel2Selection(null);
            }

            levelOneOnItemSelectedFiredCount ++;

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Does nothing while level one is null or NO_SELECTION. Otherwise it loads the level-two names
     * for the English form of the level-one key, turns each into a resource key and display
     * string, fills the spinner, preselects the given key if any and stores the key at the
     * spinner's current position.
     */
    private void setLevel2Selection(String level2CategorySelected) {

        if (levelOneCategorySelected != null
                && ! levelOneCategorySelected.equals(NO_SELECTION)) {
            String[] categoriesLevelTwo = DBAccess.getInstance(context).getLevel2Categories(CategoryUtils.categoryKeyToEnglish.get(levelOneCategorySelected));
            String[] categoriesLevelTwoStringArray = new String[categoriesLevelTwo.length];
            levelTwoCategoriesStringKeyArray = new String[categoriesLevelTwo.length];
            for (int i = 0; i < categoriesLevelTwo.length; i++) {
                // Key derivation drops "&", spaces and "-" and lowercases, e.g. "Mind-Body Care"
                // becomes "mindbodycare"; each key must name a string resource, as getIdentifier
                // returns 0 for unknown names and getString(0) throws Resources.NotFoundException.
                String categoryKey = categoriesLevelTwo[i].replace("&", "").replace(" ", "").replace("-", "").toLowerCase();
                categoriesLevelTwoStringArray[i] = context.getString(context.getResources().getIdentifier(categoryKey, "string", context.getPackageName()));

                levelTwoCategoriesStringKeyArray[i] = categoryKey;
            }

            ArrayAdapter<String> dataAdapter;
            if (PersistentData.getInstance(context).isDarkMode()) {
                dataAdapter = new TypeFacedArrayAdapter(context, R.layout.custom_simple_spinner_item_dark, categoriesLevelTwoStringArray);
            } else {
                dataAdapter = new TypeFacedArrayAdapter(context, R.layout.custom_simple_spinner_item, categoriesLevelTwoStringArray);
            }
            categoryLevelTwo.setAdapter(dataAdapter);

            if (level2CategorySelected != null) {
                // Preselection matches by localized display name, so the key is first turned back
                // into its string resource.
                String level2CategoryName = context.getString(context.getResources().getIdentifier(level2CategorySelected, "string", context.getPackageName()));
                categoryLevelTwo.setSelection(dataAdapter.getPosition(level2CategoryName));
            }


            // A fresh adapter starts at position 0, so with no key given the first level-two entry
            // is stored; the key array and spinner entries share indexes.
            levelTwoCategorySelected = levelTwoCategoriesStringKeyArray[categoryLevelTwo.getSelectedItemPosition()];

        }

    }

    /**
     * Inflates the themed layout, hands it to the builder, and fills every field from tmpHabit:
     * the numeric or boolean form, name and description, color swatches, category spinners and the
     * fit link button. It reads createNewHabit, categorySelected and context, so build() must set
     * those first.
     */
    @SuppressLint("InflateParams")
    public void initiate(Habit tmpHabit, BaseDialogFragment.Builder builder) {
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.habitCreatorAsListener = this;

        this.levelOneOnItemSelectedFiredCount = 0; // reset, otherwise not good

        boolean darkMode = PersistentData.getInstance(context).isDarkMode();

        if (darkMode) {
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_habit_dark, null);
        } else {
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_habit, null);
        }

        // The view is given to the builder before its fields are found and filled; the builder
        // keeps the same view object.
        builder.setView(mainView);

        habit = tmpHabit;

        viewFlipper = (ViewFlipper) mainView.findViewById(R.id.habit_viewflipper); // shows the real or bool form based on the habit type.

        final String level2CategoryKey;

        // Only numeric habits fill the operator spinner, bound, noun and verb; boolean habits
        // leave those fields unset.
        if (habit.getHabitType() == HabitType.NUMBER) {

            // Real habit
            viewFlipper.setDisplayedChild(0);
            // Set the quantitative content
            constraintOperatorEditSpinnerReal = (Spinner) mainView.findViewById(R.id.add_habit_real_streak_operator);
            // Order must match the position keys of the two operator maps, positions 0, 1 and 2.
            String[] constraintOperatorString = new String[3];
            constraintOperatorString[0] = context.getString(R.string.add_habit_int_streakoperator_smaller_equal);
            constraintOperatorString[1] = context.getString(R.string.add_habit_int_streakoperator_larger_equal);
            constraintOperatorString[2] = context.getString(R.string.add_habit_int_streakoperator_equal);
            ArrayAdapter<String> dataAdapter;
            if (PersistentData.getInstance(context).isDarkMode()) {
                dataAdapter = new TypeFacedArrayAdapter(context, R.layout.custom_simple_spinner_item_dark, constraintOperatorString);
            } else {
                dataAdapter = new TypeFacedArrayAdapter(context, R.layout.custom_simple_spinner_item, constraintOperatorString);
            }
            constraintOperatorEditSpinnerReal.setAdapter(dataAdapter);
            // Shows the habit's current operator, using the DB-value-to-position map.
            constraintOperatorEditSpinnerReal.setSelection(HABIT_CONSTRAINT_OPERATOR_TO_SPINNER.get(habit.getStreakOperator().getValue()));

            constraintValueEditReal = (EditText) mainView.findViewById(R.id.add_habit_real_streakbound);
            constraintValueEditReal.setText(String.valueOf(habit.getStreakBound()));
            // Enter or D-pad center closes the keyboard and consumes the key; other keys pass
            // through.
            constraintValueEditReal.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER)) {
                        inputMethodManager.hideSoftInputFromWindow(constraintValueEditReal.getWindowToken(), 0);
                        return true;
                    } else {
                        return false;
                    }
                }


            });
            TextView successtxtview = (TextView) mainView.findViewById(R.id.successfulday);
            successtxtview.setText(Html.fromHtml(context.getString(R.string.successfulday)));
            nounEditReal = (EditText) mainView.findViewById(R.id.add_habit_real_noun);
            verbEditReal = (EditText) mainView.findViewById(R.id.add_habit_real_verb);

            if (PersistentData.getInstance(context).isDarkMode()) {
                nounEditReal.setTextColor(context.getResources().getColor(R.color.white));
                nounEditReal.setHintTextColor(context.getResources().getColor(R.color.white));
                verbEditReal.setTextColor(context.getResources().getColor(R.color.white));
                verbEditReal.setHintTextColor(context.getResources().getColor(R.color.white));
                constraintValueEditReal.setTextColor(context.getResources().getColor(R.color.white));
                constraintValueEditReal.setHintTextColor(context.getResources().getColor(R.color.white));
            }

            if (createNewHabit) {
                if (categorySelected != null) {
                    // Get habit verb and noun suggestion here.
                    String[] verbNounSuggestion = DBAccess.getInstance(context).getVerbAndNounSuggestion(CategoryUtils.categoryKeyToEnglish.get(categorySelected));
                    if (verbNounSuggestion != null) {
                        if (verbNounSuggestion[0] != null && verbNounSuggestion[1] != null && verbNounSuggestion[2] != null) {
                            nounEditReal.setText(verbNounSuggestion[1]);
                            verbEditReal.setText(verbNounSuggestion[0]);
                            int habitTypeSpinnerSelectedItemVal = Integer.valueOf(verbNounSuggestion[2]).intValue();
                            constraintOperatorEditSpinnerReal.setSelection(HABIT_CONSTRAINT_OPERATOR_TO_SPINNER.get(habitTypeSpinnerSelectedItemVal));
                        }
                    }
                }
            } else {
                // This is for edit mode.
                if (habit.getNoun() != null && !habit.getNoun().equals("")) nounEditReal.setText(habit.getNoun());
                if (habit.getVerb() != null && !habit.getVerb().equals("")) verbEditReal.setText(habit.getVerb());
            }

            // End set quantitative content

        } else {

            // Bool habit
            viewFlipper.setDisplayedChild(1);

        }

        habitName = (EditText) mainView.findViewById(R.id.add_habit_name);

        if (PersistentData.getInstance(context).isDarkMode()) {
            habitName.setTextColor(context.getResources().getColor(R.color.white));
            habitName.setHintTextColor(context.getResources().getColor(R.color.white));
        }

        // This makes the keyboard display if and only if you are editing the habit name (not for editing the description).
        if (createNewHabit) {
            // After 100 ms a synthetic touch down and up at (0, 0) is sent to the name field,
            // which focuses it and brings up the keyboard, in create mode only. Both events are
            // recycled after dispatch, returning them to MotionEvent's pool.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long downTime = SystemClock.uptimeMillis();
                    long eventTime = SystemClock.uptimeMillis();
                    float x = 0.0f;
                    float y = 0.0f;
                    // List of meta states found here: http://developer.android.com/reference/android/view/KeyEvent.html#getMetaState%28%29
                    int metaState = 0;
                    MotionEvent motionEvent = MotionEvent.obtain(
                            downTime,
                            eventTime,
                            MotionEvent.ACTION_DOWN,
                            x,
                            y,
                            metaState
                    );

                    MotionEvent motionEvent2 = MotionEvent.obtain(
                            downTime,
                            eventTime,
                            MotionEvent.ACTION_UP,
                            x,
                            y,
                            metaState
                    );

                    habitName.dispatchTouchEvent(motionEvent); // Have to fire two of these in order to get keyboard to pop up.
                    habitName.dispatchTouchEvent(motionEvent2);
                    motionEvent.recycle();
                    motionEvent2.recycle();
                }
            }, 100);
        }

        habitDescription = (EditText) mainView.findViewById(R.id.add_habit_description);
        if (PersistentData.getInstance(context).isDarkMode()) {
            habitDescription.setTextColor(context.getResources().getColor(R.color.white));
            habitDescription.setHintTextColor(context.getResources().getColor(R.color.white));
        }

        // Same key handling as the bound field: Enter or D-pad center closes the keyboard instead
        // of reaching the field.
        habitDescription.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    inputMethodManager.hideSoftInputFromWindow(habitDescription.getWindowToken(), 0);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The title is set on the builder here, so build() must call initiate() before the dialog
        // is created.
        if (createNewHabit) {
            builder.setTitle(context.getString(R.string.add_habit_dialog_title));
        } else {
            builder.setTitle(context.getString(R.string.edit_habit_dialog_title));
        }

        // Put the text into the fields.
        habitName.setText(habit.getName());
        habitDescription.setText(habit.getDescription());

        // Swatch views are looked up by fixed ids; the index order here matches the id order in
        // onClick.
        colors = new ImageView[8];
        colors[0] = (ImageView) mainView.findViewById(R.id.add_habit_color_1);
        colors[1] = (ImageView) mainView.findViewById(R.id.add_habit_color_2);
        colors[2] = (ImageView) mainView.findViewById(R.id.add_habit_color_3);
        colors[3] = (ImageView) mainView.findViewById(R.id.add_habit_color_4);
        colors[4] = (ImageView) mainView.findViewById(R.id.add_habit_color_5);
        colors[5] = (ImageView) mainView.findViewById(R.id.add_habit_color_6);
        colors[6] = (ImageView) mainView.findViewById(R.id.add_habit_color_7);
        colors[7] = (ImageView) mainView.findViewById(R.id.add_habit_color_8);

        colorsSelect = new ImageView[8];
        colorsSelect[0] = (ImageView) mainView.findViewById(R.id.add_habit_color_1_select);
        colorsSelect[1] = (ImageView) mainView.findViewById(R.id.add_habit_color_2_select);
        colorsSelect[2] = (ImageView) mainView.findViewById(R.id.add_habit_color_3_select);
        colorsSelect[3] = (ImageView) mainView.findViewById(R.id.add_habit_color_4_select);
        colorsSelect[4] = (ImageView) mainView.findViewById(R.id.add_habit_color_5_select);
        colorsSelect[5] = (ImageView) mainView.findViewById(R.id.add_habit_color_6_select);
        colorsSelect[6] = (ImageView) mainView.findViewById(R.id.add_habit_color_7_select);
        colorsSelect[7] = (ImageView) mainView.findViewById(R.id.add_habit_color_8_select);

        // Each swatch is painted with the database color at its index and uses this dialog as
        // click listener.
        habitColors = DBAccess.getInstance(context).getAllHabitColours();

        for (int i = 0; i < colors.length; i++) {
            colors[i].setOnClickListener(this);
            colors[i].setBackgroundColor(habitColors[i]);
        }

        // Select the current color of the habit
        for (int i = 0; i < colors.length; i++) {
            if (habit.getColor() == habitColors[i]) {
                this.currentColor = i;
                break;
            }
        }
        colorsSelect[currentColor].setImageResource(R.drawable.checkmark);

        categoryLevelOne = (Spinner) mainView.findViewById(R.id.category_level_1);
        categoryLevelTwo = (Spinner) mainView.findViewById(R.id.category_level_2);

        TextView chooseHabitLabel = (TextView) mainView.findViewById(R.id.choosehabitcategory);
        final String level1CategoryKey;
        // In edit mode the habit's stored level-two category and its level-one parent are turned
        // into resource keys the same way as in setLevel2Selection().
        if (!isCreateNewHabit()) {
            String englishOfLevel2CategoryFromHabit = DBAccess.getInstance(context).getHabitCategory(habit);
            level2CategoryKey = englishOfLevel2CategoryFromHabit.replace("&", "").replace(" ", "").replace("-", "").toLowerCase();
            String level2CategoryName = context.getString(context.getResources().getIdentifier(level2CategoryKey, "string", context.getPackageName()));

            String englishOfLevel1Category = DBAccess.getInstance(context).getLevel1Category(englishOfLevel2CategoryFromHabit);
            level1CategoryKey = englishOfLevel1Category.replace("&", "").replace(" ", "").replace("-", "").toLowerCase();
            String level1CategoryName = context.getString(context.getResources().getIdentifier(level1CategoryKey, "string", context.getPackageName()));
        } else {
            level1CategoryKey = null;
            level2CategoryKey = null;
        }

        // Populate categories spinner
        String[] categoriesLevelOne = DBAccess.getInstance(context).getAllLevel1Categories();
        String[] categoriesLevelOneStringArray = new String[categoriesLevelOne.length];
        levelOneCategoriesStringKeyArray = new String[categoriesLevelOne.length];
        for (int i = 0; i < categoriesLevelOne.length; i++) {
            String categoryKey = categoriesLevelOne[i].replace("&", "").replace(" ", "").replace("-", "").toLowerCase();
            categoriesLevelOneStringArray[i] = context.getString(context.getResources().getIdentifier(categoryKey, "string", context.getPackageName()));

            levelOneCategoriesStringKeyArray[i] = categoryKey;
        }
        // Prepends NO_SELECTION, which shifts every display name one position after its key.
        String[] levelOneArray = new String[categoriesLevelOneStringArray.length + 1];
        levelOneArray[0] = NO_SELECTION;
        for (int i = 1; i < levelOneArray.length; i++) {
            levelOneArray[i] = categoriesLevelOneStringArray[i - 1];
        }

        // A category passed in for a new habit skips the spinners and becomes the level-two choice
        // directly, so Next needs no category selection.
        if (createNewHabit && categorySelected != null && !categorySelected.isEmpty()) {
            chooseHabitLabel.setVisibility(View.GONE);
            categoryLevelOne.setVisibility(View.GONE);
            categoryLevelTwo.setVisibility(View.GONE);
            levelTwoCategorySelected = categorySelected;
        } else {
            chooseHabitLabel.setVisibility(View.VISIBLE);
            categoryLevelOne.setVisibility(View.VISIBLE);
            categoryLevelTwo.setVisibility(View.VISIBLE);

            ArrayAdapter<String> dataAdapterLevelOne;
            if (PersistentData.getInstance(context).isDarkMode()) {
                dataAdapterLevelOne = new TypeFacedArrayAdapter(context, R.layout.custom_simple_spinner_item_dark, levelOneArray);
            } else {
                dataAdapterLevelOne = new TypeFacedArrayAdapter(context, R.layout.custom_simple_spinner_item, levelOneArray);
            }
            categoryLevelOne.setAdapter(dataAdapterLevelOne);

            // In edit mode the spinner is set by display name and levelOneCategorySelected is
            // stored directly, so setLevel2Selection() below can use it.
            if (level1CategoryKey != null) {

                String level1CategoryName = context.getString(context.getResources().getIdentifier(level1CategoryKey, "string", context.getPackageName()));
                categoryLevelOne.setSelection(dataAdapterLevelOne.getPosition(level1CategoryName));

                levelOneCategorySelected = level1CategoryKey;

            }
            // Attached after the preselection; the first callback it gets is counted by
            // levelOneOnItemSelectedFiredCount and leaves the level-two list as is.
            categoryLevelOne.setOnItemSelectedListener(levelOneSpinnerItemSelectedListener);
            categoryLevelTwo.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The level-two key array and spinner entries share indexes, so the position
                    // picks the matching key.
                    levelTwoCategorySelected = levelTwoCategoriesStringKeyArray[position];

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // In edit mode fills level two under the habit's level-one category and selects its
            // stored category; in create mode level one is still null, so it does nothing.
            setLevel2Selection(level2CategoryKey);

        }


        // Runs last because it needs mainView and the habit type.
        setGoogleFitButton();
    }

    /**
     * Handles taps on the eight swatches: closes the keyboard, maps the swatch id to its index and
     * moves the checkmark. Example: tapping add_habit_color_3 sets currentColor to 2, shows the
     * checkmark on colorsSelect[2] and clears it from the other seven. Any other id leaves
     * currentColor as it was.
     */
    @Override
    public void onClick(View v) {

        // hide the soft keyboard
        inputMethodManager.hideSoftInputFromWindow(habitName.getWindowToken(), 0);
        switch (v.getId()) {
            case R.id.add_habit_color_1:
                currentColor = 0;
                break;

            case R.id.add_habit_color_2:
                currentColor = 1;
                break;

            case R.id.add_habit_color_3:
                currentColor = 2;
                break;

            case R.id.add_habit_color_4:
                currentColor = 3;
                break;

            case R.id.add_habit_color_5:
                currentColor = 4;
                break;

            case R.id.add_habit_color_6:
                currentColor = 5;
                break;

            case R.id.add_habit_color_7:
                currentColor = 6;
                break;

            case R.id.add_habit_color_8:
                currentColor = 7;
                break;
        }

        // Remove the old checkmark and put it on the new one.
        for (int i = 0; i < colorsSelect.length; i++) {
            if (i == currentColor) {
                colorsSelect[i].setImageResource(R.drawable.checkmark);
            } else {
                colorsSelect[i].setImageDrawable(null);
            }
        }
    }

}
