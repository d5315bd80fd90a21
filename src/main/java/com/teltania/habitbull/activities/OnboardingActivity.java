/*
 * Shows a ViewPager of OnboardingFragment pages whose texts come from one pair of string arrays,
 * picked by the two boolean extras of the launching intent. Each page is built from fragment
 * arguments alone: its position, its two texts and both flags, so the fragment can shape each page
 * without reading the intent.
 */
package com.teltania.habitbull.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltania.habitbull.R;
import com.teltania.habitbull.fragments.OnboardingFragment;

/**
 * Swipeable tutorial screens (OnboardingFragment): the short flow after the first habit was created or the
 * first reminder was set, otherwise the full tutorial. The last screen returns to the calendar.
 */
public class OnboardingActivity extends HBActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dark theme has to be set before super.onCreate and setContentView, or the views are
        // inflated with the default theme.
        if (getPersistentData().isDarkMode()) {
            setTheme(R.style._habitbullcustomdark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        final boolean afterHabitCreation = getIntent().getBooleanExtra(OnboardingFragment.AFTER_HABIT_CREATION, false);
        final boolean afterSetReminder = getIntent().getBooleanExtra(OnboardingFragment.AFTER_SET_REMINDER, false);

        final String[] texts1;
        final String[] texts2;
        // afterHabitCreation wins when both extras are true; with neither set, the full tutorial
        // arrays are used.
        if (afterHabitCreation) {
            texts1 = getResources().getStringArray(R.array.onboarding_after_habit_creation_text1);
            texts2 = getResources().getStringArray(R.array.onboarding_after_habit_creation_text2);
        } else if (afterSetReminder) {
            texts1 = getResources().getStringArray(R.array.onboarding_after_set_reminder_text1);
            texts2 = getResources().getStringArray(R.array.onboarding_after_set_reminder_text2);
        } else {
            texts1 = getResources().getStringArray(R.array.onboarding_text1);
            texts2 = getResources().getStringArray(R.array.onboarding_text2);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.onboarding_pager);
        // texts1 and texts2 are parallel arrays: page n shows texts1[n] and texts2[n].
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only for a page it has no fragment for yet;
                // the values travel as arguments so a recreated fragment gets them back.
                Bundle args = new Bundle();
                args.putInt(OnboardingFragment.POSITION, position);
                args.putString(OnboardingFragment.TEXT1, texts1[position]);
                args.putString(OnboardingFragment.TEXT2, texts2[position]);
                args.putBoolean(OnboardingFragment.AFTER_HABIT_CREATION, afterHabitCreation);
                args.putBoolean(OnboardingFragment.AFTER_SET_REMINDER, afterSetReminder);
                Fragment fragment = new OnboardingFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // The page count comes from texts1 alone, so each texts2 array needs at least as
                // many entries, or getItem throws ArrayIndexOutOfBoundsException.
                return texts1.length;
            }
        });
    }
}
