package com.teltania.habitbull.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.teltania.habitbull.R;
import com.teltania.habitbull.broadcastreceivers.HabitNotificationAlarmReceiver;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.utils.DateTimeUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.WidgetUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * A service which handles actions from the Habit notifications,
 * serializing the database writes through a small state machine
 */
public class NotificationActionService extends IntentService
{

    /**
     * The prefix for all intents, used
     * to make the intents unique for the application
     */
    public static final String PREFIX = "com.teltania.lifr.NotificationActionService";

    /**
     * The action that doesn't change state in the state machine
     */
    public static final String INTENT_ACTION_NOSTATECHANGE = PREFIX + ".intent.action.nostatechange";

    /**
     * The initialisation action, set up the service, changes the state of the state machine
     */
    public static final String INTENT_ACTION_INIT = PREFIX + ".intent.action.init";

    /**
     * The write action, write a value to the database
     */
    public static final String INTENT_ACTION_WRITE = PREFIX + ".intent.action.write";

    /**
     * The kill action, stops the service.
     */
    public static final String INTENT_ACTION_KILL = PREFIX + ".intent.action.kill";

    //-----------------------

    /**
     * Set the service to a not started state. Will kill the service if running
     */
    public static final String INTENT_ACTION_TO_NOT_INIT = PREFIX + ".intent.action.tonotinit";

    /**
     * Set the service to a ready for write state.
     * Will initiate the service if in not started state
     */
    public static final String INTENT_ACTION_TO_READY = PREFIX + ".intent.action.toready";

    /**
     * Set the service to a running state, ie running a write.
     * Will initiate the service if it's in a not started state
     */
    public static final String INTENT_ACTION_TO_RUNNING = PREFIX + ".intent.action.torunning";

    //-----------------------


    /**
     * The write intent extra parameter habit
     */
    public static final String INTENT_EXTRA_HABIT =
            PREFIX + ".intent.extra.habit";

    /**
     * Extra key for one of the NOTIFICATION_ACTION_* ints.
     */
    public static final String INTENT_EXTRA_NOTIFICATION_ACTION =
            PREFIX
            + ".intent.extra.notificationaction";

    /**
     * The intent extra parameter date
     */
    public static final String INTENT_EXTRA_DATE =
            PREFIX + ".intent.extra.date";

    /**
     * The intent extra parameter new value
     */
    public static final String INTENT_EXTRA_NEW_VALUE = PREFIX + ".intent.extra.newvalue";


    /**
     * The write intent extra parameter for the ID of the reminder
     */
    public static final String INTENT_EXTRA_REMINDER_ID = PREFIX + ".intent.extra.reminderid";

    /**
     * Static declaration of states in the thread safe system
     */
    private enum State { SERVICE_READY,WRITE_IN_PROGRESS,SERVICE_NOT_INITALIZED  }

    /**
     * Actions that can be triggered from a reminder notification
     */
    
    public static final int NOTIFICATION_ACTION_SNOOZE = 0;
    /**
     * These ints travel as intent extras, so changing a value breaks intents already pending in
     * notifications.
     */
    public static final int NOTIFICATION_ACTION_TODAY_ADD = 1;
    public static final int NOTIFICATION_ACTION_TODAY_SUBTRACT = 2;
    public static final int NOTIFICATION_ACTION_TODAY_SUCCESS = 3;
    public static final int NOTIFICATION_ACTION_TODAY_FAIL = 4;

    /**
     * This interface will be used to abstract the action execution from the
     * states
     * @see ActionInit
     * @see ActionWrite
     * @see ActionKill
     */
    private interface ActionHandler
    {
        void handleAction(Service srv, Intent intent);
    }

    /**
     * Action of the broadcast sent after a notification action has been handled
     */
    public static final String REFRESH = "com.teltania.habitbull.NotificationActionService.refresh";

    /**
     * Map that maps intents string names to an implementation of the ActionHandler,
     * used in quick access to the ActionHandler implementation
     * @see ActionHandler
     */
    private final HashMap<String, ActionHandler> actionHandlers = new HashMap<>();

    /**
     * State variable that holds the current system state of the service
     * @see State
     */
    private State state;

