/*
 * An IntentService that routes each incoming intent by its action string to a handler stored in a
 * map, and a three-value state decides which handlers actually do anything. Widgets and other
 * callers build these intents with the static factory methods, which attach a widget id plus
 * habit, date, value, row or week-switch extras. The main path is a TO_RUNNING or WRITE action
 * reaching ActionWrite. ActionWrite picks a branch from the extras that are present: record a
 * value and refresh the widgets, open the number picker, open the app on a habit, or move the week
 * a widget shows. While it runs, the state is WRITE_IN_PROGRESS, and it goes back to READY once
 * the branch finishes.
 */
package com.teltania.habitbull.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.activities.NumberPickerFromWidgetActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.WidgetUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/** A service controlled by different intents passed with intent action extras, a variety of tasks can be performed :
 * opening an application screen, updating views in the widget, updating the database, initialization,
 * killing the service, ensuring the service is initialized
 */
public class WidgetService extends IntentService {
    /**
     * Every extra key and action string below starts with this prefix, so a receiver can tell them
     * apart from other intents' keys.
     */
    public static final String PREFIX = "com.teltania.lifr.WidgetService" ;

    /**
     * Codes matched by the switch in ActionWrite; any other value, such as the -1 that
     * widgetAction sends, matches no case, so no per-type row preferences are written.
     */
    public static final int WIDGET_TYPE_WEEKLYVIEW = 0, WIDGET_TYPE_LISTVIEW = 1, WIDGET_TYPE_GRIDVIEW = 2 ;

    public static final String INTENT_EXTRA_ROW_TO_BE_UPDATED = PREFIX + ".intent.extra.rowtobeupdated" ;
    public  static final String INTENT_EXTRA_DATE = PREFIX+".intent.extra.date",
            INTENT_EXTRA_HABIT = PREFIX+".intent.extra.habit",
            INTENT_EXTRA_IS_PREVIOUS = PREFIX + ".intent.extra.isprevious",
            INTENT_EXTRA_NEW_VALUE = PREFIX+ ".intent.extra.newvalue",
            INTENT_EXTRA_WIDGETID = PREFIX + ".intent.extra.widgetid",
            INTENT_EXTRA_WIDGETTYPE = PREFIX+".intent.extra.widgettype",
            INTENT_EXTRA_SWITCH_CURRENT = PREFIX + ".intent.extra.switchcurrent" ;

    /**
     * Each action string is a key in actionHandlers, and onHandleIntent dispatches on an exact
     * match with the intent's action.
     */
    public static final String INTENT_ACTION_INIT = PREFIX + ".intent.action.init",
            INTENT_ACTION_WRITE = PREFIX + ".intent.action.write",
            INTENT_ACTION_KILL = PREFIX + ".intent.action.kill",
            INTENT_ACTION_NOSTATECHANGE = PREFIX + ".intent.action.nostatechange",
            INTENT_ACTION_TO_READY = PREFIX + ".intent.action.toready",
            INTENT_ACTION_TO_RUNNING = PREFIX + ".intent.action.torunning",
            INTENT_ACTION_TO_NOT_INIT = PREFIX + ".intent.action.tonotinit" ;

    /**
     * The service starts in SERVICE_NOT_INITALIZED and must reach SERVICE_READY before ActionWrite
     * does anything; WRITE_IN_PROGRESS is held only inside ActionWrite.
     */
    private enum State {
        SERVICE_READY,
        WRITE_IN_PROGRESS,
        SERVICE_NOT_INITALIZED
    } ;

    /**
     * Registered so that this action is found in the map and handled quietly, rather than logged
     * as an unknown intent.
     */
    private class ActionNoStateChange implements ActionHandler {
        @Override
        public void handleAction(Service service, Intent intent) { }
    }

    /**
     * Moves NOT_INITALIZED to READY; in any other state it leaves the state as it is.
     */
    private class ActionInit implements ActionHandler {
        @Override
        public void handleAction(Service service, Intent intent) {
            if (state == State.SERVICE_NOT_INITALIZED) {
                state = State.SERVICE_READY;
            }
        }
    }

    /**
     * Stops the service only when it is READY; in other states the intent has no effect.
     */
    private class ActionToNotInit implements ActionHandler {

