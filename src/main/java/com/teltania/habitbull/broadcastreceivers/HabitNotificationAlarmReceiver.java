package com.teltania.habitbull.broadcastreceivers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.services.NotificationActionService;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.util.Calendar;
import java.util.Random;

/**
 * AlarmReceiver that is used to display a habit notification
 */
public class HabitNotificationAlarmReceiver extends BroadcastReceiver {

    /**
     * finish() on the PendingResult is the last statement of run() and sits after every nested
     * check. It is reached whether or not a notification is shown.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        //Access the database off the main thread, keeping the broadcast alive until done
        final PendingResult pendingResult = goAsync();
        Thread alarmThread = new Thread() {
            @Override
            public void run() {

                DBAccess dbAccess = DBAccess.getInstance(context);

                Bundle extras = intent.getExtras();

                //Get the habit name that has been passed through
                String habit_name = extras.getString("com.teltania.habitbull.extra.habit_notification_alarm_habit_name");
                String habit_description = extras.getString("com.teltania.habitbull.extra.habit_notification_alarm_habit_description");
                // The reminder id may arrive as a Long or an Integer, so it is read as Object and
                // widened to long. A missing id becomes -1, which skips all work.
                Object habit_reminder_id_obj = extras.get("com.teltania.habitbull.extra.habit_notification_alarm_reminder_id");
                long habit_reminder_id;
                if (habit_reminder_id_obj == null) {
                    habit_reminder_id = -1;
                } else if (habit_reminder_id_obj.getClass() == Long.class) {
                    habit_reminder_id = (long) habit_reminder_id_obj;
                } else {
                    habit_reminder_id = ((int) habit_reminder_id_obj);
                }

                //If there is a habit name and the id is a valid one
                if (habit_name != null && habit_reminder_id != -1) {

                    Reminder reminder = dbAccess.getReminder(habit_reminder_id);

                    if (reminder != null) {

                        Habit habit = reminder.getHabit();

                        if (habit != null) {

                            //Check that the reminder has been received on its weekday
                            Calendar currentCalendar = Calendar.getInstance();
                            // Seconds and milliseconds are zeroed so the window check below
                            // compares whole minutes. An alarm delivered at 09:00:42 counts as
                            // 09:00 and still matches an end time of 09:00.
                            currentCalendar.set(Calendar.SECOND, 0);
                            currentCalendar.set(Calendar.MILLISECOND, 0);
                            // Calendar.MONTH is zero-based (January = 0) and is passed unchanged.
                            String todaysDate = DateTimeUtils.dayMonthYearToString(currentCalendar.get(Calendar.DAY_OF_MONTH), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.YEAR));

                            //If reminder is active
                            if (reminder.isActive()) {

                                // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the stored
                                // weekday must use the same numbering. Every active reminder gets
                                // its next alarm set after these checks, even on the wrong weekday
                                // or when the goal filters below hide the notification. Inactive
                                // reminders are not re-armed.
                                boolean todayIsCorrectWeekday = reminder.getWeekday() == currentCalendar.get(Calendar.DAY_OF_WEEK);

                                //Only show the reminder on its weekday
                                if (todayIsCorrectWeekday) {

                                    //Get the reminder successful status
                                    ReturnStreak returnStreak = dbAccess.getStreakAndPossibleStreakCompletion(habit, todaysDate, todaysDate);

                                    //Checking if it is enabled for successful days -> if not then don't show this reminder
                                    //If this habit status is unanswered/unsuccessful
                                    if ((!returnStreak.getDaySuccessful()[0] && habit.getHabitType() == Habit.HabitType.NUMBER)
                                            || (habit.getHabitType() == Habit.HabitType.BOOL && returnStreak.getValues()[0] == Habit.getBlankValue())
                                            || reminder.isEnabledOnSuccessfulDay()) {

                                        //EveryDay (more than one interval)
                                        if ( (returnStreak.getGoal().getClass() == GoalEveryDay.class && ((GoalEveryDay)returnStreak.getGoal()).getRecurringIntervalDays() > 1 && (returnStreak.getNeedsToBeSuccessful()[0] || reminder.isEnabledOnRepeatingOffDays())) ||
                                                //EveryDay (goal = 1 per day)
                                                (returnStreak.getGoal().getClass() == GoalEveryDay.class && ((GoalEveryDay) returnStreak.getGoal()).getRecurringIntervalDays() == 1) ||
                                                //XPerY
                                                (returnStreak.getGoal().getClass() == GoalXPerY.class && (!returnStreak.isCurrentPeriodSuccessful(context, habit, (GoalXPerY) returnStreak.getGoal()) || reminder.isEnabledOnXPerYSuccessfulPeriods())) ||
                                                //CertainDaysOfWeek
                                                (returnStreak.getGoal().getClass() == GoalCertainDaysOfWeek.class)) {

                                            // Recurring reminders only show inside their start to
                                            // end window. Non-recurring ones show as soon as they
                                            // pass the goal filters above.
                                            if (reminder.isRecurring()) {

                                                //If there is a time restriction, then check if we are inside the restriction

                                                //When the alarm is set to start
                                                Calendar startCalendar = Calendar.getInstance();
                                                // The start and end times are both placed on today's
                                                // date first. Only the midnight-spanning case below
                                                // moves one of them.
                                                startCalendar.set(Calendar.HOUR_OF_DAY, reminder.getStartHour());
                                                startCalendar.set(Calendar.MINUTE, reminder.getStartMinute());
                                                startCalendar.set(Calendar.SECOND, 0);
                                                startCalendar.set(Calendar.MILLISECOND, 0);

                                                //When the alarm is set to end
                                                Calendar endCalendar = Calendar.getInstance();
                                                endCalendar.set(Calendar.HOUR_OF_DAY, reminder.getEndHour());
                                                endCalendar.set(Calendar.MINUTE, reminder.getEndMinute());
                                                endCalendar.set(Calendar.SECOND, 0);
                                                endCalendar.set(Calendar.MILLISECOND, 0);

                                                //If the start calendar is after the end calendar, then that means that the reminder spans two
                                                //different days
                                                if (endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {

                                                    //If the current time is greater than the start calendar (within one day)
                                                    if (currentCalendar.getTimeInMillis() >= startCalendar.getTimeInMillis()) {

                                                        //Add a day to the end calendar
                                                        endCalendar.add(Calendar.DATE, 1);

                                                    }//If the current time is before the end calendar (if it spans two days, then
                                                        //it must be past midnight)
                                                    else if (currentCalendar.getTimeInMillis() <= endCalendar.getTimeInMillis()) {

                                                        //Subtract one from the start calendar
                                                        startCalendar.add(Calendar.DATE, -1);

                                                    }

                                                }

                                                //If we're within the start and end times
                                                if (currentCalendar.getTimeInMillis() >= startCalendar.getTimeInMillis() && currentCalendar.getTimeInMillis() <= endCalendar.getTimeInMillis()) {
                                                    displayNotification(context, habit_name, habit_description, reminder);
                                                }

                                            } else { //If there isn't a time restriction, then simply show the reminder

                                                displayNotification(context, habit_name, habit_description, reminder);

                                            }

                                        }

                                    }

                                }

                                //Set the next alarm for this reminder
                                AlarmUtils.setReminderAlarm(context, reminder);

                            }

                        }

                    }

                }

                pendingResult.finish();
            }
        };
        alarmThread.start();

    }

    /**
     * Used to display the notification
     */
    private void displayNotification(Context context, String notificationName, String notificationDescription, Reminder reminder) {

        // Builds a habit notification with a snooze action plus two actions chosen by habit type.
        // It applies the reminder's sound and vibration, and on Android O and later it puts them
        // on a channel made for that combination.
        String title = notificationName;
        String contentText = notificationDescription;

        String pref_funny_notifications = SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_funny_notifications, "1");

