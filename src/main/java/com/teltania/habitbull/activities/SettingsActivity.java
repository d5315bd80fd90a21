/*
 * Shows the preference screen and reacts to changes while it is in front: each handled key updates
 * PersistentData, the widgets, the streak cache or the app alarm, and any change at all marks the
 * activity result as OK.
 */
package com.teltania.habitbull.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.WidgetUtils;

/**
 * The app's settings (res/xml/preferences.xml), kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PersistentData is read directly because this screen extends PreferenceActivity, not
        // HBActivity; the theme must be set before super.onCreate.
        if (PersistentData.getInstance(this).isDarkMode()) {
            setTheme(R.style._habitbullcustomdark);
        }
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause ties the listener to the visible
        // screen; changes made while paused are not handled here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.pref_theme))) {
            // The theme list stores strings: "1" means dark and anything else, including the "0"
            // default, means light.
            PersistentData.getInstance(this).setIsDarkMode(sharedPreferences.getString(key, "0").equals("1"));
        } else if (key.equals(getString(R.string.pref_theme_widget))) {
            PersistentData.getInstance(this).setIsDarkWidgetMode(sharedPreferences.getString(key, "0").equals("1"));
            WidgetUtils.completelyRefreshWidgets(this);
        } else if (key.equals(getString(R.string.pref_color_scheme))) {
            WidgetUtils.completelyRefreshWidgets(this);
        } else if (key.equals(getString(R.string.pref_start_of_week))) {
            // streaks of weekly goals count from the first day of the week
            DBAccess.getInstance(this).initStreakCache();
            WidgetUtils.completelyRefreshWidgets(this);
        } else if (key.equals(getString(R.string.pref_app_alarm))) {
            // A missing value counts as "1", so the alarm is set unless the stored value is
            // something else.
            if (sharedPreferences.getString(key, "1").equals("1")) {
                AlarmUtils.setAppAlarm(this);
            } else {
                AlarmUtils.stopAppAlarm(this);
            }
        }

        // tells the host that started this for a result that a setting changed
        setResult(RESULT_OK);
    }
}