        @Override
        public void handleAction(Service service, Intent intent) {
            if (state == State.SERVICE_READY) {
                actionHandlers.get(INTENT_ACTION_KILL).handleAction(service, intent);
            }
        }
    }

    /**
     * Reuses the init handler so that the state transition lives in one place.
     */
    private class ActionToReady implements ActionHandler {
        @Override
        public void handleAction(Service service, Intent intent) {
            if (state == State.SERVICE_NOT_INITALIZED) {
                actionHandlers.get(INTENT_ACTION_INIT).handleAction(service, intent);
            }
        }
    }

    /**
     * From NOT_INITALIZED it initializes and then writes within one call, so the first intent
     * after startup still does its work; during WRITE_IN_PROGRESS it does nothing.
     */
    private class ActionToRunning implements ActionHandler {
        @Override
        public void handleAction(Service service, Intent intent) {
            if (state == State.SERVICE_NOT_INITALIZED) {
                actionHandlers.get(INTENT_ACTION_INIT).handleAction(service, intent);
                actionHandlers.get(INTENT_ACTION_WRITE).handleAction(service, intent);
            } else if (state == State.SERVICE_READY) {
                actionHandlers.get(INTENT_ACTION_WRITE).handleAction(service, intent);
            }
        }
    }

    /**
     * Calls the service's own stopSelf; the service and intent arguments are not used.
     */
    private class ActionKill implements ActionHandler {

        @Override
        public void handleAction(Service service, Intent intent) { stopSelf(); }
    }

    /**
     * Does the work only in READY; the extras carried by the intent choose exactly one of four
     * branches, and an intent without a widget id does nothing beyond the state change and reset.
     */
    private class ActionWrite implements ActionHandler {

