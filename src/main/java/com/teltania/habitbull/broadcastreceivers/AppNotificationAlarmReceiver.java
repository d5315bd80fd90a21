package com.teltania.habitbull.broadcastreceivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.util.Random;

/**
 * AlarmReceiver that is used to display an app notification (reminds the user to use the app)
 */
public class AppNotificationAlarmReceiver extends BroadcastReceiver {

    /**
     * Shows the notification first, then re-arms the alarm only when the repeat preference is "1"
     * (also the default when unset). With any other value the reminder fires once and is not set
     * again.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        displayNotification(context);
        //If the app reminder is repeating then the next alarm is created
        String pref_app_alarm = SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_app_alarm, "1");
        if (pref_app_alarm.equals("1")) {
            AlarmUtils.setAppAlarm(context);
        }

    }

    /**
     * Used to display the notification
     */
    private void displayNotification(Context context) {

        String contentTitle = context.getString(R.string.usehabitbulldaily);
        String contentText = context.getString(R.string.usehabitbulldailydescr);

        //Get the shared prefs
        String pref_funny_notifications = SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_funny_notifications, "1");

        //The title shown on the notification
        String title = contentTitle;

        //If prefs are set, the title is replaced by a small funny phrase
        String funnyPhaseTitle = "";

        //If prefs are set to replace the context text with a different formula
        if (pref_funny_notifications.equals("1")) {

            Random r = new Random();
            int randomPhrase;

            // nextInt(30) + 1 gives 1 to 30, so string resources hi1 to hi30 must all exist.
            // getIdentifier returns 0 for an unknown name, and getString(0) throws.
            randomPhrase = r.nextInt(30) + 1;
            String funnyPhrase1Str = "hi" + randomPhrase;
            funnyPhaseTitle = context.getString(context.getResources().getIdentifier(funnyPhrase1Str, "string", context.getPackageName())) + " ";

            // Range 1 to 60, so you1 to you60 must all exist as string resources.
            randomPhrase = r.nextInt(60) + 1;
            String funnyPhrase2Str = "you" + randomPhrase;
            funnyPhaseTitle += context.getString(context.getResources().getIdentifier(funnyPhrase2Str, "string", context.getPackageName())) + "!";

            // Range 1 to 16, so gofor1 to gofor16 must exist. The plain title is kept in quotes in
            // the text because the title itself is replaced.
            randomPhrase = r.nextInt(16) + 1;
            String funnyPhrase3Str = "gofor" + randomPhrase;
            contentText = context.getString(context.getResources().getIdentifier(funnyPhrase3Str, "string", context.getPackageName())) + " \"" + contentTitle + "\"";

            title = funnyPhaseTitle;

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_habit_icon)
                .setContentTitle(title)
                .setContentText(contentText);

        Intent resultIntent;

        resultIntent = new Intent(context, CalendarActivity.class);

        //If the app is running open the intent again at the same place and the app
        //won't open again
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //If the app is not running then the intent opens the app
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //Add the habit name to the intent extras so we get this as a clue as to which
        //notification was clicked on
        resultIntent.putExtra("starting_habit_name", contentTitle);

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and only
        // refreshes its extras on each alarm.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                8693295,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The same fixed id is used for every app reminder, so a new one replaces the previous
        // notification instead of stacking.
        mNotifyMgr.notify(8693295, builder.build());

    }


}
