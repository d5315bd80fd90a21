/*
 * Turns incoming Firebase data messages into one "new replies" notification that opens the login
 * screen. onMessageReceived reads the optional forumPostId and habitCategoryId string entries,
 * parses them to integers and passes them to sendNotification. sendNotification posts only when
 * the user has access and the forum-notification preference is "1". Both ids are needed for them
 * to be attached to the launch intent.
 */
package com.teltania.habitbull.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.util.Map;

/**
 * Listens for Firebase Notifications sent by the server when there are new replies to forum posts.
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Fixed id passed to notify, so each new message replaces the shown notification instead of
     * adding another.
     */
    private static final int CODE_FOR_NOTIFICATION = 564;

    @Override
    public void onMessageReceived(RemoteMessage message)
    {

        System.out.println("MESSAGERECEIVED");
        Map data = message.getData();
        System.out.println("GGG "+data.get("forumPostId"));
        System.out.println("GGG "+data.get("habitCategoryId"));

        Integer iForumPostId = null;
        Integer iHabitCategory = null;

        // Payload values arrive as strings; non-numeric text makes Integer.valueOf throw
        // NumberFormatException, so no notification is posted for that message.
        if(data.get("forumPostId")!=null)
            iForumPostId=Integer.valueOf((String)data.get("forumPostId"));

        if(data.get("habitCategoryId")!=null)
            iHabitCategory=Integer.valueOf((String)data.get("habitCategoryId"));

        System.out.println("GGG "+iForumPostId);
        System.out.println("GGG "+iHabitCategory);
        sendNotification(iForumPostId,iHabitCategory);
    
    }

    private void sendNotification(Integer iForumPostId, Integer iHabitCategory)
    {
        if(LoginUtils.checkIfUserHasAccess(getBaseContext()))
        {
            // An unset preference falls back to "1", so forum notifications stay on unless the
            // stored value is something else.
            if(SharedPrefsUtils.getStringSharedPrefsDefault(getBaseContext(), R.string.pref_forum_notifications,"1").equals("1"))
            {

                System.out.println("USERACCESS");

                Intent pendingIntent = new Intent(getApplicationContext(), LoginActivity.class);

                // The extras are added only when both ids are present; a message carrying just one
                // of them opens the login screen with no starting post.
                if(iForumPostId!=null && iHabitCategory!=null) {
                    System.out.println("NOTNULLFORUMPOSTID");
                    pendingIntent.putExtra("starting_forum_post_id", iForumPostId);
                    pendingIntent.putExtra("starting_forum_post_category", iHabitCategory);
                }

                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
                // are overwritten by the latest message; FLAG_ONE_SHOT lets it fire only once.
                PendingIntent intent = PendingIntent.getActivity(this, 0 /* Request code */, pendingIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.notification_habit_icon)
                                .setContentTitle(getBaseContext().getString(R.string.newrepliestitle))
                                .setContentText(getBaseContext().getString(R.string.newrepliesmessage))
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setColor(getResources().getColor(R.color.hb_purple_dark))
                                .setContentIntent(intent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(CODE_FOR_NOTIFICATION, notificationBuilder.build());

            }

        }
    }
}