        @Override
        public void handleAction(Service service, Intent intent) {
            if (state == State.SERVICE_READY) {
                state = State.WRITE_IN_PROGRESS ;
                if (intent.hasExtra(INTENT_EXTRA_WIDGETID)) {
                    // A missing id cannot reach this line because of the hasExtra check, so the
                    // default of 0 is never used.
                    int widgetId = intent.getIntExtra(INTENT_EXTRA_WIDGETID, 0) ;
                    // Checked first: an intent with habit, date and row goes here even if it also
                    // carries week-switch extras.
                    if (intent.hasExtra(INTENT_EXTRA_HABIT)
                            && intent.hasExtra(INTENT_EXTRA_DATE)
                            && intent.hasExtra(INTENT_EXTRA_ROW_TO_BE_UPDATED)) {
                        Habit habit = (Habit) intent.getSerializableExtra(INTENT_EXTRA_HABIT);
                        String date = intent.getStringExtra(INTENT_EXTRA_DATE);
                        // Read up front with a default of 0, but the value is only used in the
                        // branch where the extra is actually present.
                        double newValue = intent.getDoubleExtra(INTENT_EXTRA_NEW_VALUE, 0) ;
                        int rowToBeUpdated = intent.getIntExtra(INTENT_EXTRA_ROW_TO_BE_UPDATED, 0) ;
                        // A value present means write it directly
                        // (getWidgetServiceFillInIntentAddValue); no value means ask the user
                        // (getWidgetServiceFillInIntentAddValueNumberPicker).
                        if (intent.hasExtra(INTENT_EXTRA_NEW_VALUE)) {
                            // going in the database
                            int type = intent.getIntExtra(INTENT_EXTRA_WIDGETTYPE,0) ;
                            // For the given widget type, stores the changed row and a flag to
                            // update only that row, before the database write and the widget
                            // refresh below.
                            switch (type) {
                                case WIDGET_TYPE_WEEKLYVIEW : {
                                    SharedPrefsUtils.updateIntSharedPrefsPermissions(getApplicationContext(), "shared_pref_row_to_be_updated_id_weeklyview", rowToBeUpdated);
                                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(getApplicationContext(), "shared_pref_widget_only_update_one_row_weeklyview", true);
                                    break;
                                }
                                case WIDGET_TYPE_LISTVIEW : {
                                    SharedPrefsUtils.updateIntSharedPrefsPermissions(getApplicationContext(), "shared_pref_row_to_be_updated_id_listview", rowToBeUpdated);
                                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(getApplicationContext(), "shared_pref_widget_only_update_one_row_listview", true);
                                    break ;
                                }
                                case WIDGET_TYPE_GRIDVIEW : {
                                    SharedPrefsUtils.updateIntSharedPrefsPermissions(getApplicationContext(), "shared_pref_row_to_be_updated_id_gridview", rowToBeUpdated);
                                    SharedPrefsUtils.updateBoolSharedPrefsPermissions(getApplicationContext(), "shared_pref_widget_only_update_one_row_gridview", true);
                                    break ;
                                }
                            } ;
                            // write to the database
                            DBAccess db = DBAccess.getInstance(getApplicationContext()) ;
                            // Writes the value for this habit on this date; the widgets are
                            // refreshed only after the write.
                            db.updateValueInDay(habit, date, newValue);

                            // updating widgets
                            WidgetUtils.completelyRefreshWidgets(getApplicationContext());
                        }
                        else {
                            // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK
                            // because there is no calling activity task; the extras use plain
                            // keys, and the date is sent twice, under "date" and under
                            // "datestring".
                            Intent startApplication = new Intent(getApplicationContext(), NumberPickerFromWidgetActivity.class) ;
                            startApplication.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                            startApplication.putExtra("date", date);
                            startApplication.putExtra("habit", habit);
                            startApplication.putExtra("datestring", date);
                            startApplication.putExtra("rowtobeupdated", rowToBeUpdated) ;
                            startApplication.putExtra("widgettype", intent.getIntExtra(INTENT_EXTRA_WIDGETTYPE,0)) ;
                            startActivity(startApplication);
                        }
                    }
                    else if (intent.hasExtra(INTENT_EXTRA_HABIT)) {
                        // Reached when the intent carries a habit but no date or row, which is
                        // what getWidgetServiceFillInIntentGoToApp builds; it opens the login
                        // screen with the habit's name.
                        Habit habit = (Habit) intent.getSerializableExtra(INTENT_EXTRA_HABIT) ;
                        String habitname = habit.getName() ;
                        Intent startApplication = new Intent(getApplicationContext(), LoginActivity.class);
                        startApplication.putExtra("starting_habit_name", habitname);
                        startApplication.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                        // CLEAR_TOP lets an existing instance of the screen in the task be reused,
                        // with the activities above it removed.
                        startApplication.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
                        startActivity(startApplication) ;
                    } else if (intent.hasExtra(INTENT_EXTRA_IS_PREVIOUS)) {
                        // The default of true is never used, because this branch runs only when
                        // the extra is present.
                        boolean isPrevious = intent.getBooleanExtra(INTENT_EXTRA_IS_PREVIOUS, true) ;

                        // Keys end with the widget id, so each widget instance keeps its own
                        // flags; for example, widget 12 writes
                        // "shared_pref_clicked_switch_week12".
                        SharedPrefsUtils.updateBoolSharedPrefsPermissions(getApplicationContext(), "shared_pref_clicked_switch_week"+widgetId, true);
                        SharedPrefsUtils.updateBoolSharedPrefsPermissions(getApplicationContext(), "shared_pref_clicked_switch_week_is_previous"+widgetId, isPrevious);

                        // updating the currently shown date in the shared prefs
                        long currentlyShownTime = SharedPrefsUtils.getLongSharedPrefsPermissions(getApplicationContext(), "shared_pref_weekly_currently_shown_date"+widgetId, Calendar.getInstance().getTimeInMillis()) ;
                        Calendar currentlyShownDate = Calendar.getInstance() ;
                        currentlyShownDate.setTimeInMillis(currentlyShownTime);
                        if (isPrevious) {
                            currentlyShownDate.add(Calendar.DATE, -7) ;
                        } else {
                            currentlyShownDate.add(Calendar.DATE, 7) ;
                        }
                        // Saving the moved date lets the next switch step from it, so repeated
                        // clicks keep moving by whole weeks.
                        SharedPrefsUtils.updateLongSharedPrefsPermissions(getApplicationContext(), "shared_pref_weekly_currently_shown_date"+widgetId, currentlyShownDate.getTimeInMillis());
                        WidgetUtils.completelyRefreshWidgets(getApplicationContext());
                    } else if (intent.hasExtra(INTENT_EXTRA_SWITCH_CURRENT)) {
                        // we switch the widget date to the current date
                        SharedPrefsUtils.updateBoolSharedPrefsPermissions(getApplicationContext(), "shared_pref_clicked_switch_to_current" + widgetId, true);
                        // Resets the shown date to the current moment rather than stepping by a
                        // week.
                        Calendar currentlyShownDate = Calendar.getInstance() ;
                        SharedPrefsUtils.updateLongSharedPrefsPermissions(getApplicationContext(), "shared_pref_weekly_currently_shown_date" + widgetId, currentlyShownDate.getTimeInMillis());
                        WidgetUtils.completelyRefreshWidgets(getApplicationContext());
                    }
                }
                // Runs after every branch, including an intent without a widget id, so the next
                // write is accepted.
                state = State.SERVICE_READY ;
            }
        }
    }

