/*
 * Static helpers that show confirmation, message and congratulation dialogs. Deleting a post works
 * in steps: a confirm button locks the orientation, then a new thread calls
 * DiscussionUtils.deletePost and sends a success flag in a Message. A Handler on the main looper
 * then unlocks the orientation, shows a toast and notifies the context if it is a
 * PostAdderListener. showMessage backs the three plain message dialogs. The tutorial and target
 * dialogs cast the context to FragmentActivity, so they need an activity.
 */
package com.teltania.habitbull.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.CongratsSimpleAlertDialog;
import com.teltania.habitbull.dialogs.CustomViewSimpleAlertDialog;
import com.teltania.habitbull.dialogs.PostAdderListener;
import com.teltania.habitbull.helpers.Habit;

public class AlertDialogUtils {

    /**
     * Bundle key that carries the delete result from the worker thread to the handler.
     */
    private static final String DELETE_POST_SUCCESSFUL = "delete_post_successful";

    /*
     * Asks before deleting a post (a discussion with all its replies, or a comment); on success the listener
     * (the activity) is told with onPostDeleted.
     */
    public static void showDeletePostDialog(final Context context, final int postId) {
        // Bound to the main looper, so the toast and the listener callback run on the UI thread
        // even though the message is sent from the worker thread.
        final Handler deletePostHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Released first, whatever the result, pairing with the lock taken when Delete is
                // pressed.
                ScreenUtils.unFixDefaultOrientation(context);
                if (msg.getData().getBoolean(DELETE_POST_SUCCESSFUL)) {
                    Toast.makeText(context, context.getString(R.string.delete_post_success), Toast.LENGTH_LONG).show();
                    // A context that is not a PostAdderListener gets only the toast.
                    if (context instanceof PostAdderListener) {
                        ((PostAdderListener) context).onPostDeleted();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.delete_post_failure), Toast.LENGTH_LONG).show();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.delete_post_title));
        // Not cancelable, so the back key or a touch outside does not close it; only the two
        // buttons do.
        builder.setMessage(context.getString(R.string.delete_post_message))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScreenUtils.fixDefaultOrientation(context);
                        // deletePost runs on a new thread, not the UI thread; only the handler
                        // touches the UI.
                        new Thread() {
                            @Override
                            public void run() {
                                String response = DiscussionUtils.deletePost(context, postId);
                                Bundle resBundle = new Bundle();
                                // Success only when the response equals the string form of
                                // ApiResult.SUCCESS; any other string counts as failure.
                                resBundle.putBoolean(DELETE_POST_SUCCESSFUL, response.equals(ConnectionUtils.ApiResult.SUCCESS.toString()));
                                Message msg = new Message();
                                msg.setData(resBundle);
                                deletePostHandler.sendMessage(msg);
                            }
                        }.start();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null);
        builder.create().show();
    }

    // The local database could not be read: it was written by a newer version of the app
    public static void showDowngradeError(Context context) {
        showMessage(context, context.getString(R.string.downgrade_error_title), context.getString(R.string.downgrade_error_message));
    }

    // The local database belongs to another account than the one signed in
    public static void showGUIDError(Context context) {
        showMessage(context, context.getString(R.string.guid_error_title), context.getString(R.string.guid_error_message));
    }

    public static void showWarningRegisterAccountDialog(Context context) {
        showMessage(context, context.getString(R.string.register_account_warning_title), context.getString(R.string.register_account_warning_message));
    }

    // The legend of the calendar circles
    public static void showSimpleTutorialDialog(Context context) {
        // The cast throws a ClassCastException for any context that is not a FragmentActivity.
        CustomViewSimpleAlertDialog.show((FragmentActivity) context, R.layout.simple_tutorial_dialog,
                context.getString(R.string.quicktutorial), context.getString(R.string.ok));
    }

    public static void showTargetReachedDialog(Context context, Habit habit) {
        // The streak and target are read from the database on each call, so they reflect the entry
        // just saved.
        int streak = DBAccess.getInstance(context).getStreakAndPossibleStreakCompletionUntilToday(habit).getCurrentStreak();
        int target = DBAccess.getInstance(context).getGoal(habit).getTarget();
        // Only a CalendarActivity reports its calendar mode; any other context is treated as
        // monthly.
        boolean isWeekly = false;
        if (context instanceof CalendarActivity) {
            isWeekly = ((CalendarActivity) context).getCalendarFragment().getCalendarView().isWeeklyMode();
        }
        // The target and habit name fill the message's format arguments; for example, target 30
        // and habit "Run" are substituted in that order.
        CongratsSimpleAlertDialog.show((FragmentActivity) context, R.layout.congrats_dialog,
                context.getString(R.string.target_reached_title), context.getString(R.string.ok),
                context.getString(R.string.target_reached_message, target, habit.getName()),
                streak, habit.getName(), isWeekly);
    }

    /*
     * Sharing HabitBull unlocks more habits for free users (RestrictionUtils): the share opens a chooser
     * and sets shared_pref_features_unlocked_by_sharing.
     */
    public static void showUnlockDialog(final Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.menu_participate));
        builder.setMessage(message)
                .setPositiveButton(context.getString(R.string.unlock_share), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.unlock_share_subject));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.unlock_share_text));
                        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.choosemedium)));
                        // The flag is saved as soon as the chooser opens, whether or not the user
                        // goes on to share anything.
                        SharedPrefsOnlineUtils.saveSharedPrefOfflineBool(context, SharedPrefsUtils.SHARED_PREF_FEATURES_UNLOCKED_BY_SHARING, true);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Shared by the downgrade, GUID and register-account messages; the OK button has no listener
     * and only closes the dialog.
     */
    private static void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), null);
        builder.create().show();
    }
}
