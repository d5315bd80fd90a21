/*
 * Names the keys under which the app keeps flags, counters, timestamps and cached user fields in
 * Android SharedPreferences, and wraps reads and writes for two stores: the app's default
 * preferences and a private file named by SHARED_PREFERENCES_PERMISSIONS_FILE_NAME. Most helpers
 * and both clear methods use that private file. Each write helper opens a fresh editor, puts one
 * value and commits at once, so callers need no setup and no state is held between calls apart
 * from the static congratsMapping table. The two clear methods batch many removals into one commit
 * on the private file. After that, each later getter returns whatever default its caller passes
 * in.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

/**
 * All members are static and the class holds no instance state. Stored data is found by each
 * constant's string value, not its Java name. Renaming a constant is harmless, but editing a
 * string literal leaves the old value in the file under the old key and makes getters return their
 * default.
 */
public class SharedPrefsUtils {
    // Preferences file
    public static final String SHARED_PREFERENCES_PERMISSIONS_FILE_NAME = "shared_preferences_permissions";

    // Keys -----------------------------

    // Congrats
    public static final String SHARED_PREF_SHOW_CONGRATS_ONE_DAY = "shared_pref_show_congrats_one_day";
    public static final String SHARED_PREF_SHOW_CONGRATS_THREE_DAYS = "shared_pref_show_congrats_three_days";
    public static final String SHARED_PREF_SHOW_CONGRATS_ONE_WEEK = "shared_pref_show_congrats_one_week";
    public static final String SHARED_PREF_SHOW_CONGRATS_TEN_DAYS = "shared_pref_show_congrats_ten_days";
    public static final String SHARED_PREF_SHOW_CONGRATS_TWO_WEEKS = "shared_pref_show_congrats_two_weeks";
    public static final String SHARED_PREF_SHOW_CONGRATS_THREE_WEEKS = "shared_pref_show_congrats_three_weeks";
    public static final String SHARED_PREF_SHOW_CONGRATS_ONE_MONTH = "shared_pref_show_congrats_one_month";
    public static final String SHARED_PREF_SHOW_CONGRATS_ONE_MONTH_AND_A_HALF = "shared_pref_show_congrats_one_month_and_a_half";
    public static final String SHARED_PREF_SHOW_CONGRATS_TWO_MONTHS = "shared_pref_show_congrats_two_months";
    public static final String SHARED_PREF_SHOW_CONGRATS_THREE_MONTHS = "shared_pref_show_congrats_three_months";
    public static final String SHARED_PREF_SHOW_CONGRATS_FOUR_MONTHS = "shared_pref_show_congrats_four_months";
    public static final String SHARED_PREF_SHOW_CONGRATS_FIVE_MONTHS = "shared_pref_show_congrats_five_months";
    public static final String SHARED_PREF_SHOW_CONGRATS_SIX_MONTHS = "shared_pref_show_congrats_six_months";
    public static final String SHARED_PREF_SHOW_CONGRATS_ONE_YEAR = "shared_pref_show_congrats_one_year";
    public static final String SHARED_PREF_SHOW_CONGRATS_TWO_YEARS = "shared_pref_show_congrats_two_years";
    public static final String SHARED_PREF_SHOW_CONGRATS_THREE_YEARS = "shared_pref_show_congrats_three_years";
    // streak length in days -> congrats key
    public static final SparseArray<String> congratsMapping = new SparseArray<String>();
    static {
        // SparseArray keyed by streak length in days, filled once in this static initializer when
        // the class loads. A lookup hits only the exact day counts listed: congratsMapping.get(7)
        // gives the one-week key, while get(8) or any count above 1095 gives null, so the result
        // must be checked for null before use. Keys are kept sorted, so keyAt(0) is 1 and
        // keyAt(15) is 1095.
        congratsMapping.put(1, SHARED_PREF_SHOW_CONGRATS_ONE_DAY);
        congratsMapping.put(3, SHARED_PREF_SHOW_CONGRATS_THREE_DAYS);
        congratsMapping.put(7, SHARED_PREF_SHOW_CONGRATS_ONE_WEEK);
        congratsMapping.put(10, SHARED_PREF_SHOW_CONGRATS_TEN_DAYS);
        congratsMapping.put(14, SHARED_PREF_SHOW_CONGRATS_TWO_WEEKS);
        congratsMapping.put(21, SHARED_PREF_SHOW_CONGRATS_THREE_WEEKS);
        congratsMapping.put(30, SHARED_PREF_SHOW_CONGRATS_ONE_MONTH);
        congratsMapping.put(45, SHARED_PREF_SHOW_CONGRATS_ONE_MONTH_AND_A_HALF);
        congratsMapping.put(60, SHARED_PREF_SHOW_CONGRATS_TWO_MONTHS);
        congratsMapping.put(90, SHARED_PREF_SHOW_CONGRATS_THREE_MONTHS);
        congratsMapping.put(120, SHARED_PREF_SHOW_CONGRATS_FOUR_MONTHS);
        congratsMapping.put(160, SHARED_PREF_SHOW_CONGRATS_FIVE_MONTHS);
        congratsMapping.put(190, SHARED_PREF_SHOW_CONGRATS_SIX_MONTHS);
        congratsMapping.put(365, SHARED_PREF_SHOW_CONGRATS_ONE_YEAR);
        congratsMapping.put(730, SHARED_PREF_SHOW_CONGRATS_TWO_YEARS);
        congratsMapping.put(1095, SHARED_PREF_SHOW_CONGRATS_THREE_YEARS);
    }

