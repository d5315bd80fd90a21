// Stand-in for eu.inmite.android.lib.dialogs.SimpleDatePickerDialogFragment (inmite styled dialogs, HabitBull's fork).
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SimpleDatePickerDialogFragment extends BaseDialogFragment {

    protected final static String ARG_DATE = "sdl__date";
    protected final static String ARG_ZONE = "sdl__zone";
    protected final static String ARG_24H = "sdl__24h";

    protected Calendar mCalendar;
    private DatePicker mDatePicker;

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, SimpleDatePickerDialogFragment.class);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String zone = args.getString(ARG_ZONE);
        mCalendar = Calendar.getInstance(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        mCalendar.setTimeInMillis(args.getLong(ARG_DATE, System.currentTimeMillis()));

        CharSequence title = args.getCharSequence(BaseDialogBuilder.ARG_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        CharSequence positiveButtonText = args.getCharSequence(BaseDialogBuilder.ARG_POSITIVE_BUTTON);
        if (!TextUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISimpleDialogDateListener listener = getDialogListener(ISimpleDialogDateListener.class);
                    if (listener != null) {
                        listener.onPositiveButtonClicked(getRequestCode(), getDate());
                    }
                    dismiss();
                }
            });
        }
        CharSequence negativeButtonText = args.getCharSequence(BaseDialogBuilder.ARG_NEGATIVE_BUTTON);
        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISimpleDialogDateListener listener = getDialogListener(ISimpleDialogDateListener.class);
                    if (listener != null) {
                        listener.onNegativeButtonClicked(getRequestCode(), getDate());
                    }
                    dismiss();
                }
            });
        }
        builder.setView(createPickerView(args.getBoolean(ARG_24H)));
        return builder;
    }

    protected View createPickerView(boolean is24hour) {
        mDatePicker = new DatePicker(getActivity());
        mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), null);
        return mDatePicker;
    }

    public Date getDate() {
        mCalendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        return mCalendar.getTime();
    }

    public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {

        private Date mDate = new Date();
        private String mTimeZone;
        private boolean m24h;

        public SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDatePickerDialogFragment> clazz) {
            super(context, fragmentManager, clazz);
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }

        public SimpleDialogBuilder setDate(Date date) {
            mDate = date;
            return this;
        }

        public SimpleDialogBuilder setTimeZone(String zone) {
            mTimeZone = zone;
            return this;
        }

        public SimpleDialogBuilder set24hour(boolean state) {
            m24h = state;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            args.putLong(ARG_DATE, mDate.getTime());
            args.putString(ARG_ZONE, mTimeZone);
            args.putBoolean(ARG_24H, m24h);
            return args;
        }
    }
}