    /**
     * Registers the same seven handlers as the no-argument constructor, differing only in the
     * worker thread name passed to IntentService.
     */
    public WidgetService(String name) {
        super(name) ;
        actionHandlers.put(INTENT_ACTION_INIT, new ActionInit());
        actionHandlers.put(INTENT_ACTION_WRITE, new ActionWrite());
        actionHandlers.put(INTENT_ACTION_KILL, new ActionKill());
        actionHandlers.put(INTENT_ACTION_NOSTATECHANGE, new ActionNoStateChange()) ;
        actionHandlers.put(INTENT_ACTION_TO_NOT_INIT, new ActionToNotInit()) ;
        actionHandlers.put(INTENT_ACTION_TO_READY, new ActionToReady()) ;
        actionHandlers.put(INTENT_ACTION_TO_RUNNING, new ActionToRunning()) ;
        state = State.SERVICE_NOT_INITALIZED ;
    }

    /**
     * The system creates services through a public no-argument constructor, so this is the one
     * used when the service is started by an intent.
     */
    public WidgetService() {
        super("WidgetService") ;
        actionHandlers.put(INTENT_ACTION_INIT, new ActionInit());
        actionHandlers.put(INTENT_ACTION_WRITE, new ActionWrite());
        actionHandlers.put(INTENT_ACTION_KILL, new ActionKill());
        actionHandlers.put(INTENT_ACTION_NOSTATECHANGE, new ActionNoStateChange()) ;
        actionHandlers.put(INTENT_ACTION_TO_NOT_INIT, new ActionToNotInit()) ;
        actionHandlers.put(INTENT_ACTION_TO_READY, new ActionToReady()) ;
        actionHandlers.put(INTENT_ACTION_TO_RUNNING, new ActionToRunning()) ;
        state = State.SERVICE_NOT_INITALIZED ;
    }

    /**
     * Each handler gets the service and the triggering intent; handlers may call each other
     * through actionHandlers to chain transitions.
     */
    private interface ActionHandler {
        void handleAction(Service service, Intent intent) ;
    }

    /**
     * Changed only by handlers called from onHandleIntent, which IntentService runs on a single
     * worker thread, one intent at a time.
     */
    private State state ;

    /**
     * Filled in by the constructors; the field initializer has already run, so the map exists
     * before put is called.
     */
    private final HashMap<String, ActionHandler> actionHandlers = new HashMap<>() ;


    /**
     * A null intent is only logged; an action that is missing or not registered is logged as an
     * error and ignored, because no handler is stored under a null key.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Log.v("onHandleIntent", "null intent") ;
        } else {
            Log.v("onHandleIntent", intent.toString()) ;
            String action = intent.getAction() ;
            if (actionHandlers.containsKey(action)) {
                actionHandlers.get(action).handleAction(this, intent);
            } else {
                Log.e("onHandleIntent", "unknown intent") ;
            }
        }
    }

    /**
     * We have to pass the habit and date together, and the method should be called when the button is clicked in the widget
     * @param c context, we just need this to create the intent
     * @param intentActionType a string that is the action intent of the intent which is to be created
     * @param h Habit
     * @param date
     * @param newValue
     */
    public static void widgetAction (Context c, String intentActionType, Habit h, String date, double newValue, int widgetId) {
        // Unlike the fill-in builders, this sets the target class and the action and starts the
        // service at once; because a new value is always present, a WRITE or TO_RUNNING action
        // writes to the database.
        Intent i = new Intent (c, WidgetService.class) ;

        i.putExtra(INTENT_EXTRA_WIDGETID, widgetId) ;
        i.putExtra(INTENT_EXTRA_HABIT, h) ;
        i.putExtra(INTENT_EXTRA_DATE, date);
        i.putExtra(INTENT_EXTRA_NEW_VALUE, newValue);
        // no row of a widget type to update alone: the widgets reload all their rows
        i.putExtra(INTENT_EXTRA_ROW_TO_BE_UPDATED, 0) ;
        // -1 is none of the widget type codes, so the switch in ActionWrite skips writing any
        // per-type row preferences.
        i.putExtra(INTENT_EXTRA_WIDGETTYPE, -1) ;
        i.setAction(intentActionType) ;
        c.startService(i) ;
    }

