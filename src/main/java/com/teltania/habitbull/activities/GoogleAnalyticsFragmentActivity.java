package com.teltania.habitbull.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the fragment activities whose screens were reported to Google Analytics
 * (analytics is not part of this build).
 */
public class GoogleAnalyticsFragmentActivity extends FragmentActivity {
}
