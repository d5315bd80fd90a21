package com.teltania.habitbull.activities;

import android.content.Intent;
import android.os.Bundle;


import com.teltania.habitbull.dialogs.NumberPickerDialogFragment;
import com.teltania.habitbull.helpers.Habit;

/**
 * Transparent host of the number picker for a day tapped in a widget (started by WidgetService); the dialog
 * refreshes the widgets and closes this activity.
 */
public class NumberPickerFromWidgetActivity extends HBActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Habit habit = (Habit) intent.getSerializableExtra("habit");
            NumberPickerDialogFragment.showOneDayFromWidget(this, intent.getStringExtra("date"), intent.getStringExtra("datestring"),
                    habit, false, false, intent.getIntExtra("rowtobeupdated", 0), intent.getIntExtra("widgettype", 0));
        }
    }
}
