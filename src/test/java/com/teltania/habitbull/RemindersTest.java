/*
 * Robolectric tests of habit reminders, their notifications and actions, the reboot and
 * daily-nudge alarms, and forum pushes. They store reminders through DBAccess, arm them with
 * AlarmUtils, and deliver the armed intents as broadcasts. They then check the shadow alarm and
 * notification managers and the value stored for today. Notification actions run by starting
 * NotificationActionService with the action's saved intent. The app works on background threads,
 * so deliver joins new threads and waitFor polls while idling the main looper. Expected times are
 * built from the current clock at minute precision.
 */
package com.teltania.habitbull;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.activities.OnboardingActivity;
import com.teltania.habitbull.activities.SettingsActivity;
import com.teltania.habitbull.broadcastreceivers.AppNotificationAlarmReceiver;
import com.teltania.habitbull.broadcastreceivers.HabitNotificationAlarmReceiver;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.ReminderOverviewDialog;
import com.teltania.habitbull.dialogs.ReminderSetDialog;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.services.MyFcmListenerService;
import com.teltania.habitbull.services.MyInstanceIDListenerService;
import com.teltania.habitbull.services.NotificationActionService;
import com.teltania.habitbull.services.TrackDataService;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J22-J25 (habit reminders, their notification and actions, reboot, daily nudge) and J39 (forum push). */
public class RemindersTest extends AppTestCase {

    /**
     * One minute in milliseconds, used for recurring intervals and for trigger-time arithmetic.
     */
    private static final long MINUTE = 60000L;

    // J22: the reminders menu -> "+" of every day -> Set stores a reminder per weekday and arms each; Remove undoes both
    @Test
    public void reminderSetFromOverviewIsStoredAndArmedThenRemoved() throws Exception {
        Habit habit = addHabit("Read", false);
        CalendarActivity activity = openMonthlyCalendar();
        shadowOf(activity).clickMenuItem(R.id.menu_reminders);
        idle();
        ReminderOverviewDialog overview = (ReminderOverviewDialog) dialog(activity, ReminderOverviewDialog.TAG);
        // The before and after times bracket the Set click, each truncated to the minute. The
        // default reminder minute has already started, so its alarm falls on the same minute
        // tomorrow. For a click at 09:15:40, before is 09:15:00 and the trigger is 09:15:00 the
        // next day.
        long before = minute(Calendar.getInstance()).getTimeInMillis();
        overview.getView().findViewById(R.id.everyday_reminder_add).performClick();
        idle();
        dialog(activity, ReminderSetDialog.TAG).getView().findViewById(R.id.sdl__positive_button).performClick();
        idle();
        long after = minute(Calendar.getInstance()).getTimeInMillis();

        List<Reminder> stored = DBAccess.getInstance(context).getAllReminders(habit).getAllReminders();
        // The every-day "+" stores one reminder per weekday, seven rows, and arms an alarm for
        // each.
        assertEquals(7, stored.size());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(HabitNotificationAlarmReceiver.class);
        assertEquals(7, alarms.size());
        Set<Long> armedIds = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            // the single reminder is set at the current minute by default: that has passed, so tomorrow
            assertTrue(alarm.triggerAtTime >= plusDay(before) && alarm.triggerAtTime <= plusDay(after));
            // Collects the reminder id carried by each alarm intent so that every stored reminder
            // can be matched to an armed alarm.
            armedIds.add(saved(alarm).getLongExtra(AlarmUtils.EXTRA_HABIT_NOTIFICATION_ALARM_REMINDER_ID, -1));
        }
        for (Reminder reminder : stored) assertTrue(armedIds.contains(reminder.getReminderId()));

