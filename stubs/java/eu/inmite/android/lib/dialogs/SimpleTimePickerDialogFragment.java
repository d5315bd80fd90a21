// Stand-in for eu.inmite.android.lib.dialogs.SimpleTimePickerDialogFragment (inmite styled dialogs, HabitBull's fork).
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

public class SimpleTimePickerDialogFragment extends SimpleDatePickerDialogFragment {

    private TimePicker mTimePicker;

    public static SimpleDatePickerDialogFragment.SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDatePickerDialogFragment.SimpleDialogBuilder(context, fragmentManager, SimpleTimePickerDialogFragment.class);
    }

    @Override
    protected View createPickerView(boolean is24hour) {
        mTimePicker = new TimePicker(getActivity());
        mTimePicker.setIs24HourView(is24hour);
        mTimePicker.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setMinute(mCalendar.get(Calendar.MINUTE));
        return mTimePicker;
    }

    @Override
    public Date getDate() {
        mCalendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getHour());
        mCalendar.set(Calendar.MINUTE, mTimePicker.getMinute());
        return mCalendar.getTime();
    }
}
