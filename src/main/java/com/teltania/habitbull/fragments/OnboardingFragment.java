package com.teltania.habitbull.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.utils.ActivityUtils;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.parse.ParseUser;

// ****************************************************************************************
// *** This fragment is used for the onboarding tutorial screens, after login as well as
// *** after creating a habit or setting a reminder.
// ****************************************************************************************
public class OnboardingFragment extends Fragment {

    /**
     * Bundle.getBoolean returns false for a missing key, so a fragment without either AFTER_ flag
     * runs the login flow.
     */
    public static final String POSITION = "position";
    public static final String TEXT1 = "text1";
    public static final String TEXT2 = "text2";
    public static final String AFTER_HABIT_CREATION = "after_habit_creation";
    public static final String AFTER_SET_REMINDER = "after_set_reminder";

    /**
     * Both flags are overwritten from the arguments on every onCreateView.
     */
    private boolean afterHabitCreation = false;
    private boolean afterSetReminder = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.onboarding_fragment, container, false);

        final String text1 = getArguments().getString(TEXT1);
        final String text2 = getArguments().getString(TEXT2);
        final int position = getArguments().getInt(POSITION);
        afterHabitCreation = getArguments().getBoolean(AFTER_HABIT_CREATION);
        afterSetReminder = getArguments().getBoolean(AFTER_SET_REMINDER);

        TextView text1_v = (TextView) root.findViewById(R.id.tutorialscreen_text);
        TextView text2_v = (TextView) root.findViewById(R.id.tutorialscreen_text2);

        text1_v.setText(text1);
        text2_v.setText(text2);

        ImageView addHabit = (ImageView) root.findViewById(R.id.addhabit);
        final ProgressBar spinner = (ProgressBar) root.findViewById(R.id.progressbar);

        spinner.setVisibility(View.GONE);

        // Nur im letzten View wird der addhabit Button angezeigt
        if (afterHabitCreation) {
            // After habit creation (instead of the last screen) just use a 3-screen screen-flow
            if (position == 2) {
                // In the habit-creation flow only page 2 shows the button, with the alarm icon.
                addHabit.setVisibility(View.VISIBLE);
                addHabit.setImageDrawable(getResources().getDrawable(R.drawable.alarm_purple));
                addHabit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // This key must match the extra CalendarActivity reads to open the
                        // reminder dialog.
                        bundle.putBoolean("starting_show_reminder_dialog", true);
                        Intent i = new Intent(getActivity(), CalendarActivity.class);
                        i.putExtras(bundle);
                        ActivityUtils.startActivityWithTransitionIfApplicable(i, getActivity());
                        // Finishing this activity after starting the calendar keeps Back from
                        // returning to the onboarding pages.
                        getActivity().finish();
                    }
                });
            } else {
                addHabit.setVisibility(View.GONE);
            }
        } else if (afterSetReminder) {
            // After setting a reminder (instead of the last screen) just use a 3-screen screen-flow
            if (position == 2) {
                addHabit.setVisibility(View.VISIBLE);
                // The reminder flow reuses the button with the checkmark icon and sends a
                // different extra.
                addHabit.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_purple));
                addHabit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // This key must match the extra CalendarActivity reads.
                        bundle.putBoolean("starting_show_after_onboarding_closed", true);
                        Intent i = new Intent(getActivity(), CalendarActivity.class);
                        i.putExtras(bundle);
                        ActivityUtils.startActivityWithTransitionIfApplicable(i, getActivity());
                        getActivity().finish();
                    }
                });
            } else {
                addHabit.setVisibility(View.GONE);
            }
        } else {
            // In the login flow the button shows only at position 7; every other page hides it.
            if (position == 7) {
                addHabit.setVisibility(View.VISIBLE);
                // Only this branch casts to LoginActivity; the two flows above work in any host
                // activity.
                addHabit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If people are waiting for calendar activity to be started then start it

                        // **********************************************************************************
                        // If user is ready after registering, send prefs, send everything and then
                        // proceed to calendar activity with necessary extras
                        if (((LoginActivity) getActivity()).isReadyForProceedToCalendarActivityAfterRegister()) {
                            // Send all SharedPrefs To Parse to parse.com
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            // The user returned by the first send is passed to the second, so keep
                            // this order.
                            currentUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(getActivity(), currentUser, false);
                            SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(getActivity(), currentUser, true);
                            // Only the register path passes true and the email text; the other two
                            // pass false and "".
                            LoginUtils.proceedToCalendarActivity(getActivity(), (LoginActivity) getActivity(), true, ((LoginActivity) getActivity()).getEmailField().getText().toString(), false, true, false, "", false, -1, -1);
                            // **********************************************************************************
                            // If user is ready after the facebook login, send prefs, send everything and then
                            // proceed to calendar activity with necessary extras
                        } else if (((LoginActivity) getActivity()).isReadyForProceedToCalendarActivityAfterFacebook()) {
                            // Send all SharedPrefs To Parse to parse.com
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            currentUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(getActivity(), currentUser, false);
                            SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(getActivity(), currentUser, true);
                            LoginUtils.proceedToCalendarActivity(getActivity(), (LoginActivity) getActivity(), false, "", false, true, false, "", false, -1, -1);
                            // **********************************************************************************
                            // If user is ready as anonymous user, send prefs, send everything and then
                            // proceed to calendar activity with necessary extras
                        } else if (((LoginActivity) getActivity()).isReadyForProceedToCalendarActivityAfterAnonymous()) {
                            // Send all SharedPrefs To Parse to parse.com
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            currentUser = SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(getActivity(), currentUser, false);
                            SharedPrefsOnlineUtils.sendAllParseVarsFromSharedPrefsToParse(getActivity(), currentUser, true);
                            LoginUtils.proceedToCalendarActivity(getActivity(), (LoginActivity) getActivity(), false, "", false, true, false, "", false, -1, -1);
                            // **********************************************************************************
                            // If non of the conditions above was met yet, then user hasn't made all necessary
                            // steps yet. It's now time to show a spinner.
                        } else {
                            ((LoginActivity) getActivity()).setContinueButtonPressedAfterOnboarding(true);
                            spinner.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                addHabit.setVisibility(View.GONE);
            }
        }

        return root;
    }
}