    /**
     * These two keys, like the congrats, tutorial, red box and widget tip keys, are removed by
     * clearUserPreferences, after which a read returns the default the caller supplies.
     */
    public static final String SHARED_PREF_SHOW_FIRST_TIME_HABIT_ADD = "shared_pref_show_first_time_habit_add";
    public static final String SHARED_PREF_SHOW_FIRST_TIME_REMINDER_ADD = "shared_pref_show_first_time_reminder_add";

    public static final String SHARED_PREF_RATED = "shared_pref_rated";
    public static final String SHARED_PREF_FEATURES_UNLOCKED_BY_SHARING = "shared_pref_features_unlocked_by_sharing";

    public static final String SHARED_PREF_SHOW_TUTORIAL = "shared_pref_show_tutorial";
    public static final String SHARED_PREF_SHOW_RED_BOX = "shared_pref_show_red_box";
    public static final String SHARED_PREF_SHOW_RED_BOX_TAP_HABITS = "shared_pref_show_red_box_tap_habits";
    public static final String SHARED_PREF_SHOW_RED_BOX_NOTES = "shared_pref_show_red_box_notes";
    public static final String SHARED_PREF_SHOW_WIDGET_TIP = "shared_pref_show_widget_tip";

    public static final String SHARED_PREF_CURRENTLY_SHOWN_IMAGE = "shared_pref_currently_shown_image";
    public static final String SHARED_PREF_CURRENTLY_SHOWN_IMAGE_URL = "shared_pref_currently_shown_image_url";

    public static final String SHARED_PREF_USERNAME_HAS_BEEN_SET = "shared_pref_username_has_been_set";

    /**
     * Of the pincode keys, clearUserPreferences removes HAS_BEEN_SET, HASH and LOCK_AUTO but not
     * IS_LOCKED_NOW, which keeps its stored value across that reset.
     */
    public static final String SHARED_PREF_PINCODE_HAS_BEEN_SET = "shared_pref_pincode_has_been_set";

    public static final String SHARED_PREF_PINCODE_IS_LOCKED_NOW = "shared_pref_pincode_is_locked_now";
    public static final String SHARED_PREF_PINCODE_HASH = "shared_pref_pincode_hash";
    public static final String SHARED_PREF_PINCODE_LOCK_AUTO = "shared_pref_pincode_lock_auto";

    /**
     * The string values of these three row keys and the weekly date key drop the word widget that
     * the constant names carry; the stored data follows the strings.
     */
    public static final String SHARED_PREF_WIDGET_ROW_TO_BE_UPDATED_ID_WEEKLYVIEW = "shared_pref_row_to_be_updated_id_weeklyview";
    public static final String SHARED_PREF_WIDGET_ROW_TO_BE_UPDATED_ID_LISTVIEW = "shared_pref_row_to_be_updated_id_listview";
    public static final String SHARED_PREF_WIDGET_ROW_TO_BE_UPDATED_ID_GRIDVIEW = "shared_pref_row_to_be_updated_id_gridview";
    public static final String SHARED_PREF_WIDGET_WEEKLY_CURRENTLY_SHOWN_DATE = "shared_pref_weekly_currently_shown_date";

