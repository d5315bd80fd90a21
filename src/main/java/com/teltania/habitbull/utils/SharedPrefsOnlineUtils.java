package com.teltania.habitbull.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseUser;

import java.util.Map;

/*
 * Mirrors the user's own preferences ("online prefs": tips shown, pin code, premium state, ...) and the cached
 * Parse user vars between the shared prefs and the Parse user, so that they follow the account to other devices.
 */
public class SharedPrefsOnlineUtils {

    // the preferences that belong to the user (the ones SharedPrefsUtils.clearUserPreferences removes)
    private static final String[] ONLINE_PREFS = {
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_ONE_DAY,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_THREE_DAYS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_ONE_WEEK,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_TEN_DAYS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_TWO_WEEKS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_THREE_WEEKS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_ONE_MONTH,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_ONE_MONTH_AND_A_HALF,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_TWO_MONTHS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_THREE_MONTHS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_FOUR_MONTHS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_FIVE_MONTHS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_SIX_MONTHS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_ONE_YEAR,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_TWO_YEARS,
            SharedPrefsUtils.SHARED_PREF_SHOW_CONGRATS_THREE_YEARS,
            SharedPrefsUtils.SHARED_PREF_SHOW_FIRST_TIME_HABIT_ADD,
            SharedPrefsUtils.SHARED_PREF_SHOW_FIRST_TIME_REMINDER_ADD,
            SharedPrefsUtils.SHARED_PREF_FEATURES_UNLOCKED_BY_SHARING,
            SharedPrefsUtils.SHARED_PREF_RATED,
            SharedPrefsUtils.SHARED_PREF_SHOW_TUTORIAL,
            SharedPrefsUtils.SHARED_PREF_SHOW_RED_BOX,
            SharedPrefsUtils.SHARED_PREF_SHOW_RED_BOX_NOTES,
            SharedPrefsUtils.SHARED_PREF_SHOW_RED_BOX_TAP_HABITS,
            SharedPrefsUtils.SHARED_PREF_SHOW_WIDGET_TIP,
            SharedPrefsUtils.SHARED_PREF_CURRENTLY_SHOWN_IMAGE,
            SharedPrefsUtils.SHARED_PREF_CURRENTLY_SHOWN_IMAGE_URL,
            SharedPrefsUtils.SHARED_PREF_USERNAME_HAS_BEEN_SET,
            SharedPrefsUtils.SHARED_PREF_PINCODE_HAS_BEEN_SET,
            SharedPrefsUtils.SHARED_PREF_PINCODE_HASH,
            SharedPrefsUtils.SHARED_PREF_PINCODE_LOCK_AUTO,
            SharedPrefsUtils.PREMIUM_ENABLED,
            SharedPrefsUtils.PREMIUM_EXTRAS_ENABLED,
            SharedPrefsUtils.PREMIUM_EXPIRY_DATE,
            SharedPrefsUtils.PREMIUM_SUBSCR_ONCE_BOUGHT
    };

    // the Parse user vars cached in the shared prefs (the ones SharedPrefsUtils.clearParseVarsFromSharedPrefs removes)
    private static final String[] PARSE_VARS = {
            SharedPrefsUtils.PARSE_USER_VAR_GUID,
            SharedPrefsUtils.PARSE_USER_VAR_FULL_NAME,
            SharedPrefsUtils.PARSE_USER_VAR_FB_ID,
            SharedPrefsUtils.PARSE_USER_VAR_EMAIL_CLASH,
            SharedPrefsUtils.PARSE_USER_VAR_EMAIL,
            SharedPrefsUtils.PARSE_USER_VAR_LOCATION,
            SharedPrefsUtils.PARSE_USER_VAR_GENDER,
            SharedPrefsUtils.PARSE_USER_VAR_CLASHED_EMAIL,
            SharedPrefsUtils.PARSE_USER_VAR_IS_FACEBOOK_LINKED,
            SharedPrefsUtils.PARSE_USER_VAR_FB_EMAIL_IF_LINKED,
            SharedPrefsUtils.PARSE_USER_VAR_IS_THROUGH_FACEBOOK_CONNECT,
            SharedPrefsUtils.PARSE_USER_VAR_RUN_COUNT,
            SharedPrefsUtils.PARSE_USER_VAR_IS_ANON_FROM_BEFORE_LOGIN_SYSTEM,
            SharedPrefsUtils.PARSE_USER_VAR_CONVERTED_FROM_PRE_LOGIN_ANON_TO_REGISTERED,
            SharedPrefsUtils.PARSE_USER_VAR_CONVERTED_FROM_POST_LOGIN_ANON_TO_REGISTERED,
            SharedPrefsUtils.PARSE_USER_VAR_APP_VERSION_ON_REGISTRATION,
            SharedPrefsUtils.PARSE_USER_VAR_DATE_ON_REGISTRATION,
            SharedPrefsUtils.PARSE_USER_VAR_APP_VERSION_CURRENT,
            SharedPrefsUtils.PARSE_USER_VAR_IS_ANON_FROM_AFTER_LOGIN_SYSTEM,
            SharedPrefsUtils.PARSE_USER_VAR_REAL_NAME
    };

    /*
     * Puts the online prefs set on this device into the Parse user; saves it in the background if save is true
     * (otherwise the caller saves it).
     */
    public static ParseUser sendAllOnlinePrefsFromSharedPrefsToParse(Context context, ParseUser user, boolean save) {
        if (user == null) {
            return null;
        }
        putAll(context, user, ONLINE_PREFS);
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, SharedPrefsUtils.SHARED_PREF_PARSE_AND_SHARED_PREFS_OUT_OF_SYNC, false);
        if (save) {
            user.saveInBackground(null);
        }
        return user;
    }

    /*
     * Puts the Parse user vars cached on this device into the Parse user; saves it in the background if save is true.
     */
    public static ParseUser sendAllParseVarsFromSharedPrefsToParse(Context context, ParseUser user, boolean save) {
        if (user == null) {
            return null;
        }
        putAll(context, user, PARSE_VARS);
        if (save) {
            user.saveInBackground(null);
        }
        return user;
    }

    // Copies the online prefs the Parse user holds into the shared prefs
    public static void sendAllOnlinePrefsFromParseToSharedPrefs(Context context, ParseUser user) {
        if (user == null) {
            return;
        }
        SharedPreferences.Editor editor = SharedPrefsUtils.getSharedPrefsPermissionsEditor(context);
        for (String key : ONLINE_PREFS) {
            Object value = user.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            }
        }
        editor.commit();
    }

    /*
     * Saves an online pref on this device only; it reaches Parse with the next sending of all online prefs.
     */
    public static void saveSharedPrefOfflineBool(Context context, String key, boolean value) {
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, key, value);
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, SharedPrefsUtils.SHARED_PREF_PARSE_AND_SHARED_PREFS_OUT_OF_SYNC, true);
    }

    private static void putAll(Context context, ParseUser user, String[] keys) {
        Map<String, ?> prefs = SharedPrefsUtils.getSharedPrefsPermissions(context).getAll();
        for (String key : keys) {
            Object value = prefs.get(key);
            if (value == null) {
                continue;
            }
            if (key.equals(SharedPrefsUtils.PARSE_USER_VAR_EMAIL)) {
                user.setEmail((String) value);
            } else {
                user.put(key, value);
            }
        }
    }
}
