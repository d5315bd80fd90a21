/*
 * Puts each user into one A/B test group chosen by the current UTC date, and keeps the choice in
 * shared preferences under "test_id". assignTestId checks five date windows. If today falls in one
 * of them and the stored id is still the default 0, it picks a random group from that test and
 * clears "has_reported_test_id". deassignTestId puts the id back to 0, so a later call inside an
 * active window can assign again.
 */
package com.teltania.habitbull.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TestUtils {

	/**
	 * Group ids run from 1 to 15 and are unique across all five tests, so one stored int names
	 * both the test and the group; 0 stays free as the unassigned default.
	 */
	public static int TEST_ID_01_CONTROL_GROUP = 1;
	public static int TEST_ID_01_LAZY_REGISTRATION = 2;

	public static int TEST_ID_02_CONTROL_GROUP = 3;
	public static int TEST_ID_02_ONBOARDING_01 = 4;
	public static int TEST_ID_02_WELCOME_EMAIL = 5;

	public static int TEST_ID_03_CONTROL_GROUP = 6;
	public static int TEST_ID_03_DRIP_EMAILS = 7;
	public static int TEST_ID_03_SIMPLE_LEFT_DRAWER = 8;
	public static int TEST_ID_03_REMOVE_HB_DAILY = 9;
	public static int TEST_ID_03_BETTER_COLOURS = 10;
	public static int TEST_ID_03_SERIOUS_NOTIFICATIONS = 11;

	public static int TEST_ID_04_CONTROL_GROUP = 12;
	public static int TEST_ID_04_ONBOARDING_02 = 13;

	public static int TEST_ID_05_CONTROL_GROUP = 14;
	public static int TEST_ID_05_FIVE_HABITS = 15;

	public static void assignTestId(Context ctxt) {
		// The zero-padded yyyy-MM-dd text in UTC sorts the same as the dates do, so each window
		// below is two compareTo checks with inclusive ends; "2014-12-25" passes the test #5
		// check.
		String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(DateTime.now(DateTimeZone.UTC).toDate());

		// Test #5, 2014-12-20 to 2014-12-29
		if (todayDate.compareTo("2014-12-20") >= 0 && todayDate.compareTo("2014-12-29") <= 0) {
			// If user does not have a defined A/B test ID
			if (SharedPrefsUtils.getIntSharedPrefsPermissions(ctxt, "test_id", 0) == 0) {
				// The windows do not overlap, so at most one block assigns on a given day, and the
				// test_id check lets an existing group stay.
				int[] tests = {TestUtils.TEST_ID_05_CONTROL_GROUP, TestUtils.TEST_ID_05_FIVE_HABITS};
				// Math.random() is in [0, 1), so the truncated product is always a valid index;
				// with two groups, 0.73 gives 1.46 and index 1.
				SharedPrefsUtils.updateIntSharedPrefsPermissions(ctxt, "test_id", tests[(int) (Math.random() * tests.length)]);
				// Each fresh assignment starts out marked as not yet reported.
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(ctxt, "has_reported_test_id", false);
			}
		}

		// Test #4, 2014-11-30 to 2014-12-08
		if (todayDate.compareTo("2014-11-30") >= 0 && todayDate.compareTo("2014-12-08") <= 0) {
			// If user does not have a defined A/B test ID
			if (SharedPrefsUtils.getIntSharedPrefsPermissions(ctxt, "test_id", 0) == 0) {
				int[] tests = {TestUtils.TEST_ID_04_CONTROL_GROUP, TestUtils.TEST_ID_04_ONBOARDING_02};
				SharedPrefsUtils.updateIntSharedPrefsPermissions(ctxt, "test_id", tests[(int) (Math.random() * tests.length)]);
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(ctxt, "has_reported_test_id", false);
			}
		}

		// Test #3 - Five Off-Shoot Tests at Once, 2014-11-18 to 2014-11-26
		if (todayDate.compareTo("2014-11-18") >= 0 && todayDate.compareTo("2014-11-26") <= 0) {
			// If user does not have a defined A/B test ID
			if (SharedPrefsUtils.getIntSharedPrefsPermissions(ctxt, "test_id", 0) == 0) {
				// Six groups here, so the index runs from 0 to 5; 0.99 gives 5.94 and picks the
				// last one.
				int[] tests = {TestUtils.TEST_ID_03_CONTROL_GROUP, TestUtils.TEST_ID_03_DRIP_EMAILS,
						TestUtils.TEST_ID_03_SIMPLE_LEFT_DRAWER, TestUtils.TEST_ID_03_REMOVE_HB_DAILY,
						TestUtils.TEST_ID_03_BETTER_COLOURS, TestUtils.TEST_ID_03_SERIOUS_NOTIFICATIONS};
				SharedPrefsUtils.updateIntSharedPrefsPermissions(ctxt, "test_id", tests[(int) (Math.random() * tests.length)]);
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(ctxt, "has_reported_test_id", false);
			}
		}

		// Test #2 - Onboarding Emails, 2014-11-10 to 2014-11-14
		if (todayDate.compareTo("2014-11-10") >= 0 && todayDate.compareTo("2014-11-14") <= 0) {
			// If user does not have a defined A/B test ID
			if (SharedPrefsUtils.getIntSharedPrefsPermissions(ctxt, "test_id", 0) == 0) {
				int[] tests = {TestUtils.TEST_ID_02_CONTROL_GROUP, TestUtils.TEST_ID_02_ONBOARDING_01,
						TestUtils.TEST_ID_02_WELCOME_EMAIL};
				SharedPrefsUtils.updateIntSharedPrefsPermissions(ctxt, "test_id", tests[(int) (Math.random() * tests.length)]);
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(ctxt, "has_reported_test_id", false);
			}
		}

		// Test #1 - Lazy Registration, 2014-11-08 to 2014-11-09
		if (todayDate.compareTo("2014-11-08") >= 0 && todayDate.compareTo("2014-11-09") <= 0) {
			// If user does not have a defined A/B test ID
			if (SharedPrefsUtils.getIntSharedPrefsPermissions(ctxt, "test_id", 0) == 0) {
				int[] tests = {TestUtils.TEST_ID_01_CONTROL_GROUP, TestUtils.TEST_ID_01_LAZY_REGISTRATION};
				SharedPrefsUtils.updateIntSharedPrefsPermissions(ctxt, "test_id", tests[(int) (Math.random() * tests.length)]);
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(ctxt, "has_reported_test_id", false);
			}
		}
	}

	/**
	 * Resetting to 0 marks the user as unassigned, and the report flag is cleared just as on
	 * assignment.
	 */
	public static void deassignTestId(Context ctxt) {
		SharedPrefsUtils.updateIntSharedPrefsPermissions(ctxt, "test_id", 0);
		SharedPrefsUtils.updateBoolSharedPrefsPermissions(ctxt, "has_reported_test_id", false);
	}

}