        //If prefs are set to replace the title and the context text with a different formula
        String funnyPhaseTitle = "";
        if (pref_funny_notifications.equals("1")) {

            Random r = new Random();
            int randomPhrase;

            randomPhrase = r.nextInt(30) + 1;
            String funnyPhrase1Str = "hi" + randomPhrase;
            funnyPhaseTitle = context.getString(context.getResources().getIdentifier(funnyPhrase1Str, "string", context.getPackageName())) + " ";

            randomPhrase = r.nextInt(60) + 1;
            String funnyPhrase2Str = "you" + randomPhrase;
            funnyPhaseTitle += context.getString(context.getResources().getIdentifier(funnyPhrase2Str, "string", context.getPackageName())) + "!";

            randomPhrase = r.nextInt(16) + 1;
            String funnyPhrase3Str = "gofor" + randomPhrase;
            // The title is about to be replaced by the random phrase, so the habit name is kept in
            // the text, in quotes.
            contentText = context.getString(context.getResources().getIdentifier(funnyPhrase3Str, "string", context.getPackageName())) + " \"" + title + "\"";

            title = funnyPhaseTitle;

        }

        //Get the database instance
        DBAccess dbAccess = DBAccess.getInstance(context);
        //Get the habit
        Habit habit = dbAccess.getHabit(notificationName);