    public static final String SHARED_PREF_WIDGET_ONLY_UPDATE_ONE_ROW_WEEKLYVIEW = "shared_pref_widget_only_update_one_row_weeklyview";
    public static final String SHARED_PREF_WIDGET_ONLY_UPDATE_ONE_ROW_LISTVIEW = "shared_pref_widget_only_update_one_row_listview";
    public static final String SHARED_PREF_WIDGET_ONLY_UPDATE_ONE_ROW_GRIDVIEW = "shared_pref_widget_only_update_one_row_gridview";
    /**
     * The three click keys also omit widget in their strings.
     */
    public static final String SHARED_PREF_WIDGET_CLICKED_SWITCH_WEEK = "shared_pref_clicked_switch_week";
    public static final String SHARED_PREF_WIDGET_CLICKED_SWITCH_WEEK_IS_PREVIOUS = "shared_pref_clicked_switch_week_is_previous";
    public static final String SHARED_PREF_WIDGET_CLICKED_SWITCH_TO_CURRENT = "shared_pref_clicked_switch_to_current";

    public static final String SHARED_PREF_IS_FIRST_TIME = "shared_pref_is_first_time";
    public static final String SHARED_PREF_FIRST_TIME = "shared_pref_first_time";

    public static final String SHARED_PREF_BOOL_SHOW_PLEASE_RATE_US_DIALOG = "shared_pref_bool_show_please_rate_us_dialog";
    public static final String SHARED_PREF_LONG_PLEASE_RATE_US_DIALOG_LAST_SHOWN = "shared_pref_long_please_rate_us_dialog_last_shown";

    public static final String SHARED_PREF_IS_DEBUGGABLE = "shared_pref_is_debuggable";
    public static final String SHARED_PREF_DEBUGGABLE_CHECK_PERFORMED = "shared_pref_debuggable_check_performed";

    public static final String SHARED_PREF_CACHED_HABITBULL_SCORE = "shared_pref_cached_habitbull_score";

    /**
     * Unlike most keys here, this string has no shared_pref_ prefix, so a prefix match on
     * shared_pref_ would not include it.
     */
    public static final String SHARED_PREF_REMINDERS_NOT_UPDATED = "reminders_not_updated";

    /**
     * The _INT suffix is only in the constant name; the stored key string ends in toast.
     */
    public static final String SHARED_PREF_SHOW_TAP_SUCCESSFUL_TOAST_INT = "shared_pref_show_tap_successful_toast";

    public static final String SHARED_PREF_IS_DATABASE_ENCRYPTED = "shared_pref_is_database_encrypted";

    public static final String SHARED_PREF_INSTALLED_BEFORE_PAYMENT_SYSTEM = "shared_pref_installed_before_payment_system";
    public static final String SHARED_PREF_UPGRADED_TO_PREMIUM_FOR_FREE = "shared_pref_upgraded_to_premium_for_free";
    public static final String SHARED_PREF_SHOW_UPGRADE_TO_PREMIUM_FOR_FREE = "shared_pref_show_upgrade_to_premium_for_free";
    public static final String SHARED_PREF_UPGRADED_TO_PREMIUM_FOR_FREE_SECOND_TIME = "shared_pref_upgraded_to_premium_for_free_second_time";
    public static final String SHARED_PREF_SHOW_UPGRADE_TO_PREMIUM_FOR_FREE_SECOND_TIME = "shared_pref_show_upgrade_to_premium_for_free_second_time";

    public static final String SHARED_PREF_DISCUSSION_THREADS_CURRENT_TAB = "shared_pref_discussion_threads_current_tab";
    public static final String SHARED_PREF_DISCUSSION_COMMENTS_CURRENT_TAB = "shared_pref_discussion_comments_current_tab";

