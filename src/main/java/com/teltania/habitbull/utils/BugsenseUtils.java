/*
 * Copies the saved user identifier and email from shared preferences into BugSense, so crash
 * reports carry them as extra data.
 */
package com.teltania.habitbull.utils;

import android.content.Context;

import com.bugsense.trace.BugSenseHandler;

public class BugsenseUtils {
    public static void addUserCrashExtras(Context context) {
        // If a preference is missing, an empty string is attached instead of leaving the key out.
        BugSenseHandler.addCrashExtraData("parse_user_var_guid", SharedPrefsUtils.getString(context, "parse_user_var_guid", ""));
        BugSenseHandler.addCrashExtraData("email", SharedPrefsUtils.getString(context, "email", ""));
    }
}
