/*
 * Schedules and cancels the app's AlarmManager broadcasts: a one-shot track-data sync,
 * per-reminder habit notifications and a daily app notification. Each alarm is identified by a
 * PendingIntent built from receiver class, action and request code, so the stop methods rebuild
 * those same values to cancel what the set methods registered. Reminder times come from the
 * device's local calendar, with recurring reminders stepped through their daily window.
 * rescheduleAllReminders clears reminder and app alarms, then re-registers them from the database.
 */
package com.teltania.habitbull.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltania.habitbull.R;
import com.teltania.habitbull.broadcastreceivers.AppNotificationAlarmReceiver;
import com.teltania.habitbull.broadcastreceivers.HabitNotificationAlarmReceiver;
import com.teltania.habitbull.broadcastreceivers.TrackDataAlarmReceiver;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Reminder;

import java.util.Calendar;

public class AlarmUtils {
    public static final int TRACK_DATA_ALARM_ID = 3859673;
    public static final int RANDOM_NOTIFICATION_ALARM_ID = 8693295;
    public static final int UPLOAD_ALARM_ID = 375294456;

    public static final long ONE_MILLISECOND = 1;
    public static final long FIVE_MINUTES = 300000;
    public static final long SEVEN_MINUTES = 420000;
    public static final long TWENTY_FOUR_HOURS = 86400000;

    public static final String INTENT_HABIT_NOTIFICATION_ALARM = "com.teltania.habitbull.intent.habit_notification_alarm";
    public static final String INTENT_TRACK_DATA_ALARM = "com.teltania.habitbull.intent.track_data_alarm";
    public static final String INTENT_UPLOAD_ALARM = "com.teltania.habitbull.intent.upload_alarm";
    public static final String INTENT_APP_NOTIFICATION_ALARM = "com.teltania.habitbull.intent.app_notification_alarm";
    public static final String INTENT_RANDOM_NOTIFICATION_ALARM = "com.teltania.habitbull.intent.random_notification_alarm";

    public static final String EXTRA_HABIT_NOTIFICATION_ALARM_HABIT_NAME = "com.teltania.habitbull.extra.habit_notification_alarm_habit_name";
    public static final String EXTRA_HABIT_NOTIFICATION_ALARM_HABIT_DESCRIPTION = "com.teltania.habitbull.extra.habit_notification_alarm_habit_description";
    public static final String EXTRA_HABIT_NOTIFICATION_ALARM_REMINDER_ID = "com.teltania.habitbull.extra.habit_notification_alarm_reminder_id";



    /**
     * Schedules one wake-up broadcast delay milliseconds from now carrying both sync flags; the
     * fixed request code with FLAG_UPDATE_CURRENT means a second call replaces the pending alarm
     * rather than adding another.
     */
    public static void setTrackDataAlarm(Context context, boolean syncUp, boolean syncDown, long delay){
        Intent intent = new Intent(context, TrackDataAlarmReceiver.class);
        intent.setAction(INTENT_TRACK_DATA_ALARM);
        intent.putExtra("com.teltania.habitbull.TrackDataService.sync_up", syncUp);
        intent.putExtra("com.teltania.habitbull.TrackDataService.sync_down", syncDown);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                TRACK_DATA_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
    }

    @SuppressLint("NewApi")
    public static void setReminderAlarm(Context context, Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, HabitNotificationAlarmReceiver.class);
        intent.putExtra(EXTRA_HABIT_NOTIFICATION_ALARM_HABIT_NAME, reminder.getHabit().getName());
        intent.putExtra(EXTRA_HABIT_NOTIFICATION_ALARM_HABIT_DESCRIPTION, reminder.getHabit().getDescription());
        intent.putExtra(EXTRA_HABIT_NOTIFICATION_ALARM_REMINDER_ID, reminder.getReminderId());
        intent.setAction(INTENT_HABIT_NOTIFICATION_ALARM);


        // Starts from today at the reminder's start hour and minute, with seconds and milliseconds
        // zeroed.
        Calendar reminderCalendar = Calendar.getInstance();

        reminderCalendar.set(Calendar.HOUR_OF_DAY, reminder.getStartHour());
        reminderCalendar.set(Calendar.MINUTE, reminder.getStartMinute());
        reminderCalendar.set(Calendar.SECOND, 0);
        reminderCalendar.set(Calendar.MILLISECOND, 0);