        //Create the intents for the notification buttons (0 = snooze, 1 = add, 2 = subtract, 3 = yes, 4 = no)
        Intent snoozeIntent = NotificationActionService.getNotificationActionServiceIntent(context, "com.teltania.lifr.NotificationActionService.intent.action.torunning", habit, NotificationActionService.NOTIFICATION_ACTION_SNOOZE, reminder.getReminderId());
        // Request codes habit.hashCode() + 0 to + 4 keep the five action PendingIntents distinct.
        // FLAG_CANCEL_CURRENT replaces any earlier one with the same code, so extras from an older
        // reminder do not linger.
        PendingIntent snoozePendingIntent = PendingIntent.getService(context, habit.hashCode() + 0, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent addIntent = NotificationActionService.getNotificationActionServiceIntent(context, "com.teltania.lifr.NotificationActionService.intent.action.torunning", habit, NotificationActionService.NOTIFICATION_ACTION_TODAY_ADD, reminder.getReminderId());
        PendingIntent addPendingIntent = PendingIntent.getService(context, habit.hashCode() + 1, addIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent subtractIntent = NotificationActionService.getNotificationActionServiceIntent(context, "com.teltania.lifr.NotificationActionService.intent.action.torunning", habit, NotificationActionService.NOTIFICATION_ACTION_TODAY_SUBTRACT, reminder.getReminderId());
        PendingIntent subtractPendingIntent = PendingIntent.getService(context, habit.hashCode() + 2, subtractIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent yesIntent = NotificationActionService.getNotificationActionServiceIntent(context, "com.teltania.lifr.NotificationActionService.intent.action.torunning", habit, NotificationActionService.NOTIFICATION_ACTION_TODAY_SUCCESS, reminder.getReminderId());
        PendingIntent yesPendingIntent = PendingIntent.getService(context, habit.hashCode() + 3, yesIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent noIntent = NotificationActionService.getNotificationActionServiceIntent(context, "com.teltania.lifr.NotificationActionService.intent.action.torunning", habit, NotificationActionService.NOTIFICATION_ACTION_TODAY_FAIL, reminder.getReminderId());
        PendingIntent noPendingIntent = PendingIntent.getService(context, habit.hashCode() + 4, noIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationCompat.Builder is used to support older versions of Android and this just helps
        // building a notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-01")
                .setSmallIcon(R.drawable.notification_habit_icon)
                .setContentTitle(title)
                .setContentText(contentText)
                .addAction(R.drawable.action_snooze, context.getString(R.string.snoozethreeletters), snoozePendingIntent);

        //Show extra actions depending on the habit type
        if (habit.getHabitType().equals(Habit.HabitType.BOOL)) {
            // Actions appear in the order added: no then yes for BOOL, subtract then add for
            // NUMBER. Any other type gets only snooze.
            builder.addAction(R.drawable.action_fail, context.getString(R.string.nocapital), noPendingIntent);
            builder.addAction(R.drawable.action_success, context.getString(R.string.yescapital), yesPendingIntent);
        } else if (habit.getHabitType().equals(Habit.HabitType.NUMBER)) {
            builder.addAction(R.drawable.action_subtract, context.getString(R.string.subtractthreeletters), subtractPendingIntent);
            builder.addAction(R.drawable.action_add, context.getString(R.string.addthreeletters), addPendingIntent);
        }

        Intent resultIntent;

        resultIntent = new Intent(context, LoginActivity.class);

        //Add the habit name to the intent extras so we get this as a clue as to which
        //notification was clicked on
        resultIntent.putExtra("starting_habit_name", notificationName);
        //Start the activity in a new task
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //If the app is running open the intent again at the same place and the app
        //won't open again
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the reminder's unique int id as request code gives each reminder its own content
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                reminder.getReminderUniqueIntId(),
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);

        //If sound is enabled for this reminder
        if (reminder.isSoundEnabled()) {

            //Get the uri string
            String sound_url = reminder.getReminderSoundURI();

            //If a sound is set, then show
            if (sound_url != null) {

                //Object of sound resource to show
                Uri soundUri = null;

                //Query for the media stored on the device
                ContentResolver cResolver = context.getContentResolver();
                // The saved sound is matched by media title, not by URI, ignoring case, and the
                // first match wins. Internal media is searched first. External media is searched
                // only if nothing matched and READ_EXTERNAL_STORAGE is granted.
                Cursor cursor = cResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns._ID}, null, null, null);
                while (cursor.moveToNext()) {

                    //Get the title of the media item
                    String title1 = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                    //If the titles are the same
                    if (sound_url.compareToIgnoreCase(title1) == 0) {
                        //Get the uri
                        soundUri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));

                        break;
                    }

                }
                cursor.close();

                //If there is external permission
                if (soundUri == null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    //Query for the external media stored on the device
                    cResolver = context.getContentResolver();
                    cursor = cResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns._ID}, null, null, null);
                    while (cursor.moveToNext()) {

                        String title1 = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                        if (sound_url.compareToIgnoreCase(title1) == 0) {
                            soundUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));

                            break;
                        }

                    }
                    cursor.close();

                }

                //If the sound exists on the device still then add it to the notification
                if (soundUri != null) {
                    builder.setSound(soundUri);
                } else { //If it no longer exists, then add the default sound
                    // The saved title no longer matches any media item, so the default
                    // notification sound is used instead of silence.
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }

            } else { //If no sound is set, then show the default sound
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

        }

        //If vibrate is enabled for this reminder
        if (reminder.isVibrateEnabled()) {
            //The custom vibration pattern - according to custom offsets
            builder.setVibrate(new long[]{0, 500, 250, 500, 250, 500});
        }

        //For Android O: the channel holds the sound and vibration, so each of their settings has its own channel
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On O and later the channel, not the builder, decides sound and vibration. The
            // notification is built once without a channel only to read back the sound, audio
            // attributes and vibration pattern set above.
            Notification notification = builder.setChannelId("").build();    // without a channel it keeps the sound and vibration set above
            // A channel's sound and vibration cannot be changed by the app after creation, so each
            // combination gets its own id. Example: sound off and vibrate off give
            // "channel-01-null-false".
            String channelId = "channel-01-" + notification.sound + "-" + reminder.isVibrateEnabled();
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(notification.sound, notification.audioAttributes);
            // The vibration pattern waits 0 ms, then gives three 500 ms buzzes separated by 250 ms
            // pauses. It is null when vibration is disabled.
            notificationChannel.setVibrationPattern(notification.vibrate);
            mNotifyMgr.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }

        // The id is the reminder's unique int id, so a reminder's new notification replaces its
        // previous one while different reminders stack.
        mNotifyMgr.notify(reminder.getReminderUniqueIntId(), builder.build());

    }

}