    public static final String SHARED_PREF_GOOGLE_PLAY_LICENSING_ALLOWED = "shared_pref_google_play_licensing_allowed";

    public static final String SHARED_PREF_INSTALLED_BEFORE_LOGIN_SYSTEM = "shared_pref_installed_before_login_system";
    public static final String SHARED_PREF_INSTALLED_AFTER_LOGIN_SYSTEM_RAN_FIRST_TIME = "shared_pref_installed_after_login_system_ran_first_time";
    public static final String SHARED_PREF_INSTALLED_AFTER_LOGIN_SYSTEM_CREATED_ACCOUNT = "shared_pref_installed_after_login_system_created_account";
    public static final String SHARED_PREF_INSTALLED_BEFORE_LOGIN_SYSTEM_RAN_FIRST_TIME = "shared_pref_installed_before_login_system_ran_first_time";
    public static final String SHARED_PREF_INSTALLED_BEFORE_LOGIN_SYSTEM_CREATED_ACCOUNT = "shared_pref_installed_before_login_system_created_account";

    public static final String SHARED_PREF_INSTALLED_AFTER_LOGIN_SYSTEM_LOGGED_IN_ONCE = "shared_pref_installed_after_login_system_logged_in_once";
    public static final String SHARED_PREF_INSTALLED_BEFORE_LOGIN_SYSTEM_LOGGED_IN_ONCE = "shared_pref_installed_before_login_system_logged_in_once";

    public static final String SHARED_PREF_IS_OR_WAS_EVER_ANON_USER = "shared_pref_is_or_was_ever_anon_user";

    public static final String SHARED_PREF_ANON_USER_WANTS_TO_SIGN_UP = "shared_pref_anon_user_wants_to_sign_up";

    /**
     * Neither clear method removes this key, so it keeps its value through clearUserPreferences
     * and through clearParseVarsFromSharedPrefs whatever realLogout is.
     */
    public static final String SHARED_PREF_LAST_USED_EMAIL_ADDRESS = "shared_pref_last_used_email_address";

    // Parse user vars
    public static final String PARSE_USER_VAR_GUID = "parse_user_var_guid";
    public static final String PARSE_USER_VAR_FULL_NAME = "parse_user_var_full_name";
    public static final String PARSE_USER_VAR_FB_ID = "parse_user_var_fb_id";
    public static final String PARSE_USER_VAR_EMAIL_CLASH = "parse_user_var_email_clash";
    /**
     * The only user var whose string is the bare word email with no prefix.
     * clearParseVarsFromSharedPrefs removes it only when realLogout is true, so otherwise it
     * outlives the other user vars.
     */
    public static final String PARSE_USER_VAR_EMAIL = "email";
    public static final String PARSE_USER_VAR_LOCATION = "parse_user_var_location";
    public static final String PARSE_USER_VAR_GENDER = "parse_user_var_gender";
    public static final String PARSE_USER_VAR_CLASHED_EMAIL = "parse_user_var_clashed_email";
    public static final String PARSE_USER_VAR_IS_FACEBOOK_LINKED = "parse_user_var_is_facebook_linked";
    public static final String PARSE_USER_VAR_FB_EMAIL_IF_LINKED = "parse_user_var_fb_email_if_linked";
    public static final String PARSE_USER_VAR_IS_THROUGH_FACEBOOK_CONNECT = "parse_user_var_is_through_facebook_connect";
    public static final String PARSE_USER_VAR_RUN_COUNT = "parse_user_var_run_count";
    public static final String PARSE_USER_VAR_IS_ANON_FROM_BEFORE_LOGIN_SYSTEM = "parse_user_var_is_anon_from_before_login_system";
    public static final String PARSE_USER_VAR_CONVERTED_FROM_PRE_LOGIN_ANON_TO_REGISTERED = "parse_user_var_converted_from_pre_login_anon_to_registered";
    public static final String PARSE_USER_VAR_CONVERTED_FROM_POST_LOGIN_ANON_TO_REGISTERED = "parse_user_var_converted_from_post_login_anon_to_registered";
    public static final String PARSE_USER_VAR_APP_VERSION_ON_REGISTRATION = "parse_user_var_app_version_on_registration";
    public static final String PARSE_USER_VAR_DATE_ON_REGISTRATION = "parse_user_var_date_on_registration";
    public static final String PARSE_USER_VAR_APP_VERSION_CURRENT = "parse_user_var_app_version_current";
    public static final String PARSE_USER_VAR_IS_ANON_FROM_AFTER_LOGIN_SYSTEM = "parse_user_var_is_anon_from_after_login_system";
    public static final String PARSE_USER_VAR_REAL_NAME = "parse_user_var_real_name";

