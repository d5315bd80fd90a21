/*
 * Lets the user link a habit to one Google Fit data type, or unlink it, through a dialog with six
 * mutually exclusive radio rows. The static show method creates the fragment and hands it its
 * habit and options; build creates the buttons and inflates the layout, and onStart binds the
 * radio views, preselects the habit's current type and opens a Fit client connection. The Link
 * button writes the chosen type string onto the habit and then opens a HabitCreator or refreshes
 * the one passed in, while the static client and the authInProgress flag are shared with the
 * hosting CalendarActivity, which receives the REQUEST_OAUTH result.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.ConnectionUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class GoogleFitPickerDialog extends SimpleDialogFragment {

    /**
     * Used both as the log tag and as the fragment manager tag in show.
     */
    private static String TAG = "GoogleFitPickerDialog";
    /**
     * Holds the most recent client from buildFitnessClient; each new build disconnects and
     * replaces the previous one, and getFitnessClient returns whichever was built last.
     */
    public static GoogleApiClient mClient = null;
    /**
     * Request code handed to startResolutionForResult so the host activity can recognise the
     * sign-in result in its own onActivityResult.
     */
    public static final int REQUEST_OAUTH = 8413;
    public static boolean setSuccessfulOAUTH;
    /**
     * Static, so it is shared by every instance and outlives the dialog; build overwrites it with
     * the current activity each time a dialog is built.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private View layout;
    /**
     * Set true just before a resolution activity is launched, so further connection failures do
     * not open a second one while the first is still pending.
     */
    public static boolean authInProgress = false;
    /**
     * True only after Link was pressed; onDismiss reads it to leave the screen orientation fixed
     * for the HabitCreator that follows.
     */
    private boolean clickNextDialog = false;
    private Habit habit;
    public HabitCreator habitCreator;
    public String habitCategory;
    /**
     * When false, build adds no Unlink button.
     */
    private boolean showUnlink = true;

    /**
     * Whole-row containers; tapping a row selects the same option as tapping its radio button.
     */
    private LinearLayout checkBoxLayoutSteps;
    private LinearLayout checkBoxLayoutWeight;
    private LinearLayout checkBoxLayoutCaloriesConsumed;
    private LinearLayout checkBoxLayoutCaloriesExpended;
    private LinearLayout checkBoxLayoutNIKEFUEL;
    private LinearLayout checkBoxLayoutAdidasJumpHeight;

    private RadioButton checkBoxSteps;
    private RadioButton checkBoxWeight;
    private RadioButton checkBoxCaloriesConsumed;
    private RadioButton checkBoxCaloriesExpended;
    private RadioButton checkBoxNIKEFUEL;
    private RadioButton checkBoxAdidasJumpHeight;

    /**
     * Passes all state through the setters before showing, so build and onStart can rely on habit
     * being set; habitCreator may be null, which changes what the Link button does.
     */
    public static void show(FragmentActivity activity, Habit habit, HabitCreator habitCreator, String habitCategory, boolean showUnlink) {

        final GoogleFitPickerDialog googleFitPickerDialog = new GoogleFitPickerDialog();
        googleFitPickerDialog.setHabit(habit);
        googleFitPickerDialog.setHabitCreator(habitCreator);
        googleFitPickerDialog.setHabitCategory(habitCategory);
        googleFitPickerDialog.setShowUnlink(showUnlink);
        googleFitPickerDialog.show(activity.getSupportFragmentManager(), TAG);

    }


    /**
     * Builds the dialog shell; the radio views inside layout are looked up later, in onStart, so
     * layout must be inflated here before onStart runs.
     */
    @Override
    @SuppressLint("InflateParams")
    public Builder build(final Builder builder) {
        // Every later use of context, in onStart, onDismiss and the Fit client callbacks, reads
        // this static value.
        context = getActivity();
        layout = LayoutInflater.from(context).inflate(R.layout.google_fit_picker, null);
        builder.setTitle(context.getString(R.string.linktogooglefit));
        builder.setView(layout);
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Unlink clears the data type rather than choosing one, so it is offered only when the
        // caller asks for it.
        if (showUnlink)
        builder.setNeutralButton(context.getResources().getString(R.string.unlink), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null type marks the habit as not linked; the change is made only on the
                // in-memory habit object.
                habit.setGoogleFitDataType(null);

                // With no creator open, unlinking just closes the dialog; onDismiss then releases
                // the orientation because clickNextDialog stays false.
                if (habitCreator != null) habitCreator.setGoogleFitButton();
                dismiss();
            }
        });

        builder.setPositiveButton(context.getResources().getString(R.string.link), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null only when no radio is checked, which onStart prevents by always
                // checking one. For example, with the weight radio checked the chain stops at its
                // second test and stores "com.google.weight".
                String googleFitDataType = null;

                if (checkBoxSteps.isChecked()) googleFitDataType = "com.google.step_count.delta";
                else if (checkBoxWeight.isChecked()) googleFitDataType = "com.google.weight";
                else if (checkBoxCaloriesConsumed.isChecked()) googleFitDataType = "com.google.calories.consumed";
                else if (checkBoxCaloriesExpended.isChecked()) googleFitDataType = "com.google.calories.expended";
                else if (checkBoxNIKEFUEL.isChecked()) googleFitDataType = "com.nike.NIKEFUEL";
                else if (checkBoxAdidasJumpHeight.isChecked()) googleFitDataType = "com.adidas.jump.height";


                // Written to the habit before the creator is shown or refreshed, so either one
                // reads the new type.
                habit.setGoogleFitDataType(googleFitDataType);

                // With no creator yet, a new one is shown and registered on the host; both casts
                // require the host to be a CalendarActivity and throw ClassCastException
                // otherwise.
                if (habitCreator == null) {
                    HabitCreator habitCreator = HabitCreator.show((FragmentActivity) context, habit, true, habitCategory, false);

                    ((CalendarActivity) context).setHabitCreator(habitCreator);

                } else habitCreator.setGoogleFitButton();

                // Must be set before dismiss, because dismiss triggers onDismiss, which reads it.
                clickNextDialog = true;
                dismiss();
            }
        });

        return builder;
    }

    /**
     * Only the habit's name is saved; the full Habit object is reloaded from the database by that
     * name after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Requires habit to be non-null; a null habit here throws NullPointerException.
        outState.putString("HABIT", habit.getName());
        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressLint("InflateParams")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null bundle means a fresh dialog whose habit came from show; otherwise the habit is
        // looked up by its saved name.
        if (savedInstanceState != null) {
            final String habitName = savedInstanceState.getString("HABIT");

            habit = DBAccess.getInstance(context).getHabit(habitName);

        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        if (PersistentData.getInstance(context).isDarkMode()) {
            inflater.inflate(R.layout.habit_info_dialog_dark, null);
        } else {
            inflater.inflate(R.layout.habit_info_dialog, null);
        }

    }

    /**
     * Runs each time the dialog becomes visible, so the views are looked up, the checked state is
     * reset from the habit and the listeners are set again on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The returned client is also stored in mClient; a failed connection is handled by the
        // listener in buildFitnessClient, which may start the OAuth resolution.
        buildFitnessClient(context).connect();

        checkBoxLayoutSteps = layout.findViewById(R.id.google_fit_radio_layout_steps);
        checkBoxLayoutWeight = layout.findViewById(R.id.google_fit_radio_layout_weight);
        checkBoxLayoutCaloriesConsumed = layout.findViewById(R.id.google_fit_radio_layout_calories_consumed);
        checkBoxLayoutCaloriesExpended = layout.findViewById(R.id.google_fit_radio_layout_calories_expended);
        checkBoxLayoutNIKEFUEL = layout.findViewById(R.id.google_fit_radio_layout_nikefuel);
        checkBoxLayoutAdidasJumpHeight = layout.findViewById(R.id.google_fit_radio_layout_adidas_jump_height);

        checkBoxSteps = layout.findViewById(R.id.google_fit_picker_radio_steps);
        checkBoxWeight = layout.findViewById(R.id.google_fit_picker_radio_weight);
        checkBoxCaloriesConsumed = layout.findViewById(R.id.google_fit_picker_radio_calories_consumed);
        checkBoxCaloriesExpended = layout.findViewById(R.id.google_fit_picker_radio_calories_expended);
        checkBoxNIKEFUEL = layout.findViewById(R.id.google_fit_picker_radio_nikefuel);
        checkBoxAdidasJumpHeight = layout.findViewById(R.id.google_fit_picker_radio_adidas_jump_height);

        // Preselects the habit's stored type; null and any string outside the six known types both
        // fall back to steps, so exactly one radio is always checked.
        String googleFitDataType = habit.getGoogleFitDataType();

        if (googleFitDataType == null) checkBoxStepsCheck();
        else {
            if (googleFitDataType.equals("com.google.step_count.delta")) checkBoxStepsCheck();
            else if (googleFitDataType.equals("com.google.weight")) checkBoxWeightCheck();
            else if (googleFitDataType.equals("com.google.calories.consumed")) checkBoxCaloriesConsumedCheck();
            else if (googleFitDataType.equals("com.google.calories.expended")) checkBoxCaloriesExpendedCheck();
            else if (googleFitDataType.equals("com.nike.NIKEFUEL")) checkBoxNIKEFUELCheck();
            else if (googleFitDataType.equals("com.adidas.jump.height")) checkBoxAdidasJumpHeightCheck();

            else checkBoxStepsCheck();
        }


        // Row listeners make the whole row a tap target, and each calls the same helper as its
        // radio button below.
        checkBoxLayoutSteps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxStepsCheck();
            }
        });

        checkBoxLayoutWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               checkBoxWeightCheck();
            }
        });

        checkBoxLayoutCaloriesConsumed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxCaloriesConsumedCheck();
            }
        });

        checkBoxLayoutCaloriesExpended.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxCaloriesExpendedCheck();
            }
        });

        checkBoxLayoutNIKEFUEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxNIKEFUELCheck();
            }
        });

        checkBoxLayoutAdidasJumpHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxAdidasJumpHeightCheck();
            }
        });

        // The radios also route through the helpers, which clear the other five, so tapping one
        // option deselects the rest.
        checkBoxSteps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxStepsCheck();
            }
        });

        checkBoxWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxWeightCheck();
            }
        });

        checkBoxCaloriesConsumed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxCaloriesConsumedCheck();
            }
        });

        checkBoxCaloriesExpended.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxCaloriesExpendedCheck();
            }
        });

        checkBoxNIKEFUEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxNIKEFUELCheck();
            }
        });

        checkBoxAdidasJumpHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxAdidasJumpHeightCheck();
            }
        });

    }

    /**
     * Each of the six helpers sets one radio and clears the other five, keeping exactly one option
     * checked; the Link button's if-else chain relies on this.
     */
    private void checkBoxAdidasJumpHeightCheck() {
        checkBoxSteps.setChecked(false);
        checkBoxWeight.setChecked(false);
        checkBoxCaloriesConsumed.setChecked(false);
        checkBoxCaloriesExpended.setChecked(false);
        checkBoxNIKEFUEL.setChecked(false);
        checkBoxAdidasJumpHeight.setChecked(true);
    }

    private void checkBoxNIKEFUELCheck() {
        checkBoxSteps.setChecked(false);
        checkBoxWeight.setChecked(false);
        checkBoxCaloriesConsumed.setChecked(false);
        checkBoxCaloriesExpended.setChecked(false);
        checkBoxNIKEFUEL.setChecked(true);
        checkBoxAdidasJumpHeight.setChecked(false);
    }

    private void checkBoxCaloriesExpendedCheck() {
        checkBoxSteps.setChecked(false);
        checkBoxWeight.setChecked(false);
        checkBoxCaloriesConsumed.setChecked(false);
        checkBoxCaloriesExpended.setChecked(true);
        checkBoxNIKEFUEL.setChecked(false);
        checkBoxAdidasJumpHeight.setChecked(false);
    }


    private void checkBoxCaloriesConsumedCheck() {
        checkBoxSteps.setChecked(false);
        checkBoxWeight.setChecked(false);
        checkBoxCaloriesConsumed.setChecked(true);
        checkBoxCaloriesExpended.setChecked(false);
        checkBoxNIKEFUEL.setChecked(false);
        checkBoxAdidasJumpHeight.setChecked(false);
    }


    private void checkBoxWeightCheck() {
        checkBoxSteps.setChecked(false);
        checkBoxWeight.setChecked(true);
        checkBoxCaloriesConsumed.setChecked(false);
        checkBoxCaloriesExpended.setChecked(false);
        checkBoxNIKEFUEL.setChecked(false);
        checkBoxAdidasJumpHeight.setChecked(false);
    }


    private void checkBoxStepsCheck() {
        checkBoxSteps.setChecked(true);
        checkBoxWeight.setChecked(false);
        checkBoxCaloriesConsumed.setChecked(false);
        checkBoxCaloriesExpended.setChecked(false);
        checkBoxNIKEFUEL.setChecked(false);
        checkBoxAdidasJumpHeight.setChecked(false);
    }

    /**
     * Runs for every dismissal, whether from Cancel, Unlink, Link or a back press.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only Link sets clickNextDialog, so Cancel, Unlink and back presses release the fixed
        // orientation here, while Link leaves it fixed for the creator that opens next.
        if (!clickNextDialog) {
            ScreenUtils.unFixDefaultOrientation(context);
        }

    }

    private void setHabit(Habit habit) {
        this.habit = habit;
    }

    private void setHabitCreator(HabitCreator habitCreator) {
        this.habitCreator = habitCreator;
    }

    private void setHabitCategory(String habitCategory) {
        this.habitCategory = habitCategory;
    }

    private void setShowUnlink(boolean showUnlink) {
        this.showUnlink = showUnlink;
    }

    /**
     * Returns null if no client has been built yet.
     */
    public static GoogleApiClient getFitnessClient() {
        return mClient;
    }


    /**
     * Disconnects any earlier client first, then builds a new one with the history API and read
     * scopes for activity and body data; the callbacks refer to the shared static mClient.
     */
    public static GoogleApiClient buildFitnessClient(final Context context) {
        // Create the Google API Client
        if (mClient != null) mClient.disconnect();
        mClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.read"))
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {

                            // The client disconnects as soon as it connects; no fitness data is
                            // read through it in this method.
                            @Override
                            public void onConnected(Bundle bundle) {
                                Log.i(TAG, "Connected!!!");


                                mClient.disconnect();


                            }

                            // Only logs; the two causes it tests are the ones named by the
                            // library, and any other cause is ignored.
                            @Override
                            public void onConnectionSuspended(int cause) {
                                if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.i(TAG, "Connection lost.  Cause: Network Lost.");
                                } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        }
                )
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {

                            // The given context is later cast to CalendarActivity and to Activity,
                            // so the caller must pass the host activity.
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                // Without internet the user gets a toast and nothing else, so no
                                // resolution starts and authInProgress is left unchanged.
                                if (!ConnectionUtils.isInternetAvailable(context)) {
                                    Toast.makeText(context, R.string.nointernetconnlinkingwillfail, Toast.LENGTH_LONG).show();
                                } else {
                                    Log.i(TAG, "Connection failed. Cause: " + result.toString());
                                    // A failure with no resolution shows the Play services error
                                    // dialog with request code 0 and returns, leaving
                                    // authInProgress untouched.
                                    if (!result.hasResolution()) {
                                        GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
                                                (CalendarActivity) context, 0).show();
                                        return;
                                    }
                                    // If a resolution is already pending, this failure is dropped,
                                    // so at most one sign-in activity is started at a time.
                                    if (!authInProgress) {
                                        try {
                                            Log.i(TAG, "Attempting to resolve failed connection");
                                            // Set before the call so that any failure arriving
                                            // while the activity is starting sees the flag.
                                            authInProgress = true;
                                            result.startResolutionForResult((Activity) context,
                                                    REQUEST_OAUTH);
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.e(TAG, "Exception while starting resolution activity", e);
                                            // Reset when the launch itself fails, so a later
                                            // failure can try again; on a successful launch the
                                            // flag stays true.
                                            authInProgress = false;
                                        }
                                    }


                                }

                            }
                        }
                )
                .build();

        // Not yet connected; the caller must call connect on it, as onStart does.
        return mClient;
    }


}
