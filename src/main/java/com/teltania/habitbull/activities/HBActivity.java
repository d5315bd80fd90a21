package com.teltania.habitbull.activities;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.helpers.PersistentData;

/**
 * Base of the HabitBull screens: gives the dialogs and views the app-wide {@link PersistentData}
 * (typefaces, theme).
 */
public abstract class HBActivity extends FragmentActivity {

    public PersistentData getPersistentData() {
        return PersistentData.getInstance(getApplicationContext());
    }
}
