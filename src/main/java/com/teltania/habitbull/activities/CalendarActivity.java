/*
 * The main habit screen, built on HabitActivity. On first creation it passes the starting habit
 * name and the start flags to its fragments and shows a random toast; once the activity is resumed
 * it performs its start action. Start actions are read from the launching Intent and tried in a
 * fixed priority, so only one runs per launch. It also reconnects the fitness client after the
 * account chooser returns, and exposes its calendar fragment, reminder dialog and habit creator to
 * other code.
 */
package com.teltania.habitbull.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltania.habitbull.dialogs.GoogleFitPickerDialog;
import com.teltania.habitbull.dialogs.HabitCreator;
import com.teltania.habitbull.dialogs.ReminderOverviewDialog;
import com.teltania.habitbull.fragments.CalendarFragment;
import com.teltania.habitbull.utils.AlertDialogUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.ToastUtils;

/**
 * The main screen of the app, opened after login, from the daily notification and from the onboarding screens.
 */
public class CalendarActivity extends HabitActivity {

    /**
     * Intent extra keys; the literal keys LoginActivity reads match the first three.
     */
    public static final String STARTING_HABIT_NAME = "starting_habit_name";
    public static final String STARTING_FORUM_POST_ID = "starting_forum_post_id";
    public static final String STARTING_FORUM_POST_CATEGORY = "starting_forum_post_category";
    public static final String STARTING_SHOW_HABIT_CREATOR = "starting_show_habit_creator";
    public static final String STARTING_SHOW_REMINDER_DIALOG = "starting_show_reminder_dialog";
    public static final String STARTING_SHOW_AFTER_ONBOARDING_CLOSED = "starting_show_after_onboarding_closed";
    public static final String SHOW_PREMIUM_DIALOG = "show_premium_dialog";

    /**
     * Request code for the forum post screen that handleStartExtras starts.
     */
    private static final int REQUEST_POST = 7;

    private HabitCreator habitCreator;
    /**
     * Set only when onCreate runs without saved state, so a recreated activity does not repeat its
     * start action.
     */
    private boolean startActionsPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Intent intent = getIntent();

            Bundle leftDrawerArguments = new Bundle();
            leftDrawerArguments.putBoolean(STARTING_SHOW_HABIT_CREATOR, intent.getBooleanExtra(STARTING_SHOW_HABIT_CREATOR, false));
            leftDrawerArguments.putBoolean(STARTING_SHOW_REMINDER_DIALOG, intent.getBooleanExtra(STARTING_SHOW_REMINDER_DIALOG, false));

            initializeFragments(createCalendarFragmentArguments(intent.getStringExtra(STARTING_HABIT_NAME), null, null), leftDrawerArguments);

            // Start actions wait for onResume, which runs after onCreate has built the fragments.
            startActionsPending = true;
            ToastUtils.displayRandomToast(context);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (startActionsPending && !isFinishing()) {
            // Cleared before acting, so a later resume does not run the action again.
            startActionsPending = false;
            handleStartExtras(getIntent());
        }
    }

    /**
     * Carries out what the screen was opened for: a forum post, the premium screen, the habit creator or the
     * reminders of the onboarding.
     */
    private void handleStartExtras(Intent intent) {
        int forumPostId = intent.getIntExtra(STARTING_FORUM_POST_ID, -1);
        // Priority: a positive post id, then the premium dialog, the habit creator, the reminder
        // overview, and otherwise the tutorial and drawer; each launch runs only the first one
        // that applies.
        if (forumPostId > 0) {
            // The pin lock on stop is turned off before the post screen is started, since showing
            // it stops this activity.
            setPinLockOnStop(false);
            Intent postIntent = new Intent(context, PostActivity.class);
            postIntent.putExtra(PostActivity.TITLE_POST_ID, forumPostId);
            // The category defaults to 1 when the extra is missing.
            postIntent.putExtra(PostActivity.TITLE_CATEGORY_ID, intent.getIntExtra(STARTING_FORUM_POST_CATEGORY, 1));
            postIntent.putExtra(PostActivity.IS_FROM_WEEKLY, false);
            startActivityForResult(postIntent, REQUEST_POST);
        } else if (intent.getBooleanExtra(SHOW_PREMIUM_DIALOG, false) && getLeftDrawerFragment() != null) {
            getLeftDrawerFragment().showPremium();
        } else if (intent.getBooleanExtra(STARTING_SHOW_HABIT_CREATOR, false)) {
            addNewHabit(true);
        } else if (intent.getBooleanExtra(STARTING_SHOW_REMINDER_DIALOG, false)) {
            // The reminder overview needs a current habit; without one, nothing is shown.
            CalendarFragment calendarFragment = getCalendarFragment();
            if (calendarFragment != null && calendarFragment.getCurrentHabit() != null)
                showReminderOverview(calendarFragment.getCurrentHabit(), true);
        } else {
            if (intent.getBooleanExtra(STARTING_SHOW_AFTER_ONBOARDING_CLOSED, false)
                    && SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_show_tutorial", true)) {
                SharedPrefsOnlineUtils.saveSharedPrefOfflineBool(context, "shared_pref_show_tutorial", false);
                AlertDialogUtils.showSimpleTutorialDialog(context);
            }
            openDrawerIfNeeded();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the Google Fit account was chosen / access granted: connect again
        if (requestCode == GoogleFitPickerDialog.REQUEST_OAUTH && resultCode == Activity.RESULT_OK
                && GoogleFitPickerDialog.getFitnessClient() != null) {
            // The client is connected again only when the OAuth request returned RESULT_OK and a
            // client exists.
            GoogleFitPickerDialog.getFitnessClient().connect();
        }
    }

    public ReminderOverviewDialog getReminderOverview() {
        return reminderOverview;
    }

    public void setHabitCreator(HabitCreator habitCreator) {
        this.habitCreator = habitCreator;
    }

    public CalendarFragment getCalendarFragment() {
        return getCalendarFragments()[0];
    }
}