        // A one-off reminder fires today at its start, or tomorrow if that is not after now; now
        // is truncated to the minute too, so a start of 08:00 at 08:00:30 compares equal and moves
        // to tomorrow.
        if(!reminder.isRecurring()){
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.set(Calendar.SECOND, 0);
            currentCalendar.set(Calendar.MILLISECOND, 0);

            if(reminderCalendar.getTimeInMillis()<=currentCalendar.getTimeInMillis()){
                reminderCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        else {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(Calendar.HOUR_OF_DAY, reminder.getEndHour());
            endCalendar.set(Calendar.MINUTE, reminder.getEndMinute());
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);


            // An end before the start means the window crosses midnight, so one boundary shifts a
            // day to bracket the right window. With 22:00 to 06:00: at 23:00 the end becomes 06:00
            // tomorrow; at 03:00 the start becomes 22:00 yesterday; at 10:00 the end becomes 06:00
            // tomorrow and the alarm waits for 22:00 today.
            if(endCalendar.getTimeInMillis()<reminderCalendar.getTimeInMillis()){//Over-night alarm
                if(currentCalendar.getTimeInMillis()>=reminderCalendar.getTimeInMillis()){
                    endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                else if(currentCalendar.getTimeInMillis()<=endCalendar.getTimeInMillis()){
                    reminderCalendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                else endCalendar.add(Calendar.DAY_OF_MONTH, 1); //between tonight's window and the last one: it starts today
            }

            // Inside the window the start advances by the intra-day interval until it passes now;
            // the interval must be positive for this loop to end. Example: window 09:00 to 17:00,
            // interval two hours, now 12:30 steps 09:00, 11:00, 13:00, so the alarm is 13:00.
            if(currentCalendar.getTimeInMillis()>=reminderCalendar.getTimeInMillis() && currentCalendar.getTimeInMillis()<=endCalendar.getTimeInMillis()){
                while(reminderCalendar.getTimeInMillis()<=currentCalendar.getTimeInMillis()){
                    reminderCalendar.add(Calendar.MILLISECOND, (int) reminder.getIntraDayRecurringInterval());
                }
            }
            else if(endCalendar.getTimeInMillis()<=currentCalendar.getTimeInMillis()){
                reminderCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // setExact, available from KitKat, fires at the computed instant, with plain set before
        // it; the reminder's own request code keeps one alarm per reminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderCalendar.getTimeInMillis(),
                    PendingIntent.getBroadcast(context, reminder.getReminderUniqueIntId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminderCalendar.getTimeInMillis(),
                    PendingIntent.getBroadcast(context, reminder.getReminderUniqueIntId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    @SuppressLint("NewApi")
    public static void setAppAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AppNotificationAlarmReceiver.class);
        intent.setAction(INTENT_APP_NOTIFICATION_ALARM);
        // Uses the same request code and action as stopAppAlarm so its cancel matches; set is
        // one-shot, so this registers a single alarm one day ahead.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RANDOM_NOTIFICATION_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void stopAppAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AppNotificationAlarmReceiver.class);
        intent.setAction(INTENT_APP_NOTIFICATION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RANDOM_NOTIFICATION_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancels both the scheduled alarm and the PendingIntent itself, which only works because
        // component, action and request code equal those used in setAppAlarm.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void stopReminderAlarm(Context context, Reminder reminder){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, HabitNotificationAlarmReceiver.class);
        // Intent matching ignores extras, so leaving out the reminder-id extra still finds the
        // alarm from setReminderAlarm; component, action and getReminderUniqueIntId must agree.
        intent.putExtra(EXTRA_HABIT_NOTIFICATION_ALARM_HABIT_NAME, reminder.getHabit().getName());
        intent.putExtra(EXTRA_HABIT_NOTIFICATION_ALARM_HABIT_DESCRIPTION, reminder.getHabit().getDescription());
        intent.setAction(INTENT_HABIT_NOTIFICATION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminder.getReminderUniqueIntId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void rescheduleAllReminders(Context context){
        // Clearing first leaves the app alarm off unless its preference is "1", then each stored
        // reminder is registered afresh.
        removeAllReminders(context);

        for(Habit habit: DBAccess.getInstance(context).getAllHabits()){
            for(Reminder reminder: DBAccess.getInstance(context).getAllReminders(habit).getAllReminders())
                setReminderAlarm(context, reminder);
        }
        // A missing preference reads as "1", so the app alarm is on by default.
        String appAlarm = SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_app_alarm, "1");
        if (appAlarm.equals("1")) AlarmUtils.setAppAlarm(context);
    }

    /**
     * Walks the same habits and reminders as rescheduleAllReminders, so only reminders still
     * stored in the database are cancelled.
     */
    public static void removeAllReminders(Context context){
        for(Habit habit: DBAccess.getInstance(context).getAllHabits()) {
            for (Reminder reminder : DBAccess.getInstance(context).getAllReminders(habit).getAllReminders())
                stopReminderAlarm(context, reminder);
        }
        stopAppAlarm(context);
    }
}