    /**
     * PREMIUM_ENABLED is among the premium keys that clearUserPreferences removes, with
     * PREMIUM_EXTRAS_ENABLED, PREMIUM_EXPIRY_DATE and PREMIUM_SUBSCR_ONCE_BOUGHT.
     * PREMIUM_TRIAL_ENABLED, PREMIUM_FREE_FOR_USER and LAST_PREMIUM_PROMPT are left in place.
     */
    public static final String PREMIUM_ENABLED= "premium_enabled";

    public static final String LAST_PREMIUM_PROMPT = "last_premium_prompt";
    public static final String HAS_REPORTED_TEST_ID = "has_reported_test_id";
    public static final String TEST_ID = "test_id";

    public static final String SHARED_PREF_PARSE_AND_SHARED_PREFS_OUT_OF_SYNC = "shared_pref_parse_and_shared_prefs_out_of_sync";

    public static final String ONCE_OFF_UNLOCKED_IN_760 = "once_off_unlocked_in_760";
    // premium
    public static final String PREMIUM_TRIAL_ENABLED = "premium_trial_enabled";
    public static final String PREMIUM_EXTRAS_ENABLED = "premium_extras_enabled";
    public static final String PREMIUM_EXPIRY_DATE = "premium_expiry_date";
    public static final String PREMIUM_SUBSCR_ONCE_BOUGHT = "premium_subscr_once_bought";
    public static final String PREMIUM_FREE_FOR_USER = "premium_free_for_user";
    public static final String HAVE_RESCHEDULED_REMINDERS_IN_740 = "have_rescheduled_reminders_in_740";
    public static final String HAVE_RESCHEDULED_REMINDERS_IN_760 = "have_rescheduled_reminders_in_760";
    public static final String SHARED_PREF_FIXED_ACCOUNT_AFTER_H = "shared_pref_fixed_account_after_h";

    // Methods: SharedPreferencesStandard ------------------------------------------------------------------------------------------------------------------------