    public static Intent getWidgetServiceFillInIntentAddValue(Habit h, String date, double fillInValue, int rowToBePainted, int widgetId, int widgetType) {
        // Has no target class or action, so these must come from the intent it is combined with;
        // including the new value selects the direct database write in ActionWrite.
        Intent fillIn = new Intent() ;
        fillIn.putExtra(INTENT_EXTRA_WIDGETID, widgetId) ;
        fillIn.putExtra(INTENT_EXTRA_HABIT, h) ;
        fillIn.putExtra(INTENT_EXTRA_DATE, date);
        fillIn.putExtra(INTENT_EXTRA_NEW_VALUE, fillInValue);
        fillIn.putExtra(INTENT_EXTRA_ROW_TO_BE_UPDATED, rowToBePainted) ;
        fillIn.putExtra(INTENT_EXTRA_WIDGETTYPE, widgetType) ;
        return fillIn ;
    }

    public static Intent getWidgetServiceFillInIntentAddValueNumberPicker(Habit h, String date, int rowToBePainted, int widgetId) {
        // Leaves out the new value so that ActionWrite opens the number picker instead of writing.
        Intent fillIn = new Intent() ;
        fillIn.putExtra(INTENT_EXTRA_WIDGETID, widgetId) ;
        fillIn.putExtra(INTENT_EXTRA_HABIT, h) ;
        fillIn.putExtra(INTENT_EXTRA_DATE, date);
        fillIn.putExtra(INTENT_EXTRA_ROW_TO_BE_UPDATED, rowToBePainted) ;
        return fillIn ;
    }

    public static Intent getWidgetServiceFillInIntentGoToApp (Habit h, int widgetId) {
        // Only a widget id and a habit, so ActionWrite takes its open-the-app branch.
        Intent fillIn = new Intent () ;
        fillIn.putExtra(INTENT_EXTRA_WIDGETID, widgetId) ;
        fillIn.putExtra(INTENT_EXTRA_HABIT, h);
        return fillIn ;
    }

    public static Intent getEmptyWidgetServiceIntent(Context c, String intentActionType) {
        // Carries no extras; with INIT, KILL or a state-change action that is all the handlers
        // need, while ActionWrite would find no widget id and change nothing.
        Intent i = new Intent (c, WidgetService.class) ;
        i.setAction(intentActionType) ;
        return i ;
    }

    public static Intent getWidgetServiceSwitchWeeksIntent(Context c, boolean isPrevious, int widgetId) {
        // Aimed at TO_RUNNING so that the service initializes itself if needed and then performs
        // the switch in one intent.
        Intent i = new Intent (c, WidgetService.class) ;
        i.putExtra(INTENT_EXTRA_WIDGETID, widgetId) ;
        i.putExtra(INTENT_EXTRA_IS_PREVIOUS, isPrevious) ;
        i.setAction(INTENT_ACTION_TO_RUNNING) ;
        return i ;
    }

    public static Intent getWidgetServiceSwitchWeekCurrentIntent(Context c, int widgetId) {
        Intent i = new Intent (c, WidgetService.class) ;
        i.putExtra(INTENT_EXTRA_WIDGETID, widgetId) ;
        // Only the presence of this extra is checked; its boolean value is never read.
        i.putExtra(INTENT_EXTRA_SWITCH_CURRENT, true) ;
        i.setAction(INTENT_ACTION_TO_RUNNING) ;
        return i ;
    }

    public static boolean isWidgetServiceRunning(Context c) {
        // Matches running services by fully qualified class name, and returns at the first match.
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE) ;
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo i: runningServices) {
            if (WidgetService.class.getName().equals(i.service.getClassName())) {
                return true ;
            }
        }
        return false ;
    }
}