        ViewGroup everyDay = (ViewGroup) overview.getView().findViewById(R.id.everyday_reminder_remindersbox_single);
        // The overview shows the seven weekday reminders as a single every-day entry.
        assertEquals(1, everyDay.getChildCount());
        everyDay.getChildAt(0).performClick();
        idle();
        // The neutral button removes the reminder: its rows and all its alarms must be gone.
        dialog(activity, ReminderSetDialog.TAG).getView().findViewById(R.id.sdl__neutral_button).performClick();
        idle();
        assertEquals(0, DBAccess.getInstance(context).getAllReminders(habit).getReminderCount());
        assertEquals(0, alarms(HabitNotificationAlarmReceiver.class).size());
    }

    // a reminder set alike on each goal day is one reminder of the goal days, also where the goal has a single day
    @Test
    public void reminderOnTheOnlyGoalDayIsTheGoalDaysReminder() {
        Habit habit = addHabit("Swim", false);
        // The goal has only its first day flag set, and a Monday reminder is added.
        // getGoalDayReminders(false) must still group it as one goal-day reminder.
        DBAccess.getInstance(context).updateGoal(habit, new GoalCertainDaysOfWeek(true, false, false, false, false, false, false, 0));
        addReminder(habit, Calendar.MONDAY, 7, 30, false);
        assertEquals(1, DBAccess.getInstance(context).getAllReminders(habit).getGoalDayReminders(false).size());
    }

    // host: CalendarActivity started with starting_show_reminder_dialog opens the overview full screen; OK goes on
    @Test
    public void startExtraShowsReminderOverviewLeadingToOnboarding() throws Exception {
        addHabit("Walk", false);
        Intent start = new Intent(context, CalendarActivity.class).putExtra(CalendarActivity.STARTING_SHOW_REMINDER_DIALOG, true);
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, start).setup().get();
        idle();
        DialogFragment overview = dialog(activity, ReminderOverviewDialog.TAG);
        assertTrue(overview.getDialog().isShowing());
        // The overview is not cancelable, so only its buttons close it. Its title names the habit.
        assertFalse(overview.isCancelable());
        assertTrue(((TextView) overview.getView().findViewById(R.id.sdl__title)).getText().toString().contains("Walk"));
        // The negative button must start onboarding with after_set_reminder and finish the
        // calendar.
        overview.getView().findViewById(R.id.sdl__negative_button).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("after_set_reminder", false));
        assertTrue(activity.isFinishing());
    }

    // J23: the alarm posts the notification; YES / NO write today's value, ZZZ re-arms in pref_notification_snooze minutes
    @Test
    public void reminderNotificationActionsWriteTodayAndSnooze() throws Exception {
        Habit habit = addHabit("Floss", false);
        // Passing 0/0 puts the reminder at the current minute today, so it is due when fired.
        Reminder reminder = addReminder(habit, today(Calendar.DAY_OF_WEEK), 0, 0, false);
        fire(reminder);
        Notification notification = notificationManager().getNotification(reminder.getReminderUniqueIntId());
        assertNotNull(notification);
        // A yes/no habit's notification carries three actions: YES, NO and the snooze.
        assertEquals(3, notification.actions.length);
        // no sound and no vibration set for this reminder: its channel has neither
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        Calendar now = Calendar.getInstance();
        // A second reminder with other flags set must get a channel with sound and vibration. The
        // two reminders therefore end up on distinct channels.
        Reminder loud = store(new Reminder(addHabit("Walk", false), today(Calendar.DAY_OF_WEEK), true, true, false, true,
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), null, true, true));
        fire(loud);
        channel = context.getSystemService(NotificationManager.class).getNotificationChannel(
                notificationManager().getNotification(loud.getReminderUniqueIntId()).getChannelId());
        assertNotNull(channel.getSound());
        assertTrue(channel.shouldVibrate());
        // Tapping the notification opens LoginActivity with the habit's name as an extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Floss", open.getStringExtra("starting_habit_name"));

        // YES writes 1.0 for today and cancels the notification. The same action intents still
        // work afterwards, so NO then writes 0.0.
        runAction(notification, R.string.yescapital);
        waitFor(() -> value(habit) == 1.0);
        waitFor(() -> notificationManager().getNotification(reminder.getReminderUniqueIntId()) == null);
        runAction(notification, R.string.nocapital);
        waitFor(() -> value(habit) == 0.0);

        // The snooze length is stored as a string of minutes. Taking the time first, a 5 gives an
        // expected trigger of before + 300000 ms, and snoozeAlarm accepts up to 5 s either side.
        SharedPrefsUtils.updateStringSharedPrefsDefault(context, R.string.pref_notification_snooze, "5");
        long before = System.currentTimeMillis();
        runAction(notification, R.string.snoozethreeletters);
        waitFor(() -> snoozeAlarm(before + 5 * MINUTE) != null);
        assertEquals(reminder.getReminderId(), saved(snoozeAlarm(before + 5 * MINUTE))
                .getLongExtra(AlarmUtils.EXTRA_HABIT_NOTIFICATION_ALARM_REMINDER_ID, -1));
    }

    // J23: a numeric habit's notification has -1 / +1, which step today's value from blank
    @Test
    public void numericReminderNotificationAddsAndSubtracts() throws Exception {
        Habit habit = addHabit("Pushups", true);
        Reminder reminder = addReminder(habit, today(Calendar.DAY_OF_WEEK), 0, 0, false);
        fire(reminder);
        Notification notification = notificationManager().getNotification(reminder.getReminderUniqueIntId());
        // Starting from a blank day, +1 gives 1, another +1 gives 2 and -1 gives 1.
        runAction(notification, R.string.addthreeletters);
        waitFor(() -> value(habit) == 1.0);
        runAction(notification, R.string.addthreeletters);
        waitFor(() -> value(habit) == 2.0);
        runAction(notification, R.string.subtractthreeletters);
        waitFor(() -> value(habit) == 1.0);
    }

    // HabitActivity listens for REFRESH and the sync broadcasts; a notification action redraws the open screen
    @Test
    public void notificationActionRefreshesOpenCalendar() throws Exception {
        Habit habit = addHabit("Stretch", false);
        CalendarActivity activity = openMonthlyCalendar();
        Set<String> actions = new HashSet<>();
        // Receivers are matched by class-name prefix, so inner or anonymous receiver classes
        // declared inside HabitActivity count too.
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver.getClass().getName().startsWith(HabitActivity.class.getName()))
                for (int i = 0; i < wrapper.intentFilter.countActions(); i++) actions.add(wrapper.intentFilter.getAction(i));
        }
        assertTrue(actions.contains(NotificationActionService.REFRESH));
        assertTrue(actions.contains(TrackDataService.PRE_SYNC) && actions.contains(TrackDataService.SYNC_COMPLETED));
        // Waits until the habit info view is inflated before reading the streak.
        waitFor(() -> activity.findViewById(R.id.item_habit_info_current_streak_number) != null);
        TextView streak = activity.findViewById(R.id.item_habit_info_current_streak_number);
        assertEquals("0", streak.getText().toString());

        Reminder reminder = addReminder(habit, today(Calendar.DAY_OF_WEEK), 0, 0, false);
        fire(reminder);
        runAction(notificationManager().getNotification(reminder.getReminderUniqueIntId()), R.string.yescapital);
        // Waits until the service has broadcast REFRESH, then idles so the registered receiver
        // redraws and the streak turns from 0 to 1.
        waitFor(() -> {
            for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents())
                if (NotificationActionService.REFRESH.equals(sent.getAction())) return true;
            return false;
        });
        idle();
        assertEquals("1", streak.getText().toString());
    }

    // rules of HabitNotificationAlarmReceiver: when the alarm goes off without a notification
    @Test
    public void reminderNotifiesOnlyWhenDueToday() throws Exception {
        int weekday = today(Calendar.DAY_OF_WEEK);
        Calendar now = minute(Calendar.getInstance());
        Calendar in1h = shifted(now, 60), in2h = shifted(now, 120), ago1h = shifted(now, -60);

        Habit inactive = addHabit("Inactive", false);
        Reminder r = addReminder(inactive, weekday, 0, 0, false);
        // The alarm intent is captured before the habit is inactivated, so the receiver sees an
        // inactive habit when the alarm goes off.
        Intent alarm = armedIntent(r);
        DBAccess.getInstance(context).inactivateHabit(inactive);
        deliver(alarm);
        assertNull(notificationManager().getNotification(r.getReminderUniqueIntId()));

        // weekday % 7 + 1 is tomorrow in Calendar numbering: Saturday 7 gives Sunday 1 and Monday
        // 2 gives Tuesday 3. A reminder for tomorrow must stay silent today.
        assertNotified(false, addReminder(addHabit("Tomorrow", false), weekday % 7 + 1, 0, 0, false));

        Habit done = addHabit("Done", false);
        DBAccess.getInstance(context).updateValueInDay(done, todayKey(), 1.0);
        // Today is already done. Without the on-successful flag there is no notification, while
        // the same setup with the flag set still notifies.
        assertNotified(false, addReminder(done, weekday, 0, 0, false));
        Habit doneAnyway = addHabit("DoneAnyway", false);
        DBAccess.getInstance(context).updateValueInDay(doneAnyway, todayKey(), 1.0);
        assertNotified(true, addReminder(doneAnyway, weekday, 0, 0, true));

        // A recurring window that opens in an hour is not yet due. A window from an hour ago to an
        // hour ahead is due now.
        Reminder later = recurring(addHabit("Later", false), weekday, in1h, in2h, 30);
        assertNotified(false, later);
        assertNotified(true, recurring(addHabit("Now", false), weekday, ago1h, in1h, 30));
    }

    // AlarmUtils.setReminderAlarm: the next time of single and recurring (also over-night) reminders
    @Test
    public void reminderAlarmIsSetAtNextDueTime() throws Exception {
        Habit habit = addHabit("Water", false);
        Calendar now = minute(Calendar.getInstance());
        // t is the current minute in milliseconds, and each expected trigger below is derived from
        // it.
        long t = now.getTimeInMillis();
        int weekday = today(Calendar.DAY_OF_WEEK);
        // single at the current minute: tomorrow; an hour from now: then
        assertEquals(plusDay(t), triggerOf(addReminder(habit, weekday, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false)));
        Calendar in1h = shifted(now, 60);
        assertEquals(t + 60 * MINUTE, triggerOf(addReminder(habit, weekday, in1h.get(Calendar.HOUR_OF_DAY), in1h.get(Calendar.MINUTE), false)));
        // every 20 minutes from 30 minutes ago: the first step after now
        assertEquals(t + 10 * MINUTE, triggerOf(recurring(habit, weekday, shifted(now, -30), shifted(now, 30), 20)));
        // window over: its start tomorrow
        assertEquals(plusDay(t - 120 * MINUTE), triggerOf(recurring(habit, weekday, shifted(now, -120), shifted(now, -60), 20)));
        // window from an hour from now until an hour ago (over night): its start today
        assertEquals(t + 60 * MINUTE, triggerOf(recurring(habit, weekday, in1h, shifted(now, -60), 20)));
    }

    // J24: BOOT_COMPLETED re-arms every stored reminder and the daily nudge
    @Test
    public void bootRearmsAllReminders() throws Exception {
        Habit habit = addHabit("Meditate", false);
        Reminder first = addReminder(habit, Calendar.MONDAY, 7, 0, false);
        Reminder second = recurring(habit, Calendar.FRIDAY, shifted(Calendar.getInstance(), 60), shifted(Calendar.getInstance(), 120), 30);
        // The two reminders are on different weekdays, one single and one recurring. After the
        // boot broadcast the armed reminder ids must be exactly theirs, along with one daily-nudge
        // alarm.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Set<Long> armed = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(HabitNotificationAlarmReceiver.class))
            armed.add(saved(alarm).getLongExtra(AlarmUtils.EXTRA_HABIT_NOTIFICATION_ALARM_REMINDER_ID, -1));
        assertEquals(new HashSet<>(java.util.Arrays.asList(first.getReminderId(), second.getReminderId())), armed);
        assertEquals(1, alarms(AppNotificationAlarmReceiver.class).size());
    }

    // J25: switching the daily nudge on arms it a day ahead; it posts its notification and re-arms only while on
    @Test
    public void dailyAppAlarmNotifiesAndRearmsWhileOn() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference appAlarm = (ListPreference) settings.findPreference(context.getString(R.string.pref_app_alarm));
        // Setting "0" first makes the nudge start switched off with no alarm.
        appAlarm.setValue("0");
        assertEquals(0, alarms(AppNotificationAlarmReceiver.class).size());
        long before = System.currentTimeMillis();
        appAlarm.setValue("1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(AppNotificationAlarmReceiver.class).get(0);
        // Switching the nudge on arms it one AlarmManager day after the change, bounded by the
        // times before and after setValue.
        assertTrue(alarm.triggerAtTime >= before + AlarmManager.INTERVAL_DAY && alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        // The alarm's intent is kept so it can be sent again after the nudge is switched off.
        Intent nudge = saved(alarm);

        shadowOf((AlarmManager) context.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        idle();
        // The nudge posts its notification under a fixed id that opens CalendarActivity. Firing
        // also re-arms it, leaving one alarm.
        Notification notification = notificationManager().getNotification(8693295);
        assertNotNull(notification);
        assertEquals(CalendarActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, alarms(AppNotificationAlarmReceiver.class).size());

        appAlarm.setValue("0");
        context.getSystemService(NotificationManager.class).cancelAll();
        // Once switched off, resending the saved intent still posts the notification but arms no
        // new alarm.
        context.sendBroadcast(nudge);
        idle();
        assertNotNull(notificationManager().getNotification(8693295));
        assertEquals(0, alarms(AppNotificationAlarmReceiver.class).size());
    }

    // J39: a refreshed FCM token is sent to the forum server for this user
    @Test
    public void refreshedFcmTokenIsSentToServer() throws Exception {
        // An anonymous start returns the user guid under which the server stores the FCM token.
        String guid = startWithoutAccount();
        String oldToken = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> oldToken.equals(server.getFcmToken(guid)));
        // Deleting the instance id makes getToken return a new token. onTokenRefresh is called
        // directly, and the server must end up with that token.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String newToken = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        waitFor(() -> newToken.equals(server.getFcmToken(guid)));
    }

    // J39: a forum push posts "New replies" opening the post, only with access and while forum notifications are on
    @Test
    public void forumPushNotifiesOnlyWithAccessAndPref() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("forumPostId", "12");
        data.put("habitCategoryId", "3");
        RemoteMessage message = new RemoteMessage("forum", data);
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // Before any login the push posts nothing.
        service.onMessageReceived(message);
        assertEquals(0, notificationManager().size());

        startWithoutAccount();
        service.onMessageReceived(message);
        // After an anonymous start the push posts under a fixed id. Its intent opens LoginActivity
        // with the post and category parsed from the string data as ints.
        Notification notification = notificationManager().getNotification(564);
        assertEquals(context.getString(R.string.newrepliestitle), shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(12, open.getIntExtra("starting_forum_post_id", -1));
        assertEquals(3, open.getIntExtra("starting_forum_post_category", -1));
        data.put("forumPostId", "13"); // a second post before the first notification was tapped
        service.onMessageReceived(new RemoteMessage("forum", data));
        // The second push reuses the same notification id, and its intent now carries post 13.
        open = shadowOf(notificationManager().getNotification(564).contentIntent).getSavedIntent();
        assertEquals(13, open.getIntExtra("starting_forum_post_id", -1));

        context.getSystemService(NotificationManager.class).cancelAll();
        // Forum notifications set to "0" suppress the push even for a signed-in user.
        SharedPrefsUtils.updateStringSharedPrefsDefault(context, R.string.pref_forum_notifications, "0");
        service.onMessageReceived(message);
        assertEquals(0, notificationManager().size());
    }

    /* helpers */

    private Habit addHabit(String name, boolean numeric) {
        DBAccess db = DBAccess.getInstance(context);
        // Takes the first colour DBAccess offers.
        int colour = db.getAllHabitColours()[0];
        Habit habit = numeric
                ? new Habit(context, name, "", -1000000, 1000000, 0, 1, 1, Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO, colour, 0, false, 0, 0, true, null)
                : new Habit(context, name, "", 0, colour, 0, false, 0, 0, true, null);
        db.addHabit(habit, "Other Habit");
        db.addHabitDetail(habit);
        db.addGoal(habit, new GoalEveryDay(10));
        // Returns the record read back by name so the habit carries what DBAccess stored. Each
        // test uses distinct names, so the lookup is unambiguous.
        return db.getHabit(name);
    }

    /** A single reminder; hour and minute 0/0 mean the current minute. */
    private Reminder addReminder(Habit habit, int weekday, int hour, int minute, boolean onSuccessful) {
        Calendar now = Calendar.getInstance();
        // Because 0/0 is taken as the current minute, this helper cannot ask for midnight.
        if (hour == 0 && minute == 0) {
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        return store(new Reminder(habit, weekday, false, false, onSuccessful, true, hour, minute, null, true, true));
    }

    private Reminder recurring(Habit habit, int weekday, Calendar start, Calendar end, int everyMinutes) {
        // The start and end hour and minute are read from the two calendars, and the interval is
        // converted to milliseconds: 30 gives 1,800,000.
        return store(new Reminder(habit, weekday, true, false, false, false, true, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE),
                end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), 1L, everyMinutes * MINUTE, null, true, true));
    }

    private Reminder store(Reminder reminder) {
        // The id DBAccess returns is set on the reminder because alarms are later matched by that
        // id.
        reminder.setReminderId(DBAccess.getInstance(context).addReminder(reminder));
        return reminder;
    }

    private long triggerOf(Reminder reminder) {
        // Arms the reminder's alarm and returns when it is set to fire.
        AlarmUtils.setReminderAlarm(context, reminder);
        return alarmOf(reminder).triggerAtTime;
    }

    private ShadowAlarmManager.ScheduledAlarm alarmOf(Reminder reminder) {
        // Matches on the reminder-id extra, where -1 marks an intent without one. It throws if no
        // alarm matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(HabitNotificationAlarmReceiver.class))
            if (saved(alarm).getLongExtra(AlarmUtils.EXTRA_HABIT_NOTIFICATION_ALARM_REMINDER_ID, -1) == reminder.getReminderId()) return alarm;
        throw new AssertionError("no alarm for reminder " + reminder.getReminderId());
    }

    /** The Intent of the alarm AlarmUtils arms for the reminder. */
    private Intent armedIntent(Reminder reminder) {
        AlarmUtils.setReminderAlarm(context, reminder);
        return saved(alarmOf(reminder));
    }

    private void fire(Reminder reminder) throws Exception {
        deliver(armedIntent(reminder));
    }

    /**
     * Fires the reminder and checks whether a notification exists under its unique int id.
     */
    private void assertNotified(boolean expected, Reminder reminder) throws Exception {
        fire(reminder);
        assertEquals(expected, notificationManager().getNotification(reminder.getReminderUniqueIntId()) != null);
    }

    /** Sends the broadcast and waits for the threads the receiver starts. */
    private void deliver(Intent intent) throws Exception {
        // Threads are snapshotted before the broadcast. Each new thread with a default "Thread-"
        // name is then joined for up to 20 s, and the looper is idled again so work those threads
        // posted also runs.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        context.sendBroadcast(intent);
        idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(20000);
        idle();
    }

    private void runAction(Notification notification, int titleRes) {
        for (Notification.Action action : notification.actions) {
            // Actions are found by their title text. The service is started with the action's
            // saved intent through create and startCommand, and the test fails if no title
            // matches.
            if (action.title.toString().equals(context.getString(titleRes))) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                Robolectric.buildService(NotificationActionService.class, intent).create().startCommand(0, 1);
                return;
            }
        }
        fail("no action " + context.getString(titleRes));
    }

    private ShadowAlarmManager.ScheduledAlarm snoozeAlarm(long expected) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(HabitNotificationAlarmReceiver.class))
            if (Math.abs(alarm.triggerAtTime - expected) < 5000) return alarm;
        return null;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = saved(alarm);
            // Keeps only alarms whose intent names the given receiver class; intents without a
            // component are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) result.add(alarm);
        }
        return result;
    }

    private static Intent saved(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) context.getSystemService(NotificationManager.class));
    }

    private double value(Habit habit) {
        // Reads the value stored for today's date key.
        return DBAccess.getInstance(context).getValueInDay(habit, todayKey());
    }

    private static String todayKey() {
        Calendar c = Calendar.getInstance();
        // Calendar's zero-based MONTH is passed through unchanged to build the day key.
        return DateTimeUtils.dayMonthYearToString(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
    }

    private static int today(int field) {
        return Calendar.getInstance().get(field);
    }

    private static Calendar minute(Calendar c) {
        // Clears seconds and milliseconds on the given calendar itself and returns the same
        // object.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar shifted(Calendar c, int minutes) {
        // Works on a clone so the caller's calendar is left unchanged.
        Calendar shifted = (Calendar) c.clone();
        shifted.add(Calendar.MINUTE, minutes);
        return shifted;
    }

    private static long plusDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Adds one calendar day rather than a fixed 24 hours, so the result keeps the same
        // wall-clock time.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag named when no fragment with that tag is attached.
        assertNotNull(tag + " not shown", dialog);
        return dialog;
    }

    /** The calendar opens on the weekly view of all habits; its menu switches to the month of the habit. */
    private CalendarActivity openMonthlyCalendar() {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        // The menu toggle switches from the weekly view of all habits to the monthly view of a
        // single habit.
        shadowOf(activity).clickMenuItem(R.id.menu_weekly_toggle);
        idle();
        return activity;
    }

    private String startWithoutAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The anonymous login must start a next activity. The helper then returns the stored guid,
        // or "" if it was never written.
        login.findViewById(R.id.login_anonymous).performClick();
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
        return SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s. Between checks it sleeps 20 ms and idles the main looper so results
        // posted by background threads can arrive.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) { // the app's threads post back to the main looper
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            idle();
        }
    }
}