    public static SharedPreferences getSharedPrefsDefault(Context context) {
        // Returns the app-wide default store, which Android keeps in a file named after the
        // package with a _preferences suffix. It is separate from the permissions file, so the
        // same key can hold different values in each.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call hands back a new editor; edits made through it reach the store only after commit
     * or apply on that same editor.
     */
    public static SharedPreferences.Editor getSharedPrefsDefaultEditor(Context context) {
        return getSharedPrefsDefault(context).edit();
    }

    /**
     * commit writes synchronously on the calling thread and returns a success flag, which is
     * discarded here, so callers cannot tell whether the write succeeded.
     */
    public static void updateBoolSharedPrefsDefault(Context context, String key, boolean value) {
        SharedPreferences.Editor prefsDefaultEditor = getSharedPrefsDefaultEditor(context);
        prefsDefaultEditor.putBoolean(key, value);
        prefsDefaultEditor.commit();
    }

    /**
     * Returns defaultValue when the key is absent. If the key holds a non-boolean value,
     * SharedPreferences throws ClassCastException, so a key must be written and read with the same
     * type.
     */
    public static boolean getBoolSharedPrefsDefault(Context context, String key, boolean defaultValue) {
        return getSharedPrefsDefault(context).getBoolean(key, defaultValue);
    }

    // the key is given as a string resource id
    public static void updateStringSharedPrefsDefault(Context context, int keyRes, String value) {
        // The key is looked up from string resources, so an id with no string resource throws
        // Resources.NotFoundException before anything is written. The getter below resolves the
        // same id the same way, so both reach one key.
        String key = context.getResources().getString(keyRes);
        SharedPreferences.Editor prefsDefaultEditor = getSharedPrefsDefaultEditor(context);
        // Passing a null value to putString removes the key, so a later read returns the caller's
        // default.
        prefsDefaultEditor.putString(key, value);
        prefsDefaultEditor.commit();
    }

    // the key is given as a string resource id
    public static String getStringSharedPrefsDefault(Context context, int keyRes, String defaultValue) {
        String key = context.getResources().getString(keyRes);
        return getSharedPrefsDefault(context).getString(key, defaultValue);
    }

    // Methods: SharedPreferencesPermissions ------------------------------------------------------------------------------------------------------------------------

    public static SharedPreferences.Editor getSharedPrefsPermissionsEditor(Context context) {
        // Several changes can be applied in one write by taking this editor, making all the edits
        // and committing once, as the clear methods below do.
        return getSharedPrefsPermissions(context).edit();
    }

    public static SharedPreferences getSharedPrefsPermissions(Context context) {
        // MODE_PRIVATE limits the file to this app. Android hands out one instance per file name,
        // so every helper here works on the same in-memory copy.
        return context.getSharedPreferences(SHARED_PREFERENCES_PERMISSIONS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void updateBoolSharedPrefsPermissions(Context context, String key, boolean value) {
        SharedPreferences.Editor prefsPermissionsEditor = getSharedPrefsPermissionsEditor(context);
        prefsPermissionsEditor.putBoolean(key, value);
        prefsPermissionsEditor.commit();
    }

    public static boolean getBoolSharedPrefsPermissions(Context context, String key, boolean defaultValue) {
        return getSharedPrefsPermissions(context).getBoolean(key, defaultValue);
    }

    /**
     * A key written here must be read with getLongSharedPrefsPermissions, because getInt or
     * getBoolean on a stored long throws ClassCastException.
     */
    public static void updateLongSharedPrefsPermissions(Context context, String key, long value) {
        SharedPreferences.Editor prefsPermissionsEditor = getSharedPrefsPermissionsEditor(context);
        prefsPermissionsEditor.putLong(key, value);
        prefsPermissionsEditor.commit();
    }

    /**
     * Returns defaultValue for a missing key; a key last written with putInt throws
     * ClassCastException here instead of being widened.
     */
    public static long getLongSharedPrefsPermissions(Context context, String key, long defaultValue) {
        return getSharedPrefsPermissions(context).getLong(key, defaultValue);
    }

    /**
     * The int is not widened on read: reading this key through getLongSharedPrefsPermissions
     * throws ClassCastException, so the type used at the first write fixes which getter works.
     */
    public static void updateIntSharedPrefsPermissions(Context context, String key, int value) {
        SharedPreferences.Editor prefsPermissionsEditor = getSharedPrefsPermissionsEditor(context);
        prefsPermissionsEditor.putInt(key, value);
        prefsPermissionsEditor.commit();
    }

    public static int getIntSharedPrefsPermissions(Context context, String key, int defaultValue) {
        return getSharedPrefsPermissions(context).getInt(key, defaultValue);
    }

    /**
     * As with the default store, a null value removes the key.
     */
    public static void updateStringSharedPrefsPermissions(Context context, String key, String value) {
        SharedPreferences.Editor prefsPermissionsEditor = getSharedPrefsPermissionsEditor(context);
        prefsPermissionsEditor.putString(key, value);
        prefsPermissionsEditor.commit();
    }

    public static String getStringSharedPrefsPermissions(Context context, String key, String defaultValue) {
        return getSharedPrefsPermissions(context).getString(key, defaultValue);
    }

    /**
     * Reads the permissions file, not the default store, and returns the same value as
     * getStringSharedPrefsPermissions for equal arguments.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return getSharedPrefsPermissions(context).getString(key, defaultValue);
    }

    /**
     * Removes a fixed list of keys from the permissions file only. The default store, the user var
     * keys and every key not named here, such as the login-system and widget keys, keep their
     * values. All removals are queued on one editor and applied together by the single commit at
     * the end; removing a key that is absent has no effect.
     */
    public static void clearUserPreferences(Context context) {
        SharedPreferences.Editor prefsPermissionsEditor = getSharedPrefsPermissionsEditor(context);
        // Congrats
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_ONE_DAY);
        // Once a congrats key is removed, getBoolSharedPrefsPermissions returns the caller's
        // default for it, so every milestone in congratsMapping reads as never stored.
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_THREE_DAYS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_ONE_WEEK);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_TEN_DAYS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_TWO_WEEKS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_THREE_WEEKS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_ONE_MONTH);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_ONE_MONTH_AND_A_HALF);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_TWO_MONTHS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_THREE_MONTHS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_FOUR_MONTHS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_FIVE_MONTHS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_SIX_MONTHS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_ONE_YEAR);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_TWO_YEARS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_CONGRATS_THREE_YEARS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_FIRST_TIME_HABIT_ADD);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_FIRST_TIME_REMINDER_ADD);
        prefsPermissionsEditor.remove(SHARED_PREF_FEATURES_UNLOCKED_BY_SHARING);
        prefsPermissionsEditor.remove(SHARED_PREF_RATED);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_TUTORIAL);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_RED_BOX);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_RED_BOX_NOTES);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_RED_BOX_TAP_HABITS);
        prefsPermissionsEditor.remove(SHARED_PREF_SHOW_WIDGET_TIP);
        prefsPermissionsEditor.remove(SHARED_PREF_CURRENTLY_SHOWN_IMAGE);
        prefsPermissionsEditor.remove(SHARED_PREF_CURRENTLY_SHOWN_IMAGE_URL);
        prefsPermissionsEditor.remove(SHARED_PREF_USERNAME_HAS_BEEN_SET);
        prefsPermissionsEditor.remove(SHARED_PREF_PINCODE_HAS_BEEN_SET);
        // The hash is removed in the same commit as PINCODE_HAS_BEEN_SET and PINCODE_LOCK_AUTO, so
        // the file never keeps a hash while the set flag reads as its default.
        prefsPermissionsEditor.remove(SHARED_PREF_PINCODE_HASH);
        prefsPermissionsEditor.remove(SHARED_PREF_PINCODE_LOCK_AUTO);
        // These four premium keys reset here; the note on PREMIUM_ENABLED lists the premium keys
        // that are kept.
        prefsPermissionsEditor.remove(PREMIUM_ENABLED);
        prefsPermissionsEditor.remove(PREMIUM_EXTRAS_ENABLED);
        prefsPermissionsEditor.remove(PREMIUM_EXPIRY_DATE);
        prefsPermissionsEditor.remove(PREMIUM_SUBSCR_ONCE_BOUGHT);
        // Nothing above reaches the file until this commit; without it every queued removal would
        // be discarded with the editor.
        prefsPermissionsEditor.commit();
    }

    // removes the cached Parse user vars; the email is removed only on a real logout
    public static void clearParseVarsFromSharedPrefs(Context context, boolean realLogout) {
        // One editor batches every removal so that the single commit at the end applies them
        // together.
        SharedPreferences.Editor prefsPermissionsEditor = getSharedPrefsPermissionsEditor(context);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_GUID);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_FULL_NAME);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_FB_ID);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_EMAIL_CLASH);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_LOCATION);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_GENDER);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_CLASHED_EMAIL);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_IS_FACEBOOK_LINKED);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_FB_EMAIL_IF_LINKED);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_IS_THROUGH_FACEBOOK_CONNECT);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_RUN_COUNT);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_IS_ANON_FROM_BEFORE_LOGIN_SYSTEM);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_CONVERTED_FROM_PRE_LOGIN_ANON_TO_REGISTERED);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_CONVERTED_FROM_POST_LOGIN_ANON_TO_REGISTERED);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_APP_VERSION_ON_REGISTRATION);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_DATE_ON_REGISTRATION);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_APP_VERSION_CURRENT);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_IS_ANON_FROM_AFTER_LOGIN_SYSTEM);
        prefsPermissionsEditor.remove(PARSE_USER_VAR_REAL_NAME);
        // With realLogout false, the email key survives while every other user var listed above is
        // removed; with true, it goes too.
        if (realLogout) {
            prefsPermissionsEditor.remove(PARSE_USER_VAR_EMAIL);
        }

        // Applies all queued removals in one synchronous write; the success flag it returns is not
        // checked.
        prefsPermissionsEditor.commit();
    }
}
