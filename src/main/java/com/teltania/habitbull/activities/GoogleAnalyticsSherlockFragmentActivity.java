package com.teltania.habitbull.activities;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the ActionBarSherlock activities whose screens were reported to Google Analytics
 * (analytics is not part of this build).
 */
public class GoogleAnalyticsSherlockFragmentActivity extends SherlockFragmentActivity {
}
