package com.teltania.habitbull.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltania.habitbull.services.TrackDataService;

/**
 * AlarmReceiver that is used to sync the app data
 */
public class TrackDataAlarmReceiver extends BroadcastReceiver {

    /**
     * Both directions default to true, so an alarm intent without these extras triggers a full
     * sync up and down.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //Access the sync settings through the intent
        boolean sync_up = intent.getBooleanExtra("com.teltania.habitbull.TrackDataService.sync_up", true);
        boolean sync_down = intent.getBooleanExtra("com.teltania.habitbull.TrackDataService.sync_down", true);

        //Start the track data service
        TrackDataService.trackDataAction(context, "com.teltania.lifr.TrackDataService.intent.action.torunning", sync_up, sync_down);

    }

}
