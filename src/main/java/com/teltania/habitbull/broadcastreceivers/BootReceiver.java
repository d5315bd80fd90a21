package com.teltania.habitbull.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltania.habitbull.utils.AlarmUtils;

/**
 * BroadcastReceiver that is used to reinstate all of the alarms after booting the phone
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * AlarmManager alarms are cleared on reboot, so every reminder alarm has to be scheduled again
     * here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //Turn the reminder alarms back on
        AlarmUtils.rescheduleAllReminders(context);

    }

}
