package com.teltania.habitbull;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.activities.OnboardingActivity;
import com.teltania.habitbull.activities.ProfileActivity;
import com.teltania.habitbull.activities.SettingsActivity;
import com.teltania.habitbull.broadcastreceivers.AppNotificationAlarmReceiver;
import com.teltania.habitbull.broadcastreceivers.HabitNotificationAlarmReceiver;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.PincodeChanger;
import com.teltania.habitbull.dialogs.UsernameChanger;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    private static final String EMAIL = "ann@example.com";

    // J2: Facebook sign-up from the login screen fills the Parse user with the Facebook profile, then the calendar
    @Test
    public void facebookSignUpStoresProfileAndOpensCalendar() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb42", "Ann Lee", EMAIL, "female"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook).performClick();
        idle();

        assertEquals(CalendarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        ParseUser saved = savedUser("parse_user_var_fb_id", "fb42");
        assertNotNull(saved);
        assertTrue(ParseFacebookUtils.isLinked(saved));
        assertEquals("Ann Lee", saved.get("parse_user_var_full_name"));
        assertEquals(EMAIL, saved.get("email"));
        assertEquals("female", saved.get("parse_user_var_gender"));
        assertEquals(DBAccess.getInstance(context).getUser().getGUID().toString(), saved.get("parse_user_var_guid"));
        assertTrue(LoginUtils.checkIfUserHasAccess(context));
    }

    // J2 branch: the Facebook e-mail belongs to an existing account: it is kept as a clash, not taken over
    @Test
    public void facebookSignUpWithTakenEmailKeepsItAsClash() throws Exception {
        ParseUser other = new ParseUser(); // an e-mail account made on another device
        other.setUsername(EMAIL);
        other.setEmail(EMAIL);
        other.save();
        AccessToken.setCurrentAccessToken(new AccessToken("fb7", "Ann Lee", EMAIL, "female"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook).performClick();
        idle();

        ParseUser saved = savedUser("parse_user_var_fb_id", "fb7");
        assertEquals(EMAIL, saved.get("parse_user_var_clashed_email"));
        assertEquals(true, saved.get("parse_user_var_email_clash"));
        assertNull(saved.get("email"));
        assertEquals(CalendarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // J4: log out on the profile page
    @Test
    public void logOutClearsTokenAndRemindersAndReturnsToLogin() throws Exception {
        signUp(EMAIL);
        addHabitWithReminder("Run");
        final String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
        waitFor(() -> server.getFcmToken(guid) != null);
        assertTrue(alarmSetFor(HabitNotificationAlarmReceiver.class));
        assertTrue(alarmSetFor(AppNotificationAlarmReceiver.class));
        shadowOf((Application) context).clearBroadcastIntents();

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_logout_button).performClick();
        idle();

        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertFalse(alarmSetFor(HabitNotificationAlarmReceiver.class));
        assertFalse(alarmSetFor(AppNotificationAlarmReceiver.class));
        waitFor(() -> server.getFcmToken(guid) == null);
        boolean widgetsRefreshed = false;
        for (Intent sent : shadowOf((Application) context).getBroadcastIntents())
            widgetsRefreshed |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction());
        assertTrue(widgetsRefreshed);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_main).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // J5: the onboarding after the first habit ends on the calendar opening the reminders; after a reminder, the tutorial
    @Test
    public void onboardingLastPageOpensCalendarWithItsExtra() throws Exception {
        assertEquals(true, lastOnboardingPage("after_habit_creation").getBooleanExtra("starting_show_reminder_dialog", false));
        assertEquals(true, lastOnboardingPage("after_set_reminder").getBooleanExtra("starting_show_after_onboarding_closed", false));
    }

    // J6: PIN set on the profile page is asked for at the next start; wrong refused, right proceeds; remove clears it
    @Test
    public void pincodeSetIsAskedAtNextStartAndCanBeRemoved() throws Exception {
        signUp(EMAIL);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        PincodeChanger changer = openPincodeChanger(profile);
        ((EditText) changer.getView().findViewById(R.id.pincode_edit)).setText("1234");
        changer.getView().findViewById(R.id.sdl__positive_button).performClick();
        idle();
        assertEquals(md5("1234"), SharedPrefsUtils.getStringSharedPrefsPermissions(context, "shared_pref_pincode_hash", ""));
        assertEquals(profile.getString(R.string.profile_pincode_on), text(profile, R.id.profile_pincode_text));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_pincode).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.login_pincode_edit)).setText("4321");
        login.findViewById(R.id.login_pincode_ok).performClick();
        assertEquals(login.getString(R.string.wrongpincode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.login_pincode_edit)).setText("1234");
        login.findViewById(R.id.login_pincode_ok).performClick();
        assertEquals(CalendarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        changer = openPincodeChanger(profile);
        changer.getView().findViewById(R.id.sdl__neutral_button).performClick();
        idle();
        assertEquals("", SharedPrefsUtils.getStringSharedPrefsPermissions(context, "shared_pref_pincode_hash", "x"));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(CalendarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // J6: with auto-lock, leaving the calendar locks the app; coming back goes through the PIN screen
    @Test
    public void autoLockOnLeavingCalendarAsksForPincode() throws Exception {
        Intent calendarIntent = signUp(EMAIL);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        PincodeChanger changer = openPincodeChanger(profile);
        ((EditText) changer.getView().findViewById(R.id.pincode_edit)).setText("1234");
        changer.getView().findViewById(R.id.sdl__positive_button).performClick();
        idle();

        org.robolectric.android.controller.ActivityController<CalendarActivity> calendar =
                Robolectric.buildActivity(CalendarActivity.class, calendarIntent).setup();
        idle();
        calendar.pause().stop();
        assertTrue(SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_pincode_is_locked_now", false));
        calendar.restart().start();
        assertEquals(LoginActivity.class.getName(), shadowOf(calendar.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calendar.get().isFinishing());
    }

    // J46: settings changed on the settings screen reach the code that uses them
    @Test
    public void settingsChangeThemeAndDailyAlarm() throws Exception {
        signUp(EMAIL);
        assertTrue(alarmSetFor(AppNotificationAlarmReceiver.class));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        preference(settings, R.string.pref_app_alarm).setValue("0");
        idle();
        assertFalse(alarmSetFor(AppNotificationAlarmReceiver.class));
        preference(settings, R.string.pref_app_alarm).setValue("1");
        idle();
        assertTrue(alarmSetFor(AppNotificationAlarmReceiver.class));

        assertFalse(PersistentData.getInstance(context).isDarkMode());
        preference(settings, R.string.pref_theme).setValue("1");
        idle();
        assertTrue(PersistentData.getInstance(context).isDarkMode());
    }

    // J47: the profile page shows the account's e-mail; its username entry opens UsernameChanger
    @Test
    public void profileShowsEmailAndOpensUsernameChanger() throws Exception {
        signUp(EMAIL);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(EMAIL, text(profile, R.id.profile_account_text));
        assertEquals(View.GONE, profile.findViewById(R.id.profile_register).getVisibility());
        profile.findViewById(R.id.profile_username_button).performClick();
        idle();
        Fragment dialog = profile.getSupportFragmentManager().findFragmentByTag(UsernameChanger.TAG);
        assertTrue(dialog instanceof UsernameChanger && dialog.isAdded());
    }

    // Rule: Parse error codes map to the messages shown to the user; an unknown code to none
    @Test
    public void parseErrorCodesMapToMessages() {
        assertEquals(context.getString(R.string.wrongemailorpass), message(101));
        assertEquals(context.getString(R.string.connectionfailed), message(100));
        assertEquals(context.getString(R.string.emailaddressalreadytaken), message(202));
        assertEquals(context.getString(R.string.emailaddressalreadytaken), message(203));
        assertEquals(context.getString(R.string.emailaddressinvalid), message(125));
        assertEquals(context.getString(R.string.providepassword), message(201));
        assertEquals(context.getString(R.string.accountalreadylinked), message(208));
        assertEquals("", message(999));
    }

    // Rule: access needs an authenticated, non-anonymous (or registered anonymous) user who created or logged into the account here
    @Test
    public void userHasAccessOnlyWhenSignedInHere() throws Exception {
        assertFalse(LoginUtils.checkIfUserHasAccess(context));
        ParseUser.enableAutomaticUser();
        assertFalse(LoginUtils.checkIfUserHasAccess(context)); // unsaved anonymous user
        signUp(EMAIL);
        assertTrue(LoginUtils.checkIfUserHasAccess(context));
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_installed_after_login_system_created_account", false);
        assertFalse(LoginUtils.checkIfUserHasAccess(context)); // account never created nor logged into on this device
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_installed_after_login_system_logged_in_once", true);
        assertTrue(LoginUtils.checkIfUserHasAccess(context));
        ParseUser.logOut();
        assertFalse(LoginUtils.checkIfUserHasAccess(context));
    }

    // Helpers -------------------------------------------------------------------------------------------------

    /* Signs up with e-mail on the login screen; returns the intent it started (the calendar). */
    private Intent signUp(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.login_signup).performClick();
        idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void addHabitWithReminder(String name) {
        DBAccess db = DBAccess.getInstance(context);
        Habit habit = new Habit(context, name, "", 0, db.getAllHabitColours()[0], 0, true, 8, 0, true, null);
        db.addHabit(habit, "Running");
        db.addHabitDetail(habit);
        db.addGoal(habit, new GoalEveryDay(30));
        db.addReminder(new Reminder(db.getHabit(name), Calendar.MONDAY, false, false, false, true, 8, 0, "", false, false));
        AlarmUtils.rescheduleAllReminders(context);
    }

    private Intent lastOnboardingPage(String flow) {
        Intent intent = new Intent(context, OnboardingActivity.class).putExtra(flow, true);
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.onboarding_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        View button = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View candidate = pager.getChildAt(i).findViewById(R.id.addhabit);
            if (candidate.getVisibility() == View.VISIBLE) button = candidate;
        }
        button.performClick();
        assertTrue(onboarding.isFinishing());
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static PincodeChanger openPincodeChanger(ProfileActivity profile) {
        profile.findViewById(R.id.profile_pincode_button).performClick();
        idle();
        return (PincodeChanger) profile.getSupportFragmentManager().findFragmentByTag(PincodeChanger.TAG);
    }

    @SuppressWarnings("deprecation")
    private static ListPreference preference(SettingsActivity settings, int key) {
        return (ListPreference) settings.findPreference(settings.getString(key));
    }

    private boolean alarmSetFor(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) return true;
        }
        return false;
    }

    private static ParseUser savedUser(String key, Object value) {
        final ParseUser[] found = new ParseUser[1];
        ParseUser.getQuery().whereEqualTo(key, value).getFirstInBackground((user, e) -> found[0] = user);
        return found[0];
    }

    private String message(int code) {
        return LoginUtils.getParseErrorMessageAsString(context, new ParseException(code, ""));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, hash));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        idle();
    }
}
