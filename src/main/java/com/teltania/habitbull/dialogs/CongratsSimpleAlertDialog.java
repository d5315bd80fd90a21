/*
 * Congratulations dialog showing a message and a streak count, with a share entry that moves the
 * host calendar to the given habit and opens the share-image dialog. show packs every value into
 * the arguments bundle, and build reads them back to inflate the caller's layout and fill its
 * views. The layout passed in must contain the congrats message, streak, share icon, share row and
 * progress bar views that build looks up. Sharing needs the host activity to be a
 * CalendarActivity.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.fragments.CalendarFragment;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class CongratsSimpleAlertDialog extends SimpleDialogFragment {
    public static String TAG = "congrats_dialog";

    private static final String ARG_IS_WEEKLY = "arg_is_weekly";
    private static final String ARG_TITLE_TEXT = "arg_title_text";
    private static final String ARG_MESSAGE_TEXT = "arg_message_text";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "arg_positive_button_text";
    private static final String ARG_LAYOUT_ID = "arg_layout_id";
    private static final String ARG_STREAK = "arg_streak";
    private static final String ARG_HABIT_CLICKED_NAME = "arg_habit_clicked_name";
    private View mainLayout;

    /**
     * The layout ID is supplied by the caller, so different congratulation layouts can be shown,
     * provided each has the view IDs build looks up.
     */
    public static void show(FragmentActivity context, int layoutID, String title, String positiveButtonText, CharSequence message, int streak, String habitToClickName, boolean isWeekly) {
        Bundle args = new Bundle();

        args.putInt(ARG_LAYOUT_ID, layoutID);
        args.putString(ARG_TITLE_TEXT, title);
        args.putString(ARG_HABIT_CLICKED_NAME, habitToClickName);
        args.putInt(ARG_STREAK, streak);

        args.putCharSequence(ARG_MESSAGE_TEXT, message);

        args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        args.putBoolean(ARG_IS_WEEKLY, isWeekly);

        CongratsSimpleAlertDialog dialog = new CongratsSimpleAlertDialog();
        dialog.setArguments(args);
        dialog.show(context.getSupportFragmentManager(), TAG);
    }

    @Override
    @SuppressLint("NewApi")
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {

        // The base SimpleDialogFragment builder runs first, and its result is then extended with
        // the custom view, title and button.
        builder = super.build(builder);

        String title = getArguments().getString(ARG_TITLE_TEXT);
        CharSequence message = getArguments().getCharSequence(ARG_MESSAGE_TEXT);
        String positiveButton = getArguments().getString(ARG_POSITIVE_BUTTON_TEXT);
        final String habitClickedName = getArguments().getString(ARG_HABIT_CLICKED_NAME);
        int layoutID = getArguments().getInt(ARG_LAYOUT_ID);
        int streak = getArguments().getInt(ARG_STREAK);

        mainLayout = LayoutInflater.from(getActivity()).inflate(layoutID, null);
        final boolean isWeekly = getArguments().getBoolean(ARG_IS_WEEKLY);

        builder.setView(mainLayout);
        builder.setTitle(title);


        ((TextView) mainLayout.findViewById(R.id.congrats_message)).setText(message);
        ((TextView) mainLayout.findViewById(R.id.congrats_streak_nr)).setText(String.valueOf(streak));

        // In dark mode the share icon is tinted white.
        if (PersistentData.getInstance(getContext()).isDarkMode()) {
            ((ImageView) mainLayout.findViewById(R.id.share_image)).setColorFilter(Color.WHITE);
        }

        ((LinearLayout) mainLayout.findViewById(R.id.share_linlayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share dialog is opened first, and then the progress bar is made visible;
                // this dialog itself is not dismissed here.
                handleShareProgress(habitClickedName, isWeekly);
                ((ProgressBar) mainLayout.findViewById(R.id.progressbar)).setVisibility(View.VISIBLE);
            }
        });

        // The positive button appears only when its text was given; with null text the dialog has
        // no button of its own.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return builder;
    }

    /**
     * Gets the calendar fragment from the host activity and switches it to the named habit, if
     * that habit exists. It then refreshes the month and year text and leaves weekly mode. Finally
     * it fixes the screen orientation and shows the share-image dialog with the weekly flag.
     */
    public void handleShareProgress(String habitName, boolean isWeekly) {
        CalendarActivity ourActivity = (CalendarActivity) getActivity();
        CalendarFragment calendarFragment = ourActivity.getCalendarFragment();


        calendarFragment.changeCurrentHabitIfExists(habitName);


        calendarFragment.setCalendarMonthAndYearText();
        ourActivity.changeWeeklyModeTo(false, true);

        ScreenUtils.fixDefaultOrientation(getActivity());
        ShareImageSimpleAlertDialog.show(getActivity(), R.layout.share_image_dialog, getResources().getString(R.string.shareprogresspreview), getResources().getString(R.string.choosemedium), isWeekly);
    }

}