    public NotificationActionService(String name)
    {
        // IntentService handles intents one at a time on a single worker thread, so the handlers
        // below change state in arrival order. Both constructors must register the same handlers
        // and start in SERVICE_NOT_INITALIZED.
        super(name);
        actionHandlers.put(INTENT_ACTION_INIT, new ActionInit());
        actionHandlers.put(INTENT_ACTION_WRITE, new ActionWrite());
        actionHandlers.put(INTENT_ACTION_KILL, new ActionKill());
        actionHandlers.put(INTENT_ACTION_NOSTATECHANGE, new ActionNoStateChange());
        actionHandlers.put(INTENT_ACTION_TO_NOT_INIT, new ActionToNotInit());
        actionHandlers.put(INTENT_ACTION_TO_READY, new ActionToReady());
        actionHandlers.put(INTENT_ACTION_TO_RUNNING, new ActionToRunning());
        state = State.SERVICE_NOT_INITALIZED;
    }

    public NotificationActionService()
    {
        super("NotificationActionService");
        actionHandlers.put(INTENT_ACTION_INIT, new ActionInit());
        actionHandlers.put(INTENT_ACTION_WRITE, new ActionWrite());
        actionHandlers.put(INTENT_ACTION_KILL, new ActionKill());
        actionHandlers.put(INTENT_ACTION_NOSTATECHANGE, new ActionNoStateChange());
        actionHandlers.put(INTENT_ACTION_TO_NOT_INIT, new ActionToNotInit());
        actionHandlers.put(INTENT_ACTION_TO_READY, new ActionToReady());
        actionHandlers.put(INTENT_ACTION_TO_RUNNING, new ActionToRunning());
        state = State.SERVICE_NOT_INITALIZED;
    }

