/*
 * Records tracked events on an IntentService worker thread. trackEvent puts the time, event id and
 * user guid into intent extras and starts the service with the caller's action. onHandleIntent
 * drops any intent whose action is not INTENT_ACTION_TO_RUNNING, so callers must pass that action.
 * For other intents it asks InternalMemoryUtils for the event file and writes the event id to it
 * as a line.
 */
package com.teltania.habitbull.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltania.habitbull.utils.InternalMemoryUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records tracked events as event files in internal memory
 * (event_<time>_<user guid>_<event id>.hbe, see InternalMemoryUtils).
 */
public class TrackEventService extends IntentService {

    public static final String PREFIX = "com.teltania.lifr.TrackEventService";
    public static final String INTENT_ACTION_TO_RUNNING = PREFIX + ".intent.action.torunning";

    public static final String EVENT_TIME = PREFIX + ".event_time";
    public static final String EVENT_ID = PREFIX + ".event_id";
    public static final String USER_GUID = PREFIX + ".user_guid";

    private static final String TAG = "TrackEventService";

    public TrackEventService() {
        super("TrackEventService");
    }

    public static void trackEvent(Context context, String intentAction, long eventTime, int eventId, String userGuid) {
        Intent trackEventIntent = new Intent(context, TrackEventService.class);
        trackEventIntent.setAction(intentAction);
        trackEventIntent.putExtra(EVENT_TIME, eventTime);
        trackEventIntent.putExtra(EVENT_ID, eventId);
        trackEventIntent.putExtra(USER_GUID, userGuid);
        context.startService(trackEventIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one with any other action, returns without writing anything.
        if (intent == null || !INTENT_ACTION_TO_RUNNING.equals(intent.getAction())) {
            return;
        }
        // Falls back to the time of handling when the extra is missing.
        long eventTime = intent.getLongExtra(EVENT_TIME, System.currentTimeMillis());
        // Stored in decimal text, so id 7 becomes "7"; a missing extra gives "0".
        String eventId = String.valueOf(intent.getIntExtra(EVENT_ID, 0));
        File eventFile = InternalMemoryUtils.getEventTrackingFileName(this, eventTime,
                intent.getStringExtra(USER_GUID), eventId);
        try {
            // A null file means no event is written, and nothing is logged.
            if (eventFile != null) {
                InternalMemoryUtils.writeLineToFile(eventFile, eventId);
            }
        } catch (IOException e) {
            // The failure is logged and the event is dropped, with no retry.
            Log.e(TAG, "Event " + eventId + " could not be recorded.", e);
        }
    }
}