    /**
     * The intent handler, listens and dispatch the correct action for the intent from
     * the ActionHandler map if it's provided with a non null intent
     * @see ActionHandler
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is only logged and changes no state.
        if (intent != null)
        {
            Log.v("onHandleIntent", intent.toString());
            final String action = intent.getAction();

            // Unknown or null actions are logged and change no state.
            if(actionHandlers.containsKey(action))
            {
                actionHandlers.get(action).handleAction(this,intent);
            }
            else
            {
                Log.e("onHandleIntent", "unknown intent");
            }
        }
        else
        {
            Log.v("onHandleIntent", "null intent");
        }
    }

    /**
     * Public method for accessing the notification actions related to the database,
     * a wrapper around a standard Intent invocation
     * @param context   Context for sending the intent
     * @param action    The intent action to send, see the INTENT_ACTION_* final strings of this class
     */
    public static void notificationAction(Context context, final String action, Habit habit, int notificationAction, long identifier)
    {
        Intent intent = new Intent(context, NotificationActionService.class);
        // The habit goes in as a Serializable extra, since ActionWrite reads it back with
        // getSerializableExtra and casts it to Habit.
        intent.putExtra(INTENT_EXTRA_HABIT, habit);
        intent.putExtra(INTENT_EXTRA_NOTIFICATION_ACTION, notificationAction);
        intent.putExtra(INTENT_EXTRA_REMINDER_ID, identifier);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Get the intent that would invoke the NotificationActionService
     * @param context               Context the Intent is associated with
     * @param action                The intent action to send, see the INTENT_ACTION_* final strings of this class
     * @param habit                 the habit the action applies to
     * @param notificationAction    one of the NOTIFICATION_ACTION_* values of this class
     * @param identifier            ID of the reminder
     * @return                      Intent that starts this service
     */
    public static Intent getNotificationActionServiceIntent(Context context, final String action, Habit habit, int notificationAction, long identifier)
    {
        // Carries the same extras as notificationAction, but the intent is returned unsent.
        Intent intent = new Intent(context, NotificationActionService.class);
        intent.putExtra(INTENT_EXTRA_HABIT, habit);
        intent.putExtra(INTENT_EXTRA_NOTIFICATION_ACTION, notificationAction);
        intent.putExtra(INTENT_EXTRA_REMINDER_ID, identifier);
        intent.setAction(action);
        return intent;
    }

    /**
     * Handler for the event: we are currently in READY state and need to kill the service
     * Will kill the service if the service is in the READY state
     */
    private class ActionToNotInit implements ActionHandler
    {

        @Override
        public void handleAction(Service srv, Intent intent)
        {
            // Stops the service only from SERVICE_READY. Other states ignore this request.
            if(state == State.SERVICE_READY)
            {
                actionHandlers.get(INTENT_ACTION_KILL).handleAction(srv,intent);
            }
        }
    }

    /**
     * Handler for the event: we are currently in NOT_INITIALIZED state and need to initialize
     * Only initialize in the case of the current state is being not initialized
     */
    private class ActionToReady implements ActionHandler
    {
        @Override
        public void handleAction(Service srv, Intent intent)
        {
            // Only the not-initialised state moves to ready. Otherwise nothing changes.
            if(state == State.SERVICE_NOT_INITALIZED)
            {
                actionHandlers.get(INTENT_ACTION_INIT).handleAction(srv,intent);
            }
        }
    }

    private class ActionToRunning implements ActionHandler
    {
        @Override
        public void handleAction(Service srv, Intent intent)
        {
            if(state == State.SERVICE_NOT_INITALIZED)
            {
                // From SERVICE_NOT_INITALIZED, one intent both initialises and writes. In
                // WRITE_IN_PROGRESS the intent is ignored.
                actionHandlers.get(INTENT_ACTION_INIT).handleAction(srv,intent);
                actionHandlers.get(INTENT_ACTION_WRITE).handleAction(srv,intent);
            }
            else if(state == State.SERVICE_READY)
            {
                actionHandlers.get(INTENT_ACTION_WRITE).handleAction(srv,intent);
            }
        }
    }

    /**
     * Handler for the event: KILL stops the service regardless of the current state
     */
    private class ActionKill implements ActionHandler
    {
        @Override
        public void handleAction(Service srv, Intent intent)
        {
            // The state field is not reset here. A later start creates a new instance, which
            // begins in SERVICE_NOT_INITALIZED.
            stopSelf();
        }
    }

    /**
     * Handler for the event: WRITE_ACTION, apply the notification action to today's value
     * If in any other state than SERVICE_READY the method will do nothing
     */
    private class ActionWrite implements ActionHandler
    {
        @SuppressLint("NewApi")
        @Override
        public void handleAction(Service srv, Intent intent)
        {
            if (state == State.SERVICE_READY)
            {
                // The write runs inside WRITE_IN_PROGRESS and is reset to SERVICE_READY only after
                // it. If anything below throws, the state stays WRITE_IN_PROGRESS and later writes
                // to this instance are ignored.
                state = State.WRITE_IN_PROGRESS;

                if (intent.hasExtra(INTENT_EXTRA_HABIT)
                        &&  intent.hasExtra(INTENT_EXTRA_NOTIFICATION_ACTION))
                {

                    final Habit habit =
                            (Habit) intent.getSerializableExtra(INTENT_EXTRA_HABIT);
                    // The default of 0 is never used, since hasExtra was checked above.
                    final int action = intent.getIntExtra(INTENT_EXTRA_NOTIFICATION_ACTION,0);
                    // A missing reminder ID defaults to 0.
                    final long identifier = intent.getLongExtra(INTENT_EXTRA_REMINDER_ID,0L);

                    //Calendar in the current locale
                    final Calendar cal = Calendar.getInstance(Locale.getDefault());

                    //Key of the current day.
                    final String todayKey = DateTimeUtils.dayMonthYearToString(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

                    //Today's stored value.
                    double currentValue = DBAccess.getInstance(srv.getApplicationContext()).getValueInDay(habit, todayKey);

                    NotificationManager mNotificationManager =
                            (NotificationManager) srv.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    switch(action)
                    {
                        // Fail stores 0.0 and success stores 1.0, and both dismiss the reminder
                        // notification. Add and subtract leave it showing.
                        case NOTIFICATION_ACTION_TODAY_FAIL:

                            DBAccess.getInstance(getApplicationContext()).updateValueInDay(habit,todayKey,0.0);
                            mNotificationManager.cancel(Reminder.getReminderUniqueIntId(identifier));
                            break;

                        case NOTIFICATION_ACTION_TODAY_SUCCESS:

                            DBAccess.getInstance(getApplicationContext()).updateValueInDay(habit,todayKey,1.0);
                            mNotificationManager.cancel(Reminder.getReminderUniqueIntId(identifier));
                            break;

                        case NOTIFICATION_ACTION_TODAY_SUBTRACT:
                        {
                            double newValue = currentValue - 1;

                            //Keep the current value if the result would go below the minimum
                            if(!((newValue >= -1E06)))
                            {
                                newValue = currentValue;
                            }
                            //If default value, set as negative
                            if (currentValue == Habit.getBlankValue()) {
                                newValue = -1;
                            }
                            DBAccess.getInstance(getApplicationContext()).updateValueInDay(habit,todayKey,newValue);

                            break;
                        }

                        case NOTIFICATION_ACTION_TODAY_ADD:
                        {
                            double newValue = currentValue + 1;

                            //Keep the current value if the result would go above the maximum
                            if(!((newValue <= 1E06)))
                            {
                                newValue = currentValue;
                            }
                            //If default value, make it as positive
                            if (currentValue == Habit.getBlankValue()) {
                                newValue = 1;
                            }
                            DBAccess.getInstance(getApplicationContext()).updateValueInDay(habit,todayKey,newValue);
                            break;
                        }

                        case NOTIFICATION_ACTION_SNOOZE:

                            final Context context = getApplicationContext();
                            final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                            final Intent alertIntent = new Intent(context, HabitNotificationAlarmReceiver.class);

                            // The reminder is reloaded from the database by ID, and its habit's
                            // name and description are copied into the alarm extras.
                            Reminder reminder = DBAccess.getInstance(context).getReminder(identifier);
                            alertIntent.putExtra("com.teltania.habitbull.extra.habit_notification_alarm_habit_name", reminder.getHabit().getName());
                            alertIntent.putExtra("com.teltania.habitbull.extra.habit_notification_alarm_habit_description", reminder.getHabit().getDescription());
                            alertIntent.putExtra("com.teltania.habitbull.extra.habit_notification_alarm_reminder_id", reminder.getReminderId());
                            alertIntent.setAction("com.teltania.habitbull.intent.habit_notification_alarm");

                            //Cancel the previous notification
                            mNotificationManager.cancel(Reminder.getReminderUniqueIntId(identifier));

                            //Snooze time in minutes
                            long snoozeTime =Long.valueOf(SharedPrefsUtils.
                                    getStringSharedPrefsDefault(context, R.string.pref_notification_snooze, String.valueOf(10)));

                            //Set new notification alarm
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            {
                                // Snooze minutes come from a string preference, defaulting to 10,
                                // so 10 gives 600000 ms. A non-numeric preference throws
                                // NumberFormatException. The request code is the reminder's unique
                                // int ID with FLAG_UPDATE_CURRENT, so a repeated snooze replaces
                                // the pending alarm for that reminder. setExact is used because
                                // plain set() may be delivered inexactly from KitKat on.
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + snoozeTime * 60L * 1000L),
                                        PendingIntent.getBroadcast(context, Reminder.getReminderUniqueIntId(identifier), alertIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            }
                            else
                                {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + snoozeTime * 60L * 1000L),
                                        PendingIntent.getBroadcast(context, Reminder.getReminderUniqueIntId(identifier), alertIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            }

                            break;
                    }

                    // Widgets refresh and the broadcast is sent after every write, including
                    // action values that match no case.
                    WidgetUtils.completelyRefreshWidgets(getApplicationContext());
                    sendRefreshBroadcast();

                }

                // This runs even when the habit or action extra is missing, so a malformed write
                // leaves the service ready.
                state = State.SERVICE_READY;

            }

        }
    }

    private void sendRefreshBroadcast()
    {
        Intent action = new Intent();
        // The refresh broadcast carries no extras, only the REFRESH action.
        action.setAction(REFRESH);
        sendBroadcast(action);
    }

    /**
     * Handler for the event: Do nothing and not consume any time at all.
     */
    private class ActionNoStateChange implements ActionHandler
    {
        @Override
        public void handleAction(Service srv, Intent intent)
        {

        }
    }


    /**
     * Handler for the event: We want to initialize the system
     * If we are currently in SERVICE_NOT_INITALIZED initialize the service by changing state, otherwise do nothing
     */
    private class ActionInit implements ActionHandler
    {
        @Override
        public void handleAction(Service srv, Intent intent)
        {
            if(state == State.SERVICE_NOT_INITALIZED)
            {
                // This is the only transition from SERVICE_NOT_INITALIZED to SERVICE_READY.
                state = State.SERVICE_READY;
            }
        }
    }

    /**
     * Check if the NotificationActionService is running.
     * @return true if the NotificationActionService is running.
     */
    public static boolean isNotificationActionServiceRunning(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            // Matches on the fully qualified class name of each running service.
            if (NotificationActionService.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
}
